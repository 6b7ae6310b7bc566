/*
 * Stand-in for the host server's HTTP framework (not served by any registry): sends each request
 * with the JDK's HttpURLConnection. A 4xx or 5xx answer comes back with its status and body; a
 * connection failure throws.
 */
package itom.framework.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

public class ITOMHttpClient {

    private final ITOMHttpClientBuilder settings;

    ITOMHttpClient(ITOMHttpClientBuilder settings) {
        this.settings = settings;
    }

    public ITOMHttpResponse execute(ITOMHttpRequest request) throws IOException {
        URI uri = request.getUri();
        URL url = uri.toURL();
        HttpURLConnection connection;
        if (settings.proxy == null) {
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        } else {
            connection = (HttpURLConnection) url.openConnection(settings.proxy.selectFor(url.getHost()));
            String proxyAuthorization = settings.proxy.getAuthorization(url.getHost());
            if (proxyAuthorization != null) {
                connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
            }
        }
        if (settings.ignoreHostNameVerification && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier((hostName, sslSession) -> true);
        }
        int timeout = request.timeout >= 0 ? request.timeout : settings.timeout;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(settings.redirectsEnabled && request.redirectsEnabled);
        connection.setRequestMethod(request.method);
        request.headers.forEach(connection::setRequestProperty);

        CookieManager cookies = request.contextKey == null ? null : ITOMHttpContextHolder.getInstance().getCookies(request.contextKey);
        if (cookies != null) {
            for (Map.Entry<String, List<String>> cookieHeader : cookies.get(uri, Map.of()).entrySet()) {
                for (String value : cookieHeader.getValue()) {
                    connection.addRequestProperty(cookieHeader.getKey(), value);
                }
            }
        }
        try {
            if (request.body != null) {
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = connection.getResponseCode();
            if (cookies != null) {
                cookies.put(uri, connection.getHeaderFields());
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            connection.getHeaderFields().forEach((name, values) -> {
                if (name != null && !values.isEmpty()) {
                    headers.put(name, values.get(0));
                }
            });
            byte[] data = null;
            try (InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in != null) {
                    data = in.readAllBytes();
                }
            }
            return new ITOMHttpResponse(statusCode, data, headers);
        } finally {
            connection.disconnect();
        }
    }

    public void close() {
        // Each request opens and closes its own connection, so nothing stays open here.
    }
}
