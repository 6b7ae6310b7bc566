package com.me.itom.ndm.eum.fw;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Service that performs the utility operation named by the "util" entry of the given arguments.
 */
public interface EUMUtilityInterface {
    /**
     * Result keys depend on the operation, e.g. "Document", "status" or "confData".
     */
    HashMap process(Hashtable args) throws EUMException;

}
