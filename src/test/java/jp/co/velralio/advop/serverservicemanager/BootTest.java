/*
 * Checks boot handling through DeviceHost: the boot broadcast starts CustomIjettyManagerService
 * once with no action, an alarm starts it again every 30 seconds, and the icon-registered
 * broadcast starts it with that action.
 */
package jp.co.velralio.advop.serverservicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final DeviceHost host = new DeviceHost();

    @Test
    public void bootStartsServiceAndAlarmKeepsItRunning() {
        List<Intent> started = host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, started.size());
        assertEquals(CustomIjettyManagerService.class.getName(), started.get(0).getComponent().getClassName());
        assertNull(started.get(0).getAction());

        // No start in the first 29 seconds, one at the 30th, and exactly one in the next 30.
        assertEquals(0, host.advance(29).size());
        List<Intent> again = host.advance(1);
        assertEquals(1, again.size());
        assertEquals(1, host.advance(30).size());

        started = host.broadcast(new Intent(DeviceBootReceiver.ACTION_TOP_MFPICON_REGISTED));
        assertEquals(DeviceBootReceiver.ACTION_TOP_MFPICON_REGISTED, started.get(0).getAction());
    }
}
