/*
 * Whenever any broadcast reaches this receiver, it schedules a repeating broadcast of
 * RUN_SERVICE_IJETTY_MANAGER on the elapsed-realtime clock.
 */
package jp.co.velralio.advop.serverservicemanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmRegistReceiver extends BroadcastReceiver {
    public static final String RUN_SERVICE_IJETTY_MANAGER = "jp.co.velralio.advop.serverservicemanager.RUN_SERVICE_IJETTY_MANAGER";
    /**
     * Interval in milliseconds, used both as the delay before the first alarm and as the repeat
     * period, so alarms fire every 30 seconds.
     */
    long ALARM_INTERVAL = 30000;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmCheckIntent = new Intent(RUN_SERVICE_IJETTY_MANAGER);
        PendingIntent operation = PendingIntent.getBroadcast(context.getApplicationContext(), 0, alarmCheckIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The PendingIntent built with the same action and request code 0 matches earlier ones, so
        // this cancel drops any previous schedule and repeated triggers leave a single alarm.
        alarmMgr.cancel(operation);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALARM_INTERVAL,
                ALARM_INTERVAL, operation);
    }
}
