/*
 * Runs a long-lived background service that sits between client applications and a separate
 * web-server service, and gates web-application install, uninstall and info requests on a
 * three-value server state. In STANDBY a request is re-sent as an ordered internal broadcast whose
 * final result comes back to the same receiver. In INITIAL or REBOOTING, or when that internal
 * broadcast reports failure, the client gets an immediate busy reply. The server's start and stop
 * broadcasts move the state, and a restart request stops the server, marks REBOOTING and
 * relaunches once the stop is seen, unless a reboot lock defers it. A Handler watchdog relaunches
 * the server up to five times at three-minute intervals, and a Timer resends package-removal
 * notices up to 100 times.
 */
package jp.co.velralio.advop.serverservicemanager;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.advop.serverservicemanager.state.ctl.ControllerStateManager;

/**
 * Receivers registered here and the watchdog Handler run on the main thread, while package-removal
 * resends are sent from the Timer's own thread.
 */
public class CustomIjettyManagerService extends Service {

    public static final String TAG_PREFIX = "SrvServM:";

    private static final String TAG = TAG_PREFIX + "CIMSrv";

    /**
     * Client request actions (REQ_), forwarded internal actions (INREQ_) and replies (RES_) form
     * triples: a REQ_ accepted in STANDBY is renamed to its INREQ_ and sent as an ordered
     * broadcast, and a refusal or a failed INREQ_ yields the matching RES_.
     */
    public final static String ACTION_REQ_INSTALL_WEB_APPLICATION = "jp.co.velralio.advop.serverservice.REQ_INSTALL_WEB_APPLICATION";

    public final static String ACTION_INREQ_INSTALL_WEB_APPLICATION = "jp.co.velralio.advop.serverservice.INREQ_INSTALL_WEB_APPLICATION";

    public final static String ACTION_RES_INSTALL_WEB_APPLICATION = "jp.co.velralio.advop.serverservice.SYS_RES_INSTALL_WEB_APPLICATION";

    public final static String ACTION_REQ_UNINSTALL_WEB_APPLICATION = "jp.co.velralio.advop.serverservice.REQ_UNINSTALL_WEB_APPLICATION";

    public final static String ACTION_INREQ_UNINSTALL_WEB_APPLICATION = "jp.co.velralio.advop.serverservice.INREQ_UNINSTALL_WEB_APPLICATION";

    public final static String ACTION_RES_UNINSTALL_WEB_APPLICATION = "jp.co.velralio.advop.serverservice.SYS_RES_UNINSTALL_WEB_APPLICATION";

    public static final String ACTION_REQ_WEB_APPLICATION_INFO = "jp.co.velralio.advop.serverservice.REQ_WEB_APPLICATION_INFO";

    public static final String ACTION_INREQ_WEB_APPLICATION_INFO = "jp.co.velralio.advop.serverservice.INREQ_WEB_APPLICATION_INFO";

    public static final String ACTION_RES_WEB_APPLICATION_INFO = "jp.co.velralio.advop.serverservice.SYS_RES_WEB_APPLICATION_INFO";

    public static final String INTENT_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

    public static final String ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED = "jp.co.velralio.advop.serverservice.INREQ_UNINSTALL_FOR_PACKAGE_REMOVED";

    /**
     * Boolean key read from the ordered broadcast's result extras; missing extras or a missing key
     * both count as failure.
     */
    public static final String INREQ_RESULT = "INREQ_RESULT";

    public static final String REQUEST_ID = "REQUEST_ID";

    public static final String PACKAGE_NAME = "PACKAGE_NAME";

    public static final String WEB_APP_NAME = "WEB_APP_NAME";

    public static final String WEB_APP_NAMES = "WEB_APP_NAMES";

    public static final String RESOURCE_ID = "RESOURCE_ID";

    public static final String RESULT = "RESULT";

    public static final String ERROR_CODE = "ERROR_CODE";

    // APIエラー コード
    public static final int ERR_NON = 0; // エラーなし
    public static final int ERR_INVALID_PARAM = 1; // パケージ名/webアプリ名/リソースIDエラー
    public static final int ERR_ALREADY_INSTALLED = 2; // 既にインストール済みエラー
    public static final int ERR_UNKOWN_WEBAPP = 2; // 未インストールwebアプリエラー

    /**
     * ERR_RETRY is the only code this class itself puts in a reply, and both busy replies use it
     * to tell the client the server was busy.
     */
    public static final int ERR_RETRY = 3; // サーバ側がbusy
    public static final int ERR_OTHER = 4; // その他エラー

    public static final int ERR_UNDEFINED = -1; // 未定義

    /**
     * Delay in milliseconds between package-removal resends; with MAX_RETRY_NUM at 100, one
     * removal is retried for roughly ten seconds before it is dropped.
     */
    private static final int RETRY_INTERVAL = 100;
    private static final int MAX_RETRY_NUM = 100;

    public static final String CUSTOM_IJETTY_SERVICE_PACKAGE = "jp.co.velralio.advop.serverservice";

