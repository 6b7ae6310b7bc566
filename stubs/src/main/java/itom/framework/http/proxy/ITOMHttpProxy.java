/*
 * Stand-in for the host server's HTTP framework (not served by any registry): an HTTP proxy, with
 * optional basic proxy authorization and hosts that bypass it.
 */
package itom.framework.http.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ITOMHttpProxy {

    private String host;
    private int port;
    private String authorization;
    private final List<String> excludedHosts = new ArrayList<>();

    public static ITOMHttpProxy getInstance() {
        return new ITOMHttpProxy();
    }

    public void setProxyDetails(String host, int port) {
        this.host = host;
        this.port = port;
        this.authorization = null;
    }

    public void setProxyDetails(String host, int port, String username, String password) {
        setProxyDetails(host, port);
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void excludeHostsFromProxy(List<String> hosts) {
        hosts.forEach(excludedHost -> excludedHosts.add(excludedHost.trim()));
    }

    private boolean isExcluded(String targetHost) {
        return excludedHosts.stream().anyMatch(targetHost::equalsIgnoreCase);
    }

    public Proxy selectFor(String targetHost) {
        return isExcluded(targetHost) ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    public String getAuthorization(String targetHost) {
        return isExcluded(targetHost) ? null : authorization;
    }
}
