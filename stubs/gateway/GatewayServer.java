/*
 * Stand-in for the VPN gateway, a server that can't be had here. A TCP server on 127.0.0.1 that
 * sends each new session a distinct tunnel address on one line and holds the session open until
 * the client closes it. Run: java -cp target/classes gateway.GatewayServer <port>
 */
package gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class GatewayServer {

    private final ServerSocket mServer;
    private final AtomicInteger mSessions = new AtomicInteger();
    private final AtomicInteger mOpen = new AtomicInteger();

    public GatewayServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "gateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** The sessions open now. */
    public int openSessions() {
        return mOpen.get();
    }

    private void accept() {
        while (!mServer.isClosed()) {
            try {
                Socket socket = mServer.accept();
                Thread session = new Thread(() -> hold(socket), "gateway-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void hold(Socket socket) {
        int n = mSessions.incrementAndGet();
        mOpen.incrementAndGet();
        String address = "10.8." + (n / 250) + "." + (n % 250 + 2);
        System.out.println("gateway: session " + n + " gets " + address);
        try (Socket s = socket) {
            OutputStream out = s.getOutputStream();
            out.write((address + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            while (in.read() != -1) {
                // hold the session until the client closes it
            }
        } catch (IOException ignored) {
        } finally {
            mOpen.decrementAndGet();
            System.out.println("gateway: session " + n + " closed");
        }
    }

    public static void main(String[] args) throws Exception {
        GatewayServer gateway = new GatewayServer(Integer.parseInt(args[0]));
        System.out.println("gateway listening on 127.0.0.1:" + gateway.getPort());
        Thread.currentThread().join();
    }
}
