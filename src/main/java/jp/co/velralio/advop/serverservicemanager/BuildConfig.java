package jp.co.velralio.advop.serverservicemanager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
