/*
 * Stand-in for the host server's HTTP framework (not served by any registry): collects the
 * client settings that ITOMHttpClient applies to every request it sends.
 */
package itom.framework.http;

import itom.framework.http.proxy.ITOMHttpProxy;

public class ITOMHttpClientBuilder {

    int timeout;
    boolean redirectsEnabled = true;
    boolean ignoreHostNameVerification;
    ITOMHttpProxy proxy;

    public static ITOMHttpClientBuilder create() {
        return new ITOMHttpClientBuilder();
    }

    public ITOMHttpClientBuilder setTimeout(int timeoutInMs) {
        this.timeout = timeoutInMs;
        return this;
    }

    public ITOMHttpClientBuilder disableRedirection() {
        this.redirectsEnabled = false;
        return this;
    }

    public ITOMHttpClientBuilder ignoreHostNameVerification() {
        this.ignoreHostNameVerification = true;
        return this;
    }

    public ITOMHttpClientBuilder setProxy(ITOMHttpProxy proxy) {
        this.proxy = proxy;
        return this;
    }

    public ITOMHttpClientBuilder disableProxy() {
        this.proxy = null;
        return this;
    }

    public ITOMHttpClient build() {
        return new ITOMHttpClient(this);
    }
}
