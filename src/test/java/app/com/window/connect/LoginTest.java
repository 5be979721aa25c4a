/*
 * Drives Login through Harness against the local portal and checks the results in three places:
 * the SessionHandler preferences, ProfileManager's stored profiles, and the views and toasts. Each
 * test relies on the accounts Harness writes, whose expiry dates are set from today, so the day
 * counts it asserts are fixed.
 */
package app.com.window.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import app.openconnect.core.ProfileManager;

import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInStoresTheSessionAndMakesTheProfileFromTheFirstServer() {
        Login login = Harness.loggedIn("KEY-ALPHA");

        SessionHandler session = new SessionHandler(login);
        assertEquals("alpha", session.getKeyUsername());
        // The portal makes a random token for each login, so only its presence is checked.
        assertFalse(session.getKeyToken().isEmpty());
        Collection<VpnProfile> profiles = ProfileManager.getProfiles();
        assertEquals(1, profiles.size());
        // Only the first server, Frankfurt, becomes a profile, although KEY-ALPHA also lists
        // Paris.
        assertEquals("Frankfurt", profiles.iterator().next().getName());
        assertEquals(Harness.gatewayAddress, profiles.iterator().next().getServerAddress());
        // KEY-ALPHA expires 12 days after today, so expiry_check answers 12, which is shown in the
        // plural.
        assertEquals("12 Days remaining to expire", Harness.text(login, R.id.validity));
    }

    @Test
    public void aNewKeyAfterLogoutGetsItsOwnServerAndAReplyWithoutServersMakesNoProfile() {
        Login login = Harness.loggedIn("KEY-ALPHA");
        login.findViewById(R.id.logout).performClick();
        ((EditText) login.findViewById(R.id.username)).setText("KEY-ONE");
        login.findViewById(R.id.Log).performClick();
        // Logout emptied the profile list, so the first profile found here is KEY-ONE's Oslo.
        Harness.waitFor(() -> !ProfileManager.getProfiles().isEmpty());
        assertEquals("Oslo", ProfileManager.getProfiles().iterator().next().getName());

        login.findViewById(R.id.logout).performClick();
        ((EditText) login.findViewById(R.id.username)).setText("KEY-NONE");
        login.findViewById(R.id.Log).performClick();
        // KEY-NONE's reply has an empty server list; once its toast shows, the profile list must
        // still be empty.
        Harness.waitFor(() -> "There is something error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ProfileManager.getProfiles().isEmpty());
    }

    @Test
    public void anEmptyKeySendsNothingAndAnUnknownKeyShowsThePortalsReason() {
        // The portal serves the whole test run and keeps earlier tests' requests, so the count is
        // taken before this test starts.
        long before = Harness.portalRequests(".*vpn_login.*");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.Log).performClick();
        assertEquals("Please enter the secret key", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.username)).setText("NO-SUCH-KEY");
        login.findViewById(R.id.Log).performClick();
        Harness.waitFor(() -> "Invalid secret key".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one new vpn_login request, the unknown key's, shows that the empty key sent
        // nothing.
        assertEquals(before + 1, Harness.portalRequests(".*vpn_login.*"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
        assertTrue(new SessionHandler(login).getKeyToken().isEmpty());
    }

    @Test
    public void oneDayLeftIsWrittenInTheSingular() {
        Login login = Harness.loggedIn("KEY-ONE");
        assertEquals("1 Day remaining to expire", Harness.text(login, R.id.validity));
    }

    @Test
    public void anExpiredKeyIsStoredAndDisablesLoginOnTheNextStart() {
        // The session an earlier login left, for an account that has since expired.
        SessionHandler session = new SessionHandler(RuntimeEnvironment.getApplication());
        session.setKeyUsername("old");
        session.setKeyToken("token-from-an-earlier-login");

        // This first start finds a stored token; the test waits until the check for user old,
        // whose date was yesterday, leaves "expired" in the session.
        Robolectric.buildActivity(Login.class).setup();
        Harness.waitFor(() -> "expired".equals(session.getKeyValidity()));

        // A second start finds "expired" already stored and must disable the Log button.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertFalse(again.findViewById(R.id.Log).isEnabled());
        assertEquals("Validity expired", ShadowToast.getTextOfLatestToast());
    }
}
