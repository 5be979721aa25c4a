package app.com.window.connect;

public final class Manifest {
    /**
     * Permission names declared by this app.
     */
    public static final class permission {
        /**
         * This permission should provide access to the remote API
         */
        public static final String REMOTE_API="app.openconnect.REMOTE_API";
    }
}
