package com.me.itom.ndm.eum.protocol.restapi.fw;

import com.me.itom.ndm.eum.fw.EUMUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RestApiBuilder {

    private String host;
    private String port;
    private String protocol;
    private String apiType;
    private String connectUrl;
    /**
     * Used when credentialDetails gives no timeout; the collector otherwise sets the parsed
     * integer unchanged.
     */
    private int timeout = 10;
    private String contextKey;
    private int responseCode;
    private boolean ignoreHostNameVerifier = true; // Default ignore SSL host verification
    private Properties proxyProperties;
    /**
     * Holds header values keyed by name; setHeaderValue skips null keys, and getHeaderValue
     * returns null for any name not stored.
     */
    private Map<String, String> responseHeaders = new HashMap<>();
    private String sessionUri;
    private int retryAfter = 0;

    public RestApiBuilder(String host, String port, String protocol, String apiType) throws Exception {
        if (host == null || port == null || protocol == null) {
            throw new IllegalArgumentException("Host, port, and protocol cannot be null");
        }
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.apiType = apiType;
        this.connectUrl = protocol + "://" + host + ":" + port;
        EUMUtil.addCertificateFromUrlWithProxy(this.connectUrl);
    }

    public RestApiBuilder() {
        // Host, port and protocol stay null here; the collector keeps this form when the template
        // does not ask for credential details.
        this.connectUrl = "";
    }

    public void setCredentialDetails(String host, String port, String protocol, String apiType) throws Exception {
        if (host == null || port == null || protocol == null) {
            throw new IllegalArgumentException("Host, port, and protocol cannot be null");
        }
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.apiType = apiType;
        this.connectUrl = protocol + "://" + host + ":" + port;
        EUMUtil.addCertificateFromUrlWithProxy(this.connectUrl);
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getApiType() {
        return apiType;
    }

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setContextKey(String contextKey) {
        this.contextKey = contextKey;
    }

    public String getContextKey() {
        return contextKey;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setIgnoreHostNameVerifier(boolean ignoreHostNameVerifier) {
        this.ignoreHostNameVerifier = ignoreHostNameVerifier;
    }

    public boolean isIgnoreHostNameVerifier() {
        return ignoreHostNameVerifier;
    }

    public void setHeaderValue(String headerKey, String headerValue) {
        // Only a null key is skipped; a null value is stored and reads back as null.
        if (headerKey != null) {
            responseHeaders.put(headerKey, headerValue);
        }
    }

    public String getHeaderValue(String headerKey) {
        return responseHeaders.get(headerKey);
    }

    public void setSessionUri(String sessionUri) {
        this.sessionUri = sessionUri;
    }

    public String getSessionUri() {
        return sessionUri;
    }

    public void setRetryAfter(int retryAfter) {
        this.retryAfter = retryAfter;
    }

    public int getRetryAfter() {
        return retryAfter;
    }

    public void setProxyProperties(Properties proxyProperties) {
        this.proxyProperties = proxyProperties;
    }

    public Properties getProxyProperties() {
        return proxyProperties;
    }
}
