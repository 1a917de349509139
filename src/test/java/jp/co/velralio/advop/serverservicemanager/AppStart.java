package jp.co.velralio.advop.serverservicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.util.Log;

import java.util.List;

import jp.co.velralio.advop.gateway.GatewayStandIn;
import jp.co.velralio.advop.serverservice.ServerServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): runs the app in Robolectric as the device does, with the stand-ins of the
 * server app and the REST gateway, and prints the app's log to the console. Not part of the test
 * run; `mvn -B test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String TAG = "AppStart";

    @Test
    public void start() throws Exception {
        // Android log output goes to the console so the run can be followed.
        ShadowLog.stream = System.out;
        DeviceHost host = new DeviceHost();
        // The server app is started before boot so that the service reaches STANDBY on
        // BOOT_COMPLETED.
        ServerServiceStandIn.start(host.app);
        GatewayStandIn gateway = GatewayStandIn.start();
        try {
            Log.i(TAG, "device: BOOT_COMPLETED");
            host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(CustomIjettyManagerService.SrvServState.STANDBY, host.service().getSrvServState());
            Log.i(TAG, "server started; launcher: TOP_MFPICON_REGISTED");
            host.broadcast(new Intent(DeviceBootReceiver.ACTION_TOP_MFPICON_REGISTED));
            Log.i(TAG, "a minute on");
            // The chunk setting is fetched a minute after the service starts; with one second
            // less, nothing would have been sent yet.
            host.advance(60);
            List<Intent> sent = host.sent("jp.co.velralio.advop.serverservice.REQ_SET_CHUNK_STATE");
            assertFalse(sent.isEmpty());
            Log.i(TAG, "sent to the server: REQ_SET_CHUNK_STATE CHUNK_STATE=" + sent.get(0).getStringExtra("CHUNK_STATE"));
        } finally {
            gateway.stop();
            DeviceHost.removeDeviceFiles();
        }
    }
}