    public static final String START_CUSTOM_IJETTY_SERVICE = "jp.co.velralio.advop.serverservice.RUN_SERVICE_CUSTOM_IJETTY";
    public static final String STOP_CUSTOM_IJETTY_SERVICE = "jp.co.velralio.advop.serverservice.STOP_SERVICE_CUSTOM_IJETTY";

    public static final String ACTION_TEST_JETTY_STARTED = "jp.co.velralio.advop.serverservice.TEST_JETTY_STARTED";

    public static final String ACTION_TEST_JETTY_STOPPED = "jp.co.velralio.advop.serverservice.TEST_JETTY_STOPPED";

    public static final String ACTION_TEST_REQ_JETTY_STOP = "jp.co.velralio.advop.serverservice.TEST_REQ_JETTY_STOP";

    public static final String ACTION_TEST_MANAGER_PRINT_PREF = "jp.co.velralio.advop.serverservicemanager.PRINT_PREF";

    public static final String ACTION_REQ_RESTART_CUSTOMIJETTY = "jp.co.velralio.advop.serverservice.REQ_RESTART_CUSTOMIJETTY";

    public static final String ACTION_RECONFIG_CONNECTOR = "jp.co.velralio.advop.serverservice.RECONFIG_CONNECTOR";

    public static final String IJETTY_START_ACTION = "org.mortbay.ijetty.start";
    public static final String IJETTY_STOP_ACTION = "org.mortbay.ijetty.stop";

    /**
     * Each receiver is created in onCreate and unregistered in onDestroy. receiver also serves as
     * the result receiver for every ordered INREQ_ broadcast, which is how the INREQ_ actions
     * reach onReceive even though no filter lists them.
     */
    MyReceiver receiver = null;
    PackageReceiver packageReceiver = null;
    IJettyReceiver ijettyReceiver = null;

    private ControllerReceiver mControllerReceiver = null;

    /**
     * Starts at INITIAL; IJettyReceiver sets STANDBY on the server's start broadcast and
     * restartIJetty sets REBOOTING.
     */
    private SrvServState mSrvServState = SrvServState.INITIAL;

    /**
     * Dispatches by action string: client requests are checked against the state, INREQ_ actions
     * arrive as ordered-broadcast results, and the test actions drive the server directly.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "action received: " + action);
            // ミドル - ServerServiceManager間
            if (ACTION_REQ_INSTALL_WEB_APPLICATION.equals(action)) {
                receiveWebAppInstallReq(intent);

            } else if (ACTION_REQ_UNINSTALL_WEB_APPLICATION.equals(action)) {
                receiveWebAppUninstallReq(intent);

            } else if (ACTION_REQ_WEB_APPLICATION_INFO.equals(action)) {
                receiveWebAppInfoReq(intent);

                // ServerService - ServerServiceManager間
            } else if (ACTION_REQ_RESTART_CUSTOMIJETTY.equals(action)) {
                receiveRestartCustomIjettyReq();

            } else if (ACTION_INREQ_INSTALL_WEB_APPLICATION.equals(action)) {
                receiveWebAppInstallRes(intent);

            } else if (ACTION_INREQ_UNINSTALL_WEB_APPLICATION.equals(action)) {
                receiveWebAppUninstallRes(intent);

            } else if (ACTION_INREQ_WEB_APPLICATION_INFO.equals(action)) {
                receiveWebAppInfoRes(intent);

            } else if (ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED
                    .equals(action)) {
                receivePackageRemovedRes(intent);

                // debug用
            } else if (ACTION_TEST_JETTY_STARTED.equals(action)) {
                Log.d(TAG, "debug jetty started. srvServState:" + mSrvServState);
                startCustomIJettyService();

            } else if (ACTION_TEST_JETTY_STOPPED.equals(action)) {
                Log.d(TAG, "debug jetty stopped. srvServState:" + mSrvServState);
                stopCustomIJettyService();

            } else if (ACTION_TEST_REQ_JETTY_STOP.equals(action)) {
                Log.d(TAG, "debug jetty stoppreq.");
                Log.i(TAG, "CustomIJettyService stopReq.");
                stopCustomIJettyService();

            } else if (ACTION_TEST_MANAGER_PRINT_PREF.equals(action)) {
                final WebAppPreference webAppPref = WebAppPreference.getWebAppPreference(CustomIjettyManagerService.this);
                if(null!=webAppPref) {
                    webAppPref.printPref();
                } else {
                    Log.w(TAG, "webAppPref:null");
                }

            }
        }

        /**
         * インストールリクエストを受信
         * 
         * @param reqIntent
         */
        private void receiveWebAppInstallReq(Intent reqIntent) {
            // Only STANDBY forwards; INITIAL, REBOOTING and any unexpected state get a busy reply
            // so a refused client still hears back.
            switch (getSrvServState()) {
            case INITIAL:
                /* fall-through */
            case REBOOTING:
                refuseWebAppInstallReq(reqIntent);
                break;
            case STANDBY:
                acceptWebAppInstallReq(reqIntent);
                break;

            default:
                Log.e(TAG, "receiveWebAppInstallReq() can't happen!! SrvServState:"
                        + getSrvServState());
                refuseWebAppInstallReq(reqIntent);
            }
        }

