/*
 * Tests the fetch of a chunk setting from GatewayStandIn and its delivery to the server as
 * REQ_SET_CHUNK_STATE broadcasts. Each test starts the service, sends the icon-registered
 * broadcast, then moves the clock with DeviceHost while counting gateway requests and the
 * CHUNK_STATE extras sent. The cases cover the first fetch a minute on, waiting for the server to
 * start, retries after no answer or a 5xx, the stop after a 4xx, and fetches held back or repeated
 * around controller reboots.
 */
package jp.co.velralio.advop.serverservicemanager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.advop.gateway.GatewayStandIn;
import jp.co.velralio.advop.serverservice.ServerServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerChunkSettingTest {
    /**
     * Prefix of the broadcast actions below that drive reboot handling.
     */
    private static final String MONITOR = "jp.co.velralio.advop.monitorservice.";
    private final DeviceHost host = new DeviceHost();
    private GatewayStandIn gateway;

    /**
     * Stops the gateway only when a test started one, and deletes the files written under /data so
     * one test's state can't reach the next.
     */
    @After
    public void tearDown() {
        if (gateway != null) {
            gateway.stop();
        }
        DeviceHost.removeDeviceFiles();
    }

    /**
     * Starts the service directly instead of by a boot broadcast and runs its start, then sends
     * the icon-registered broadcast; the minute before the first fetch counts from here.
     * withServer false leaves the server unstarted.
     */
    private void startService(boolean withServer) throws Exception {
        if (withServer) {
            ServerServiceStandIn.start(host.app);
        }
        host.app.startService(new Intent(host.app, CustomIjettyManagerService.class));
        host.run();
        host.broadcast(new Intent(DeviceBootReceiver.ACTION_TOP_MFPICON_REGISTED));
    }

    /**
     * Collects the CHUNK_STATE extra of each REQ_SET_CHUNK_STATE sent so far, in send order.
     */
    private List<String> sentChunkStates() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : host.sent("jp.co.velralio.advop.serverservice.REQ_SET_CHUNK_STATE")) {
            states.add(intent.getStringExtra("CHUNK_STATE"));
        }
        return states;
    }

    @Test
    public void settingIsFetchedAMinuteAfterBootAndSentToServer() throws Exception {
        gateway = GatewayStandIn.start();
        startService(true);
        // Nothing at 59 seconds, one request at 60; the gateway's default answer becomes
        // CHUNK_STATE "true".
        host.advance(59);
        assertEquals(0, gateway.requestCount());
        host.advance(1);
        assertEquals(1, gateway.requestCount());
        assertEquals(Arrays.asList("true"), sentChunkStates());
    }

    @Test
    public void settingWaitsForServerStart() throws Exception {
        gateway = GatewayStandIn.start();
        // A 200 with "disable" is expected to become CHUNK_STATE "false".
        gateway.answer(200, "disable");
        startService(false);
        host.advance(60);
        assertEquals(1, gateway.requestCount());
        // The setting is fetched but held until the server reports started; the started broadcast
        // then delivers it at once.
        assertEquals(0, sentChunkStates().size());
        ServerServiceStandIn.start(host.app);
        host.broadcast(new Intent(CustomIjettyManagerService.ACTION_TEST_JETTY_STARTED));
        assertEquals(Arrays.asList("false"), sentChunkStates());
    }

    @Test
    public void noAnswerOrServerErrorIsRetriedTenTimesThenDisabled() throws Exception {
        startService(true);
        // The gateway starts only after the 70th second, so the tries at 60 and 70 s reach nothing
        // and aren't counted.
        host.advance(70);
        gateway = GatewayStandIn.start();
        gateway.answer(503, null);
        // Tries come every 10 seconds: the first counted one at 80 s, then 90 to 150 s make 8;
        // that is 10 tries with the two uncounted, after which "false" goes out and 30 more
        // seconds bring no request.
        host.advance(9);
        assertEquals(0, gateway.requestCount());
        host.advance(1);
        assertEquals(1, gateway.requestCount());
        host.advance(70);
        assertEquals(8, gateway.requestCount());
        assertEquals(Arrays.asList("false"), sentChunkStates());
        host.advance(30);
        assertEquals(8, gateway.requestCount());
    }

    @Test
    public void fetchRestartedAfterRebootGetsAllTenTries() throws Exception {
        gateway = GatewayStandIn.start();
        gateway.answer(503, null);
        startService(true);
        // Tries at 60, 70 and 80 s give 3.
        host.advance(80);
        assertEquals(3, gateway.requestCount());
        host.broadcast(new Intent(MONITOR + "SUPPRESS_ASK"));
        // The reboot and then the ready broadcast start a fresh round: a try at once plus 90 to
        // 170 s makes 10 more, 13 in all, and "false" goes out only once.
        host.broadcast(new Intent(MONITOR + "NOTIFY_CONTROLLER_REBOOT_INFO").putExtra("ready", true));
        host.advance(100);
        assertEquals(13, gateway.requestCount());
        assertEquals(Arrays.asList("false"), sentChunkStates());
    }

    @Test
    public void clientErrorDisablesAtOnce() throws Exception {
        gateway = GatewayStandIn.start();
        gateway.answer(404, null);
        startService(true);
        // A 404 ends the tries after one request and sends "false"; 100 seconds bring no retry.
        host.advance(100);
        assertEquals(1, gateway.requestCount());
        assertEquals(Arrays.asList("false"), sentChunkStates());
    }

    @Test
    public void rebootStopsFetchAndReadyFetchesAgain() throws Exception {
        gateway = GatewayStandIn.start();
        startService(true);
        // A reboot not yet ready holds back the fetch due at 60 seconds.
        host.broadcast(new Intent(MONITOR + "NOTIFY_CONTROLLER_REBOOT_INFO").putExtra("ready", false));
        host.advance(70);
        assertEquals(0, gateway.requestCount());
        Intent ready = new Intent(MONITOR + "NOTIFY_CONTROLLER_REBOOT_INFO").putExtra("ready", true);
        // Ready fetches at once instead of waiting for a timer.
        host.broadcast(ready);
        assertEquals(1, gateway.requestCount());
        assertEquals(Arrays.asList("true"), sentChunkStates());

        // Offline mode 1 doesn't count as a reboot, so the ready after it fetches nothing.
        host.broadcast(new Intent(MONITOR + "APPLI_OFFLINE_RESULT").putExtra("MODE", 1));
        host.broadcast(ready);
        assertEquals(1, gateway.requestCount());
        Intent[] reboots = { new Intent(MONITOR + "APPLI_OFFLINE_RESULT").putExtra("MODE", 3),
                new Intent(MONITOR + "SUPPRESS_ASK"), new Intent(MONITOR + "NOTIFY_WAITING_CONTROLLER_REBOOT") };
        // Mode 3, SUPPRESS_ASK and NOTIFY_WAITING_CONTROLLER_REBOOT each count as a reboot: the
        // ready after each fetches once more, giving i + 2 with the first fetch.
        for (int i = 0; i < reboots.length; i++) {
            host.broadcast(reboots[i]);
            host.broadcast(ready);
            assertEquals(i + 2, gateway.requestCount());
        }
        // The setting is unchanged, so nothing more goes to the server until it changes.
        assertEquals(Arrays.asList("true"), sentChunkStates());
        gateway.answer(200, "disable");
        // After the next reboot the changed answer is sent, so a send follows only a change.
        host.broadcast(reboots[1]);
        host.broadcast(ready);
        assertEquals(Arrays.asList("true", "false"), sentChunkStates());
    }
}
