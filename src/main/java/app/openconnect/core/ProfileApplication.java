package app.openconnect.core;

import android.app.Application;

/**
 * Hands the application context to ProfileManager when the app starts.
 */
public class ProfileApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ProfileManager.init(this);
    }
}
