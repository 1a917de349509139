/*
 * Robolectric tests of the settings screen PrefServiceEnabledActivity, whose entry 0 turns the
 * server on or off and whose entry 1 sets or clears a certificate read from external storage.
 * Before each test, setUp registers ServerServiceStandIn, mounts external storage and writes three
 * files into it. The open, tap and choose helpers build the activity, drive its list and dialogs,
 * and idle the main looper after each step so that posted work runs before the asserts. Later
 * assertions read the marker file, the keystore files and the broadcasts recorded by DeviceHost.
 */
package jp.co.velralio.advop.serverservicemanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import jp.co.velralio.advop.serverservice.ServerServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * The test reads whether the enabled state was stored from whether this file exists in the
     * shared directory.
     */
    private static final File MARKER = new File(ServerServiceStandIn.SHARED_DIR, "ServerServiceEnabled");
    /**
     * Keystore in the manager's own files directory; its bytes are compared with the copy in the
     * shared directory.
     */
    private static final File KEYSTORE = new File("/data/data/jp.co.velralio.advop.serverservicemanager/files/keystore");
    private final DeviceHost host = new DeviceHost();
    private PrefServiceEnabledActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so the server package is installed and its receiver
        // is registered when the screen starts.
        ServerServiceStandIn.start(host.app);
        // Storage must read as mounted for the certificate dialog to list files; one test
        // overrides this with MEDIA_REMOVED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // server.crt is a real certificate, bad.cer holds plain text, and notes.txt must not show
        // up in the certificate list, which holds only the first two.
        try (InputStream in = getClass().getResourceAsStream("/server.crt")) {
            Files.copy(in, new File(storage, "server.crt").toPath());
        }
        Files.write(new File(storage, "bad.cer").toPath(), "no certificate".getBytes());
        Files.write(new File(storage, "notes.txt").toPath(), "notes".getBytes());
    }

    @After
    public void tearDown() {
        DeviceHost.removeDeviceFiles();
    }

    private void open() {
        // setup() drives the activity through create, start and resume, so a second call reads the
        // stored settings afresh.
        activity = Robolectric.buildActivity(PrefServiceEnabledActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the screen's entry at the position and returns the dialog it opens. */
    private AlertDialog tap(int position) {
        // The view is null and the position doubles as the row id; row 0 is the enabled entry and
        // row 1 is the certificate entry.
        activity.getListView().performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(int position, CharSequence item) {
        ShadowAlertDialog dialog = shadowOf(tap(position));
        // Picks the item by its label, not by its index, because the order of the file list is not
        // fixed.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
        shadowOf(getMainLooper()).idle();
    }

    private CharSequence summary(int position) {
        return activity.getPreferenceScreen().getPreference(position).getSummary();
    }

    @Test
    public void serverOnOffFollowsMarkerFile() throws Exception {
        open();
        ListPreference enabled = (ListPreference) activity.findPreference(activity.getString(R.string.pref_service_enabled_key));
        assertEquals("0", enabled.getValue());
        assertEquals("Disabled", summary(0));

        choose(0, "Enabled");
        assertTrue(MARKER.exists());
        assertEquals("Enabled", summary(0));
        assertEquals(1, host.sent("jp.co.velralio.advop.serverservice.APPLY_ENABLED_CHANGED_FROM_ACTIVITY").size());

        // Reopening shows that "1" is read back from the stored state rather than kept in the
        // earlier activity.
        open();
        assertEquals("1", ((ListPreference) activity.getPreferenceScreen().getPreference(0)).getValue());
        choose(0, "Disabled");
        assertFalse(MARKER.exists());
        assertEquals("Disabled", summary(0));
        // The count adds up over both changes, one for enabling and one for disabling.
        assertEquals(2, host.sent("jp.co.velralio.advop.serverservice.APPLY_ENABLED_CHANGED_FROM_ACTIVITY").size());

        // The Up button finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void certificateIsSetFromStorageAndRemoved() throws Exception {
        open();
        assertEquals("Not set", summary(1));
        // Compared as sets because the listing order of the files may vary.
        assertEquals(new HashSet<CharSequence>(Arrays.asList("server.crt", "bad.cer")),
                new HashSet<CharSequence>(Arrays.asList(shadowOf(tap(1)).getItems())));

        choose(1, "server.crt");
        assertEquals("Certificate set", summary(1));
        // After a certificate is chosen, the manager's keystore and the one in the shared
        // directory must match byte for byte.
        assertArrayEquals(Files.readAllBytes(KEYSTORE.toPath()),
                Files.readAllBytes(new File(ServerServiceStandIn.SHARED_DIR, "keystore").toPath()));
        assertEquals(1, host.sent(CustomIjettyManagerService.ACTION_RECONFIG_CONNECTOR).size());

        // Once a certificate is set, the first item is "Not set", which removes it again.
        assertEquals("Not set", shadowOf(tap(1)).getItems()[0]);
        choose(1, "Not set");
        assertEquals("Not set", summary(1));
        assertEquals(2, host.sent(CustomIjettyManagerService.ACTION_RECONFIG_CONNECTOR).size());
    }

    @Test
    public void fileThatIsNoCertificateLeavesKeystore() throws Exception {
        open();
        choose(1, "server.crt");
        byte[] keystore = Files.readAllBytes(KEYSTORE.toPath());
        // A file that holds no certificate must leave both the summary and the keystore bytes as
        // they were.
        choose(1, "bad.cer");
        assertEquals("Certificate set", summary(1));
        assertArrayEquals(keystore, Files.readAllBytes(KEYSTORE.toPath()));
    }

    @Test
    public void unreadableStorageListsNothing() throws Exception {
        // This subdirectory is never created, so the list comes back empty, with zero items.
        ShadowEnvironment.setExternalStorageDirectory(new File(Environment.getExternalStorageDirectory(), "unreadable").toPath());
        open();
        assertEquals(0, shadowOf(tap(1)).getItems().length);
    }

    @Test
    public void withoutStorageAndCertificateOnlyMessageShows() throws Exception {
        // With no storage and no certificate, the dialog has only a message and a single OK
        // button.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open();
        AlertDialog dialog = tap(1);
        assertEquals(activity.getString(R.string.server_title_cert_setting_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(dialog.getListView());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
