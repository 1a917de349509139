/*
 * Tests how the service supervises the server app through DeviceHost and ServerServiceStandIn: the
 * state entered when the server starts, the watchdog that restarts a silent server, install,
 * uninstall and info requests forwarded or refused, package removals retried until the server
 * takes them, restarts held by reboot locks, lock answers and refusals, and debug broadcasts that
 * need DUMP. Results are read from the broadcasts sent, the service's SrvServState and
 * WebAppPreference.
 */
package jp.co.velralio.advop.serverservicemanager;

import static jp.co.velralio.advop.serverservicemanager.CustomIjettyManagerService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.advop.serverservice.ServerServiceStandIn;
import jp.co.velralio.advop.serverservicemanager.CustomIjettyManagerService.SrvServState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerSupervisionTest {
    /**
     * An app asks that the server not be restarted with LOCK and releases that with UNLOCK; each
     * answer uses the same action with RES_ in place of REQ_.
     */
    private static final String LOCK = "jp.co.velralio.advop.serverservice.REQ_LOCK_SERVER_REBOOT";
    private static final String UNLOCK = "jp.co.velralio.advop.serverservice.REQ_UNLOCK_SERVER_REBOOT";
    private final DeviceHost host = new DeviceHost();

    /**
     * Deletes the files the app and ServerServiceStandIn wrote, so one test's saved state can't
     * reach the next.
     */
    @After
    public void tearDown() {
        DeviceHost.removeDeviceFiles();
    }

    /**
     * true starts ServerServiceStandIn before the boot broadcast, so the service finds the server
     * running; false leaves it unstarted.
     */
    private void boot(boolean withServer) throws Exception {
        if (withServer) {
            ServerServiceStandIn.start(host.app);
        }
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /**
     * Every request carries the fixed id "r1", which answers are expected to echo; webAppName may
     * be null, as for info requests.
     */
    private static Intent request(String action, String packageName, String webAppName) {
        return new Intent(action).putExtra(REQUEST_ID, "r1").putExtra(PACKAGE_NAME, packageName)
                .putExtra(WEB_APP_NAME, webAppName);
    }

    /**
     * The most recent broadcast of the action; with none sent, get throws and the test fails.
     */
    private Intent last(String action) {
        List<Intent> sent = host.sent(action);
        return sent.get(sent.size() - 1);
    }

    /**
     * Reads the saved names back from WebAppPreference instead of from broadcasts.
     */
    private List<String> webApps(String packageName) {
        return WebAppPreference.getWebAppPreference(host.app).getWebAppNames(packageName);
    }

    /**
     * The defaults true and -1 make a missing RESULT or ERROR_CODE fail the check.
     */
    private static void assertRefused(Intent answer) {
        assertFalse(answer.getBooleanExtra(RESULT, true));
        assertEquals(ERR_RETRY, answer.getIntExtra(ERROR_CODE, -1));
    }

    @Test
    public void serverStartPutsServiceInStandby() throws Exception {
        boot(true);
        assertEquals(SrvServState.STANDBY, host.service().getSrvServState());
        int runs = host.sent(START_CUSTOM_IJETTY_SERVICE).size();
        // 200 seconds hold six 30-second alarm ticks, 30 to 180 s, so six more sends.
        host.advance(200);
        // Only the 30 s alarm sends it again; the watchdog is stopped.
        assertEquals(runs + 6, host.sent(START_CUSTOM_IJETTY_SERVICE).size());
    }

    @Test
    public void watchdogRestartsSilentServerAtMostFiveTimes() throws Exception {
        // Started directly with no server, so the server never reports back, and with no boot
        // broadcast no 30-second alarm runs; each extra START here comes from the watchdog.
        host.app.startService(new Intent(host.app, CustomIjettyManagerService.class));
        host.run();
        assertEquals(2, host.sent(START_CUSTOM_IJETTY_SERVICE).size());
        // The watchdog waits 180 seconds: nothing more at 179 s, one restart at 180 s.
        host.advance(179);
        assertEquals(2, host.sent(START_CUSTOM_IJETTY_SERVICE).size());
        host.advance(1);
        assertEquals(3, host.sent(START_CUSTOM_IJETTY_SERVICE).size());
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        // The restart kills the server package's background processes, which ShadowActivityManager
        // records.
        assertEquals(ServerServiceStandIn.PACKAGE, shadowOf(am).getBackgroundPackage());
        // Six more periods give only four more sends, 7 in all: after five restarts the watchdog
        // stops and the state goes back to INITIAL.
        host.advance(180 * 6);
        assertEquals(7, host.sent(START_CUSTOM_IJETTY_SERVICE).size());
        assertEquals(SrvServState.INITIAL, host.service().getSrvServState());
    }

    @Test
    public void requestsReachRunningServerAndInfoListsItsWebApps() throws Exception {
        boot(true);
        // The running server takes each request and the saved names follow: web1 and web2 in, web1
        // out.
        host.broadcast(request(ACTION_REQ_INSTALL_WEB_APPLICATION, "com.example.app", "web1"));
        host.broadcast(request(ACTION_REQ_INSTALL_WEB_APPLICATION, "com.example.app", "web2"));
        host.broadcast(request(ACTION_REQ_UNINSTALL_WEB_APPLICATION, "com.example.app", "web1"));
        assertEquals(Arrays.asList("web2"), webApps("com.example.app"));
        // While the server takes requests, the service sends no install answer of its own.
        assertTrue(host.sent(ACTION_RES_INSTALL_WEB_APPLICATION).isEmpty());

        // The server stops without a restart: it answers INREQ_RESULT false.
        host.broadcast(new Intent(ACTION_TEST_REQ_JETTY_STOP));
        // Info is answered from the saved names even with the server stopped, echoing the request
        // id.
        host.broadcast(request(ACTION_REQ_WEB_APPLICATION_INFO, "com.example.app", null));
        Intent info = last(ACTION_RES_WEB_APPLICATION_INFO);
        assertEquals("r1", info.getStringExtra(REQUEST_ID));
        assertEquals(Arrays.asList("web2"), info.getStringArrayListExtra(WEB_APP_NAMES));
        // Install is refused while stopped and saves nothing.
        host.broadcast(request(ACTION_REQ_INSTALL_WEB_APPLICATION, "com.example.app", "web3"));
        assertRefused(last(ACTION_RES_INSTALL_WEB_APPLICATION));
        assertEquals(Arrays.asList("web2"), webApps("com.example.app"));
    }

    @Test
    public void requestsAreRefusedBeforeStartAndWhileRestarting() throws Exception {
        // ServerServiceStandIn is installed but not started before boot.
        ServerServiceStandIn.install(host.app);
        boot(false);
        host.broadcast(request(ACTION_REQ_WEB_APPLICATION_INFO, "com.example.app", null));
        // Info before the server starts gives an empty list, not a refusal.
        assertTrue(last(ACTION_RES_WEB_APPLICATION_INFO).getStringArrayListExtra(WEB_APP_NAMES).isEmpty());
        host.broadcast(request(ACTION_REQ_UNINSTALL_WEB_APPLICATION, "com.example.app", "web1"));
        Intent refused = last(ACTION_RES_UNINSTALL_WEB_APPLICATION);
        assertRefused(refused);
        // The refusal echoes the web app name it refuses.
        assertEquals("web1", refused.getStringExtra(WEB_APP_NAME));

        ServerServiceStandIn.start(host.app);
        host.broadcast(new Intent(ACTION_TEST_JETTY_STARTED));
        assertEquals(SrvServState.STANDBY, host.service().getSrvServState());
        // sendBroadcast without run only queues both, so the install arrives while the restart is
        // under way; run then delivers them in order.
        host.app.sendBroadcast(new Intent(ACTION_REQ_RESTART_CUSTOMIJETTY));
        host.app.sendBroadcast(request(ACTION_REQ_INSTALL_WEB_APPLICATION, "com.example.app", "web1"));
        host.run();
        assertRefused(last(ACTION_RES_INSTALL_WEB_APPLICATION));
        assertTrue(webApps("com.example.app").isEmpty());
    }

    /**
     * Waits in real time instead of moving the clock, running the looper between checks, and fails
     * after 60 seconds.
     */
    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            host.run();
        }
    }

    /**
     * The package goes in a "package:" data URI, as in the platform's own removal broadcast.
     */
    private static Intent packageRemoved(String packageName) {
        return new Intent(INTENT_PACKAGE_REMOVED, Uri.parse("package:" + packageName));
    }

    @Test
    public void packageRemovedUninstallsItsWebApps() throws Exception {
        boot(true);
        host.broadcast(request(ACTION_REQ_INSTALL_WEB_APPLICATION, "com.example.gone", "web1"));
        // The service forwards the removal to the server, which drops that package's saved web
        // apps.
        host.broadcast(packageRemoved("com.example.gone"));
        assertEquals("com.example.gone", last(ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED).getStringExtra(PACKAGE_NAME));
        assertTrue(webApps("com.example.gone").isEmpty());
    }

    @Test
    public void packageRemovedWhileBusyIsRetriedUntilServerTakesIt() throws Exception {
        boot(false);
        host.broadcast(packageRemoved("com.example.gone"));
        // With no server each forward is refused and sent again; two sends show that a retry
        // happened.
        waitFor(() -> host.sent(ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED).size() >= 2);
        assertEquals("com.example.gone", last(ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED).getStringExtra(PACKAGE_NAME));

        ServerServiceStandIn.start(host.app);
        host.broadcast(new Intent(ACTION_TEST_JETTY_STARTED));
        // The sleep lets a pending retry fire after the server starts.
        Thread.sleep(500);
        host.run();
        // The first retry that the running server takes is the last.
        int sent = host.sent(ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED).size();
        // A second wait with no new send shows the retries stopped.
        Thread.sleep(500);
        host.run();
        assertEquals(sent, host.sent(ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED).size());
    }

    @Test
    public void packageRemovedIsRetriedAtMostHundredTimes() throws Exception {
        boot(false);
        host.broadcast(packageRemoved("com.example.gone"));
        // Waits for the 100th send, then waits again to show there is no 101st.
        waitFor(() -> host.sent(ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED).size() >= 100);
        Thread.sleep(500);
        host.run();
        assertEquals(100, host.sent(ACTION_INREQ_UNINSTALL_FOR_PACKAGE_REMOVED).size());
    }

    @Test
    public void restartStopsAndStartsServerOnceLastLockGoes() throws Exception {
        boot(true);
        // With no lock held, a restart stops the server at once, sends START once more and returns
        // to STANDBY.
        host.broadcast(new Intent(ACTION_REQ_RESTART_CUSTOMIJETTY));
        assertEquals(1, host.sent(STOP_CUSTOM_IJETTY_SERVICE).size());
        assertEquals(SrvServState.STANDBY, host.service().getSrvServState());
        int runs = host.sent(START_CUSTOM_IJETTY_SERVICE).size();

        // Locks from packages a and b hold the restart; releasing a leaves b's lock, so no stop
        // yet, and releasing b runs the held restart once.
        host.broadcast(new Intent(LOCK).putExtra(PACKAGE_NAME, "a"));
        host.broadcast(new Intent(LOCK).putExtra(PACKAGE_NAME, "b"));
        host.broadcast(new Intent(ACTION_REQ_RESTART_CUSTOMIJETTY));
        host.broadcast(new Intent(UNLOCK).putExtra(PACKAGE_NAME, "a"));
        assertEquals(1, host.sent(STOP_CUSTOM_IJETTY_SERVICE).size());
        host.broadcast(new Intent(UNLOCK).putExtra(PACKAGE_NAME, "b"));
        assertEquals(2, host.sent(STOP_CUSTOM_IJETTY_SERVICE).size());
        assertEquals(runs + 1, host.sent(START_CUSTOM_IJETTY_SERVICE).size());
        assertEquals(SrvServState.STANDBY, host.service().getSrvServState());
    }

    /**
     * Checks that the answer echoes the package; the defaults !result and -1 make a missing RESULT
     * or REASON fail.
     */
    private void assertLockAnswer(String request, String packageName, boolean result, int reason) {
        host.broadcast(new Intent(request).putExtra(PACKAGE_NAME, packageName));
        Intent answer = last(request.replace("REQ_", "RES_"));
        assertEquals(packageName, answer.getStringExtra(PACKAGE_NAME));
        assertEquals(result, answer.getBooleanExtra(RESULT, !result));
        assertEquals(reason, answer.getIntExtra("REASON", -1));
    }

    @Test
    public void rebootLocksAreAnswered() throws Exception {
        boot(true);
        // A running server grants lock and unlock with reason 0.
        assertLockAnswer(LOCK, "com.example.a", true, 0);
        assertLockAnswer(UNLOCK, "com.example.a", true, 0);
    }

    @Test
    public void rebootLockRefusals() throws Exception {
        boot(false);
        // With no server the reason is 2; a missing package name gives reason 1, even with no
        // server.
        assertLockAnswer(LOCK, "com.example.a", false, 2);
        assertLockAnswer(LOCK, null, false, 1);
        assertLockAnswer(UNLOCK, null, false, 1);
        assertLockAnswer(UNLOCK, "com.example.a", false, 2);
    }

    @Test
    public void debugBroadcastsDriveServerAndPrintPreferences() throws Exception {
        boot(true);
        host.broadcast(request(ACTION_REQ_INSTALL_WEB_APPLICATION, "com.example.app", "web1"));
        // Without DUMP the debug stop broadcast is ignored.
        shadowOf(host.app).denyPermissions(Manifest.permission.DUMP);
        host.broadcast(new Intent(ACTION_TEST_REQ_JETTY_STOP));
        assertEquals(0, host.sent(STOP_CUSTOM_IJETTY_SERVICE).size());
        shadowOf(host.app).grantPermissions(Manifest.permission.DUMP);
        // With DUMP back, these two broadcasts take the STOP count from 0 to 2.
        host.broadcast(new Intent(ACTION_TEST_JETTY_STOPPED));
        host.broadcast(new Intent(ACTION_TEST_REQ_JETTY_STOP));
        assertEquals(2, host.sent(STOP_CUSTOM_IJETTY_SERVICE).size());
        int runs = host.sent(START_CUSTOM_IJETTY_SERVICE).size();
        // A started report sends START once more.
        host.broadcast(new Intent(ACTION_TEST_JETTY_STARTED));
        assertEquals(runs + 1, host.sent(START_CUSTOM_IJETTY_SERVICE).size());

        // Clears the log so only the print's lines are checked; the saved web1 entry prints as
        // com.example.app-1=web1.
        ShadowLog.clear();
        host.broadcast(new Intent(ACTION_TEST_MANAGER_PRINT_PREF));
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SrvServM:WAPref")) {
            logged.add(item.msg);
        }
        assertTrue(logged.toString(), logged.contains("com.example.app-1=web1"));
    }
}
