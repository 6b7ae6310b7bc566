/*
 * Runs a JDK HTTP server on a free loopback port for one test. Tests register a reply per exact
 * path with on, and call port to build configs. handle records every request before it looks up
 * the route, so even requests answered 404 can be counted through requests. The route map and
 * request list are concurrent collections because handle runs on the server's thread while the
 * test registers and reads from its own.
 */
package com.me.itom.ndm.eum;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A device for the tests: an HTTP server on 127.0.0.1 that answers each path as the test says and
 * records every request it receives.
 */
public class TestDevice {

    /**
     * path excludes the query string, which is kept apart as the raw query, so routes and
     * requests(path) match on the path alone.
     */
    public record Request(String method, String path, String query, Headers headers, String body) {
    }

    public record Reply(int status, String body, Map<String, String> headers) {
        public Reply(int status, String body) {
            this(status, body, Map.of());
        }
    }

    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Request, Reply>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestDevice() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void on(String path, Function<Request, Reply> route) {
        routes.put(path, route);
    }

    public void on(String path, String json) {
        on(path, request -> new Reply(200, json));
    }

    /**
     * Returns a new list of the requests whose path is exactly the given one, in arrival order.
     */
    public List<Request> requests(String path) {
        return requests.stream().filter(request -> request.path().equals(path)).collect(Collectors.toList());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(request);
        Reply reply = routes.getOrDefault(request.path(), unknown -> new Reply(404, "{\"error\":\"Not found\"}")).apply(request);
        // Reply headers replace any of the same name, and they must be set before
        // sendResponseHeaders.
        reply.headers().forEach(exchange.getResponseHeaders()::set);
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        // For HttpExchange a length of -1 means no body and 0 means chunked, so an empty body is
        // sent as -1.
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
