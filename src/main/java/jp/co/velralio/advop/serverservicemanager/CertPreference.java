/*
 * A settings dialog entry that lets the user install or remove the one custom certificate kept by
 * KeyStoreManager. Opening the dialog lists a remove choice, shown only when a certificate is
 * stored, followed by the .crt and .cer files at the top of external storage. Picking a row
 * updates the key store, copies it to the shared location and broadcasts a connector reconfigure
 * request to CustomIjettyManagerService. It then refreshes the summary, which shows whether a
 * certificate is currently stored.
 */
package jp.co.velralio.advop.serverservicemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

class CertPreference extends DialogPreference implements FilenameFilter {
    private static final String LOG_TAG = "SrvServM:CPref";
    private KeyStoreManager keyStoreManager;
    /**
     * Rows shown in the current dialog; onClick indexes into this array, so it is rebuilt each
     * time the dialog is prepared.
     */
    private CharSequence[] items;

    public CertPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        keyStoreManager = new KeyStoreManager(context);
    }

    public CertPreference(final Context context, final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);
        keyStoreManager = new KeyStoreManager(context);
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        updateSummary();
        return super.onCreateView(parent);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        items = createListItems();
        // The message-only form appears only when storage is unmounted and there is nothing to
        // remove; mounted storage with no matching files still takes the list branch and shows an
        // empty list.
        if (!sdCardIsMounted() && items.length == 0) {
            builder.setMessage(R.string.server_title_cert_setting_msg);
            builder.setPositiveButton(R.string.ok_button, null);
            builder.setNegativeButton(null, null);
        } else {
            final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
                    android.R.layout.select_dialog_item);
            for (final CharSequence item : items) {
                adapter.add(item);
            }
            // Row 0 is preselected, and this object is the listener, so a tap calls onClick with
            // the row index and acts at once; that is why the positive button is removed.
            builder.setSingleChoiceItems(adapter, 0, this);
            builder.setPositiveButton(null, null);
            builder.setNegativeButton(R.string.cancel_button, null);
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (items != null && items.length > which) {
            final Context context = getContext();
            final String selected = items[which].toString();
            Log.d(LOG_TAG, "cert item selected: " + selected);
            try {
                // The remove row is recognised by its text; any other text is taken as a file name
                // directly under external storage.
                if (context.getString(R.string.server_guid_cert_setting_ng).equals(selected)) {
                    keyStoreManager.removeCertificate();
                } else {
                    final File file = new File(Environment.getExternalStorageDirectory(), selected);
                    keyStoreManager.setCertificate(file);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            } finally {
            	// Runs even when install or removal throws, so the shared copy, the server
            	// connector and the summary follow whatever the key store holds now.
            	keyStoreManager.setFileFromKeyStore();
                context.sendBroadcast(new Intent(CustomIjettyManagerService.ACTION_RECONFIG_CONNECTOR));
                updateSummary();
                dialog.dismiss();
            }
        }
    }

    private CharSequence[] createListItems() {
        final List<CharSequence> items = new ArrayList<CharSequence>();
        // Added first so that, when present, it is row 0 and the preselected row.
        if (keyStoreManager.hasCertificate()) {
            items.add(getContext().getString(R.string.server_guid_cert_setting_ng));
        }
        final File sdcard = Environment.getExternalStorageDirectory();
        if (sdCardIsMounted() && sdcard != null) {
            // listFiles returns null when the directory cannot be read; nothing is listed then.
            final File[] files = sdcard.listFiles(this);
            for (final File file : (files != null) ? files : new File[0]) {
                if (file.isFile()) {
                    items.add(file.getName());
                }
            }
        }
        return items.toArray(new CharSequence[items.size()]);
    }

    private void updateSummary() {
        final boolean certExists = keyStoreManager.hasCertificate();
        setSummary(certExists ? R.string.server_guid_cert_setting_ok : R.string.server_guid_cert_setting_ng);
    }

    @Override
    public boolean accept(final File dir, final String filename) {
        // Matching is case-sensitive, so a name ending in .CRT is not listed.
        return filename.endsWith(".crt") || filename.endsWith(".cer");
    }

    private static boolean sdCardIsMounted() {
        final String sdcardState = Environment.getExternalStorageState();
        // Read-only media counts as mounted because certificate files only need to be read.
        return Environment.MEDIA_MOUNTED.equals(sdcardState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcardState);
    }
}
