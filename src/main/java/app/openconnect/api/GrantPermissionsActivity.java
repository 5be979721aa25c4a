/*
 * Checks that the UUID extra names a stored profile, then gets the user's VPN consent and passes
 * the same UUID on as OpenVpnService's start extra.
 */
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;

/**
 * Asks Android for VPN consent, then starts OpenVpnService with the profile named by the
 * "<package>.UUID" extra. It finishes in every case.
 */
public class GrantPermissionsActivity extends Activity {

    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onActivityResult, which starts the service, runs after onCreate
        // has returned whenever a consent screen is shown.
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        if (ProfileManager.get(mUUID) == null) {
            finish();
            return;
        }
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            // A null intent from prepare means consent was already given, so the result path runs
            // at once with RESULT_OK.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVpnService.class)
                    .putExtra(getPackageName() + ".UUID", mUUID));
        }
        finish();
    }
}
