package com.me.itom.ndm.eum.fw;

import com.me.itom.ndm.eum.protocol.restapi.config.ApiDeviceConfig;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiConfigConstants;
import com.me.itom.ndm.eum.sessionmgr.DeviceSession;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * discover and collectData are final, so validateConfig always runs before the subclass's
 * doDiscovery or doDataCollection.
 */
public abstract class AbstractDataCollector implements DiscoveryInterface {

    protected Hashtable config;
    /**
     * Key under which a session's identifier travels in the device's additional props, so
     * processRequest can find the same session after the call.
     */
    private static final String UNIQUE_SESSION_IDENTIFIER = "unique.session.identifier"; // NO I18N
    /**
     * Key under which discovery's temporary session travels to processRequest. Temporary sessions
     * are never pooled, so they cannot be looked up by identifier.
     */
    private static final String TEMPORARY_SESSION = "temporary.session"; // NO I18N

    public Hashtable getConfig() {
        return config;
    }

    /**
     * This method validates and performs the discovery logic
     * Implementation of the discovery logic is part of the respective data collector implementation
     * @param config
     * @return
     * @throws EUMException
     */
    public final HashMap discover(Hashtable config) throws EUMException {
        // validateConfig also stores config in the field, so each call replaces what getConfig
        // returns.
        validateConfig(config);
        return doDiscovery(config);
    }

    /**
     * This method validates and performs the async discovery logic
     * @param config
     * @return
     */
    public final HashMap asyncDiscover(final Hashtable config) {
        // A plain asynchronous discovery is never treated as a rediscovery.
        return asyncDiscover(config, false);
    }

    /**
     * This method validates and performs the async discovery logic
     * @param config
     * @return
     */
    public final HashMap asyncDiscover(final Hashtable config, final boolean isRediscovery) {

        // Get the ExecutorService from the config
        ExecutorService executorService = (ExecutorService) config.get("executorService");

        // Submit the task to perform discovery
        executorService.submit(doAsyncDiscovery(config, isRediscovery));

        // Create a response holding the async status
        HashMap responseMap = new HashMap();
        // The task has only been submitted at this point. config must already hold
        // "executorService", and validation happens later inside the task. The actual result
        // reaches the EUMNotifier stored under "notifier".
        responseMap.put("status", DCStatusCode.DATA_COLLECTION_ASYNC.getCode());

        return responseMap;

    }

    /**
     * This method performs the async discovery logic and returns the runnable
     * @param config
     * @return
     */
    private Runnable doAsyncDiscovery(final Hashtable config, final boolean isRediscovery) {

        // A failed discovery is logged and handed to the notifier as DATA_COLLECTION_FAILURE.
        return () -> {

            HashMap responseMap;
            try {

                // perform the discover task
                responseMap = discover(config);
            } catch (Exception e) {
                EUMConstants.LOGERR.log(Level.SEVERE, "AbstractDataCollector.doAsyncDiscovery() :: Exception occurred while performing async discovery ", e);
                responseMap = new HashMap();
                responseMap.put("status", DCStatusCode.DATA_COLLECTION_FAILURE.getCode());
            }

            // call the store data method
            ((EUMNotifier) config.get("notifier")).storeDataForAsyncDiscover(responseMap, config, isRediscovery);
        };
    }

    /**
     * This method validates and performs the datacollection logic
     * Implementation of the datacollection logic is part of the respective data collector implementation
     * @param config
     * @return
     * @throws EUMException
     */
    public final HashMap collectData(Hashtable config) throws EUMException {
        validateConfig(config);
        return doDataCollection(config);
    }

    /**
     * Validates the provided configuration.
     *
     * @param config The configuration hashtable.
     * @throws EUMException if the configuration is null or empty, or if the credential details are invalid.
     */
    protected void validateConfig(Hashtable config) throws EUMException {

        // The field is assigned before the checks, so a rejected config still replaces the
        // previous one.
        this.config = config;

        // Check if config is null or empty
        if (this.config == null || this.config.isEmpty()) {
            throw new EUMException("Config cannot be null or empty");
        }

        // Check if credential details have valid type
        if (!(this.config.get("credentialDetails") instanceof Properties)) {
            // A missing "credentialDetails" key is rejected as well, because instanceof is false
            // for null.
            throw new EUMException("Credential details must be of type Properties");
        }
    }

