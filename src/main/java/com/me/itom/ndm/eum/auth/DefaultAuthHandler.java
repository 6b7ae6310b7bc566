/*
 * Base auth handler for subclasses to extend: authenticate and authenticateAPIKey throw
 * UnsupportedOperationException until overridden, and the other methods give simple defaults that
 * a subclass may keep.
 */
package com.me.itom.ndm.eum.auth;

import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.sessionmgr.DeviceSession;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;

import java.util.Hashtable;
import java.util.Properties;

public abstract class DefaultAuthHandler implements AuthHandler {

    @Override
    public DeviceSession authenticate(Hashtable config) throws EUMException {
        throw new UnsupportedOperationException("Mandatory method 'authenticate' should be implemented in the subclass.");
    }

    @Override
    public boolean clearSession(Hashtable config, DeviceSession session) {
        // Clearing only marks the session inactive and reports success; nothing is sent to the
        // device, and a null session throws NullPointerException.
        session.setActive(false);
        return true;
    }

    @Override
    public DeviceSession refreshCurrentSession(Hashtable config, DeviceSession session) {
        // Returning null means no refreshed session is offered.
        return null;
    }

    @Override
    public int getMaxSessionsInPool(Hashtable config) {
        return DeviceSessionPoolMgr.DEFAULT_MAX_SESSIONS_PER_DEVICE;
    }

    @Override
    public boolean authenticateAPIKey(Hashtable config, Properties responseProps) throws EUMException {
        throw new UnsupportedOperationException("Mandatory method 'authenticateAPIKey' should be implemented in the subclass.");
    }
}
