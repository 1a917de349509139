/*
 * Starts CustomIjettyManagerService for every broadcast it receives. The launcher's
 * icon-registered action is passed on as the service intent's action; for any other broadcast, the
 * service is started with no action.
 */
package jp.co.velralio.advop.serverservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeviceBootReceiver extends BroadcastReceiver {
    public static final String ACTION_TOP_MFPICON_REGISTED = "com.android.launcher.action.TOP_MFPICON_REGISTED";
    private static final String TAG = "SrvServM:DBRcv";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The periodic alarm action arrives every 30 seconds, so only other actions are logged.
        if (!AlarmRegistReceiver.RUN_SERVICE_IJETTY_MANAGER.equals(intent.getAction())) {
            Log.i(TAG, "onReceive act:" + intent.getAction());
        }

        final Intent sendIntent = new Intent(context, CustomIjettyManagerService.class);
        if (ACTION_TOP_MFPICON_REGISTED.equals(intent.getAction())) {
            sendIntent.setAction(ACTION_TOP_MFPICON_REGISTED);
        }
        context.startService(sendIntent);
    }
}
