package com.me.itom.ndm.eum.fw;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Implementations are obtained per protocol through EUMFactory.getCredentialsValidator.
 */
public interface CredentialValidator {

    /**
     * This method is used to validate the credentials used for authentication with
     * the device. The credentials are provided as a {@code Hashtable} that contains
     * all necessary information for authentication, such as username, password, etc.
     * <br>
     * The returned {@code Properties} object encapsulates the properties of the
     * credential validation process. It includes the success or failure status message.
     * <br>
     * Note: The caller of this method is responsible for ensuring that the provided
     * credentials are in the correct format expected by the specific implementation
     * of the {@code CredentialValidator}.
     *
     * @param config The credentials to be validated, encapsulated in a hashtable.
     * @return A {@code Properties} object containing the results of the credential
     * validation process.
     */
    Properties validateCredential(Hashtable config);

    /**
     * Returns the protocol name associated with this validator.
     * @return protocol name as a String (default: "Unknown")
     */
    default String getProtocolName() {
        // Implementations that do not override this report "Unknown", so callers cannot tell
        // protocols apart by name for them.
        return "Unknown";
    }
}
