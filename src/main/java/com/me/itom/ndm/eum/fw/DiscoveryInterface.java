package com.me.itom.ndm.eum.fw;

import java.util.HashMap;
import java.util.Hashtable;

public interface DiscoveryInterface {

    /**
     * This method validates mandatory params and performs the discovery logic
     * Implementation of the discovery logic is part of the respective data collector implementation
     * @param config
     * @return
     * @throws EUMException
     */
    HashMap doDiscovery(Hashtable config) throws EUMException;

    /**
     * This method validates mandatory params and performs data collection logic
     * Implementation of the data collection logic is part of the respective data collector implementation
     * @param config
     * @return
     * @throws EUMException
     */
    HashMap doDataCollection(Hashtable config) throws EUMException;

    /**
     * In AbstractDataCollector, DISCOVERY uses temporary sessions and DC uses pooled sessions.
     */
    enum TaskType {
        DISCOVERY, DC
    }

    /**
     * Returned by the request hooks. RETRY asks the caller to repeat, and EXIT comes with a status
     * already set in responseMap.
     */
    enum Operation {
        RETRY, PROCEED, EXIT
    }
}
