/*
 * Runs a full connect through GrantPermissionsActivity and OpenVpnService against the local
 * gateway. Robolectric records started services but doesn't run them, so each test takes the start
 * intent Harness finds and hands it to the shared service's onStartCommand itself.
 */
package app.com.window.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import app.openconnect.api.GrantPermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    @Test
    public void theLogButtonConnectsAndDisconnectsTheTunnel() {
        Login login = Harness.loggedIn("KEY-ALPHA");
        Harness.answerConsent(Activity.RESULT_OK);
        Harness.service.onStartCommand(Harness.startedVpnService(), 0, 1);

        Harness.waitFor(() -> "Connected to Frankfurt".equals(Harness.text(login, R.id.status)));
        assertEquals("Disconnect", Harness.text(login, R.id.Log));
        // openSessions counts sockets the gateway still holds, so it drops back to 0 only after
        // the client closes its connection.
        assertEquals(1, Harness.gateway.openSessions());

        login.findViewById(R.id.Log).performClick();
        // Checked without waiting: the status text must change within the click itself, before the
        // worker reaches state 6.
        assertEquals("Disconnecting...", Harness.text(login, R.id.status));
        Harness.waitFor(() -> "Connect".equals(Harness.text(login, R.id.Log))
                && Harness.gateway.openSessions() == 0);
    }

    @Test
    public void anUnreachableGatewayShowsTheErrorAndLeavesConnect() {
        Login login = Harness.loggedIn("KEY-DOWN");
        Harness.answerConsent(Activity.RESULT_OK);
        // KEY-DOWN's server is a port with nothing listening, so connect fails and runSession
        // records the error before reporting state 6.
        Harness.service.onStartCommand(Harness.startedVpnService(), 0, 1);

        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connection failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Connect", Harness.text(login, R.id.Log));
    }

    @Test
    public void refusedConsentStartsNoService() {
        Harness.loggedIn("KEY-ALPHA");
        GrantPermissionsActivity grant = Harness.answerConsent(Activity.RESULT_CANCELED);

        // RESULT_CANCELED skips startService, so no intent with the .UUID extra is recorded, yet
        // the activity still finishes.
        assertNull(Harness.startedVpnService());
        assertTrue(grant.isFinishing());
    }
}
