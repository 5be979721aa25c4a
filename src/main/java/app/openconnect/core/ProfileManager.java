/*
 * Keeps the profile UUIDs as one comma-joined string in the "profiles" preferences file, and each
 * profile's fields in a file named by its UUID. Every call reads that list afresh, so no state is
 * cached besides the context. init must set that context before any other call.
 */
package app.openconnect.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.com.window.connect.VpnProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Stores VPN profiles, each in a SharedPreferences file named by its UUID. The UUIDs are kept in
 * creation order in one more file, so profiles outlive a restart.
 */
public class ProfileManager {

    private static final String INDEX_FILE = "profiles";
    private static final String KEY_UUIDS = "uuids";

    private static Context mContext;

    static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static VpnProfile create(String serverAddress, String name) {
        UUID uuid = UUID.randomUUID();
        SharedPreferences prefs = mContext.getSharedPreferences(uuid.toString(), Context.MODE_PRIVATE);
        // commit writes synchronously, so the profile's file is written before its UUID joins the
        // index.
        prefs.edit()
                .putString(VpnProfile.KEY_NAME, name)
                .putString(VpnProfile.KEY_SERVER_ADDRESS, serverAddress)
                .commit();
        List<String> uuids = uuids();
        uuids.add(uuid.toString());
        saveUuids(uuids);
        return new VpnProfile(uuid, prefs);
    }

    /** The stored profiles, in creation order. */
    public static Collection<VpnProfile> getProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        for (String uuid : uuids()) {
            profiles.add(load(uuid));
        }
        return profiles;
    }

    /** The profile with this UUID, or null when there is none. */
    public static VpnProfile get(String uuid) {
        // An unknown or null UUID gives null without opening a preferences file for it.
        return uuids().contains(uuid) ? load(uuid) : null;
    }

    public static void delete(String uuid) {
        List<String> uuids = uuids();
        // Only a UUID found in the index is acted on; the index is saved first, then the profile's
        // file is deleted.
        if (uuids.remove(uuid)) {
            saveUuids(uuids);
            mContext.deleteSharedPreferences(uuid);
        }
    }

    private static VpnProfile load(String uuid) {
        return new VpnProfile(UUID.fromString(uuid),
                mContext.getSharedPreferences(uuid, Context.MODE_PRIVATE));
    }

    private static List<String> uuids() {
        String joined = mContext.getSharedPreferences(INDEX_FILE, Context.MODE_PRIVATE)
                .getString(KEY_UUIDS, "");
        // Splitting an empty string would give one empty element, so that case maps to an empty
        // list; "a,b" gives [a, b]. UUID strings hold no commas, so joining and splitting give the
        // same list back. The mutable copy lets create and delete add and remove.
        return joined.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(joined.split(",")));
    }

    private static void saveUuids(List<String> uuids) {
        mContext.getSharedPreferences(INDEX_FILE, Context.MODE_PRIVATE).edit()
                .putString(KEY_UUIDS, TextUtils.join(",", uuids))
                .commit();
    }
}
