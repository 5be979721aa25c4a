/*
 * Shared fixture for the Robolectric tests. A static block starts the gateway and portal servers
 * on free loopback ports and writes an accounts file with one key per case. The helpers log in,
 * step through the consent screen, take recorded intents and run the main looper until a condition
 * holds.
 */
package app.com.window.connect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;

import gateway.GatewayServer;
import portal.PortalServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the portal and gateway stand-ins once per run, points portal.url at the portal, and does
 * the host's part that Robolectric leaves to the test.
 */
final class Harness {

    static final PortalServer portal;
    static final GatewayServer gateway;
    static final String gatewayAddress;
    static OpenVpnService service;
    private static final String USER_EXPIRY_CHECK = ".*expiry_check/\\?username=.+";

    static {
        try {
            gateway = new GatewayServer(0);
            gatewayAddress = "127.0.0.1:" + gateway.getPort();
            int closedPort;
            // Binding port 0 and closing the socket at once gives a local port with very likely
            // nothing listening, so KEY-DOWN's server refuses connections.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            // Expiry dates are set from today so that day counts stay fixed: KEY-ALPHA has 12
            // days, KEY-ONE has 1, KEY-OLD expired yesterday, and KEY-NONE lists no servers.
            LocalDate today = LocalDate.now();
            Path accounts = Files.createTempFile("accounts", ".txt");
            Files.writeString(accounts, String.join("\n",
                    "KEY-ALPHA alpha " + today.plusDays(12) + " Frankfurt=" + gatewayAddress
                            + " Paris=" + gatewayAddress,
                    "KEY-ONE one " + today.plusDays(1) + " Oslo=" + gatewayAddress,
                    "KEY-OLD old " + today.minusDays(1) + " Rome=" + gatewayAddress,
                    "KEY-NONE none " + today.plusDays(5),
                    "KEY-DOWN down " + today.plusDays(30) + " Nowhere=127.0.0.1:" + closedPort));
            portal = new PortalServer(0, accounts);
            System.setProperty("portal.url", "http://127.0.0.1:" + portal.getPort());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Launches Login, logs in with the key and waits until the login's answers have arrived. */
    static Login loggedIn(String key) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds this instance and makes it the answer to any bind of OpenVpnService,
        // so bound connectors get its local binder and tests can drive the same object through
        // onStartCommand.
        service = Robolectric.setupService(OpenVpnService.class);
        ComponentName component = new ComponentName(app, OpenVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(app, OpenVpnService.class)));
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Counted before the click so that the wait below counts only this login's checks.
        long checks = portalRequests(USER_EXPIRY_CHECK);
        ((EditText) login.findViewById(R.id.username)).setText(key);
        login.findViewById(R.id.Log).performClick();
        // The login's two validity checks must be answered before a test goes on.
        waitFor(() -> portalRequests(USER_EXPIRY_CHECK) >= checks + 2 && text(login, R.id.validity).length() > 0);
        // Another 300 ms of looper runs lets work posted after those answers finish before the
        // test goes on.
        idle(300);
        return login;
    }

    /** The requests the portal has served whose path and query match the pattern. */
    static long portalRequests(String pattern) {
        // Iterating a synchronized list needs the list's own lock, since portal threads add to it
        // concurrently.
        synchronized (portal.requests) {
            return portal.requests.stream().filter(r -> r.matches(pattern)).count();
        }
    }

    /** Opens the GrantPermissionsActivity that Login started and answers its consent request. */
    static GrantPermissionsActivity answerConsent(int result) {
        GrantPermissionsActivity activity = Robolectric.buildActivity(GrantPermissionsActivity.class,
                startedActivity(GrantPermissionsActivity.class)).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult delivers the answer to onActivityResult, which starts OpenVpnService only
        // on RESULT_OK and finishes either way.
        shadowOf(activity).receiveResult(consent.intent, result, null);
        return activity;
    }

    /** The intent that started the activity of this class. */
    static Intent startedActivity(Class<? extends Activity> cls) {
        Intent intent;
        // Activities started ahead of the wanted one are consumed and dropped; if none matches,
        // the next intent is null and the loop throws a NullPointerException.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** The start intent of OpenVpnService, or null; bind intents are passed over. */
    static Intent startedVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null;
                i = shadowOf(app).getNextStartedService()) {
            // The start intent carries the .UUID extra and a bind intent doesn't, so recorded
            // binds are passed over.
            if (i.hasExtra(app.getPackageName() + ".UUID")) {
                return i;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds, checking about every 20 ms while the main looper runs, so
        // posted callbacks and Volley responses can arrive.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(20);
        }
    }

    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // A do-while runs the looper at least once even for idle(0); the 10 ms sleeps let server
        // and worker threads make progress.
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
