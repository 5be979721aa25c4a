package app.com.window.connect;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One VPN profile. Its name and server address live in a SharedPreferences file of its own, named
 * by its UUID, which ConnectionEditorActivity edits.
 */
public class VpnProfile {

    public static final String KEY_NAME = "profile_name";
    public static final String KEY_SERVER_ADDRESS = "server_address";

    private final UUID mUuid;
    private final SharedPreferences mPrefs;

    public VpnProfile(UUID uuid, SharedPreferences prefs) {
        mUuid = uuid;
        mPrefs = prefs;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getName() {
        return mPrefs.getString(KEY_NAME, "");
    }

    public String getServerAddress() {
        return mPrefs.getString(KEY_SERVER_ADDRESS, "");
    }
}
