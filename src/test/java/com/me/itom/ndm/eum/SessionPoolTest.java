/*
 * Tests the device session pool against a fresh TestDevice per test: serveLogin answers logins
 * with token-1, token-2 and so on, and the pool logs sessions in and out through that device.
 * Rather than waiting, the tests backdate a session's created or last-used time to make it due for
 * keep-alive or expired. The pool comes from DeviceSessionPoolMgr.getInstance, so it is shared by
 * every test in the run, and each test uses its own device type.
 */
package com.me.itom.ndm.eum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.protocol.restapi.fw.DefaultRestApiDataCollector;
import com.me.itom.ndm.eum.sessionmgr.DeviceSession;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionUtil;
import com.me.itom.ndm.eum.sessionmgr.KeepAliveHandler;

import java.time.LocalDateTime;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SessionPoolTest extends RestApiTestSupport {

    private final DeviceSessionPoolMgr pool = DeviceSessionPoolMgr.getInstance();

    /**
     * Reads the X-Auth-Token header of each /logout request in arrival order. Because tokens are
     * numbered by login, the list shows which sessions were logged out and in what order.
     */
    private List<String> logoutTokens() {
        return device.requests("/logout").stream().map(request -> request.headers().getFirst("X-Auth-Token")).collect(Collectors.toList());
    }

    @Test
    void keepAliveRefreshesADuePooledSession() throws Exception {
        // The session is backdated 25 minutes below, which is past the 20 keep-alive mark yet
        // inside the 30 timeout, so it is due for a keep-alive without having expired.
        writeTemplate("KeepAlive", sessionTemplate("KeepAlive",
                "<session-config session-timeout=\"30\" session-keep-alive=\"true\" session-keep-alive-timeout=\"20\"/>", CPU_MONITOR));
        serveLogin("secret");
        device.on("/stats", "{\"data\":{\"cpu\":\"1\"}}");
        Hashtable config = config("KeepAlive", "7", "secret");
        // Collecting Cpu logs in once, leaving one pooled session that holds token-1.
        new DefaultRestApiDataCollector().collectData(monitorConfig(config, "Cpu"));
        // peek reads the head of the queue under this config's lookup key without taking it out of
        // the pool.
        DeviceSession session = pool.getSessionPool().get(DeviceSessionUtil.getInstance().getLookupKeyForDeviceSession(config)).peek();
        session.setCreatedTime(LocalDateTime.now().minusMinutes(25));

        KeepAliveHandler keepAliveHandler = KeepAliveHandler.getInstance(pool);
        keepAliveHandler.startKeepAlive();
        // Polls every 50 ms, for at most 100 rounds (5 seconds), and stops as soon as the
        // keep-alive thread has called /keepalive.
        for (int i = 0; i < 100 && device.requests("/keepalive").isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Stopped before the asserts, so a failing assert cannot leave the handler running.
        keepAliveHandler.stopKeepAlive();
        assertEquals("token-1", device.requests("/keepalive").get(0).headers().getFirst("X-Auth-Token"));
        // A created time within the last minute shows the keep-alive reset the 25-minute
        // backdating.
        assertTrue(session.getCreatedTime().isAfter(LocalDateTime.now().minusMinutes(1)));
    }

    @Test
    void cleanupLogsOutTheSessionsOfADeviceOfACredentialThenAll() throws Exception {
        writeTemplate("CleanupA", sessionTemplate("CleanupA", "<session-config session-timeout=\"30\"/>", CPU_MONITOR));
        writeTemplate("CleanupB", sessionTemplate("CleanupB", "<session-config session-timeout=\"30\"/>", CPU_MONITOR));
        serveLogin("secret");
        // Logins happen in this order, so token-1 belongs to CleanupA with credential 21, token-2
        // to CleanupB with 22 and token-3 to CleanupB with 23.
        Hashtable[] configs = {config("CleanupA", "21", "secret"), config("CleanupB", "22", "secret"), config("CleanupB", "23", "secret")};
        for (Hashtable config : configs) {
            pool.getSession(config, EUMConstants.PROTOCOL.RESTAPI);
        }

        pool.cleanupDeviceCachedSessions(DeviceSessionUtil.getInstance().getDeviceUniqueId("CleanupA-host"));
        assertEquals(List.of("token-1"), logoutTokens());
        pool.cleanupCredentialCachedSessions(22);
        assertEquals(List.of("token-1", "token-2"), logoutTokens());
        // Only token-3 is left, and after it is logged out the pool map itself must be empty.
        pool.clearAllCachedSessions();
        assertEquals(List.of("token-1", "token-2", "token-3"), logoutTokens());
        assertTrue(pool.getSessionPool().isEmpty());
    }

    @Test
    void poolFillsUpToMaxSessionCountThenReusesTheLeastUsedUntilItExpires() throws Exception {
        writeTemplate("PoolOfTwo", sessionTemplate("PoolOfTwo", "<session-config session-timeout=\"30\" max-session-count=\"2\"/>", CPU_MONITOR));
        serveLogin("secret");
        Hashtable config = config("PoolOfTwo", "7", "secret");

        // The first two calls each log in, so they give two distinct sessions. The third call,
        // with two sessions pooled, returns first and does not log in again, so /login is hit only
        // twice.
        DeviceSession first = pool.getSession(config, EUMConstants.PROTOCOL.RESTAPI);
        DeviceSession second = pool.getSession(config, EUMConstants.PROTOCOL.RESTAPI);
        assertNotSame(first, second);
        assertSame(first, pool.getSession(config, EUMConstants.PROTOCOL.RESTAPI));
        assertEquals(2, device.requests("/login").size());

        // At 31 minutes, second is past its 30-minute timeout. The next call logs it out
        // (token-2), marks it inactive and logs in a third time.
        second.setCreatedTime(LocalDateTime.now().minusMinutes(31));
        DeviceSession third = pool.getSession(config, EUMConstants.PROTOCOL.RESTAPI);
        assertEquals(3, device.requests("/login").size());
        assertEquals(List.of("token-2"), logoutTokens());
        assertFalse(second.isActive());
        assertTrue(third.isActive());
    }

    @Test
    void validityCountsFromCreationWhenAbsoluteAndFromLastUseWhenIdle() {
        DeviceSession session = new DeviceSession(1, 2, EUMConstants.PROTOCOL.RESTAPI, 30);
        // Created 40 minutes ago but last used 5 minutes ago. ABSOLUTE counts from creation, so 40
        // against 30 is invalid. IDLE counts from last use, so 5 is valid against 30 but not
        // against 4.
        session.setCreatedTime(LocalDateTime.now().minusMinutes(40));
        session.setLastUsedTime(LocalDateTime.now().minusMinutes(5));
        DeviceSessionUtil util = DeviceSessionUtil.getInstance();

        session.setRefreshType("ABSOLUTE");
        assertFalse(util.checkSessionValidity(session, 30));
        session.setRefreshType("IDLE");
        assertTrue(util.checkSessionValidity(session, 30));
        assertFalse(util.checkSessionValidity(session, 4));
    }
}
