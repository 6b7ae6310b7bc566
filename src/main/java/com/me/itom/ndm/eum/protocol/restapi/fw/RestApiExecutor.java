/*
 * Sends REST API calls through the ITOM HTTP client from one shared executor instance. An
 * ApiConfig is first turned into a RestApiObject, and sendAPI dispatches it by method name to the
 * POST, DELETE or GET sender. Each sender builds a fresh client from the RestApiBuilder's timeout,
 * redirect, hostname-verification and proxy settings, then executes one request. It records the
 * status code and selected headers back into the builder and closes the client in finally. The
 * builder carries connection settings in and response metadata out, so callers read it after the
 * call.
 */
package com.me.itom.ndm.eum.protocol.restapi.fw;

import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMUtil;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiConfig;

import itom.framework.http.ITOMHttpClient;
import itom.framework.http.ITOMHttpClientBuilder;
import itom.framework.http.ITOMHttpRequest;
import itom.framework.http.ITOMHttpResponse;
import itom.framework.http.proxy.ITOMHttpProxy;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class RestApiExecutor {
    private static RestApiExecutor apiExec = null;

    private RestApiExecutor() {
    }

    public static synchronized RestApiExecutor getInstance() {
        if (apiExec == null) {
            apiExec = new RestApiExecutor();
        }

        return apiExec;
    }


    public String sendAPI(ApiConfig apiConfig, RestApiBuilder builder) throws Exception {
        RestApiObject apiObject = getRestApiObjectFromApiConfig(apiConfig);
        if (!apiConfig.getMethod().equals("GET")) {
            apiObject.setUrl(builder.getConnectUrl()+apiConfig.getUrl());
        }
        // When there is no connect URL and the configured URL is absolute, the base of that URL is
        // passed to EUMUtil.addCertificateFromUrlWithProxy before the request is sent.
        if ((builder.getConnectUrl() == null || builder.getConnectUrl().isEmpty()) && apiConfig.getUrl().startsWith("http")) {
            EUMUtil.addCertificateFromUrlWithProxy(EUMUtil.extractBaseURL(apiConfig.getUrl()));
        }
        return sendAPI(apiObject, builder);
    }

    private RestApiObject getRestApiObjectFromApiConfig(ApiConfig apiConfig) {
        // The config URL fills both URL arguments of the RestApiObject.
        RestApiObject apiObj = new RestApiObject(apiConfig.getUrl(),apiConfig.getUrl(), apiConfig.getMethod());
        apiObj.setRequestBody(apiConfig.getRequestData());
        apiObj.setRequestHeaders(apiConfig.getHeadersMap());
        apiObj.setRequestParams(apiConfig.getRequestMap());
        apiObj.setHandleRedirects(apiConfig.handleRedirects);
        return apiObj;
    }

    public String sendAPI(RestApiObject restApiObj, RestApiBuilder builder) throws Exception {
        // Method names are matched exactly and case-sensitively, so "post" or "PUT" ends in
        // UnsupportedOperationException.
        if (restApiObj.getMethod().contentEquals("POST")) {
            return sendPOST(restApiObj, builder);
        } else if (restApiObj.getMethod().contentEquals("DELETE")) {
            return sendDelete(restApiObj, builder);
        } else if (restApiObj.getMethod().contentEquals("GET")) {
            return sendGET(restApiObj, builder);
        } else {
            throw new UnsupportedOperationException("Unsupported HTTP method: " + restApiObj.getMethod());
        }
    }

    public String sendPOST(RestApiObject restApiObj, RestApiBuilder builder) throws Exception {
        // Without a header key, the POST records no status code or headers in the builder; it only
        // returns the body.
        return sendPOST(restApiObj, builder, null);
    }

    public String sendPOST(RestApiObject restApiObj, RestApiBuilder builder, String headerKey) throws Exception {
        ITOMHttpClient client = null;
        String content = null;
        try {
            ITOMHttpRequest request = ITOMHttpRequest.create().Post(restApiObj.getUrl());
            client = buildITOMHttpClient(builder, restApiObj.isHandleRedirects());
            addParamsToRequest(request, restApiObj);
            addHeadersToRequest(request, restApiObj);
            // The builder timeout is in seconds, so 30 becomes 30000 ms here. The same value is
            // also set on the client.
            request.setTimeout(builder.getTimeout() * 1000);
            request.setRedirectsEnabled(restApiObj.isHandleRedirects());
            String requestBody = restApiObj.getRequestBody();
            if (requestBody != null) {
                request.setStringBodyAsText(requestBody);
            }

            if (builder.getContextKey() != null) {
                request.setContext(builder.getContextKey());
            }


            try (ITOMHttpResponse response = client.execute(request)) {
                // content stays null when no response comes back or the response has no data.
                if (response != null) {
                    if (response.getData() != null) {
                        content = response.getResponseAsString();
                    }
                    int respCode = response.getStatusCode();
                    // With a header key, that header's value, the status code and any Location
                    // header are stored in the builder for the caller to read after the call.
                    if (headerKey != null) {
                        String headerValue = response.getHeader(headerKey);
                        builder.setHeaderValue(headerKey, headerValue);
                        builder.setResponseCode(respCode);
                        // Store Location value from header
                        String locationHeader = response.getHeader("Location");
                        if (locationHeader != null)
                            builder.setSessionUri(locationHeader);
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing in finally frees the per-call client whether the request succeeded or threw.
            closeClient(client);
        }
        return content;
    }

    public String sendDelete(RestApiObject restApiObj, RestApiBuilder builder) throws Exception {
        ITOMHttpClient client = null;
        String content = null;
        try {
            // Unlike GET, DELETE uses the URL as it stands, so any connect URL must already be
            // part of it.
            ITOMHttpRequest request = ITOMHttpRequest.create().Delete(restApiObj.getUrl());
            request.setTimeout(builder.getTimeout() * 1000);
            request.setRedirectsEnabled(restApiObj.isHandleRedirects());
            client = buildITOMHttpClient(builder, restApiObj.isHandleRedirects());

            addParamsToRequest(request, restApiObj);
            addHeadersToRequest(request, restApiObj);
            if (builder.getContextKey() != null) {
                request.setContext(builder.getContextKey());
            }


            try (ITOMHttpResponse response = client.execute(request)) {
                if (response != null) {
                    if (response.getData() != null) {
                        content = response.getResponseAsString();
                    }
                    builder.setResponseCode(response.getStatusCode());
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            closeClient(client);
        }

        return content;
    }

    public String sendGET(RestApiObject restApiObj, RestApiBuilder builder) throws Exception {
        ITOMHttpClient client = null;
        String content = null;
        try {
            // GET is the only sender that puts the connect URL in front of the object's URL here.
            String uri = builder.getConnectUrl() + restApiObj.getUrl();
            ITOMHttpRequest request = ITOMHttpRequest.create().Get(uri);
            request.setTimeout(builder.getTimeout() * 1000);
            request.setRedirectsEnabled(restApiObj.isHandleRedirects());
            client = buildITOMHttpClient(builder, restApiObj.isHandleRedirects());


            addParamsToRequest(request, restApiObj);
            addHeadersToRequest(request, restApiObj);
            if (builder.getContextKey() != null) {
                request.setContext(builder.getContextKey());
            }


            try (ITOMHttpResponse response = client.execute(request)) {
                if (response != null) {
                    if (response.getData() != null) {
                        content = response.getResponseAsString();
                    }
                    int respCode = response.getStatusCode();
                    builder.setResponseCode(respCode);
                    // Retry-After is parsed as whole seconds. A value in date form makes
                    // Integer.valueOf throw NumberFormatException, which passes through the catch
                    // to the caller.
                    String retryAfter = response.getHeader("Retry-After");
                    if (retryAfter != null) {
                        builder.setRetryAfter(Integer.valueOf(retryAfter));
                    }

                }
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            closeClient(client);
        }

        return content;
    }


    private ITOMHttpClient buildITOMHttpClient(RestApiBuilder builder, boolean handleRedirects) {
        // Get connection and socket timeout
        int timeoutInMs = builder.getTimeout() * 1000;  // Multiply by 1000 to convert seconds to milliseconds
        Properties proxyProperties = builder.getProxyProperties();
        boolean ignoreHostNameVerifier = builder.isIgnoreHostNameVerifier();
        // Initialize the ITOMHttpClientBuilder
        ITOMHttpClientBuilder clientBuilder = ITOMHttpClientBuilder.create()
                .setTimeout(timeoutInMs);
        EUMConstants.LOGOUT.log(Level.FINE, "RestApiExecutor.buildITOMHttpClient() - timeout {0} (in milliseconds) will be set in HttpClient", timeoutInMs);
        // Redirect following is turned off on the client as well as on the request when the config
        // does not ask for it.
        if (!handleRedirects)
            clientBuilder.disableRedirection();

        if (ignoreHostNameVerifier)
            clientBuilder.ignoreHostNameVerification();

        // Configure proxy if properties are provided
        if (proxyProperties != null) {
            String proxyHost = proxyProperties.getProperty("host");
            // A proxy configuration must include a numeric port; a missing or non-numeric one
            // makes parseInt throw before any request is made.
            int proxyPort = Integer.parseInt(proxyProperties.getProperty("port"));
            String noProxyHosts = proxyProperties.getProperty("noproxyhostlist");
            // Initialize the proxy
            ITOMHttpProxy proxy = ITOMHttpProxy.getInstance();
            // Check if credentials are provided
            String username = proxyProperties.getProperty("username");
            String password = proxyProperties.getProperty("password");
            // Authenticated proxy details are used only when both username and password are
            // non-empty; otherwise the proxy is set without credentials.
            if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                proxy.setProxyDetails(proxyHost, proxyPort, username, password);
            } else {
                proxy.setProxyDetails(proxyHost, proxyPort);
            }
            // Exclude proxy for specific hosts if provided
            if (noProxyHosts != null && !noProxyHosts.isEmpty()) {
                // The list is split on commas with no trimming, so "a.com, b.com" yields "a.com"
                // and " b.com".
                proxy.excludeHostsFromProxy(Arrays.asList(noProxyHosts.split(",")));
            }

            clientBuilder.setProxy(proxy);
        } else {
            // With no proxy properties, the client is explicitly told not to use a proxy.
            clientBuilder.disableProxy();
        }

        // Build and return the client
        return clientBuilder.build();
    }


    private void addParamsToRequest(ITOMHttpRequest request, RestApiObject restApiObj) {
        Map<String, Object> data = restApiObj.getRequestParams();
        if (data != null && !data.isEmpty()) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Each value is sent as its toString text, so a null value throws
                // NullPointerException.
                request.addQueryParam(entry.getKey(), entry.getValue().toString());
            }
        }
    }

    private void addHeadersToRequest(ITOMHttpRequest request, RestApiObject restApiObj) {
        Map<String, String> data = restApiObj.getRequestHeaders();
        if (data != null && !data.isEmpty()) {
            // A null or empty header map leaves the request's headers untouched.
            request.setHeaders(data);
        }
    }

    private void closeClient(ITOMHttpClient client) {
        try {
            // Failures on close are ignored so they cannot replace the body or the exception of
            // the call itself.
            if (client != null) client.close();
        } catch (Exception e) {
        }
    }
}
