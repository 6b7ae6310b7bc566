/*
 * Stand-in for the host server's HTTP framework (not served by any registry): one request, with
 * its method, URL, query params, headers, body, timeout and cookie context.
 */
package itom.framework.http;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ITOMHttpRequest {

    String method;
    private String url;
    private final StringBuilder query = new StringBuilder();
    final Map<String, String> headers = new LinkedHashMap<>();
    String body;
    int timeout = -1;
    boolean redirectsEnabled = true;
    String contextKey;

    public static ITOMHttpRequest create() {
        return new ITOMHttpRequest();
    }

    public ITOMHttpRequest Get(String url) {
        return target("GET", url);
    }

    public ITOMHttpRequest Post(String url) {
        return target("POST", url);
    }

    public ITOMHttpRequest Delete(String url) {
        return target("DELETE", url);
    }

    private ITOMHttpRequest target(String method, String url) {
        this.method = method;
        this.url = url;
        return this;
    }

    public void setTimeout(int timeoutInMs) {
        this.timeout = timeoutInMs;
    }

    public void setRedirectsEnabled(boolean redirectsEnabled) {
        this.redirectsEnabled = redirectsEnabled;
    }

    public void setStringBodyAsText(String body) {
        this.body = body;
    }

    public void addQueryParam(String name, String value) {
        query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    public void setContext(String contextKey) {
        this.contextKey = contextKey;
    }

    URI getUri() {
        if (query.length() == 0) {
            return URI.create(url);
        }
        return URI.create(url + (url.contains("?") ? "&" : "?") + query);
    }
}
