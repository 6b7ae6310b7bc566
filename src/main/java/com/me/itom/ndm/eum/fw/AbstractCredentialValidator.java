/*
 * Base for credential validators that are also Runnables; subclasses implement validateCredential,
 * and run() does nothing.
 */
package com.me.itom.ndm.eum.fw;

import java.util.Hashtable;
import java.util.Properties;

public abstract class AbstractCredentialValidator implements CredentialValidator, Runnable {

    @Override
    public abstract Properties validateCredential(Hashtable config);

    @Override
    public void run() {

    }
}
