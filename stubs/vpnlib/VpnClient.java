/*
 * Stand-in for the VPN library's client side, which can't be had here. It opens a TCP session to
 * the gateway, reads the tunnel address the gateway assigns, and then holds the session until it is
 * cancelled or the gateway closes it. It carries no packets.
 */
package vpnlib;

import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VpnClient {

    private static final int DEFAULT_PORT = 443;

    private final Socket mSocket = new Socket();
    private volatile boolean mCancelled;
    private ParcelFileDescriptor mTunnel;

    /** Opens the session with the gateway at host[:port] and returns the tunnel address it assigns. */
    public String connect(String server) throws IOException {
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(server.substring(colon + 1));
        mSocket.connect(new InetSocketAddress(host, port), 10000);
        String address = new BufferedReader(new InputStreamReader(mSocket.getInputStream(),
                StandardCharsets.US_ASCII)).readLine();
        if (address == null) {
            throw new IOException("The gateway closed the session");
        }
        return address.trim();
    }

    public void setTunnel(ParcelFileDescriptor tunnel) {
        mTunnel = tunnel;
    }

    /** Blocks until the session is cancelled or the gateway closes it. */
    public void run() throws IOException {
        try {
            while (mSocket.getInputStream().read() != -1) {
                // no packets are carried
            }
        } catch (IOException e) {
            if (!mCancelled) {
                throw e;
            }
        }
    }

    public void cancel() {
        mCancelled = true;
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }
}
