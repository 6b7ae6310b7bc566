/*
 * Collects the whole configuration for one device type: ordered login, logout and keep-alive API
 * lists, headers and parameters shared by every request, extra properties, a session config, one
 * discovery config and monitor configs keyed by name. Callers fill it step by step through the add
 * and set methods. The getters return the live collections, so changes made through them alter
 * this instance. clone builds a copy with new lists and maps and cloned ApiConfig, session and
 * data-collection entries, so adding or removing entries on the copy leaves the source's
 * collections unchanged.
 */
package com.me.itom.ndm.eum.protocol.restapi.config;

import com.me.itom.ndm.eum.sessionmgr.SessionConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ApiDeviceConfig implements Cloneable {

    private String deviceType;
    private String templatePath;
    private String authType;

    /**
     * The three API lists keep insertion order, and every add overload appends rather than
     * replaces.
     */
    private List<ApiConfig> loginApis = new LinkedList<>();
    private List<ApiConfig> logoutApis = new LinkedList<>();
    private List<ApiConfig> keepAliveAPIs = new LinkedList<>();
    /**
     * Both string maps are HashMaps, so adding a key that already exists overwrites its earlier
     * value.
     */
    private Map<String, String> globalHeaders = new HashMap<>();
    private Map<String, String> globalParams = new HashMap<>();
    /**
     * Properties is a Hashtable, so a null key or value passed to addAdditionalProps throws
     * NullPointerException.
     */
    private Properties additionalProps = new Properties();

    /**
     * This starts as a fresh instance. clone calls clone on it directly, so it must stay non-null.
     */
    private SessionConfig sessionConfig = new SessionConfig();
    private boolean isLogoutRequired = true;
    private boolean appendAPICredentialDetails = true;

    /**
     * This stays null until setDiscoveryConfig is called. clone copies it only when it is present.
     */
    private AbstractApiDcConfig discoveryConfig;
    private Map<String, AbstractApiDcConfig> monitorConfigMap = new HashMap<>();
    private List<String> onDemandApiRequestKeys = new ArrayList<>();

    public ApiDeviceConfig(String deviceType, String templatePath) {
        this.deviceType = deviceType;
        this.templatePath = templatePath;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public Properties getAdditionalProps() {
        return additionalProps;
    }

    /**
     * This replaces the whole Properties object instead of merging into it. Use
     * addAllAdditionalProps to merge.
     */
    public void setAdditionalProps(Properties additionalProps) {
        this.additionalProps = additionalProps;
    }

    public void addAdditionalProps(String key, Object value) {
        this.additionalProps.put(key, value);
    }

    /**
     * Keys already present are overwritten by the incoming values.
     */
    public void addAllAdditionalProps(Properties addnlProperties) {
        this.additionalProps.putAll(addnlProperties);
    }

    public void addLoginApis(ApiConfig apiConfig) {
        loginApis.add(apiConfig);
    }

    /**
     * This appends every entry in the given list's order, after the existing entries.
     */
    public void addLoginApis(List<ApiConfig> loginApis) {
        this.loginApis.addAll(loginApis);
    }

    public List<ApiConfig> getLoginApis() {
        return loginApis;
    }

    public void addLogoutApis(ApiConfig apiConfig) {
        logoutApis.add(apiConfig);
    }

    public void addLogoutApis(List<ApiConfig> logoutApis) {
        this.logoutApis.addAll(logoutApis);
    }

    public List<ApiConfig> getLogoutApis() {
        return logoutApis;
    }

    public void addKeepAliveApi(ApiConfig apiConfig) {
        keepAliveAPIs.add(apiConfig);
    }

    public void addKeepAliveApis(List<ApiConfig> keepAliveAPIs) {
        this.keepAliveAPIs.addAll(keepAliveAPIs);
    }

    public List<ApiConfig> getKeepAliveAPIs() {
        return keepAliveAPIs;
    }

    public void addHeadersMap(String key, String value) {
        globalHeaders.put(key, value);
    }

    /**
     * Entries whose keys already exist overwrite the earlier values.
     */
    public void addHeadersMap(Map<String, String> headers) {
        globalHeaders.putAll(headers);
    }

    public Map<String, String> getGlobalHeaders() {
        return globalHeaders;
    }

    public void addRequestMap(String key, String value) {
        globalParams.put(key, value);
    }

    public void addRequestMap(Map<String, String> params) {
        globalParams.putAll(params);
    }

    public Map<String, String> getGlobalParams() {
        return globalParams;
    }

    public void setDiscoveryConfig(AbstractApiDcConfig discoveryConfig) {
        this.discoveryConfig = discoveryConfig;
    }

    public AbstractApiDcConfig getDiscoveryConfig() {
        return discoveryConfig;

    }

    /**
     * Despite the name, this adds or replaces a single entry under monitorName and keeps the other
     * entries.
     */
    public void setMonitorConfigMap(String monitorName, AbstractApiDcConfig monitorConfig) {
        this.monitorConfigMap.put(monitorName, monitorConfig);
    }

    public Map<String, AbstractApiDcConfig> getMonitorConfigMap() {
        return monitorConfigMap;
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public void setSessionConfig(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    public boolean isLogoutRequired() {
        return isLogoutRequired;
    }

    public void setLogoutRequired(boolean isLogoutRequired) {
        this.isLogoutRequired = isLogoutRequired;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAppendAPICredentialDetails(boolean appendAPICredentialDetails) {
        this.appendAPICredentialDetails = appendAPICredentialDetails;
    }

    public boolean isAppendAPICredentialDetails() {
        return appendAPICredentialDetails;
    }

    /**
     * This stores the caller's list by reference, so later changes the caller makes to it show up
     * here. Only clone makes a separate copy.
     */
    public void setOnDemandApiRequestKeys(List<String> onDemandApiRequestKeys) {
        this.onDemandApiRequestKeys = onDemandApiRequestKeys;
    }

    public List<String> getOnDemandApiRequestKeys() {
        return onDemandApiRequestKeys;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("ApiDeviceConfig{");
        strBuilder.append("deviceType='").append(deviceType);
        strBuilder.append("\', templatePath='").append(templatePath);
        strBuilder.append("\', loginApis='").append(loginApis);
        strBuilder.append("\', logoutApis='").append(logoutApis);
        strBuilder.append("\', keepAliveAPIs='").append(keepAliveAPIs);
        strBuilder.append("\', globalHeaders='").append(globalHeaders);
        strBuilder.append("\', globalParams='").append(globalParams);
        strBuilder.append("\', additionalProps='").append(additionalProps);
        strBuilder.append("\', sessionConfig='").append(sessionConfig);
        strBuilder.append("\', isLogoutRequired='").append(isLogoutRequired);
        strBuilder.append("\', discoveryConfig='").append(discoveryConfig);
        strBuilder.append("\', monitorConfigMap='").append(monitorConfigMap);
        strBuilder.append("\', authType='").append(authType);
        strBuilder.append("\', appendAPICredentialDetails='").append(appendAPICredentialDetails);
        strBuilder.append("\', onDemandApiRequestKeys='").append(onDemandApiRequestKeys);
        strBuilder.append("'}");
        return strBuilder.toString();
    }

    @Override
    public ApiDeviceConfig clone() {
        // The constructor carries over deviceType and templatePath. Every other field is rebuilt
        // below, so a field added to the class must also be copied here.
        ApiDeviceConfig cloned = new ApiDeviceConfig(deviceType, templatePath);
        
        // Each list is rebuilt and each ApiConfig is cloned, so the copy and the source never
        // share a list.
        cloned.loginApis = new LinkedList<ApiConfig>();
        for (ApiConfig api : loginApis) {
            cloned.loginApis.add(api.clone());
        }
        
        cloned.logoutApis = new LinkedList<ApiConfig>();
        for (ApiConfig api : logoutApis) {
            cloned.logoutApis.add(api.clone());
        }
        
        cloned.keepAliveAPIs = new LinkedList<ApiConfig>();
        for (ApiConfig api : keepAliveAPIs) {
            cloned.keepAliveAPIs.add(api.clone());
        }
        
        // Keys and values are immutable strings, so copying the map is enough to keep the copy's
        // maps separate from the source's.
        cloned.globalHeaders = new HashMap<>(globalHeaders);
        cloned.globalParams = new HashMap<>(globalParams);
        // A new Properties object is filled with putAll, so later additions on either instance do
        // not affect the other.
        cloned.additionalProps = new Properties();
        cloned.additionalProps.putAll(additionalProps);

        // sessionConfig must be non-null, because clone() is called on it directly.
        cloned.sessionConfig = sessionConfig.clone();
        cloned.isLogoutRequired = isLogoutRequired;
        
        // The discovery config is cloned only when it is set. When it is absent, the copy also
        // holds null.
        cloned.discoveryConfig = discoveryConfig != null ? (AbstractApiDcConfig)discoveryConfig.clone() : null;

        // The map is presized to the source's size. Each value is cloned, so every value in the
        // source map must be non-null.
        cloned.monitorConfigMap = new HashMap<>(monitorConfigMap.size());
        for(Map.Entry<String, AbstractApiDcConfig> entry : monitorConfigMap.entrySet()) {
            cloned.monitorConfigMap.put(entry.getKey(), (AbstractApiDcConfig)entry.getValue().clone());
        }
        
        cloned.appendAPICredentialDetails = appendAPICredentialDetails;
        cloned.authType = authType;
        
        // The key list is copied so that the copy and the source no longer share the caller's list
        // from setOnDemandApiRequestKeys.
        cloned.onDemandApiRequestKeys = new ArrayList<>(onDemandApiRequestKeys);
        
        return cloned;
    }

}
