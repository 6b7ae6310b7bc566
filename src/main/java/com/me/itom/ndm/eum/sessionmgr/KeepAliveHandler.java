/*
 * Runs one background thread that, every 10 minutes starting at once, walks the session pool and
 * asks the pool manager to refresh sessions that are due. A queue's refresh interval is read from
 * its head session and applied to every session in that queue. Due means the session fails
 * checkSessionValidity for that interval. Once stopKeepAlive shuts the scheduler down, this
 * singleton cannot schedule again, because the executor rejects new tasks after shutdown.
 */
package com.me.itom.ndm.eum.sessionmgr;

import com.me.itom.ndm.eum.fw.EUMConstants;

import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class KeepAliveHandler {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final DeviceSessionPoolMgr sessionPoolManager;
    private final int keepAliveInterval = 10; //minutes
    private static KeepAliveHandler instance;

    /**
     * Only the first call's manager is kept; later arguments are ignored.
     */
    public static synchronized KeepAliveHandler getInstance(DeviceSessionPoolMgr sessionPoolManager) {
        if (instance == null) {
            instance = new KeepAliveHandler(sessionPoolManager);
        }
        return instance;
    }

    private KeepAliveHandler(DeviceSessionPoolMgr sessionPoolManager) {
        this.sessionPoolManager = sessionPoolManager;
    }

    public void startKeepAlive() {
        // First run starts immediately. With scheduleAtFixedRate, an uncaught exception in one run
        // would cancel all later runs, so a failed run is only logged.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                sendKeepAlivePings();
            } catch (Exception e) {
                EUMConstants.LOGERR.log(Level.SEVERE, "KeepAliveHandler.startKeepAlive() :: Exception while sending keep-alive pings ", e);
            }
        }, 0, keepAliveInterval, TimeUnit.MINUTES);
    }

    private void sendKeepAlivePings() {
        for (Map.Entry<String, PriorityQueue<DeviceSession>> entry : sessionPoolManager.getSessionPool().entrySet()) {
            String sessionLookupKey = entry.getKey();
            PriorityQueue<DeviceSession> pool = entry.getValue();
            // An empty queue gets -1 and is skipped as having no refresh interval.
            int refreshIntervalInMins = pool.isEmpty() ? -1 : pool.peek().getRefreshInterval();
            if (refreshIntervalInMins > 0) {
                for (DeviceSession session : pool) {
                    // A session still valid within the refresh interval is not due for a ping
                    boolean skipRefresh = DeviceSessionUtil.getInstance().checkSessionValidity(session, refreshIntervalInMins);
                    if(skipRefresh) {
                        EUMConstants.LOGOUT.log(Level.INFO, "KeepAliveHandler.sendKeepAlivePings() :: Skipping keep-alive ping for session: " + sessionLookupKey + " as it is not due yet.");
                        continue;
                    }

                    long startTime = System.currentTimeMillis();
                    // refreshDeviceSession re-checks activity and the interval and swallows
                    // handler exceptions, so one failing session does not stop the loop.
                    sessionPoolManager.refreshDeviceSession(session);
                    long responseTime = System.currentTimeMillis() - startTime;

                    EUMConstants.LOGOUT.log(Level.INFO, "KeepAliveHandler.sendKeepAlivePings() :: Keep-Alive ping took " + responseTime + " ms for session: " + sessionLookupKey);
                }
            } else {
                EUMConstants.LOGOUT.log(Level.INFO, "KeepAliveHandler.sendKeepAlivePings() :: Session " + sessionLookupKey + " has no refresh interval configured. Skipping keep-alive ping.");
            }
        }
    }

    public void stopKeepAlive() {
        // Lets a run in progress finish but starts no later runs.
        scheduler.shutdown();
    }

}