        private void acceptWebAppInstallReq(Intent reqIntent) {
            // The incoming intent is reused, so its extras (request id, package, web app name,
            // resource id) travel unchanged to the internal receivers and back in the result.
            reqIntent.setAction(ACTION_INREQ_INSTALL_WEB_APPLICATION);
            // Ordered broadcast with no required permission, receiver as final result receiver,
            // the default main-thread scheduler, initial code 0 and no initial data or extras; the
            // final result calls onReceive with the INREQ_ action.
            sendOrderedBroadcast(reqIntent, null, receiver, null,
                    0, null, null);
        }

        private void refuseWebAppInstallReq(Intent reqIntent) {
            notifyIjettyBusyForWebAppInstallReq(reqIntent);
        }

        private void receiveWebAppInstallRes(Intent resultIntent) {

            boolean result  = getInreqResult(resultIntent);

            // Only failure produces a reply here; on success no reply is sent from this class.
            if (result == false) {
                notifyIjettyBusyForWebAppInstallReq(resultIntent);
            }
        }

        private boolean getInreqResult(Intent resultIntent) {
            // false means no empty Bundle is created, so this reads only what the ordered
            // receivers set. If none set extras the Bundle is null and the result is false, e.g.
            // no receiver registered for INREQ_INSTALL_WEB_APPLICATION gives the client a busy
            // reply.
            Bundle resultExtra = receiver.getResultExtras(false);
            boolean result = false ;
            if ( null != resultExtra ) {
                result = resultExtra.getBoolean(CustomIjettyManagerService.INREQ_RESULT, false);
            } else {
                Log.w(TAG, "resultExtra:null");
            }
            return result;
        }

        private void receiveWebAppUninstallReq(Intent reqIntent) {
            switch (getSrvServState()) {
            case INITIAL:
                /* fall-through */
            case REBOOTING:
                refuseWebAppUninstallReq(reqIntent);
                break;
            case STANDBY:
                acceptWebAppUninstallReq(reqIntent);
                break;

            default:
                Log.e(TAG, "receiveWebAppUninstallReq() can't happen!! SrvServState:"
                        + getSrvServState());
                refuseWebAppUninstallReq(reqIntent);
            }

        }

        private void acceptWebAppUninstallReq(Intent reqIntent) {
            reqIntent.setAction(ACTION_INREQ_UNINSTALL_WEB_APPLICATION);
            sendOrderedBroadcast(reqIntent, null, receiver, null,
                    0, null, null);
        }

        private void refuseWebAppUninstallReq(Intent intent) {
            notifyIjettyBusyForWebAppUninstallReq(intent);
        }

        private void receiveWebAppUninstallRes(Intent resultIntent) {

            boolean result = getInreqResult(resultIntent);

            if (result == false) {
                notifyIjettyBusyForWebAppUninstallReq(resultIntent);
            }
        }

        /**
         * Same gating as install, but a refused info request is answered with stored names rather
         * than an error code; see notifyIjettyBusyForWebAppInfoReq.
         */
        private void receiveWebAppInfoReq(Intent reqIntent) {
            switch (getSrvServState()) {
            case INITIAL:
                /* fall-through */
            case REBOOTING:
                refuseWebAppInfoReq(reqIntent);
                break;
            case STANDBY:
                acceptWebAppInfoReq(reqIntent);
                break;

            default:
                Log.e(TAG, "receiveWebAppInfoReq() can't happen!! SrvServState:"
                        + getSrvServState());
                refuseWebAppInfoReq(reqIntent);
            }
        }

        private void acceptWebAppInfoReq(Intent reqIntent) {
            reqIntent.setAction(ACTION_INREQ_WEB_APPLICATION_INFO);
            sendOrderedBroadcast(reqIntent, null, receiver, null,
                    0, null, null);
        }

        private void refuseWebAppInfoReq(Intent reqIntent) {
            notifyIjettyBusyForWebAppInfoReq(reqIntent);
        }

        private void receiveWebAppInfoRes(Intent resultIntent) {
            boolean result = getInreqResult(resultIntent);

            if (result == false ) {
                notifyIjettyBusyForWebAppInfoReq(resultIntent);
            }
        }


        /**
         * パッケージ削除通知の受信結果通知
         *
         * @param resultIntent
         */
        private void receivePackageRemovedRes(Intent resultIntent) {
            // A failure goes to the timed resend with the internal intent, which already carries
            // PACKAGE_NAME from sendPackageRemoved; success resets the shared retry state.
            boolean result = getInreqResult(resultIntent);
            if(!result){
                failUninstallForPackageRemoved(resultIntent);
            } else {
                successUninstallForPackageRemoved(resultIntent);
            }

        }

        private void successUninstallForPackageRemoved(Intent resultIntent) {
            // Dropping the Timer reference and zeroing the counter gives the next removal a fresh
            // budget of 100 resends; the counter is shared by all packages.
            mTimer = null;
            mRetryNum = 0;
        }

        private void failUninstallForPackageRemoved(Intent intent) {
            // iJettyがbusy状態。
            Log.i(TAG, "iJetty notInService.");
            retrySendPackageRemoved(intent);
        }

