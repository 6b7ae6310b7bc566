/*
 * Maps a protocol to its auth handler. Only RESTAPI is supported, and each call returns a new
 * RestApiAuthHandler.
 */
package com.me.itom.ndm.eum.auth;

import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.protocol.restapi.RestApiAuthHandler;

public class AuthFactory {
    private AuthFactory() {
    }

    public static AuthHandler getAuthHandler(EUMConstants.PROTOCOL protocol) {
        switch (protocol) {
            case RESTAPI:
                return new RestApiAuthHandler();
            default:
                // Any other protocol, SPOLL included, fails here with IllegalArgumentException.
                throw new IllegalArgumentException("Unsupported protocol: " + protocol);
        }
    }
}
