package app.com.window.connect;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits one profile's preferences file: its name, and its server address shown read-only, since
 * the portal chose it.
 */
public class ConnectionEditorActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packagename = getPackageName();
        getPreferenceManager().setSharedPreferencesName(
                getIntent().getStringExtra(packagename + ".profileUUID"));
        addPreferencesFromResource(R.xml.pref_openconnect);
        setTitle(getIntent().getStringExtra(packagename + ".profileName"));

        findPreference(VpnProfile.KEY_SERVER_ADDRESS).setSummary(getPreferenceManager()
                .getSharedPreferences().getString(VpnProfile.KEY_SERVER_ADDRESS, ""));
    }
}
