/*
 * Stand-in for the vendor's portal, a server that can't be had here. A small HTTP server on
 * 127.0.0.1 that answers vpn_login and expiry_check from a plain text file of accounts, one a line:
 *   secret_key user_name expiry_date(yyyy-mm-dd) server_name=address [server_name=address ...]
 * The file is read at each request. Run: java -cp target/classes portal.PortalServer <port> <file>
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortalServer {

    /** The path and query of each request served, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer mServer;
    private final Path mAccounts;
    private final SecureRandom mRandom = new SecureRandom();

    public PortalServer(int port, Path accounts) throws IOException {
        mAccounts = accounts;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/user_api/vpn_login/", exchange -> answer(exchange, true));
        mServer.createContext("/user_api/expiry_check/", exchange -> answer(exchange, false));
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, boolean login) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestURI().toString());
        System.out.println("portal: " + exchange.getRequestURI());
        String username = param(query, "username");
        if (username.isEmpty()) {
            send(exchange, 400, failure("username is missing"));
            return;
        }
        String[] account = null;
        for (String line : Files.readAllLines(mAccounts, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 3 && !fields[0].startsWith("#")
                    && username.equals(login ? fields[0] : fields[1])) {
                account = fields;
            }
        }
        if (account == null) {
            send(exchange, 200, failure(login ? "Invalid secret key" : "Unknown user"));
            return;
        }
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account[2]));
        if (days < 0) {
            send(exchange, 200, failure("Your key has expired"));
        } else if (login) {
            StringBuilder servers = new StringBuilder();
            for (int i = 3; i < account.length; i++) {
                String[] server = account[i].split("=", 2);
                servers.append(i > 3 ? "," : "").append("{\"name\":").append(quote(server[0]))
                        .append(",\"ip\":").append(quote(server[1])).append('}');
            }
            send(exchange, 200, "{\"success\":\"true\",\"username\":" + quote(account[1])
                    + ",\"token\":\"" + new java.math.BigInteger(128, mRandom).toString(16)
                    + "\",\"server_list\":[" + servers + "]}");
        } else {
            send(exchange, 200, "{\"success\":\"true\",\"remining\":\"" + days + "\"}");
        }
    }

    private static String param(String query, String name) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params.getOrDefault(name, "");
    }

    private static String failure(String reason) {
        return "{\"success\":\"false\",\"reason\":" + quote(reason) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("portal listening on http://127.0.0.1:" + portal.getPort());
    }
}
