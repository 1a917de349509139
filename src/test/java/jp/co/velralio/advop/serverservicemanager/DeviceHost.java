package jp.co.velralio.advop.serverservicemanager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the device's part for the app under Robolectric: delivers broadcasts, creates and starts
 * the service that the app's receivers start, fires due alarms as the clock moves, and runs
 * AsyncTask work at once on the main thread.
 */
class DeviceHost {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<CustomIjettyManagerService> service;
    private int startId = 0;

    DeviceHost() {
        // Without this, alarms would not fire as the clock moves and advance would deliver
        // nothing.
        ShadowAlarmManager.setAutoSchedule(true);
        // AsyncTask work runs inline, so a broadcast's work is done before run returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The debug broadcasts come from adb's shell, which holds DUMP.
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
    }

    /** Runs what is due and returns the service starts that the app asked for meanwhile. */
    List<Intent> run() {
        List<Intent> started = new ArrayList<Intent>();
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            started.add(intent);
            // As on a device, there is one service instance, made on the first start; later starts
            // go to it with rising start ids.
            if (service == null) {
                service = Robolectric.buildService(CustomIjettyManagerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Idling after each start runs what the start posted, and picks up in this same loop
            // any starts it asks for.
            shadowOf(getMainLooper()).idle();
        }
        return started;
    }

    List<Intent> broadcast(Intent intent) {
        app.sendBroadcast(intent);
        return run();
    }

    List<Intent> advance(long seconds) {
        List<Intent> started = new ArrayList<Intent>();
        for (long s = 0; s < seconds; s++) {
            // Time moves a second at a time, so the starts that each alarm asks for are handled
            // before the next alarm is due.
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            started.addAll(run());
        }
        return started;
    }

    /**
     * Throws NullPointerException until some start has created the service.
     */
    CustomIjettyManagerService service() {
        return service.get();
    }

    /** The broadcasts sent so far with the given action. */
    List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** Removes what the app and the server stand-in wrote to the device's own paths. */
    static void removeDeviceFiles() {
        // Children come before parents, because File.delete removes only empty directories; a path
        // that is not there is skipped with no error.
        for (String path : new String[] { "/data/ricoh/ServerService/ServerServiceEnabled",
                "/data/ricoh/ServerService/keystore", "/data/ricoh/ServerService", "/data/ricoh",
                "/data/data/jp.co.velralio.advop.serverservicemanager/files/keystore",
                "/data/data/jp.co.velralio.advop.serverservicemanager/files",
                "/data/data/jp.co.velralio.advop.serverservicemanager", "/data/data", "/data" }) {
            new File(path).delete();
        }
    }
}
