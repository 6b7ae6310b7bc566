/*
 * Stand-in for the host server's HTTP framework (not served by any registry): keeps one cookie
 * store per context key, so requests that carry the same key share their cookies.
 */
package itom.framework.http;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMHttpContextHolder {

    private static final ITOMHttpContextHolder INSTANCE = new ITOMHttpContextHolder();

    private final Map<String, CookieManager> contexts = new ConcurrentHashMap<>();

    public static ITOMHttpContextHolder getInstance() {
        return INSTANCE;
    }

    CookieManager getCookies(String contextKey) {
        return contexts.computeIfAbsent(contextKey, key -> new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    public void removeContext(String contextKey) {
        contexts.remove(contextKey);
    }
}
