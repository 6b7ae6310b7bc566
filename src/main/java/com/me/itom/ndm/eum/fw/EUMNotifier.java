package com.me.itom.ndm.eum.fw;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A Notifier Interface which can be used by the components interested in reacting to responses of the Async discover action
 * A concrete implementation of this interface should be passed through the config object
 */
public interface EUMNotifier {

    /**
     * This method is responsible for handling the response of the async discover process
     * @param output - Contains the output as Map returned by the discover method
     * @param config - Contains all the data collector specific configuration details used for processing
     * @param isRediscovery - Contains boolean if a rediscovery event have occurred
     */
    void storeDataForAsyncDiscover(HashMap output, Hashtable config, boolean isRediscovery);
}
