/*
 * Stand-in for the web-app server app jp.co.velralio.advop.serverservice. That app is a host
 * program of the device and is not rebuilt here: this plain stand-in runs in the same Robolectric
 * process as the manager and does only what the manager's code needs of it. It installs the
 * server's package with a data directory and makes the shared ServerService directory, answers
 * RUN_SERVICE_CUSTOM_IJETTY and STOP_SERVICE_CUSTOM_IJETTY with org.mortbay.ijetty.start and
 * org.mortbay.ijetty.stop, answers the ordered INREQ broadcasts with INREQ_RESULT (true while it
 * runs, false while stopped) and keeps the web apps it installed in its preferences
 * "prefPackageName" (package name: count; "package-1".."package-N": names).
 */
package jp.co.velralio.advop.serverservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ServerServiceStandIn extends BroadcastReceiver {

    public static final String PACKAGE = "jp.co.velralio.advop.serverservice";
    public static final File SHARED_DIR = new File("/data/ricoh/ServerService");

    private static final String ACTION_RUN = PACKAGE + ".RUN_SERVICE_CUSTOM_IJETTY";
    private static final String ACTION_STOP = PACKAGE + ".STOP_SERVICE_CUSTOM_IJETTY";
    private static final String ACTION_INSTALL = PACKAGE + ".INREQ_INSTALL_WEB_APPLICATION";
    private static final String ACTION_UNINSTALL = PACKAGE + ".INREQ_UNINSTALL_WEB_APPLICATION";
    private static final String ACTION_INFO = PACKAGE + ".INREQ_WEB_APPLICATION_INFO";
    private static final String ACTION_PACKAGE_REMOVED = PACKAGE + ".INREQ_UNINSTALL_FOR_PACKAGE_REMOVED";

    private final SharedPreferences prefs;
    private boolean running = false;

    private ServerServiceStandIn(Context serverContext) {
        prefs = serverContext.getSharedPreferences("prefPackageName", Context.MODE_PRIVATE);
    }

    /** Installs the server's package, built for the platform's SDK, without starting it. */
    public static void install(Context context) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.dataDir = Files.createTempDirectory("serverservice").toString();
        info.applicationInfo.targetSdkVersion = Build.VERSION.SDK_INT;
        shadowOf(context.getPackageManager()).installPackage(info);
        SHARED_DIR.mkdirs();
    }

    /** Installs the server's package and starts listening, stopped until the manager runs it. */
    public static ServerServiceStandIn start(Context context) throws Exception {
        install(context);
        ServerServiceStandIn server = new ServerServiceStandIn(context.createPackageContext(PACKAGE, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { ACTION_RUN, ACTION_STOP, ACTION_INSTALL, ACTION_UNINSTALL,
                ACTION_INFO, ACTION_PACKAGE_REMOVED }) {
            filter.addAction(action);
        }
        context.getApplicationContext().registerReceiver(server, filter);
        return server;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = intent.getStringExtra("PACKAGE_NAME");
        String webAppName = intent.getStringExtra("WEB_APP_NAME");
        if (ACTION_RUN.equals(action) || ACTION_STOP.equals(action)) {
            running = ACTION_RUN.equals(action);
            context.sendBroadcast(new Intent(running ? "org.mortbay.ijetty.start" : "org.mortbay.ijetty.stop"));
            return;
        }
        if (running) {
            List<String> names = webAppNames(packageName);
            if (ACTION_INSTALL.equals(action) && !names.contains(webAppName)) {
                names.add(webAppName);
            } else if (ACTION_UNINSTALL.equals(action)) {
                names.remove(webAppName);
            } else if (ACTION_PACKAGE_REMOVED.equals(action)) {
                names.clear();
            }
            saveWebAppNames(packageName, names);
        }
        Bundle result = getResultExtras(true);
        result.putBoolean("INREQ_RESULT", running);
        setResultExtras(result);
    }

    private List<String> webAppNames(String packageName) {
        List<String> names = new ArrayList<String>();
        for (int i = 1; i <= prefs.getInt(packageName, 0); i++) {
            names.add(prefs.getString(packageName + "-" + i, null));
        }
        return names;
    }

    private void saveWebAppNames(String packageName, List<String> names) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 1; i <= prefs.getInt(packageName, 0); i++) {
            editor.remove(packageName + "-" + i);
        }
        if (names.isEmpty()) {
            editor.remove(packageName);
        } else {
            editor.putInt(packageName, names.size());
        }
        for (int i = 0; i < names.size(); i++) {
            editor.putString(packageName + "-" + (i + 1), names.get(i));
        }
        editor.commit();
    }
}
