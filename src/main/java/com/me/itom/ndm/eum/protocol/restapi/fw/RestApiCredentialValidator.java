/*
 * Checks a REST API credential in two steps. It first looks up the device type's configuration. It
 * then tests the credential the way that configuration's authentication type requires:
 * session-based types go through the session pool manager, and API-key types go through the REST
 * API auth handler, which can also fill response properties. Every outcome, including exceptions,
 * comes back as Properties holding STATUS, STATUS_CODE and RESPONSE_PROPS rather than being
 * thrown.
 */
package com.me.itom.ndm.eum.protocol.restapi.fw;

import com.me.itom.ndm.eum.auth.AuthFactory;
import com.me.itom.ndm.eum.auth.AuthHandler;
import com.me.itom.ndm.eum.fw.AbstractCredentialValidator;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDeviceConfig;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiConfigConstants;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiTemplateProvider;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class RestApiCredentialValidator extends AbstractCredentialValidator {

    @Override
    public Properties validateCredential(Hashtable config) {
        // These values come from the caller's table, and a key that is absent gives null.
        String credentialName = (String) config.get("credentialName");
        String hostName = (String) config.get("hostName");
        String deviceType = (String) config.get("deviceType");
        String dcXML = (String) config.get("dcXML");

        RestApiTemplateProvider templateProvider = RestApiTemplateProvider.getInstance();
        ApiDeviceConfig deviceConfig = null;
        try {
            deviceConfig = templateProvider.getDeviceConfigMap(deviceType, dcXML);
        } catch (Exception e) {
            // deviceConfig is still null here because the lookup threw before it could be
            // assigned. Any exception from the lookup therefore ends as MODEL_NOT_AVAILABLE.
            if (deviceConfig == null || e.getMessage().equals("MODEL_NOT_AVAILABLE")) {
                EUMConstants.LOGERR.log(Level.SEVERE, "RestApiCredentialValidator.validateCredentials() :: The deviceType {0} is not available for RestAPI", new Object[]{deviceType});
                return constructDCStatusProps(DCStatusCode.FAILURE.getCode(), DCStatusCode.MODEL_NOT_AVAILABLE.getCode());
            }

        }

        // A host name is required only when the device configuration asks for credential details
        // to be appended.
        if (deviceConfig.isAppendAPICredentialDetails() && hostName == null) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiCredentialValidator.validateCredentials() :: HostName is null");
            return constructDCStatusProps(DCStatusCode.FAILURE.getCode(), DCStatusCode.HOSTNAME_NOT_FOUND.getCode());
        }
        try {
            // Any exception from this point on, including one raised while parsing the type
            // string, lands in the catch below and is reported as CREDENTIAL_FAILURE.
            RestApiConfigConstants.AuthenticationType authTypeFromXml = RestApiConfigConstants.AuthenticationType.fromString(deviceConfig.getAuthType());
            switch (authTypeFromXml) {
                case SESSION_BASED:
                    DeviceSessionPoolMgr sessionPoolMgr = DeviceSessionPoolMgr.getInstance();
                    if (sessionPoolMgr.validateCredential(config, EUMConstants.PROTOCOL.RESTAPI)) {
                        EUMConstants.LOGOUT.log(Level.INFO, "RestApiCredentialValidator.validateCredentials() :: Credential {0} Passed", new Object[]{credentialName});
                        return constructDCStatusProps(DCStatusCode.SUCCESS.getCode(), DCStatusCode.CREDENTIAL_SUCCESS.getCode());
                    }
                    // A rejected session credential breaks out of the switch and reaches the
                    // generic failure at the end of the method.
                    break;

                case API_BASED:
                    AuthHandler authHandler = AuthFactory.getAuthHandler(EUMConstants.PROTOCOL.RESTAPI);
                    // The auth handler fills this object, and on success it is returned under
                    // RESPONSE_PROPS so the caller receives what authentication produced.
                    Properties responseProps = new Properties();
                    if (authHandler.authenticateAPIKey(config, responseProps)) {
                        EUMConstants.LOGOUT.log(Level.INFO, "RestApiCredentialValidator.validateCredentials() :: Credential {0} Passed", new Object[]{credentialName});
                        return constructDCStatusProps(DCStatusCode.SUCCESS.getCode(), DCStatusCode.CREDENTIAL_SUCCESS.getCode(), responseProps);
                    }
                    EUMConstants.LOGERR.log(Level.SEVERE, "RestApiCredentialValidator.validateCredentials() :: Unsupported authentication type for credential {0}", new Object[]{credentialName});
                    // A failed API key check returns here directly, without the response
                    // properties.
                    return constructDCStatusProps(DCStatusCode.FAILURE.getCode(), DCStatusCode.CREDENTIAL_FAILURE.getCode());
                default:
                    EUMConstants.LOGERR.log(Level.SEVERE, "RestApiCredentialValidator.validateCredentials() :: Unsupported authentication type for credential {0}", new Object[]{credentialName});
                    return constructDCStatusProps(DCStatusCode.FAILURE.getCode(), DCStatusCode.CREDENTIAL_FAILURE.getCode());
            }
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.SEVERE, "RestApiCredentialValidator.validateCredentials() :: Exception occurred while validating credentials for {0}: {1}", new Object[]{credentialName, e.getMessage()});
            return constructDCStatusProps(DCStatusCode.FAILURE.getCode(), DCStatusCode.CREDENTIAL_FAILURE.getCode());
        }

        // Only a session-based check that returned false reaches this point.
        EUMConstants.LOGERR.log(Level.SEVERE, "RestApiCredentialValidator.validateCredentials() :: Credential {0} Failed", new Object[]{credentialName});
        return constructDCStatusProps(DCStatusCode.FAILURE.getCode(), DCStatusCode.CREDENTIAL_FAILURE.getCode());
    }

    /**
     * This overload supplies an empty RESPONSE_PROPS, so callers of this method can always read
     * that key.
     */
    private Properties constructDCStatusProps(String status, String statusCode) {
        return constructDCStatusProps(status, statusCode, new Properties());
    }

    private Properties constructDCStatusProps(String status, String statusCode, Properties responseProps) {
        Properties properties = new Properties();
        properties.put("STATUS", status);
        properties.put("STATUS_CODE", statusCode);
        // Properties is a Hashtable, so the nested Properties object is stored as the value itself
        // and is not flattened into string keys.
        properties.put("RESPONSE_PROPS", responseProps);
        return properties;
    }

    @Override
    public String getProtocolName() {
        return "RESTAPI";
    }
}
