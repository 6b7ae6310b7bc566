/*
 * Signs in to, keeps alive, logs out of and checks API keys for devices reached over REST. Each
 * step is driven by a device config that RestApiTemplateProvider builds from the "deviceType" and
 * "dcXML" entries of confData. authenticate runs the config's login APIs and, on success, wraps
 * the gathered properties in a DeviceSession. refreshCurrentSession and clearSession later reload
 * the config, seed it with that session's props, and run the keep-alive or logout calls. Login
 * creates a random HTTP context key that travels in the session props under CONTEXT_KEY, so logout
 * can reuse that context and then remove it.
 */
package com.me.itom.ndm.eum.protocol.restapi;

import com.me.itom.ndm.eum.auth.DefaultAuthHandler;
import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.fw.EUMUtil;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDeviceConfig;
import com.me.itom.ndm.eum.protocol.restapi.fw.RestApiBuilder;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiConfigConstants;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiTemplateProvider;
import com.me.itom.ndm.eum.sessionmgr.DeviceSession;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionUtil;

import itom.framework.http.ITOMHttpContextHolder;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class RestApiAuthHandler extends DefaultAuthHandler {

    /**
     * One shared generator serves every context key made by generateContextKey.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Key under which the login's HTTP context key travels in the session props, so the logout
     * call shares the login's cookies and then removes that context.
     */
    private static final String CONTEXT_KEY = "http.context.key"; // NO I18N

    @Override
    public DeviceSession authenticate(Hashtable confData) throws EUMException {
        try {
            ApiDeviceConfig deviceConfig = this.getDeviceConfig(confData);

            // Only session-based authentication goes on; any other type is logged and gives null,
            // the same result a failed login gives.
            RestApiConfigConstants.AuthenticationType authType = RestApiConfigConstants.AuthenticationType.fromString(deviceConfig.getAuthType());

            if(authType != RestApiConfigConstants.AuthenticationType.SESSION_BASED) {
                EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.authenticate() :: Unsupported authentication type [ {0} ]", deviceConfig.getAuthType());
                return null;
            }

            // The caller's "additionalProps", or an empty set, seeds the config before login so
            // that the login APIs can use those values.
            deviceConfig.setAdditionalProps((Properties) confData.getOrDefault("additionalProps", new Properties()));
            // performLogin returns null when a login call answers with text starting with "Error"
            // or throws.
            deviceConfig = this.performLogin(confData, deviceConfig);

            if (deviceConfig != null) {

                Properties credentialDetails = (Properties) confData.get("credentialDetails");
                // "credentialId" must be a numeric string; otherwise NumberFormatException lands
                // in the catch below and the method returns null.
                long credentialId = Long.parseLong((String) credentialDetails.get("credentialId"));
                String deviceName = (String) confData.get("parentObj");
                // Falls back to the credential's hostName when "parentObj" is missing or empty.
                if(deviceName == null || deviceName.isEmpty()){
                    deviceName = (String) credentialDetails.get("hostName");
                }

                DeviceSessionUtil deviceSessionUtil = DeviceSessionUtil.getInstance();
                Long deviceUniqueId = deviceSessionUtil.getDeviceUniqueId(deviceName);
                EUMConstants.LOGOUT.log(Level.INFO, "RestApiAuthHandler.authenticate() :: Authentication succeeded for the device {0}", deviceName);

                int sessionTimeout = deviceConfig.getSessionConfig().getSessionTimeout();
                boolean isKeepAliveRequired = deviceConfig.getSessionConfig().isSessionKeepAlive();
                // Stays -1 when keep-alive is off, so DeviceSession receives -1 in place of an
                // interval.
                int keepAliveInterval = -1;
                if(isKeepAliveRequired) {
                    keepAliveInterval = deviceConfig.getSessionConfig().getSessionKeepAliveInterval();
                }
                DeviceSession authenticatedSession = new DeviceSession(deviceUniqueId, credentialId, EUMConstants.PROTOCOL.RESTAPI, sessionTimeout, keepAliveInterval);
                // The session props carry everything gathered at login, including the context key
                // and the "LOGIN" entry. clearSession and refreshCurrentSession feed these back
                // into a fresh config.
                authenticatedSession.setSessionProps(deviceConfig.getAdditionalProps());
                authenticatedSession.setLogoutRequired(deviceConfig.isLogoutRequired());
                authenticatedSession.setCredentialData(credentialDetails);
                authenticatedSession.setRefreshType(deviceConfig.getSessionConfig().getSessionTimeOutType().toString());

                return authenticatedSession;
            }
            return null;
        } catch (Exception ex) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.authenticate() :: Exception when authenticating the device with REST API credential :: ", ex);
            return null;
        }
    }

    @Override
    public boolean clearSession(Hashtable confData, DeviceSession session) {
        try {
            ApiDeviceConfig deviceConfig = this.getDeviceConfig(confData);
            // Replaces the freshly loaded config's props with the session's, so logout sees the
            // login's context key and response values.
            deviceConfig.setAdditionalProps(session.getSessionProps());
            return this.performLogout(confData, deviceConfig);
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.clearSession() :: Error occurred while clearing session ", e);
            return false;
        }
    }

    @Override
    public DeviceSession refreshCurrentSession(Hashtable confData, DeviceSession session) {
        try {
            ApiDeviceConfig deviceConfig = this.getDeviceConfig(confData);
            deviceConfig.setAdditionalProps(session.getSessionProps());
            deviceConfig = this.performKeepAlive(confData, deviceConfig);
            // Copies the refreshed props back and restarts the session's age. A null from
            // performKeepAlive ends in the catch below, so the caller gets null.
            session.setSessionProps(deviceConfig.getAdditionalProps());
            session.setCreatedTime(LocalDateTime.now());
            return session;
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.refreshCurrentSession() :: Error occurred while performing keep-alive call for device ", e);
            return null;
        }
    }

    @Override
    public int getMaxSessionsInPool(Hashtable confData) {
        try {
            ApiDeviceConfig deviceConfig = this.getDeviceConfig(confData);
            return deviceConfig.getSessionConfig().getMaxSessionCountInPool();
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.getMaxSessionsInPool() :: Error occurred while getting max sessions in pool ", e);
            // Falls back to the pool manager's default when the config cannot be loaded or read.
            return DeviceSessionPoolMgr.DEFAULT_MAX_SESSIONS_PER_DEVICE;
        }
    }

    /**
     * Runs each login API in order with a working property set. That set starts from credential
     * details, "parentObj" and the config's current props, and grows by each call's first response
     * row. For example, if the first API returns token=t1, the second API is sent with token=t1
     * available. Each row is also merged into the config props, and "LOGIN" maps "ROW_0" to the
     * accumulated set. It returns the config, or null on an "Error" response or any exception.
     */
    protected ApiDeviceConfig performLogin(Hashtable confData, ApiDeviceConfig deviceConfig) throws EUMException {
        Properties additionalProps = this.getAdditionalProps(confData);
        additionalProps.putAll(deviceConfig.getAdditionalProps());

        RestApiBuilder builder = this.createRestApiBuilder(confData, deviceConfig);
        try {
            EUMConstants.LOGOUT.log(Level.INFO, "RestApiAuthHandler.performLogin() :: Login initiated for device {0}", builder.getHost());

            // The key is set before any call so that all login calls share one HTTP context. It is
            // stored in the config props so that authenticate copies it into the session.
            String contextKey = generateContextKey();
            builder.setContextKey(contextKey);
            deviceConfig.addAdditionalProps(CONTEXT_KEY, contextKey);

            for (ApiConfig loginApi : deviceConfig.getLoginApis()) {
                Properties loginProps = new Properties();
                loginProps.putAll(additionalProps);
                if (loginApi != null) {
                    String response = loginApi.sendAPI(builder, additionalProps);
                    // One error response aborts the whole login with null; props already merged
                    // into the config are then discarded by the caller.
                    if (response.startsWith("Error")) {
                        return null;
                    }
                    // Only the first response row, "ROW_0", feeds the following calls and the
                    // config.
                    if (!loginApi.getResponseMap().isEmpty()) {
                        loginProps.putAll((Map) loginApi.getResponseMap().get("ROW_0"));
                        Properties responseProps = new Properties();
                        responseProps.putAll((Map) loginApi.getResponseMap().get("ROW_0"));
                        deviceConfig.addAllAdditionalProps(responseProps);
                    }
                }

                // "LOGIN" is overwritten on every pass, so after the loop it holds the set
                // accumulated through the last API.
                Properties rowProps = new Properties();
                rowProps.put("ROW_0", loginProps);
                deviceConfig.addAdditionalProps("LOGIN", rowProps);
                additionalProps.putAll(loginProps);
                // Empties the API's stored response after it has been read, so the next use of
                // this ApiConfig starts with an empty map.
                loginApi.setResponseMap(new HashMap());
            }
            return deviceConfig;
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.performLogin() :: Error occurred while logging in to device ", e);
            return null;
        }
    }

    /**
     * A null Boolean marks "logout not required", which the finally block turns into true and logs
     * on its own. The result is true when logout is not needed, when there is no first logout API,
     * or when the call completed, even if its response starts with "Error". It is false when an
     * exception is caught.
     */
    protected boolean performLogout(Hashtable confData, ApiDeviceConfig deviceConfig) throws EUMException {
        Properties additionalProps = this.getAdditionalProps(confData);
        additionalProps.putAll(deviceConfig.getAdditionalProps());
        RestApiBuilder builder = this.createRestApiBuilder(confData, deviceConfig);
        // The key comes from the session props; if login stored none it is null, and the finally
        // block then removes nothing.
        builder.setContextKey(additionalProps.getProperty(CONTEXT_KEY));
        Boolean isLogoutSuccess = Boolean.FALSE;
        try {
            // The finally block still runs after these early returns, so it logs the not-required
            // case and releases the context.
            if(!deviceConfig.isLogoutRequired()){
                isLogoutSuccess = null;
                return true;
            }

            ApiConfig logoutAPI = deviceConfig.getLogoutApis().get(0);
            if(logoutAPI == null){
                isLogoutSuccess = null;
                return true;
            }
            EUMConstants.LOGOUT.log(Level.INFO, "RestApiAuthHandler.performLogout() :: Logout initiated for device {0}", builder.getHost());
            String response = logoutAPI.sendAPI(builder, additionalProps);
            // An error response is only logged and still counts as a successful logout.
            if (response.startsWith("Error")) {
                EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.performLogout() :: Error occurred while logging out of device " + builder.getHost() + " :: " + response);
            }
            isLogoutSuccess = Boolean.TRUE;
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.performLogout() :: Error occurred while logging out of device ", e);
            isLogoutSuccess = Boolean.FALSE;
        } finally {
            // Runs on every path through the try, including the early returns, so the login's HTTP
            // context is released even when no logout call is made.
            String contextKey = builder.getContextKey();
            if (contextKey != null) {
                ITOMHttpContextHolder.getInstance().removeContext(contextKey);
            }

            if(isLogoutSuccess == null) {
                EUMConstants.LOGOUT.log(Level.INFO, "RestApiAuthHandler.performLogout() :: Logout not required for device {0}", builder.getHost());
                isLogoutSuccess = Boolean.TRUE;
            }
            else if(isLogoutSuccess) {
                EUMConstants.LOGOUT.log(Level.INFO, "RestApiAuthHandler.performLogout() :: Logout successful for device {0}", builder.getHost());
            }
        }
        return isLogoutSuccess;
    }

    /**
     * Sends each keep-alive API and, when a call returns rows, merges its "ROW_0" into the config
     * props and rewrites "LOGIN", as login does. Unlike login, the accumulated set is built once
     * before the loop, and calls with empty responses change nothing. It returns null on an
     * "Error" response or an exception; with no keep-alive APIs it returns the config unchanged.
     */
    protected ApiDeviceConfig performKeepAlive(Hashtable confData, ApiDeviceConfig deviceConfig) throws EUMException {
        try {
            RestApiBuilder builder = createRestApiBuilder(confData, deviceConfig);

            Properties additionalProps = this.getAdditionalProps(confData);
            additionalProps.putAll(deviceConfig.getAdditionalProps());

            EUMConstants.LOGOUT.log(Level.INFO, "RestApiAuthHandler.performKeepAlive() :: Keep-Alive call initiated for device {0}", builder.getHost());

            Properties loginProps = new Properties();
            loginProps.putAll(additionalProps);

            for (ApiConfig api : deviceConfig.getKeepAliveAPIs()) {
                if (api != null) {
                    String responseStr = api.sendAPI(builder, additionalProps);
                    if (responseStr.startsWith("Error")) {
                        return null;
                    }
                    if (!api.getResponseMap().isEmpty()) {
                        loginProps.putAll((Map) api.getResponseMap().get("ROW_0"));
                        Properties responseProps = new Properties();
                        responseProps.putAll((Map) api.getResponseMap().get("ROW_0"));
                        deviceConfig.addAllAdditionalProps(responseProps);

                        Properties rowProps = new Properties();
                        rowProps.put("ROW_0", loginProps);
                        deviceConfig.addAdditionalProps("LOGIN", rowProps);
                        additionalProps.putAll(loginProps);
                        api.setResponseMap(new HashMap<>());
                    }
                }
            }
            return deviceConfig;
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.performKeepAlive() :: Error occurred while performing keep-alive call for device ", e);
            return null;
        }
    }

    /**
     * Turns 16 random bytes into 32 lowercase hex digits, keeping leading zeros because of the
     * %032x padding. The signum 1 makes the BigInteger non-negative, so the key is always
     * "ndm_eum_" plus 32 hex characters, 40 characters in all.
     */
    private static String generateContextKey() {
        byte[] bytes = new byte[16];
        SECURE_RANDOM.nextBytes(bytes);
        return "ndm_eum_" + String.format("%032x", new BigInteger(1, bytes));
    }


    /**
     * Sets host, port and protocol only when the config asks to append credential details; a
     * non-null "collectMachineName" in confData then overrides the host name. The timeout from the
     * credential details is applied in either branch when present, and proxy properties from
     * EUMUtil are always attached. Any exception, such as missing credential details in the first
     * branch or a non-numeric timeout, gives null.
     */
    private RestApiBuilder createRestApiBuilder(Hashtable config, ApiDeviceConfig deviceConfig) {
        try {
            RestApiBuilder builder = new RestApiBuilder();
            Properties credentialDetails = (Properties) config.get("credentialDetails");

            if (deviceConfig.isAppendAPICredentialDetails()) {
                String hostName = (String) credentialDetails.get("hostName");
                if(config.containsKey("collectMachineName") && config.get("collectMachineName") != null) {
                    hostName = (String) config.get("collectMachineName");
                }
                String port = (String) credentialDetails.get("port");
                String protocol = (String) credentialDetails.get("protocol");
                String urlPrefix = "";
                builder.setCredentialDetails(hostName, port, protocol, urlPrefix);

                String timeout = (String) credentialDetails.get("timeout");
                if(timeout != null) {
                    builder.setTimeout(Integer.parseInt(timeout));
                }
            }
            else if(credentialDetails != null) {
                String timeout = (String) credentialDetails.get("timeout");
                if(timeout != null) {
                    builder.setTimeout(Integer.parseInt(timeout));
                }
            }

            Properties proxyProperties = EUMUtil.getProxyProperties();
            builder.setProxyProperties(proxyProperties);

            return builder;

        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.createRestApiBuilder() :: Exception when creating REST API instance builder :: ", e);
            return null;
        }
    }

    /**
     * Builds the device config from the "deviceType" and "dcXML" entries on every call, so each
     * handler method works on the result of its own lookup.
     */
    protected ApiDeviceConfig getDeviceConfig(Hashtable config) throws EUMException {
        String deviceType = (String) config.get("deviceType");
        String dcXML = (String) config.get("dcXML");
        return RestApiTemplateProvider.getInstance().getDeviceConfigMap(deviceType, dcXML);
    }

    /**
     * Returns a new Properties holding the credential details and "parentObj", so callers can add
     * to it without changing confData.
     */
    protected Properties getAdditionalProps(Hashtable config) {
        Properties additionalProps = new Properties();
        Properties credentialDetails = (Properties) config.get("credentialDetails");

        if(credentialDetails != null) {
            additionalProps.putAll(credentialDetails);
        }

        if(config.get("parentObj") != null) {
            additionalProps.put("parentObj", config.get("parentObj"));
        }

        return additionalProps;
    }

    /**
     * Accepts only API-based authentication and runs the same login sequence as authenticate, but
     * creates no session. It succeeds only when the config props hold "LOGIN" afterwards, which
     * the login loop sets once per login API. A caller-supplied "LOGIN" in "additionalProps" also
     * counts.
     */
    @Override
    public boolean authenticateAPIKey(Hashtable confData, Properties responseProps) throws EUMException {
        try {

            ApiDeviceConfig deviceConfig = this.getDeviceConfig(confData);

            RestApiConfigConstants.AuthenticationType authType = RestApiConfigConstants.AuthenticationType.fromString(deviceConfig.getAuthType());

            if(authType != RestApiConfigConstants.AuthenticationType.API_BASED) {
                EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.authenticateAPIKey() :: Unsupported authentication type [ {0} ]", deviceConfig.getAuthType());
                return false;
            }

            deviceConfig.setAdditionalProps((Properties) confData.getOrDefault("additionalProps", new Properties()));
            deviceConfig = this.performLogin(confData, deviceConfig);

            if (deviceConfig != null && deviceConfig.getAdditionalProps().containsKey("LOGIN")) {
                EUMConstants.LOGOUT.log(Level.INFO, "RestApiAuthHandler.authenticateAPIKey() :: API Key authentication succeeded");
                // "LOGIN" maps "ROW_0" to the accumulated property set, so responseProps receives
                // a single "ROW_0" entry whose value is that set.
                responseProps.putAll((Properties) deviceConfig.getAdditionalProps().get("LOGIN"));
                return true;
            }
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiAuthHandler.authenticate() :: Exception when authenticating the device with API Key :: ", e);
            return false;
        }
        return false;
    }
}
