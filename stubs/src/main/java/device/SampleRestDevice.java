/*
 * Plain stand-in for a REST device (a device is not rebuilt): a JDK HTTP server on 127.0.0.1 with
 * a login call that hands out a token, logout and keep-alive calls, and a few JSON resources with
 * fixed sample data that answer only to a valid token.
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SampleRestDevice {

    private static final String NODES = "[{\"id\":\"node1\",\"name\":\"Node One\",\"status\":\"online\"},"
            + "{\"id\":\"node2\",\"name\":\"Node Two\",\"status\":\"offline\"}]";
    private static final String STORAGE = "[{\"name\":\"local\",\"used\":53687091200,\"total\":107374182400},"
            + "{\"name\":\"backup\",\"used\":10737418240,\"total\":214748364800}]";

    private final String username;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public SampleRestDevice(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Starts on a free port of 127.0.0.1 and returns that port.
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        if (path.equals("/api/login")) {
            JSONObject login = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (username.equals(login.optString("username")) && password.equals(login.optString("password"))) {
                String newToken = UUID.randomUUID().toString();
                tokens.add(newToken);
                reply(exchange, 200, "{\"data\":{\"token\":\"" + newToken + "\"}}");
            } else {
                reply(exchange, 401, "{\"error\":\"Invalid credentials\"}");
            }
        } else if (token == null || !tokens.contains(token)) {
            reply(exchange, 401, "{\"error\":\"Invalid or expired token\"}");
        } else if (path.equals("/api/logout")) {
            tokens.remove(token);
            reply(exchange, 200, "{\"data\":{\"status\":\"logged out\"}}");
        } else if (path.equals("/api/keepalive")) {
            reply(exchange, 200, "{\"data\":{\"status\":\"alive\"}}");
        } else if (path.equals("/api/nodes")) {
            reply(exchange, 200, "{\"data\":" + NODES + "}");
        } else if (path.matches("/api/nodes/node[12]/status")) {
            boolean first = path.contains("node1");
            reply(exchange, 200, "{\"data\":{\"cpu\":" + (first ? 12.5 : 3.0) + ",\"memory\":{\"used\":" + (first ? 2048 : 512)
                    + ",\"total\":8192}}}");
        } else if (path.equals("/api/storage")) {
            reply(exchange, 200, "{\"data\":" + STORAGE + "}");
        } else {
            reply(exchange, 404, "{\"error\":\"Not found\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
