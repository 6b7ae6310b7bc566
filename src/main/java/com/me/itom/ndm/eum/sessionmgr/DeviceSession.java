/*
 * Holds the state of one authenticated device connection, keyed by a device id and a credential
 * id. The pool manager caches these objects in per-key queues and the keep-alive handler refreshes
 * them. The identifier "deviceId_credentialId" is rebuilt whenever the device id changes. Created
 * and last-used times both start at construction. Last-used time orders the pool's priority
 * queues, so a session already in a queue has to be removed and re-added when that time changes,
 * as the pool manager does.
 */
package com.me.itom.ndm.eum.sessionmgr;

import com.me.itom.ndm.eum.fw.EUMConstants;

import java.time.LocalDateTime;
import java.util.Properties;

public class DeviceSession {

    long deviceUniqueId;
    long credentialId;
    /**
     * Built as deviceId + "_" + credentialId, e.g. device 42 and credential 7 give "42_7";
     * getSessionForLookupKey matches sessions by this value.
     */
    String uniqueIdentifier;
    EUMConstants.PROTOCOL protocol;
    /**
     * Minutes; the pool manager passes it to checkSessionValidity when deciding whether a cached
     * session can be reused.
     */
    int sessionTimeout;
    /**
     * Keep-alive refresh interval in minutes; only values above zero make the keep-alive handler
     * and refreshDeviceSession act on this session.
     */
    int refreshInterval = -1;

    /**
     * Matched case-insensitively in checkSessionValidity: "INACTIVITY" and "IDLE" count from the
     * last use, "ABSOLUTE" from creation. Any other value makes the session count as expired, and
     * null makes that check throw.
     */
    String refreshType = "inactivity";

    LocalDateTime createdTime;
    LocalDateTime lastUsedTime;

    Properties sessionProps;
    /**
     * Placed under "credentialDetails" in the configuration handed to the auth handler on logout
     * and refresh.
     */
    Properties credentialData;
    Object sessionAddnlData;

    /**
     * Cleared by invalidation; the invalidate and refresh paths skip inactive sessions, so a
     * session goes through logout at most once.
     */
    boolean isActive;
    /**
     * When false, invalidation skips the auth handler's clearSession call but still marks the
     * session inactive.
     */
    boolean isLogoutRequired = true;

    public DeviceSession(long deviceUniqueId, long credentialId, EUMConstants.PROTOCOL protocol, int sessionTimeout) {
        // -1 leaves the session without a refresh interval, so keep-alive never pings it.
        this(deviceUniqueId, credentialId, protocol, sessionTimeout, -1);
    }

    public DeviceSession(long deviceUniqueId, long credentialId, EUMConstants.PROTOCOL protocol, int sessionTimeout, int refreshInterval) {
        this.deviceUniqueId = deviceUniqueId;
        this.credentialId = credentialId;
        this.protocol = protocol;
        this.uniqueIdentifier = deviceUniqueId + "_" + credentialId;
        this.sessionTimeout = sessionTimeout;
        this.refreshInterval = refreshInterval;
        this.isActive = true;
        this.createdTime = LocalDateTime.now();
        this.lastUsedTime = LocalDateTime.now();
    }

    public long getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public void setDeviceUniqueId(long deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
        // Keeps the identifier in step with the ids; credentialId has no setter, so only this
        // method changes it after construction.
        this.uniqueIdentifier = this.deviceUniqueId + "_" + this.credentialId;
    }

    public long getCredentialId() {
        return credentialId;
    }

    public EUMConstants.PROTOCOL getProtocol() {
        return protocol;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public LocalDateTime getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(LocalDateTime createdTime) {
        // Last-used time is reset too, so inactivity and absolute validity both measure from the
        // new time.
        this.createdTime = createdTime;
        this.lastUsedTime = createdTime;
    }

    public LocalDateTime getLastUsedTime() {
        return lastUsedTime;
    }

    /**
     * Does not reorder a pool queue that holds this session; callers re-insert it afterwards.
     */
    public void setLastUsedTime(LocalDateTime lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String getRefreshType() {
        return refreshType;
    }

    public void setRefreshType(String refreshType) {
        this.refreshType = refreshType;
    }

    public Properties getSessionProps() {
        return sessionProps;
    }

    public void setSessionProps(Properties sessionProps) {
        this.sessionProps = sessionProps;
    }

    public Object getSessionAddnlData() {
        return sessionAddnlData;
    }

    public void setSessionAddnlData(Object sessionAddnlData) { this.sessionAddnlData = sessionAddnlData; }

    public Properties getCredentialData() {
        return credentialData;
    }

    public void setCredentialData(Properties credentialData) {
        this.credentialData = credentialData;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isLogoutRequired() {
        return isLogoutRequired;
    }

    public void setLogoutRequired(boolean logoutRequired) {
        isLogoutRequired = logoutRequired;
    }


    @Override
    public String toString() {
        return "DeviceSession{" + "deviceUniqueId=" + deviceUniqueId + ", credentialId=" + credentialId + ", uniqueIdentifier='"
                + uniqueIdentifier + '\'' + ", protocol=" + protocol + ", sessionTimeout=" + sessionTimeout + ", refreshInterval=" + refreshInterval
                + ", refreshType=" + refreshType + ", createdTime=" + createdTime + ", lastUsedTime=" + lastUsedTime + ", isActive=" + isActive
                + ", isLogoutRequired=" + isLogoutRequired + '}';
    }

}
