/*
 * A settings screen with one list preference that switches the server service on or off through
 * the presence of a marker file in a shared directory. On opening, the selected value is taken
 * from whether that file exists. A change creates or deletes the file, broadcasts an action so the
 * service applies the new state, and updates the summary.
 */
package jp.co.velralio.advop.serverservicemanager;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class PrefServiceEnabledActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private final static String LOG_TAG = "SrvServM:PSEAct";
    private static final String TMP_PATH = "/data/ricoh/ServerService";
    private static final String TMP_FILE = "ServerServiceEnabled";
    private static final String ACTION_APPLY_ENABLED_CHANGED_FROM_ACTIVITY = "jp.co.velralio.advop.serverservice.APPLY_ENABLED_CHANGED_FROM_ACTIVITY";

    private ListPreference enabledPref;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.custom_pref_service_enabled);

        final String key = getString(R.string.pref_service_enabled_key);
        enabledPref = (ListPreference) findPreference(key);

        final CharSequence entries[] = {
                getText(R.string.server_title_server_enable),
                getText(R.string.server_title_cert_server_disable) };
        // Value "1" at index 0 means enabled and "0" at index 1 means disabled; the index choice
        // and summary below depend on this order.
        final CharSequence entryValues[] = { "1", "0" };

        enabledPref.setEntries(entries);
        enabledPref.setEntryValues(entryValues);

        final File config_file = new File(TMP_PATH, TMP_FILE);
        final boolean exists = config_file.exists();
        // An existing file gives index 0 (enabled) and a missing one gives index 1, so each time
        // the screen opens the stored preference is overwritten by the file state.
        final int index = exists ? 0 : 1;
        enabledPref.setValueIndex(index);
        enabledPref.setSummary(entries[index]);
        
        enabledPref.setOnPreferenceChangeListener(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        // The action bar's up button only closes this screen.
        case android.R.id.home:
            finish();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		Log.i(LOG_TAG, "enabled changed: " + newValue);
		final File config_file = new File(TMP_PATH, TMP_FILE);
		// Any value other than "0" counts as enabled; if creating the file fails, the error is
		// only printed and the broadcast is still sent.
		if ("0".equals(newValue.toString())) {
			if (config_file.exists()) {
				config_file.delete();
			}
		} else if (!config_file.exists()) {
			try {
				config_file.createNewFile();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		sendBroadcast(new Intent(ACTION_APPLY_ENABLED_CHANGED_FROM_ACTIVITY));
		
		final int summaryText = "0".equals(newValue.toString())?
				R.string.server_title_cert_server_disable : R.string.server_title_server_enable;
		enabledPref.setSummary(summaryText);
		
		// Returning true lets the preference store the new value.
		return true;
	}
}