    /**
     * This method is called before the operation which needs to be performed.
     *
     * Returns: DiscoveryInterface.Operation.{RETRY/PROCEED/EXIT}
     * @param dcConfigMap
     * @param deviceConfig
     * @param responseMap
     * @param deviceTask
     * @return
     * @throws EUMException
     */
    protected Operation preProcessRequest(final Hashtable dcConfigMap, final ApiDeviceConfig deviceConfig, final HashMap responseMap, TaskType deviceTask) throws EUMException {

        // Only session-based authentication changes the outcome. Every other auth type returns
        // PROCEED without touching sessions.
        Operation operation = Operation.PROCEED;
        try {
            RestApiConfigConstants.AuthenticationType authenticationType = RestApiConfigConstants.AuthenticationType.fromString(deviceConfig.getAuthType());

            if (RestApiConfigConstants.AuthenticationType.SESSION_BASED == authenticationType) {
                switch (deviceTask) {
                    case DISCOVERY:
                        // Discovery takes a temporary session, which processRequest always
                        // invalidates afterwards. DC takes a pooled session instead.
                        DeviceSession authenticatedSession = DeviceSessionPoolMgr.getInstance().getTemporarySession(dcConfigMap, EUMConstants.PROTOCOL.RESTAPI);
                        if (authenticatedSession != null) {
                            Properties sessionProps = authenticatedSession.getSessionProps();
                            // The identifier is tagged in so processRequest can look up this exact
                            // session after the request.
                            sessionProps.setProperty(UNIQUE_SESSION_IDENTIFIER, authenticatedSession.getUniqueIdentifier());
                            deviceConfig.addAllAdditionalProps(sessionProps);
                            deviceConfig.addAdditionalProps(TEMPORARY_SESSION, authenticatedSession);
                        } else {
                            // Without a session, the request stops with CREDENTIAL_FAILURE
                            // recorded in the response.
                            responseMap.put("status", DCStatusCode.CREDENTIAL_FAILURE.getCode());
                            operation = Operation.EXIT;
                        }
                        break;
                    case DC:
                        authenticatedSession = DeviceSessionPoolMgr.getInstance().getSession(dcConfigMap, EUMConstants.PROTOCOL.RESTAPI);
                        if (authenticatedSession != null) {
                            Properties sessionProps = authenticatedSession.getSessionProps();
                            sessionProps.setProperty(UNIQUE_SESSION_IDENTIFIER, authenticatedSession.getUniqueIdentifier());
                            deviceConfig.addAllAdditionalProps(sessionProps);
                        } else {
                            responseMap.put("status", DCStatusCode.CREDENTIAL_FAILURE.getCode());
                            operation = Operation.EXIT;
                        }
                        break;
                        default:
                            break;
                }
            }
        } catch (EUMException ex) {
            // EUMException is rethrown unchanged to avoid double wrapping. Any other failure,
            // including runtime errors, is wrapped with its cause.
            throw ex;
        } catch (Exception e) {
            throw new EUMException("Pre-processing of request failed due to [ " + e.getMessage() + " ]", e);
        }
        return operation;
    }

    /**
     * This method is called to process the response of the operation if needed
     * Returns: DiscoveryInterface.Operation.{RETRY/PROCEED/EXIT}
     * @param dcConfigMap
     * @param deviceConfig
     * @param responseMap
     * @param dcStatusCode
     * @param deviceTask
     * @return
     * @throws EUMException
     */
    protected Operation processRequest(final Hashtable dcConfigMap, final ApiDeviceConfig deviceConfig, final HashMap responseMap, final DCStatusCode dcStatusCode, TaskType deviceTask) throws EUMException {

        // Defaults to PROCEED. RETRY is returned only after a DC session failure when a
        // replacement session was obtained.
        Operation operation = Operation.PROCEED;
        try {
            RestApiConfigConstants.AuthenticationType authenticationType = RestApiConfigConstants.AuthenticationType.fromString(deviceConfig.getAuthType());

            if (RestApiConfigConstants.AuthenticationType.SESSION_BASED == authenticationType) {
                switch (deviceTask) {
                    case DISCOVERY:
                        // remove takes the identifier out so it does not linger in the props for
                        // the next request.
                        String uniqueIdentifier = (String) deviceConfig.getAdditionalProps().remove(UNIQUE_SESSION_IDENTIFIER);
                        // The temporary discovery session is invalidated whatever dcStatusCode
                        // says.
                        DeviceSessionPoolMgr.getInstance().invalidateTemporarySession((DeviceSession) deviceConfig.getAdditionalProps().remove(TEMPORARY_SESSION), dcConfigMap);
                        break;
                    case DC:
                        uniqueIdentifier = (String) deviceConfig.getAdditionalProps().remove(UNIQUE_SESSION_IDENTIFIER);

                        // Only SESSION_FAILURE replaces the pooled session. Any other status keeps
                        // it.
                        if (dcStatusCode == DCStatusCode.SESSION_FAILURE) {
                            String lookupKey = DeviceSessionUtil.getInstance().getLookupKeyForDeviceSession(dcConfigMap);
                            // The failed session is dropped from the pool before a new one is
                            // requested.
                            DeviceSessionPoolMgr.getInstance().invalidateSession(DeviceSessionPoolMgr.getInstance().getSessionForLookupKey(lookupKey, uniqueIdentifier));

                            DeviceSession authenticatedSession = DeviceSessionPoolMgr.getInstance().getSession(dcConfigMap, EUMConstants.PROTOCOL.RESTAPI);
                            if (authenticatedSession != null) {
                                // The new session's props are added over the old ones, so the
                                // retry keeps the monitor's tables. If no session is available,
                                // the operation stays PROCEED and no retry is asked for.
                                deviceConfig.addAllAdditionalProps(authenticatedSession.getSessionProps());
                                operation = Operation.RETRY;
                            }
                        }
                        break;
                        default:
                            break;
                }
            }
        } catch (EUMException ex) {
            throw ex;
        } catch (Exception e) {
            throw new EUMException("Processing of request failed due to [ " + e.getMessage() + " ]", e);
        }
        return operation;
    }

    /**
     * This method is called after the operation was performed to do any necessary clean up
     * Returns: DiscoveryInterface.Operation.{RETRY/PROCEED/EXIT}
     * @param dcConfigMap
     * @param deviceConfig
     * @param responseMap
     * @param processedOperation
     * @return
     * @throws EUMException
     */
    protected Operation postProcessRequest(final Hashtable dcConfigMap, final ApiDeviceConfig deviceConfig, final HashMap responseMap, final Operation processedOperation) throws EUMException {
        // Default hook: no cleanup, always PROCEED.
        return Operation.PROCEED;
    }
}
