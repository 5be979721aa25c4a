/*
 * Construction starts the bind; when the binder arrives, the connector stores the service, adds
 * itself to the service's connector list and gets a first onUpdate.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to OpenVpnService and reports it to onUpdate once bound and at each change of its state.
 */
public abstract class VPNConnector {

    public OpenVpnService service;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because onBind returns the local binder for every intent whose action
            // isn't the VpnService interface, and the bind intent below has no action.
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        context.bindService(new Intent(context, OpenVpnService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);
}
