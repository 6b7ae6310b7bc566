/*
 * Carries one HTTP request's url, method, body, headers, params and redirect flag from its builder
 * to the sender; method and originalUrl are set only by the constructor, while the rest can be
 * changed through setters.
 */
package com.me.itom.ndm.eum.protocol.restapi.fw;

import java.util.Map;

/**
 * One request as RestApiExecutor sends it. url may be replaced by the absolute form before
 * sending, while originalUrl keeps the url the object was built with.
 */
public class RestApiObject {

    /**
     * Can be replaced through setUrl, whereas originalUrl has no setter and keeps the
     * constructor's value.
     */
    private String url;
    private String originalUrl;
    private String method;
    private String requestBody;
    /**
     * Headers and params stay null until their setters are called.
     */
    private Map<String, String> requestHeaders;
    private Map<String, Object> requestParams;
    /**
     * Starts as true, so redirects are followed unless a caller turns them off.
     */
    private boolean handleRedirects = true;

    public RestApiObject(String url, String originalUrl, String method) {
        this.url = url;
        this.originalUrl = originalUrl;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, Object> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(Map<String, Object> requestParams) {
        this.requestParams = requestParams;
    }

    public boolean isHandleRedirects() {
        return handleRedirects;
    }

    public void setHandleRedirects(boolean handleRedirects) {
        this.handleRedirects = handleRedirects;
    }

}
