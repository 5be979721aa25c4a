/*
 * onStartCommand looks up the profile by its UUID extra and starts runSession on a new thread.
 * runSession connects a VpnClient to the profile's server, builds a tunnel from the address it
 * returns and runs the client until it returns or throws. Each step goes through setState, which
 * stores the number and posts one pass over the connector list. stopVPN may be called from any
 * thread: it raises the stopping flag and then cancels the current client. startActiveDialog shows
 * whatever error the last failed session left.
 */
package app.openconnect.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.com.window.connect.R;
import app.com.window.connect.VpnProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vpnlib.VpnClient;

/**
 * Runs one VPN session on a worker thread. States: 1 authenticating, 4 connecting, 5 connected,
 * 6 not connected. Each change reaches every registered VPNConnector on the main thread.
 */
public class OpenVpnService extends VpnService {

    public VpnProfile profile;

    /**
     * Starts at 6 so that a connector bound before any session sees a disconnected service; it is
     * volatile because the worker writes it and the main thread reads it.
     */
    private volatile int mConnectionState = 6;
    private volatile boolean mStopping;
    private volatile VpnClient mClient;
    private Thread mWorker;
    private String mError;
    /**
     * A copy-on-write list lets addConnector run while a posted loop is iterating.
     */
    private final List<VPNConnector> mConnectors = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android's own binding as a VpnService goes to the superclass; any other bind, such as
        // VPNConnector's intent without an action, gets the local binder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        // A start that arrives while a session thread is still alive is ignored, so only one
        // session runs at a time.
        if (profile == null || (mWorker != null && mWorker.isAlive())) {
            return START_NOT_STICKY;
        }
        mStopping = false;
        mClient = new VpnClient();
        // Copied to finals so the worker keeps the client and profile it started with, even if a
        // later start replaces the fields.
        final VpnClient client = mClient;
        final VpnProfile session = profile;
        mWorker = new Thread(() -> runSession(client, session), "vpn-session");
        mWorker.start();
        return START_NOT_STICKY;
    }

    private void runSession(VpnClient client, VpnProfile session) {
        ParcelFileDescriptor tunnel = null;
        try {
            setState(1);
            // connect returns the address the server gives this client, which becomes the tunnel's
            // /32 address below.
            String address = client.connect(session.getServerAddress());
            setState(4);
            tunnel = new Builder()
                    .setSession(session.getName())
                    .addAddress(InetAddress.getByName(address), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
            client.setTunnel(tunnel);
            setState(5);
            client.run();
        } catch (Exception e) {
            // A failure caused by stopVPN is not shown as an error, so mError keeps its old value.
            if (!mStopping) {
                mError = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        } finally {
            // This runs on success, failure and stop alike: the client is cancelled, the tunnel
            // closed, and state 6 reported, so connectors learn that the session ended.
            client.cancel();
            if (tunnel != null) {
                try {
                    tunnel.close();
                } catch (IOException ignored) {
                }
            }
            setState(6);
        }
    }

    private void setState(int state) {
        mConnectionState = state;
        // onUpdate runs later on the main looper and reads the state when it runs, so a connector
        // may see a newer state than the one posted here.
        mMainHandler.post(() -> {
            for (VPNConnector connector : mConnectors) {
                connector.onUpdate(this);
            }
        });
    }

    void addConnector(VPNConnector connector) {
        mConnectors.add(connector);
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /** Ends the session at any stage. */
    public void stopVPN() {
        // Set before cancel so that runSession, if cancel makes it throw, knows not to keep the
        // exception as an error.
        mStopping = true;
        VpnClient client = mClient;
        if (client != null) {
            client.cancel();
        }
    }

    /** Shows the error of a failed session once, as a dialog on this activity. */
    public void startActiveDialog(Activity activity) {
        if (mError == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error_connection_failed)
                .setMessage(mError)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        mError = null;
    }
}
