package app.com.window.connect;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric, this app's host, launches Login as a phone's launcher does, lets the
 * portal's answers arrive, and prints what the screen shows. Not a test; run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLauncher {

    @Test
    public void launch() throws InterruptedException {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        print(login, "key field", R.id.username);
        print(login, "Log button", R.id.Log);
        print(login, "logout button", R.id.logout);
        print(login, "status line", R.id.status);
        print(login, "validity line", R.id.validity);
    }

    private static void print(Login login, String label, int id) {
        TextView view = login.findViewById(id);
        System.out.println(label + ": \"" + view.getText() + "\" "
                + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + (view.isEnabled() ? "" : ", disabled"));
    }
}