        private void receiveRestartCustomIjettyReq() {

            // While the reboot lock is held the restart is only flagged, and
            // ServerRebootLockStateChangeListener performs it on unlock; several requests during
            // one lock collapse into a single restart.
            if (mServerRebootLockManager.isLocked()) {
                Log.i(TAG, "postpone server reboot");
                mIsServerRebootPostPoned = true;
            } else {
                restartIJetty();
            }
        }

        /**
         * ミドルの webアプリインストール系リクエストに対して、iJettyがbusy状態であることを返される事の通知
         *
         * @param intent
         */
        private void notifyIjettyBusyForWebAppInstallReq(Intent intent) {
             // iJettyがbusy状態。エラー処理
            Log.i(TAG, "iJetty notInService.");

            final String requestId = intent.getStringExtra(REQUEST_ID);
            final String packageName = intent.getStringExtra(PACKAGE_NAME);
            final String webAppName = intent.getStringExtra(WEB_APP_NAME);
            // resourceId is read, with -1 when absent, only for the log line; the reply carries
            // the request id, package and web app name.
            final int resourceId = intent.getIntExtra(RESOURCE_ID, -1);

            // A busy reply is always result false with ERR_RETRY (3).
            final boolean result = false;
            final int errCord = ERR_RETRY;

            Log.i(TAG, "receiveInstallWebApp reqID:" + requestId + "package:"
                    + packageName + ", webApp:" + webAppName + ", id:"
                    + resourceId + ", result:" + result + ",err:" + errCord);

            // ミドルに応答
            Intent sendIntent = new Intent(ACTION_RES_INSTALL_WEB_APPLICATION);
            sendIntent.putExtra(REQUEST_ID, requestId);
            sendIntent.putExtra(PACKAGE_NAME, packageName);
            sendIntent.putExtra(WEB_APP_NAME, webAppName);
            sendIntent.putExtra(RESULT, result);
            sendIntent.putExtra(ERROR_CODE, errCord);

            // Plain broadcast to any listener for the RES_ action; the client can match it to its
            // request only through REQUEST_ID.
            sendBroadcast(sendIntent);

        }

        /**
         * ミドルの webアプリアンインストール系リクエストに対して、iJettyがbusy状態であることを返される事の通知
         *
         * @param intent
         */

        private void notifyIjettyBusyForWebAppUninstallReq(Intent intent) {
            // iJettyがbusy状態。エラー処理
            Log.i(TAG, "iJetty notInService.");

            final String requestId = intent.getStringExtra(REQUEST_ID);
            final String packageName = intent.getStringExtra(PACKAGE_NAME);
            final String webAppName = intent.getStringExtra(WEB_APP_NAME);

            final boolean result = false;
            final int errCord = ERR_RETRY;

            Log.i(TAG, "receiveUninstallWebApp reqID:" + requestId
                    + "package:" + packageName + ", webApp:" + webAppName
                    + ", result:" + result + ",err:" + errCord);

            // ミドルに応答
            Intent sendIntent = new Intent(
                    ACTION_RES_UNINSTALL_WEB_APPLICATION);
            sendIntent.putExtra(REQUEST_ID, requestId);
            sendIntent.putExtra(PACKAGE_NAME, packageName);
            sendIntent.putExtra(WEB_APP_NAME, webAppName);
            sendIntent.putExtra(RESULT, result);
            sendIntent.putExtra(ERROR_CODE, errCord);

            sendBroadcast(sendIntent);
        }

