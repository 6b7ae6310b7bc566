/*
 * Creates a credential validator for the protocol fixed at construction. RESTAPI yields a new
 * RestApiCredentialValidator on each call, and any other protocol throws IllegalArgumentException.
 */
package com.me.itom.ndm.eum.fw;

import com.me.itom.ndm.eum.protocol.restapi.fw.RestApiCredentialValidator;

public class EUMFactory {

    private final EUMConstants.PROTOCOL protocol;

    public EUMFactory(EUMConstants.PROTOCOL protocol) {
        this.protocol = protocol;
    }

    public CredentialValidator getCredentialsValidator() {

        switch (this.protocol) {
            case RESTAPI:
                return new RestApiCredentialValidator();
            default:
                throw new IllegalArgumentException("Unsupported protocol: " + this.protocol);
        }
    }
}
