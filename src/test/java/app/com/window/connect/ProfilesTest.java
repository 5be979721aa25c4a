/*
 * Checks what logout removes and how ConnectionEditorActivity edits a profile, using a KEY-ALPHA
 * login whose single profile is Frankfurt. The editor is opened with the intent that was actually
 * started, so it gets the same UUID extra, and so the same preferences file the profile reads.
 */
package app.com.window.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;

import app.openconnect.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @Test
    public void logOutDeletesEveryProfileAndWipesTheSession() {
        Login login = Harness.loggedIn("KEY-ALPHA");
        login.findViewById(R.id.logout).performClick();

        assertTrue(ProfileManager.getProfiles().isEmpty());
        SessionHandler session = new SessionHandler(login);
        assertEquals("", session.getKeyToken());
        assertEquals("", session.getKeyValidity());
        assertEquals("", session.getServerList());
        assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
    }

    @Test
    public void theEditorShowsAndRenamesTheProfileAndKeepsTheServerReadOnly() {
        Login login = Harness.loggedIn("KEY-ALPHA");
        Intent editor = Harness.startedActivity(ConnectionEditorActivity.class);
        ConnectionEditorActivity activity =
                Robolectric.buildActivity(ConnectionEditorActivity.class, editor).setup().get();
        VpnProfile profile = ProfileManager.getProfiles().iterator().next();

        assertEquals("Frankfurt", activity.getTitle().toString());
        EditTextPreference name = (EditTextPreference) activity.findPreference("profile_name");
        assertEquals("Frankfurt", name.getText());
        ShowTextPreference server = (ShowTextPreference) activity.findPreference("server_address");
        assertEquals(Harness.gatewayAddress, server.getSummary().toString());

        name.setText("Home");
        // The preference writes into the profile's own file, so the existing VpnProfile object
        // reads the new name without reloading.
        assertEquals("Home", profile.getName());

        // onClick opens no dialog, which keeps the address read-only on screen; setText still
        // writes, and after a null text getServerAddress reads its default "".
        server.onClick();
        assertNull(server.getDialog());
        server.setText(null);
        assertEquals("", profile.getServerAddress());
    }
}
