/*
 * Derives pool lookup keys from device configuration and decides whether a session is still within
 * a time limit. A key joins the device unique id and the credential id with "_". When the device
 * id cannot be looked up, it falls back to a number hashed from the device name.
 */
package com.me.itom.ndm.eum.sessionmgr;

import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

public class DeviceSessionUtil {

    private static DeviceSessionUtil instance;

    private DeviceSessionUtil() {}

    public static synchronized DeviceSessionUtil getInstance() {
        if (instance == null) {
            instance = new DeviceSessionUtil();
        }
        return instance;
    }

    /**
     * Expects "credentialDetails" to hold Properties whose "credentialId" is a numeric String;
     * otherwise the cast or parse throws. The device name comes from "parentObj", or from the
     * credential's "hostName" when that is null or empty.
     */
    public String getLookupKeyForDeviceSession(Hashtable configData) {
        Properties credentialDetails = (Properties) configData.get("credentialDetails");
        long credentialId = Long.parseLong((String) credentialDetails.get("credentialId"));

        String deviceName = (String) configData.get("parentObj");
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = (String) credentialDetails.get("hostName");
        }

        Long deviceUniqueId = getDeviceUniqueId(deviceName);
        return deviceUniqueId + "_" + credentialId;
    }

    public long getDeviceUniqueId(String deviceName) {
        try {
            return EUMUtil.getDeviceUniqueId(deviceName);
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.FINE, "DeviceSessionUtil.getDeviceUniqueId() :: Exception in getting device unique ID " +
                    "for session: {0}. So using Device Name as lookup key.", e.getMessage());
            if (deviceName != null && !deviceName.isEmpty()) {
                // Hashing the device name to generate a unique ID
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] hash = md.digest(deviceName.getBytes(StandardCharsets.UTF_8));
                    BigInteger bigInt = new BigInteger(1, hash);
                    // The modulo keeps the result between 0 and Long.MAX_VALUE - 1, so the
                    // fallback id is never negative.
                    return bigInt.mod(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
                } catch (NoSuchAlgorithmException ex) {
                    // String.hashCode fallback, which may be negative.
                    return deviceName.hashCode();
                }
            }
            // Every device with a null or empty name maps to -1, so such devices share the key
            // "-1_<credentialId>".
            return -1;
        }
    }

    /**
     * The interval is in minutes and the session stays valid up to and including the deadline.
     * Example: last used at 10:00 with 30 minutes is valid at 10:30 and invalid at 10:31.
     */
    public boolean checkSessionValidity(DeviceSession session, long timeIntervalInMins) {
        switch (session.getRefreshType().toUpperCase(Locale.ROOT)) {
            case "INACTIVITY":
            case "IDLE":
                // valid while the current time has not passed last used time + interval
                return !LocalDateTime.now().isAfter(session.getLastUsedTime().plus(timeIntervalInMins, ChronoUnit.MINUTES));

            case "ABSOLUTE":
                // valid while the current time has not passed created time + interval
                return !LocalDateTime.now().isAfter(session.getCreatedTime().plus(timeIntervalInMins, ChronoUnit.MINUTES));
        }
        // Any refresh type other than the three above counts as expired.
        return false;
    }

}
