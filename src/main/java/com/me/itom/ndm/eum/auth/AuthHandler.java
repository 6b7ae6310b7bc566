/*
 * Contract for protocol auth handlers: authenticate builds a DeviceSession from a config table,
 * and the other methods clear or refresh that session, give the pool size for a config and check
 * an API key against response properties.
 */
package com.me.itom.ndm.eum.auth;

import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.sessionmgr.DeviceSession;

import java.util.Hashtable;
import java.util.Properties;

public interface AuthHandler {
    DeviceSession authenticate(Hashtable config) throws EUMException;

    boolean clearSession(Hashtable config, DeviceSession session);

    DeviceSession refreshCurrentSession(Hashtable config, DeviceSession session);

    int getMaxSessionsInPool(Hashtable config);

    boolean authenticateAPIKey(Hashtable config, Properties responseProps) throws EUMException;

}
