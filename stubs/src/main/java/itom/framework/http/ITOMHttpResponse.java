/*
 * Stand-in for the host server's HTTP framework (not served by any registry): the status, body
 * and headers of one answer.
 */
package itom.framework.http;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ITOMHttpResponse implements AutoCloseable {

    private final int statusCode;
    private final byte[] data;
    private final Map<String, String> headers;

    ITOMHttpResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data == null || data.length == 0 ? null : data;
        this.headers = headers;
    }

    public byte[] getData() {
        return data;
    }

    public String getResponseAsString() {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public void close() {
        // The body was read in full when the answer arrived.
    }
}
