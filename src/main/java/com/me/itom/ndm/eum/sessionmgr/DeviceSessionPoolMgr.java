/*
 * Caches authenticated device sessions per lookup key "deviceId_credentialId" in priority queues
 * ordered by last-used time. A caller gets the head session only when the queue is at capacity and
 * that session is still valid. Otherwise a new session is authenticated through the protocol's
 * auth handler and added, evicting the head if the queue is full. Temporary sessions and
 * credential checks bypass the cache. Invalidation marks a session inactive, asks the handler to
 * log it out when required, and drops it from every queue. Bulk cleanup drains queues for all
 * keys, for one device id prefix, or for one credential id suffix.
 */
package com.me.itom.ndm.eum.sessionmgr;

import com.me.itom.ndm.eum.auth.AuthFactory;
import com.me.itom.ndm.eum.auth.AuthHandler;
import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMUtil;

import java.time.LocalDateTime;
import java.util.Hashtable;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class DeviceSessionPoolMgr {

    public static final int ALLOWED_MAX_SESSIONS_PER_DEVICE = 3;
    /**
     * Capacity used when the cache is bypassed; cached lookups take the capacity from the auth
     * handler instead.
     */
    public static final int DEFAULT_MAX_SESSIONS_PER_DEVICE = 1;

    /**
     * Each queue's head is the session with the earliest last-used time, i.e. the least recently
     * used.
     */
    private final Map<String, PriorityQueue<DeviceSession>> sessionPool = new ConcurrentHashMap<>();
    private static DeviceSessionPoolMgr instance;

    private DeviceSessionPoolMgr() {

    }

    public static synchronized DeviceSessionPoolMgr getInstance() {
        if (instance == null) {
            instance = new DeviceSessionPoolMgr();
        }
        return instance;
    }

    public Map<String, PriorityQueue<DeviceSession>> getSessionPool() {
        return sessionPool;
    }

    public synchronized DeviceSession getSession(Hashtable confData, EUMConstants.PROTOCOL protocol) {
        return getSession(confData, protocol, true);
    }

    /**
     * Authenticates a fresh session that is never pooled, so pool cleanup never reaches it.
     */
    public synchronized DeviceSession getTemporarySession(Hashtable confData, EUMConstants.PROTOCOL protocol) {
        return getSession(confData, protocol, false);
    }

    /**
     * Authenticates once without caching; the finally block runs after either return and logs the
     * session out again, so only the success flag is kept.
     */
    public synchronized boolean validateCredential(Hashtable confData, EUMConstants.PROTOCOL protocol) {
        DeviceSession authenticatedSession = null;
        try {
            authenticatedSession = getSession(confData, protocol, false);
            if (authenticatedSession != null) {
                EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.validateCredential() :: Session created successfully for credential ID: "
                        + authenticatedSession.getCredentialId());
                return true;
            } else {
                EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.validateCredential() :: Session creation failed for credential ID.");
                return false;
            }
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "DeviceSessionPoolMgr.validateCredential() :: Exception in validating credential: ", e);
            return false;
        } finally {
            if (authenticatedSession != null) {
                invalidateSession(authenticatedSession);
            }
        }
    }

    /**
     * With useCachedSession, first tries to reuse the pool head for the key, then falls back to
     * creating a session and, when creation succeeded, pooling it; without it, just creates one.
     */
    private synchronized DeviceSession getSession(Hashtable confData, EUMConstants.PROTOCOL protocol, boolean useCachedSession) {
        String sessionLookupKey = DeviceSessionUtil.getInstance().getLookupKeyForDeviceSession(confData);
        int maxSessionsInPoolForDevice = DEFAULT_MAX_SESSIONS_PER_DEVICE;

        if (useCachedSession) {
            PriorityQueue<DeviceSession> sessions = sessionPool.get(sessionLookupKey);
            AuthHandler authHandler = AuthFactory.getAuthHandler(protocol);
            maxSessionsInPoolForDevice = authHandler.getMaxSessionsInPool(confData);

            // Reuse happens only when the queue holds exactly the maximum. With a maximum of 3, a
            // queue of 2 yields a new session and grows to 3, and the next call reuses the head.
            // The pool therefore fills to capacity before any session is shared.
            if (sessions != null && !sessions.isEmpty() && sessions.size() == maxSessionsInPoolForDevice) {
                DeviceSession leastUsedSession = sessions.peek();

                if (leastUsedSession != null) {
                    boolean isSessionValid = DeviceSessionUtil.getInstance().checkSessionValidity(leastUsedSession, leastUsedSession.getSessionTimeout());

                    if (isSessionValid) {
                        // Removed and re-added so the priority queue reorders by the new last-used
                        // time; updating it in place would leave the heap order stale.
                        sessions.remove(leastUsedSession);
                        leastUsedSession.setLastUsedTime(LocalDateTime.now());
                        sessions.add(leastUsedSession);

                        EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.getSession() :: Active session found for key: {0} - Session : {1}",
                                new Object[]{sessionLookupKey, leastUsedSession});
                        return leastUsedSession;
                    } else {
                        EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.getSession() :: Session expired for key: {0}. Invalidating session.",
                                sessionLookupKey);
                        // invalidateSession already removes the session from every queue; the call
                        // then falls through to create a replacement.
                        invalidateSession(leastUsedSession);
                        sessions.remove(leastUsedSession);
                    }
                }
            }
        }

        EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.getSession() :: No active session found for key: {0}. Creating a new session.",
                sessionLookupKey);
        // Null when the handler returned null or authentication threw; a null session is neither
        // pooled nor reported as an error to the caller.
        DeviceSession newSession = createNewSession(confData, protocol);
        EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.getSession() :: Session : {0}", newSession);

        if (useCachedSession && newSession != null) {
            addSessionToPool(sessionLookupKey, newSession, maxSessionsInPoolForDevice);
        }

        return newSession;
    }

    /**
     * Exceptions from the handler are logged and turned into a null result rather than propagated.
     */
    private DeviceSession createNewSession(Hashtable confData, EUMConstants.PROTOCOL protocol) {
        try {
            AuthHandler authHandler = AuthFactory.getAuthHandler(protocol);
            DeviceSession session = authHandler.authenticate(confData);
            if (session != null) {
                return session;
            }
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "DeviceSessionPoolMgr.createNewSession() :: Exception in creating new session: ", e);
        }
        return null;
    }

    private void addSessionToPool(String sessionLookupKey, DeviceSession newSession, int maxSessionsInPoolForDevice) {
        // compute runs per key inside the concurrent map, creating the queue with its last-used
        // ordering on first use.
        sessionPool.compute(sessionLookupKey, (key, sessions) -> {
            if (sessions == null) {
                sessions = new PriorityQueue<>((s1, s2) -> s1.getLastUsedTime().compareTo(s2.getLastUsedTime()));
            }

            if (sessions.size() >= maxSessionsInPoolForDevice) {
                EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.addSessionToPool() :: Maximum sessions reached for key: {0}. Removing the "
                        + "oldest session.", sessionLookupKey);
                // Drops the least recently used session to keep the queue within capacity before
                // the new one is added.
                sessions.poll();
            }

            sessions.add(newSession);
            return sessions;
        });
    }

    /**
     * The isActive guard makes repeated calls for the same session do nothing after the first.
     */
    public synchronized void invalidateSession(DeviceSession session) {
        if (session != null && session.isActive()) {
            EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.invalidateSession() :: Invalidating session created at "
                    + session.getCreatedTime() + " for device: " + session.getDeviceUniqueId() + " and credential ID: " + session.getCredentialId());
            session.setActive(false);

            if(session.isLogoutRequired()) {
                try {
                    EUMConstants.PROTOCOL protocol = session.getProtocol();
                    AuthHandler authHandler = AuthFactory.getAuthHandler(protocol);
                    if (authHandler != null) {
                        // Rebuilds the device configuration from the device id and adds the
                        // session's credential data so the handler can log out with the same
                        // credential.
                        Hashtable config = EUMUtil.getDeviceConfData(session.getDeviceUniqueId());
                        config.put("credentialDetails", session.getCredentialData());
                        authHandler.clearSession(config, session);
                    }
                } catch (Exception e) {
                    // A failed logout is only logged, and the session is still removed from the
                    // pool below.
                    EUMConstants.LOGERR.log(Level.FINE, "DeviceSessionPoolMgr.invalidateSession() :: Exception while invalidating the session : ", e);
                }
            }

            // Scans every queue, not just the session's own key; queues left empty stay in the
            // map.
            sessionPool.values().forEach(sessions -> sessions.remove(session));

            EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.invalidateSession() :: Invalidated session successfully.");
        }
    }

    /**
     * Unlike invalidateSession, it uses the caller's confData, writing "credentialDetails" into
     * it, and does not touch the pool, since temporary sessions are never added there.
     */
    public void invalidateTemporarySession(DeviceSession session, Hashtable confData) {
        if (session != null && session.isActive()) {
            EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.invalidateTemporarySession() :: Invalidating temporary session created at "
                    + session.getCreatedTime() + " for device: " + session.getDeviceUniqueId() + " and credential ID: " + session.getCredentialId());
            session.setActive(false);

            if(session.isLogoutRequired()) {
                try {
                    EUMConstants.PROTOCOL protocol = session.getProtocol();
                    AuthHandler authHandler = AuthFactory.getAuthHandler(protocol);
                    if (authHandler != null) {
                        confData.put("credentialDetails", session.getCredentialData());
                        authHandler.clearSession(confData, session);
                    }
                } catch (Exception e) {
                    EUMConstants.LOGERR.log(Level.FINE, "DeviceSessionPoolMgr.invalidateTemporarySession() :: Exception while invalidating the temporary " +
                            "session : ", e);
                }
            }
        }
    }

    /**
     * Submits one draining task per key to a pool of 10 threads, then waits up to 10 seconds
     * before cancelling; invalidateSession is synchronized, so the logout calls themselves run one
     * at a time.
     */
    public void clearAllCachedSessions() {
        ExecutorService executorService = Executors.newFixedThreadPool(10);

        try {
            for (Map.Entry<String, PriorityQueue<DeviceSession>> entry : sessionPool.entrySet()) {
                PriorityQueue<DeviceSession> sessions = entry.getValue();
                executorService.submit(() -> {
                    while (!sessions.isEmpty()) {
                        DeviceSession session = sessions.poll();
                        if (session != null && session.isActive()) {
                            invalidateSession(session);
                        }
                    }

                    sessionPool.remove(entry.getKey());
                });
            }
        } finally {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Also drops entries whose tasks did not finish within the wait.
        sessionPool.clear();
    }

    public void cleanupDeviceCachedSessions(long deviceUniqueId) {
        EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.cleanupDeviceCachedSessions() :: cleaning up cached session for device: " + deviceUniqueId);
        // The trailing underscore limits the match to one device: prefix "4_" does not match key
        // "42_7".
        String sessionLookupKey = deviceUniqueId + "_";

        // Each matching queue is drained, its active sessions are logged out, and the entry is
        // removed from the map.
        sessionPool.entrySet().removeIf(entry -> {
            if (entry.getKey().startsWith(sessionLookupKey)) {
                PriorityQueue<DeviceSession> sessions = entry.getValue();
                while (!sessions.isEmpty()) {
                    DeviceSession session = sessions.poll();
                    if (session != null && session.isActive()) {
                        invalidateSession(session);
                    }
                }
                return true;
            }
            return false;
        });
    }

    public void cleanupCredentialCachedSessions(long credentialId) {
        EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.cleanupCredentialCachedSessions() :: cleaning up cached session for credential: " +
                credentialId);
        // The leading underscore limits the match to one credential: suffix "_7" matches "42_7"
        // but not "42_17".
        String sessionLookupKey = "_" + credentialId;

        sessionPool.entrySet().removeIf(entry -> {
            if (entry.getKey().endsWith(sessionLookupKey)) {
                PriorityQueue<DeviceSession> sessions = entry.getValue();
                while (!sessions.isEmpty()) {
                    DeviceSession session = sessions.poll();
                    if (session != null && session.isActive()) {
                        invalidateSession(session);
                    }
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Acts only on active sessions with a positive refresh interval; failures are logged at FINE
     * and not rethrown.
     */
    public void refreshDeviceSession(DeviceSession session) {
        if (session != null && session.isActive() && session.getRefreshInterval() > 0) {
            EUMConstants.LOGOUT.log(Level.INFO, "DeviceSessionPoolMgr.refreshDeviceSession() :: Keep-Alive handling : Refreshing session created at "
                    + session.getCreatedTime() + " for device: " + session.getDeviceUniqueId() + " and credential ID: " + session.getCredentialId());

            try {
                EUMConstants.PROTOCOL protocol = session.getProtocol();
                AuthHandler authHandler = AuthFactory.getAuthHandler(protocol);

                if (authHandler != null) {
                    Hashtable config = EUMUtil.getDeviceConfData(session.getDeviceUniqueId());
                    config.put("credentialDetails", session.getCredentialData());

                    authHandler.refreshCurrentSession(config, session);
                }
            } catch (Exception e) {
                EUMConstants.LOGERR.log(Level.FINE, "DeviceSessionPoolMgr.refreshDeviceSession() :: Exception while performing refreshing session to " +
                        "keep it active" + " : ", e);
            }
        }
    }

    /**
     * Linear scan of one key's queue; returns null for null arguments, an unknown key or no
     * matching identifier.
     */
    public synchronized DeviceSession getSessionForLookupKey(String lookupKey, String uniqueIdentifier) {
        if(lookupKey != null && uniqueIdentifier != null) {
            PriorityQueue<DeviceSession> sessionQueue = sessionPool.get(lookupKey);
            if (sessionQueue != null) {
                for (DeviceSession session : sessionQueue) {
                    if (uniqueIdentifier.equals(session.getUniqueIdentifier())) {
                        return session;
                    }
                }
            }
        }
        return null;
    }

}
