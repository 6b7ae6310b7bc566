/*
 * Extends the shared data-collection config with an index from on-demand request key to ApiConfig.
 * addApi records keyed APIs in that index before delegating to the parent. getOnDemandApis turns a
 * list of keys back into their APIs.
 */
package com.me.itom.ndm.eum.protocol.restapi.config;

import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.fw.EUMUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiDiscoveryConfig extends AbstractApiDcConfig {

    /**
     * A LinkedHashMap keeps the registration order, which is the order toString prints.
     */
    private Map<String, ApiConfig> onDemandApiKeys = new LinkedHashMap<>();

    @Override
    public void addApi(ApiConfig apiConfig) throws EUMException {
        // APIs without a key go straight to super.addApi. A duplicate key is reported through
        // EUMUtil.throwEUMException, and the index entry is written only after that check.
        if (apiConfig.getOnDemandRequestKey() != null) {
            if (onDemandApiKeys.containsKey(apiConfig.getOnDemandRequestKey())) {
                EUMUtil.throwEUMException("On demand Api request key is already mapped with another Api :: " + apiConfig.getOnDemandRequestKey());
            }
            onDemandApiKeys.put(apiConfig.getOnDemandRequestKey(), apiConfig);
        }
        super.addApi(apiConfig);
    }

    @Override
    public List<ApiConfig> getOnDemandApis(List<String> uniqueOnDemandApiKeys) throws EUMException {
        List<ApiConfig> onDemandApis = new ArrayList<>();
        for (String uniqueOnDemandApiKey : uniqueOnDemandApiKeys) {
            if (!onDemandApiKeys.containsKey(uniqueOnDemandApiKey)) {
                EUMUtil.throwEUMException("On demand Api request key is not mapped with any Api :: " + uniqueOnDemandApiKey);
            }
            onDemandApis.add(onDemandApiKeys.get(uniqueOnDemandApiKey));
        }
        return onDemandApis;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("ApiDiscoveryConfig{");
        strBuilder.append("onDemandApiKeys='").append(onDemandApiKeys).append("\'");
        strBuilder.append(super.toString()).append("}");
        return strBuilder.toString();
    }

}