        /**
         * ミドルの webアプリインストール状況取得リクエストに対して、iJettyがbusy状態であることを返される事の通知
         *
         * @param intent
         */
        private void notifyIjettyBusyForWebAppInfoReq(Intent intent) {
            // i-jettyがbusy状態
            Log.i(TAG, "iJetty notInService.");

            String requestId = intent.getStringExtra(REQUEST_ID);
            String packageName = intent.getStringExtra(PACKAGE_NAME);
            ArrayList<String> webApps = null;

            // Unlike install and uninstall, a busy info request is answered with the names stored
            // in WebAppPreference for the package and with no RESULT or ERROR_CODE extra.
            final WebAppPreference webAppPref = WebAppPreference.getWebAppPreference(CustomIjettyManagerService.this);
            if(null!=webAppPref) {
                webApps = webAppPref.getWebAppNames(packageName);
            } else {
                Log.w(TAG, "webAppPref:null");
                // Without a preference object an empty list is sent, so the client still gets a
                // WEB_APP_NAMES extra.
                webApps =  new ArrayList<String>() ;
            }


            Log.i(TAG, "receiveGetWebAppInfo reqID:" + requestId + "package:"
                    + packageName + ", webApps:" + webApps);

            Intent sendIntent = new Intent(ACTION_RES_WEB_APPLICATION_INFO);
            sendIntent.putExtra(REQUEST_ID, requestId);
            sendIntent.putExtra(PACKAGE_NAME, packageName);
            sendIntent.putExtra(WEB_APP_NAMES, webApps);

            sendBroadcast(sendIntent);

        }

    }

    /**
     * Retry state for package-removal notices, shared by every package: mRetryNum counts resends
     * since the last success or give-up, and mTimer is created lazily on the first resend.
     */
    int mRetryNum = 0;
    Timer mTimer = null;

    class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "action received: " + intent.getAction());
            if (INTENT_PACKAGE_REMOVED.equals(intent.getAction())) {
                receivePackageRemovedInfo(intent);
            }
        }

        /**
         * Removal is forwarded at once only in STANDBY, otherwise it is queued for a timed resend.
         * Resends go out without re-checking the state, and each failed result schedules another.
         */
        private void receivePackageRemovedInfo(Intent intent) {
            switch (getSrvServState()) {
            case STANDBY:
                acceptPackageRemovedInfo(intent);
                break;
            case INITIAL:
                /* Fall-through */
            case REBOOTING:
                refusePackageRemovedInfo(intent);
                break;
            default:
                Log.e(TAG, "receivePackageRemovedInfo() can't happen!! SrvServState:"
                        + getSrvServState());
                refusePackageRemovedInfo(intent);
            }
        }

        /**
         * For PACKAGE_REMOVED the data URI is package:<name>, so the scheme-specific part is the
         * bare name, e.g. package:com.example.app gives com.example.app.
         */
        private void acceptPackageRemovedInfo(Intent intent) {
            // パッケージが取れた前提。
            String packageName = intent.getData().getSchemeSpecificPart();

            sendPackageRemoved(packageName);
        }

        private void refusePackageRemovedInfo(Intent intent) {
            // i-jettyがbusy状態
            Log.i(TAG, "iJetty notInService.");
            // retrySendPackageRemoved reads the name from extras, so it is copied there from the
            // data URI before scheduling.
            intent.putExtra(PACKAGE_NAME, intent.getData().getSchemeSpecificPart());
            retrySendPackageRemoved(intent);
        }

    }

    /**
     * Each call sends a fresh INREQ_UNINSTALL_FOR_PACKAGE_REMOVED ordered broadcast whose result
     * returns through receivePackageRemovedRes; when called from a resend it runs on the Timer
     * thread.
     */
    private void sendPackageRemoved(String packageName) {
        Log.i(TAG,
                "send:" + ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED
                        + ", package:" + packageName + "retryNum:" + mRetryNum);
        Intent intent = new Intent(ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED);
        intent.putExtra(PACKAGE_NAME, packageName);
        sendOrderedBroadcast(intent, null, receiver, null, 0,
                null, null);
    }

    private void retrySendPackageRemoved(Intent intent) {

        final String packageName = intent.getStringExtra(PACKAGE_NAME);

        // The counter is incremented before the check, so calls 1 to 100 schedule a resend and
        // call 101 gives up and resets; e.g. starting from zero, the hundredth failure still
        // retries after 100 ms.
        mRetryNum++;
        if (mRetryNum > MAX_RETRY_NUM) {
            Log.w(TAG, "retry failed. retryNum over.");

            mTimer = null;
            mRetryNum = 0;


        } else {
            if ( mTimer == null ) {
                // true makes the Timer thread a daemon so it does not keep the process alive; one
                // Timer is reused for every pending resend.
                mTimer = new Timer(true);
            }

            // The package name is captured in a final local, so each scheduled task resends its
            // own package even while others are pending.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendPackageRemoved(packageName);
                }
            }, RETRY_INTERVAL);

        }
    }

    class IJettyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "action received: " + intent.getAction());

            if (IJETTY_START_ACTION.equals(intent.getAction())) {

                Log.i(TAG, "i-jetty start.");
                // STANDBY is set before the cached chunk setting is pushed, so later chunk changes
                // are sent right away; stopping the watchdog also resets its restart count.
                setSrvServState(SrvServState.STANDBY);
                mControllerChunkSettingListener.notifyServerServiceStarted();
                stopJettyRestartTimer();

            } else if (IJETTY_STOP_ACTION.equals(intent.getAction())) {

                Log.i(TAG, "i-jetty stop.");
                {
                    // Every stop broadcast kills the server package's background processes before
                    // the state check, so a relaunch starts a new process.
                    final ActivityManager am = (ActivityManager)context
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    am.killBackgroundProcesses(CUSTOM_IJETTY_SERVICE_PACKAGE);
                }

                // Only REBOOTING relaunches; a stop seen in INITIAL or STANDBY sends no start
                // request and leaves the state unchanged.
                switch (getSrvServState()) {
                case INITIAL:
                    /* Fall-through */
                case STANDBY:
                    Log.d(TAG, "CustomIJettyService NotstartReq.");
                    break;

                case REBOOTING:
                    Log.i(TAG, "CustomIJettyService startReq.");
                    startCustomIJettyService();
                    // startJettyRestartTimer returns at once if restartIJetty already armed the
                    // watchdog, so this arms it only when none is pending.
                    startJettyRestartTimer();
                    break;

                default:
                    Log.e(TAG, "onReceive error!! SrvServState:" + getSrvServState());
                }

            }

        }
    }

    /**
     * Set in onCreate and cleared by startJettyRestartTimer; onStartCommand arms the watchdog only
     * while it is still set.
     */
    private boolean isStartTimer = true;

    /**
     * Start-only service: binding returns null, so no client can bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** バックグラウンドのプロセスを識別する為のServiceクラスです。
     *  画面にはViewを表示させません。
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate");


        receiver = new CustomIjettyManagerService.MyReceiver();
        packageReceiver = new PackageReceiver();
        ijettyReceiver = new IJettyReceiver();
        mControllerReceiver = new ControllerReceiver();

        registReceiver();

        // The Handler must exist before startJettyRestartTimer posts to it; created on onCreate's
        // thread, it uses the main looper, the same one the receivers run on.
        handler = new Handler();
        isStartTimer = true;
        // Each service creation sends a start request and arms the three-minute watchdog.
        startCustomIJettyService();

        startJettyRestartTimer();

        mControllerStateManager = new ControllerStateManager();
        mControllerChunkSettingListener = new ControllerChunkSettingListener();
        mControllerStateManager.addListener(mControllerChunkSettingListener);

        // The reboot lock decides whether a restart request runs now or waits; its listener
        // performs any postponed restart on unlock.
        mServerRebootLockManager = new ServerRebootLockManager(this);
        mServerRebootLockStateChangeListener = new ServerRebootLockStateChangeListener();
        mServerRebootLockManager.addLockStateChangeListener(mServerRebootLockStateChangeListener);
        mIsServerRebootPostPoned = false;
    }

    private void registReceiver() {
        // Registers nothing if any of these three receivers is missing.
        if (receiver == null || packageReceiver == null
                || ijettyReceiver == null) {
            Log.w(TAG, "registReceiver failed. receiver:" + receiver
                    + ", packageReceiver:" + packageReceiver
                    + ", ijettyReceiver:" + ijettyReceiver);
            return;
        }

        // 主に ミドルからのリクエスト受信/ServerServiceマネージャからのリクエスト受信
        IntentFilter filter = new IntentFilter();



        // Only REQ_ actions come in through filters; INREQ_ results reach receiver as the result
        // receiver of this service's own ordered broadcasts.
        filter.addAction(ACTION_REQ_INSTALL_WEB_APPLICATION);
        filter.addAction(ACTION_REQ_UNINSTALL_WEB_APPLICATION);
        filter.addAction(ACTION_REQ_WEB_APPLICATION_INFO);
        filter.addAction(ACTION_REQ_RESTART_CUSTOMIJETTY);

        registerReceiver(this.receiver, filter);

        // debug用: only senders holding DUMP, such as adb's shell, may send these
        IntentFilter filterD = new IntentFilter();
        filterD.addAction(ACTION_TEST_JETTY_STARTED);
        filterD.addAction(ACTION_TEST_JETTY_STOPPED);
        filterD.addAction(ACTION_TEST_REQ_JETTY_STOP);
        filterD.addAction(ACTION_TEST_MANAGER_PRINT_PREF);

        registerReceiver(this.receiver, filterD, Manifest.permission.DUMP, null);


        // パッケージ削除通知受信
        IntentFilter filterP = new IntentFilter();
        filterP.addAction(INTENT_PACKAGE_REMOVED);

        // PACKAGE_REMOVED intents carry a package: data URI, and a filter with no data scheme does
        // not match intents that have data, so this scheme is required.
        filterP.addDataScheme("package");
        registerReceiver(this.packageReceiver, filterP);


        // i-jettyの起動停止レシーバを登録
        IntentFilter filterIJ = new IntentFilter();
        filterIJ.addAction(IJETTY_START_ACTION);
        filterIJ.addAction(IJETTY_STOP_ACTION);
        filterIJ.addCategory("default");

        registerReceiver(this.ijettyReceiver, filterIJ);


        // アプリコンローラからのアクション
        IntentFilter filterCtl = new IntentFilter();

        // Controller notices go to ControllerReceiver, which passes them to
        // mControllerStateManager.
        filterCtl.addAction(ControllerReceiver.ACTION_NOTIFY_CONTROLLER_REBOOT_INFO);
        filterCtl.addAction(ControllerReceiver.ACTION_APPLI_OFFLINE_RESULT);
        filterCtl.addAction(ControllerReceiver.ACTION_SUPPRESS_ASK);
        filterCtl.addAction(ControllerReceiver.ACTION_NOTIFY_WAITING_CONTROLLER_REBOOT);

        registerReceiver(this.mControllerReceiver, filterCtl);

    }

    /** Serviceが開始された時に呼ばれます。
     *  backgroundプロセス用のため、OSにKillされにくいSERVICE_START_STICKY
     *  を返す様に実装しております。
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent
        final String action = (intent != null) ? intent.getAction() : null;

        Log.d(TAG, "onStartCommand srvServState:" + getSrvServState() + ", action:"
                + action);

        // A start request carrying this action also passes the icon-registered notice to the
        // controller state manager before the usual start handling.
        if (DeviceBootReceiver.ACTION_TOP_MFPICON_REGISTED.equals(action)) {
            mControllerStateManager.receiveTopMfpIconRegited();
        }


        // In INITIAL and STANDBY each start command resends the start broadcast; REBOOTING skips
        // it because IJettyReceiver relaunches the server when the stop broadcast arrives.
        switch (getSrvServState()) {
        case INITIAL:
            /* Fall-through */
        case STANDBY:
            Log.d(TAG, "startService:CusomIJettyService");
            startCustomIJettyService();
            if (isStartTimer) {
                startJettyRestartTimer();
            }
            break;
        case REBOOTING:
            break;
        default:
            Log.e(TAG, "onStartCommand error!! SrvServState:" + getSrvServState());
        }

        // START_STICKY has the system recreate the service after it is killed, which runs onCreate
        // again and re-arms the watchdog.
        return START_STICKY;
    }

    /** Serviceが破棄された時に呼ばれます。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");

        // Each receiver is unregistered only if it was created, then the watchdog is cancelled so
        // no relaunch fires after destruction.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
        if (ijettyReceiver != null) {
            unregisterReceiver(ijettyReceiver);
        }
        if (mControllerReceiver != null) {
            unregisterReceiver(mControllerReceiver);
        }

        stopJettyRestartTimer();

        if(null!=mServerRebootLockManager){
            mServerRebootLockManager.shutdown();
        }
    }

    public static void logMT(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Watchdog state: jettyRestartTask is non-null while a relaunch is pending, and
     * serverRestartCount counts arms since the last stopJettyRestartTimer.
     */
    private Runnable jettyRestartTask = null;
    private static final int MAX_SERVER_RESTART_COUNT = 5;
    /**
     * Three minutes, in milliseconds, between watchdog firings.
     */
    private static final long START_JETTY_WAIT_TIME = 180000;
    private Handler handler = null;
    private int serverRestartCount = 0;

    /**
     * Arms at most one pending task, and each arm increments the count. Trace: onCreate arms with
     * count 1; firings at counts 1 to 5 kill, relaunch and re-arm; the firing at count 6 gives up.
     * That is five forced relaunches over about eighteen minutes unless a start broadcast stops it
     * first.
     */
    private void startJettyRestartTimer() {
        Log.d(TAG, "startJettyRestartTimer task[" + jettyRestartTask + "]");

        if (jettyRestartTask != null) {
            return;
        }

        jettyRestartTask = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "JettyRestartTask#run serverRestartCount["
                                + serverRestartCount + "]");
                // Cleared first so the nested startJettyRestartTimer call is not blocked by its
                // own pending-task check.
                jettyRestartTask = null;

                if (MAX_SERVER_RESTART_COUNT < serverRestartCount) {
                    Log.d(TAG, "restartCount[" + serverRestartCount + "]");
                } else {
                    final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    am.killBackgroundProcesses(CUSTOM_IJETTY_SERVICE_PACKAGE);
                    startCustomIJettyService();
                    startJettyRestartTimer();
                }
            }
        };

        // Runs on the Handler's looper after 180000 ms; stopJettyRestartTimer removes it by this
        // same reference.
        handler.postDelayed(jettyRestartTask, START_JETTY_WAIT_TIME);
        isStartTimer = false;
        serverRestartCount++;
    }

    private void stopJettyRestartTimer() {

        Log.d(TAG, "stopJettyRestartTimer");
        // Cancels any pending task and resets the count, so the next arming gets the full budget
        // of relaunches.
        handler.removeCallbacks(jettyRestartTask);
        jettyRestartTask = null;
        serverRestartCount = 0;
    }


    /**
     * INITIAL until the first start broadcast, STANDBY while the server is up, and REBOOTING from
     * a restart request until the next start broadcast.
     */
    enum SrvServState {
        INITIAL, STANDBY, REBOOTING;
    }

    SrvServState getSrvServState() {
        return mSrvServState;
    }

    private void setSrvServState(SrvServState srvServState) {
        this.mSrvServState = srvServState;
    }

    private ControllerStateManager mControllerStateManager = null;

    /**
     * Translates controller broadcasts into calls on mControllerStateManager, one call per action.
     */
    private class ControllerReceiver extends BroadcastReceiver {

        public static final String ACTION_NOTIFY_CONTROLLER_REBOOT_INFO = "jp.co.velralio.advop.monitorservice.NOTIFY_CONTROLLER_REBOOT_INFO";
        public static final String ACTION_APPLI_OFFLINE_RESULT = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";
        public static final String ACTION_SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";
        public static final String ACTION_NOTIFY_WAITING_CONTROLLER_REBOOT = "jp.co.velralio.advop.monitorservice.NOTIFY_WAITING_CONTROLLER_REBOOT";

        public static final String EXTRA_MODE = "MODE";
        public static final String EXTRA_READY = "ready";

        public static final int MODE_IRREGULAR_VALUE = -1;

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            Log.i(TAG, "onRcv[" + action + "]");

            if (ACTION_NOTIFY_CONTROLLER_REBOOT_INFO.equals(action)) {

                // A missing ready extra counts as ready (true).
                final boolean ready = intent.getBooleanExtra(EXTRA_READY, true);

                mControllerStateManager.receiveNotifyControllerRebootInfo(ready);

            } else if (ACTION_APPLI_OFFLINE_RESULT.equals(action)) {

                final int mode = intent.getIntExtra(EXTRA_MODE, MODE_IRREGULAR_VALUE);

                // A missing MODE extra defaults to -1, and an explicit -1 is treated the same:
                // logged and dropped without reaching the state manager.
                if (mode == MODE_IRREGULAR_VALUE) {
                    Log.e(TAG, "onReceive error!! invalid value!! mode: " + mode);
                    return;
                }

                mControllerStateManager.receiveAppliOfflineResult(mode);

            } else if (ACTION_SUPPRESS_ASK.equals(action)) {

                mControllerStateManager.receiveSuppressAsk();

            } else if (ACTION_NOTIFY_WAITING_CONTROLLER_REBOOT.equals(action)) {

                mControllerStateManager.receiveNotifyWaitingControllerReboot();

            }

        }

    }

    /**
     * Caches the latest chunk setting from ControllerStateManager and sends it to the server as
     * REQ_SET_CHUNK_STATE, right away in STANDBY or when the server next reports started.
     */
    private class ControllerChunkSettingListener implements ControllerStateManager.IControllerChunkSettingListener {

        public static final String ACTION_REQ_SET_CHUNK_STATE = "jp.co.velralio.advop.serverservice.REQ_SET_CHUNK_STATE";
        public static final String INTENT_KEY_CHUNK_STATE = "CHUNK_STATE";

        private String mControllerChunkSetting = null;

        private String getControllerChunkSetting() {
            return mControllerChunkSetting;
        }

        private void setControllerChunkSetting(String mControllerChunkSetting) {
            this.mControllerChunkSetting = mControllerChunkSetting;
        }

        @Override
        public void onChangedChunkSetting(String str) {

            Log.i(TAG, "onChangedChunkSetting() SrvServState:" + getSrvServState());

            setControllerChunkSetting(str);

            // Outside STANDBY the value is only cached for notifyServerServiceStarted. Only the
            // latest value survives, e.g. two changes during a reboot send just the second.
            switch (getSrvServState()) {
            case INITIAL:
                /* Fall-through */
            case REBOOTING:
                break;
            case STANDBY:
                requestSetChunkSetting(getControllerChunkSetting());
                break;
            default:
                Log.e(TAG, "onChangedChunkStetting error!! SrvServState:" + getSrvServState());
            }

        }

        /**
         * Called on every start broadcast, so the cached setting is resent after each server start
         * or restart.
         */
        public void notifyServerServiceStarted() {
            requestSetChunkSetting(getControllerChunkSetting());
        }

        private void requestSetChunkSetting(String chunkSetting) {

            // Null means no setting has arrived yet, so nothing is sent.
            if (null == chunkSetting) {
                return;
            }

            final Intent intent = new Intent(ACTION_REQ_SET_CHUNK_STATE);

            intent.putExtra(INTENT_KEY_CHUNK_STATE,chunkSetting);

            Log.i(TAG, "sendBroadcast action:" + ACTION_REQ_SET_CHUNK_STATE + ", chunkSetting:" + chunkSetting);

            sendBroadcast(intent);
        }

    }

    private ControllerChunkSettingListener mControllerChunkSettingListener = null;

    // server reboot ********************************************************************************
    private ServerRebootLockManager mServerRebootLockManager = null;

    private ServerRebootLockStateChangeListener mServerRebootLockStateChangeListener = null;

    /**
     * Set when a restart request arrives while the reboot lock is held, and consumed on unlock.
     */
    private boolean mIsServerRebootPostPoned = false;

    /**
     * Sends the stop request, arms the watchdog and marks REBOOTING, so the server's later stop
     * broadcast triggers a relaunch in IJettyReceiver and the watchdog covers a relaunch that
     * never reports started.
     */
    private void restartIJetty() {

        Log.i(TAG, "CustomIJettyService stopReq.");

        stopCustomIJettyService();
        startJettyRestartTimer();

        setSrvServState(SrvServState.REBOOTING);

    }

    /**
     * Start and stop are only requested by broadcast; the state changes only when the server's own
     * start and stop broadcasts reach IJettyReceiver.
     */
    private void startCustomIJettyService() {
        Log.d(TAG, "startService:" + START_CUSTOM_IJETTY_SERVICE);
        final Intent intent = new Intent(START_CUSTOM_IJETTY_SERVICE);
        sendBroadcast(intent);
    }

    private void stopCustomIJettyService() {
        Log.i(TAG, "stopService:" + STOP_CUSTOM_IJETTY_SERVICE);
        final Intent intent = new Intent(STOP_CUSTOM_IJETTY_SERVICE);
        sendBroadcast(intent);
    }

    private class ServerRebootLockStateChangeListener implements ServerRebootLockManager.IServerRebootLockStateChangeListener {

        @Override
        public void onStateChanged(boolean isLocked) {

            Log.i(TAG, "ServerRebootLockManager.onStateChanged isLocked[" + isLocked
                    + "] isServerRebootPostPoned[" + mIsServerRebootPostPoned + "]");

            // Acts only when the lock is released with a restart pending; the flag is cleared
            // afterwards, so a lock cycle with no pending request does nothing.
            if (!isLocked && mIsServerRebootPostPoned) {

                restartIJetty();

                mIsServerRebootPostPoned = false;

            }

        }

    }
}
