/*
 * Runs REST API discovery and data collection for one device type, using a device config that
 * RestApiTemplateProvider looks up by deviceType and dcXML. doDiscovery, doDataCollection and
 * collectGroupedData each load that config, build a RestApiBuilder, gate the work on the inherited
 * preProcessRequest, and then call executeProcess. executeProcess expands iteration rows and walks
 * nested API lists through processApiRecursively, which appends one DCProperties per response row
 * to a list owned by the caller. Each caller turns that list into XML and returns it in a response
 * map beside a "status" code; the grouped path also passes one response cache map to every
 * monitor's API calls.
 */
package com.me.itom.ndm.eum.protocol.restapi.fw;

import com.me.itom.ndm.eum.fw.AbstractDataCollector;
import com.me.itom.ndm.eum.fw.DCProperties;
import com.me.itom.ndm.eum.fw.DCStatusCode;
import com.me.itom.ndm.eum.fw.DiscoveryInterface;
import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.fw.EUMUtil;
import com.me.itom.ndm.eum.protocol.restapi.config.AbstractApiDcConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDeviceConfig;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiConfigConstants;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiTemplateProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class DefaultRestApiDataCollector extends AbstractDataCollector {

	@Override
	public HashMap doDiscovery(Hashtable config) throws EUMException {

		HashMap responseMap = new HashMap();
		ApiDeviceConfig deviceConfig = getDeviceConfig(config);

		// Defaults to an empty list; executeProcess reads these keys only when no monitor name is
		// given, and a non-empty list replaces getApis() with getOnDemandApis(keys).
		deviceConfig.setOnDemandApiRequestKeys((List) config.getOrDefault("onDemandApiRequestKeys", new ArrayList<>()));
		// Passing false means any collectMachineName in config is ignored when the host is chosen;
		// the builder comes back null if its setup throws.
		RestApiBuilder restApi = createRestApiBuilder(config, false, deviceConfig);
		// Any result other than PROCEED is reported as CREDENTIAL_FAILURE below, with no
		// xmlResponse or additionalProps in the map.
		DiscoveryInterface.Operation operationToBePerformed = preProcessRequest(config, deviceConfig, responseMap,
				DiscoveryInterface.TaskType.DISCOVERY);

		if (operationToBePerformed == DiscoveryInterface.Operation.PROCEED) {
			List<DCProperties> dcPropsList = new ArrayList<>();
			Properties toBeSend = new Properties();
			DCStatusCode statusCode = executeProcess(restApi, deviceConfig, null, toBeSend, dcPropsList);

			// The Operation returned here is not used, so discovery never reruns; only data
			// collection acts on RETRY.
			processRequest(config, deviceConfig, responseMap, statusCode, DiscoveryInterface.TaskType.DISCOVERY);
			responseMap.put("xmlResponse", EUMUtil.convertPropsListToXML(dcPropsList));
			responseMap.put("additionalProps", toBeSend);
			responseMap.put("status", statusCode.getCode());
		} else {
			responseMap.put("status", DCStatusCode.CREDENTIAL_FAILURE.getCode());
		}

		return responseMap;
	}

	@Override
	public HashMap doDataCollection(Hashtable config) throws EUMException {

		HashMap responseMap = new HashMap();
		ApiDeviceConfig deviceConfig = getDeviceConfig(config);

		// createRestApiBuilder sets additionalProps on the device config again, from the same
		// config key, after adding any API key table to it.
		deviceConfig.setAdditionalProps((Properties) config.getOrDefault("additionalProps", new Properties()));
		RestApiBuilder restApi = createRestApiBuilder(config, true, deviceConfig);
		DiscoveryInterface.Operation operationToBePerformed = preProcessRequest(config, deviceConfig, responseMap,
				DiscoveryInterface.TaskType.DC);

		if (operationToBePerformed == DiscoveryInterface.Operation.PROCEED) {

			// Adds the PDProps, MOProps and preLoadDataProps tables only once preprocessing has
			// passed, so they are in place before executeProcess clones additionalProps.
			setAdditionalProps(deviceConfig, config);

			String monitorName = (String) config.get("monitorName");
			// A monitor missing from the device template gets only a status code, with no
			// xmlResponse.
			if (!deviceConfig.getMonitorConfigMap().containsKey(monitorName)) {
				responseMap.put("status", DCStatusCode.MONITOR_NOT_CONFIGURED_IN_EUM.getCode());
			} else {
				List<DCProperties> dcPropsList = new ArrayList<>();
				Properties toBeSend = new Properties();
				DCStatusCode dcStatus = executeProcess(restApi, deviceConfig, monitorName, toBeSend, dcPropsList);

				operationToBePerformed = processRequest(config, deviceConfig, responseMap, dcStatus,
						DiscoveryInterface.TaskType.DC);
				// A single rerun: dcPropsList is cleared so rows from the first attempt are not
				// duplicated, but toBeSend keeps what the first attempt merged into it. The status
				// from the rerun is reported without calling processRequest again.
				if (operationToBePerformed == DiscoveryInterface.Operation.RETRY) {
					dcPropsList.clear();
					dcStatus = executeProcess(restApi, deviceConfig, monitorName, toBeSend, dcPropsList);

				}
				responseMap.put("xmlResponse", EUMUtil.convertPropsListToXML(dcPropsList));
				responseMap.put("additionalProps", toBeSend);
				responseMap.put("status", dcStatus.getCode());
			}

		}

		return responseMap;
	}

	/**
	 * Validation runs first, so a config that needs credentials but lacks port or protocol throws
	 * before any API is called.
	 */
	public HashMap collectGroupedData(Hashtable config) throws EUMException {

		validateConfig(config);
		return doGroupedDataCollection(config);
	}

	private HashMap doGroupedDataCollection(Hashtable config) throws EUMException {

		HashMap responseMap = new HashMap();
		ApiDeviceConfig sharedDeviceConfig = getDeviceConfig(config);

		sharedDeviceConfig.setAdditionalProps((Properties) config.getOrDefault("additionalProps", new Properties()));
		RestApiBuilder restApi = createRestApiBuilder(config, true, sharedDeviceConfig);

		// Preprocessing writes into a map that is thrown away, so the grouped response carries
		// only status, monitorStatuses and xmlResponse.
		HashMap preProcessResponseMap = new HashMap();
		DiscoveryInterface.Operation operationToBePerformed = preProcessRequest(config, sharedDeviceConfig,
				preProcessResponseMap, DiscoveryInterface.TaskType.DC);

		// On a failed preprocessing step no monitor runs, and monitorStatuses is an empty map.
		if (operationToBePerformed != DiscoveryInterface.Operation.PROCEED) {
			responseMap.put("status", DCStatusCode.CREDENTIAL_FAILURE.getCode());
			responseMap.put("monitorStatuses", new HashMap<String, String>());
			return responseMap;
		}

		// One cache map is handed to every monitor's sendAPI calls in this group; its size is
		// logged once the loop ends.
		Map<String, String> groupedResponseCache = new ConcurrentHashMap<String, String>();
		List<DCProperties> combinedDcPropsList = new ArrayList<DCProperties>();
		Map<String, String> monitorStatuses = new HashMap<String, String>();

		// The config must hold a list under monitorInfoList; if it is absent, the size() call
		// below throws before any monitor runs.
		List<Hashtable> monitorInfoList = (List<Hashtable>) config.get("monitorInfoList");

		EUMConstants.LOGOUT.log(Level.INFO,
				"DefaultRestApiDataCollector.doGroupedDataCollection() :: Processing {0} monitors in grouped execution",
				monitorInfoList.size());

		for (Hashtable monitorInfo : monitorInfoList) {
			String monitorName = (String) monitorInfo.get("monitorName");

			try {

				// Each monitor works on its own clone, so its PDProps, MOProps and
				// preLoadDataProps are added to the clone and not to sharedDeviceConfig.
				ApiDeviceConfig monitorDeviceConfig = sharedDeviceConfig.clone();

				setAdditionalPropsForGrouped(monitorDeviceConfig, monitorInfo);

				if (!monitorDeviceConfig.getMonitorConfigMap().containsKey(monitorName)) {
					monitorStatuses.put(monitorName, DCStatusCode.MONITOR_NOT_CONFIGURED_IN_EUM.getCode());
					continue;
				}

				List<DCProperties> monitorDcPropsList = new ArrayList<DCProperties>();
				Properties toBeSend = new Properties();

				DCStatusCode dcStatus = executeProcess(restApi, monitorDeviceConfig, monitorName, toBeSend,
						monitorDcPropsList, groupedResponseCache);

				HashMap tempResponseMap = new HashMap();
				// processRequest gets a throwaway map for each monitor; only its Operation is
				// used, to decide on one rerun.
				DiscoveryInterface.Operation monitorOperation = processRequest(config, monitorDeviceConfig,
						tempResponseMap, dcStatus, DiscoveryInterface.TaskType.DC);

				if (monitorOperation == DiscoveryInterface.Operation.RETRY) {
					monitorDcPropsList.clear();
					dcStatus = executeProcess(restApi, monitorDeviceConfig, monitorName, toBeSend, monitorDcPropsList,
							groupedResponseCache);
				}

				// Rows from all monitors end up in one XML list, so each row is tagged with its
				// monitor name to tell them apart.
				for (DCProperties dcProp : monitorDcPropsList) {
					dcProp.put("_monitorName", monitorName);
				}
				combinedDcPropsList.addAll(monitorDcPropsList);
				monitorStatuses.put(monitorName, dcStatus.getCode());

			} catch (Exception e) {
				EUMConstants.LOGERR.log(Level.SEVERE,
						"DefaultRestApiDataCollector.doGroupedDataCollection() :: Exception processing monitor: "
								+ monitorName,
						e);
				monitorStatuses.put(monitorName, DCStatusCode.DATA_COLLECTION_FAILURE.getCode());
			}
		}

		responseMap.put("xmlResponse", EUMUtil.convertPropsListToXML(combinedDcPropsList));
		// Once preprocessing has passed, the overall status is always success; the outcome for
		// each monitor is only in monitorStatuses.
		responseMap.put("status", DCStatusCode.DATA_COLLECTION_SUCCESS.getCode());
		responseMap.put("monitorStatuses", monitorStatuses);

		EUMConstants.LOGOUT.log(Level.INFO,
				"DefaultRestApiDataCollector.doGroupedDataCollection() :: Grouped execution completed. Cache entries: {0}, Total rows: {1}",
				new Object[] { groupedResponseCache.size(), combinedDcPropsList.size() });

		return responseMap;
	}

	/**
	 * Same wrapping as setAdditionalProps, but it reads the values from one monitor's entry
	 * instead of from the top-level config.
	 */
	private void setAdditionalPropsForGrouped(ApiDeviceConfig deviceConfig, Hashtable monitorInfo) {
		if (monitorInfo.containsKey("PDProps") && monitorInfo.get("PDProps") != null) {
			Properties pdProps = new Properties();
			// Wrapping the value as ROW_0 gives it the table shape that applyTableLevelProps
			// reads, which merges the first row of each table into the request props.
			pdProps.put("ROW_0", monitorInfo.get("PDProps"));
			deviceConfig.addAdditionalProps("PDProps", pdProps);
		}
		if (monitorInfo.containsKey("MOProps") && monitorInfo.get("MOProps") != null) {
			Properties moProps = new Properties();
			moProps.put("ROW_0", monitorInfo.get("MOProps"));
			deviceConfig.addAdditionalProps("MOProps", moProps);
		}

		// Unlike the two blocks above, this is added even when absent, in which case null is
		// passed to addAdditionalProps.
		Properties preLoadDataProps = (Properties) monitorInfo.get("preLoadDataProps");
		deviceConfig.addAdditionalProps("preLoadDataProps", preLoadDataProps);
	}

	@Override
	protected void validateConfig(Hashtable config) throws EUMException {
		super.validateConfig(config);
		ApiDeviceConfig apiDeviceConfig = getDeviceConfig(config);
		if (apiDeviceConfig.isAppendAPICredentialDetails()) {
			Properties credentialDetails = (Properties) config.get("credentialDetails");
			if (credentialDetails == null || !credentialDetails.containsKey("port")
					|| !credentialDetails.containsKey("protocol")) {
				EUMUtil.throwEUMException("Credential details are missing or incomplete");
			}
		}
	}

	/**
	 * Every entry point calls this again with the same config; collectGroupedData calls it twice,
	 * once in validation and once for collection.
	 */
	private ApiDeviceConfig getDeviceConfig(Hashtable config) throws EUMException {
		String deviceType = (String) config.get("deviceType");
		String dcXML = (String) config.get("dcXML");
		return RestApiTemplateProvider.getInstance().getDeviceConfigMap(deviceType, dcXML);
	}

	private RestApiBuilder createRestApiBuilder(Hashtable config, boolean isDataCollection,
			ApiDeviceConfig deviceConfig) {
		try {
			Properties credentialDetails = (Properties) config.get("credentialDetails");
			Properties additionalProps = (Properties) config.getOrDefault("additionalProps", new Properties());

			// For API-key authentication the apiKey/apiValue pair is wrapped as ROW_0 of an
			// apiKeyDetails table. The additionalProps are written back into the caller's
			// Hashtable so it carries that table too.
			if (credentialDetails != null && !credentialDetails.isEmpty()
					&& RestApiConfigConstants.AuthenticationType.fromString(deviceConfig.getAuthType())
							== RestApiConfigConstants.AuthenticationType.API_BASED) {
				Properties apiDetails = new Properties();
				Properties credentialProps = new Properties();
				credentialProps.put(credentialDetails.get("apiKey"), credentialDetails.get("apiValue"));
				apiDetails.put("ROW_0", credentialProps);
				additionalProps.put("apiKeyDetails", apiDetails);
				config.put("additionalProps", additionalProps);
			}
			deviceConfig.setAdditionalProps(additionalProps);
			RestApiBuilder restApi = new RestApiBuilder();
			// With credential details required, the base URL comes from credentialDetails, and for
			// data collection a non-null collectMachineName replaces the host name. A missing
			// credentialDetails makes this branch throw, which returns null.
			if (deviceConfig.isAppendAPICredentialDetails()) {

				String hostName = (String) credentialDetails.get("hostName");
				if (isDataCollection && config.containsKey("collectMachineName")
						&& config.get("collectMachineName") != null) {
					hostName = (String) config.get("collectMachineName");
				}
				String port = (String) credentialDetails.get("port");
				String protocol = (String) credentialDetails.get("protocol");
				// apiType is passed as an empty string; a null host, port or protocol throws
				// IllegalArgumentException, which is caught below.
				restApi.setCredentialDetails(hostName, port, protocol, "");

				String timeout = (String) credentialDetails.get("timeout");
				if (timeout != null) {
					// The timeout must be an integer string: "30" sets 30, while "30s" throws
					// NumberFormatException and the method returns null.
					restApi.setTimeout(Integer.parseInt(timeout));
				}
			} else {
				if (credentialDetails != null) {
					String timeout = (String) credentialDetails.get("timeout");
					if (timeout != null) {
						restApi.setTimeout(Integer.parseInt(timeout));
					}
				}
			}

			Properties proxyProperties = EUMUtil.getProxyProperties();
			restApi.setProxyProperties(proxyProperties);
			return restApi;

		} catch (Exception ex) {
			EUMConstants.LOGERR.log(Level.SEVERE,
					"DefaultRestApiDataCollector.createRestApiBuilder() :: Exception when creating REST API instance builder :: ",
					ex);

			return null;
		}
	}

	private void setAdditionalProps(ApiDeviceConfig deviceConfig, Hashtable config) {
		if (config.containsKey("PDProps") && config.get("PDProps") != null) {
			Properties pdProps = new Properties();
			pdProps.put("ROW_0", config.get("PDProps"));
			deviceConfig.addAdditionalProps("PDProps", pdProps);
		}
		if (config.containsKey("MOProps") && config.get("MOProps") != null) {
			Properties moProps = new Properties();
			moProps.put("ROW_0", config.get("MOProps"));
			deviceConfig.addAdditionalProps("MOProps", moProps);
		}

		Properties preLoadDataProps = (Properties) config.get("preLoadDataProps");
		deviceConfig.addAdditionalProps("preLoadDataProps", preLoadDataProps);
	}

	private DCStatusCode executeProcess(RestApiBuilder restApi, ApiDeviceConfig deviceConfig, String monitorName,
			Properties toBeSend, List<DCProperties> dcPropsList) {
		return executeProcess(restApi, deviceConfig, monitorName, toBeSend, dcPropsList, null);
	}

	/**
	 * Chooses the monitor's config, or the discovery config when monitorName is null, and works on
	 * a copy of the device's additionalProps. The copy is filled with preProps, table-level props
	 * are merged into toBeSend, and the APIs run once or once per row of the table named by the
	 * execution count.
	 */
	private DCStatusCode executeProcess(RestApiBuilder restApi, ApiDeviceConfig deviceConfig, String monitorName,
			Properties toBeSend, List<DCProperties> dcPropsList, Map<String, String> groupedResponseCache) {
		DCStatusCode statusCode;

		try {
			// Properties.clone is shallow, so preProps added by loadPreProps stay off the device
			// config, while the nested row tables inside are shared.
			Properties previousProps = (Properties) deviceConfig.getAdditionalProps().clone();

			AbstractApiDcConfig operationConfig;
			if (monitorName != null) {
				operationConfig = deviceConfig.getMonitorConfigMap().get(monitorName);
			} else {
				operationConfig = deviceConfig.getDiscoveryConfig();
			}

			List<ApiConfig> apis = operationConfig.getApis();
			if (monitorName == null && deviceConfig.getOnDemandApiRequestKeys() != null
					&& !deviceConfig.getOnDemandApiRequestKeys().isEmpty()) {
				apis = operationConfig.getOnDemandApis(deviceConfig.getOnDemandApiRequestKeys());
			}
			// The execution count is either "1", meaning a single pass, or the key of a table in
			// previousProps whose rows drive the loop.
			String apiCount = operationConfig.getExecutionCount();

			loadPreProps(previousProps, operationConfig);
			int loopCount = getLoopCount(previousProps, apiCount);
			applyTableLevelProps(toBeSend, previousProps, apiCount);

			Properties iterationProps = (Properties) previousProps.get(apiCount);
			// Example: execution count "devices" with previousProps.devices holding ROW_0, ROW_1
			// and ROW_2 gives three passes, each merging its row into toBeSend. A count of "1", or
			// a missing or empty table, gives one pass.
			if (apiCount.equals("1") || iterationProps == null || iterationProps.isEmpty()) {

				statusCode = hitAndCollectData(apis, restApi, operationConfig, toBeSend, dcPropsList, groupedResponseCache);
				if (statusCode != DCStatusCode.DATA_COLLECTION_SUCCESS) {
					return statusCode;
				}
			} else {

				for (int i = 0; i < loopCount; i++) {
					// Rows are expected as ROW_0 to ROW_(n-1); a gap gives null here, and putAll
					// then throws, which ends in DATA_COLLECTION_FAILURE.
					Properties requestProps = (Properties) iterationProps.get("ROW_" + i);
					// toBeSend is not reset between passes, so a key set by one row stays for the
					// next row unless that row overwrites it.
					toBeSend.putAll(requestProps);

					statusCode = hitAndCollectData(apis, restApi, operationConfig, toBeSend, dcPropsList, groupedResponseCache);
					// The first failing pass stops the loop, but rows from earlier passes stay in
					// dcPropsList.
					if (statusCode != DCStatusCode.DATA_COLLECTION_SUCCESS) {
						return statusCode;
					}
				}
			}

		} catch (Exception ex) {
			EUMConstants.LOGERR.log(Level.SEVERE,
					"DefaultRestApiDataCollector.executeProcess() :: Exception when starting discovery for deviceType :: "
							+ deviceConfig.getDeviceType(),
					ex);
			return DCStatusCode.DATA_COLLECTION_FAILURE;
		}
		return DCStatusCode.DATA_COLLECTION_SUCCESS;
	}

	/**
	 * The operation config gets its own copy to read from, and what it returns is merged back. A
	 * failure is logged and swallowed, so collection goes on without preProps.
	 */
	private void loadPreProps(Properties previousProps, AbstractApiDcConfig operationConfig) {
		try {
			Properties preProps = operationConfig.loadPreProps((Properties) previousProps.clone());
			previousProps.putAll(preProps);
		} catch (Exception ex) {
			EUMConstants.LOGERR.log(Level.SEVERE,
					"DefaultRestApiDataCollector.loadPreProps() :: Exception when loading preProps :: ", ex);
		}
	}

	/**
	 * Returns the number of entries in the execution table, or 1 when the count is "1" or the
	 * table is absent.
	 */
	private int getLoopCount(Properties previousProps, String apiCount) {
		if (!"1".equals(apiCount)) {
			Properties loopProps = (Properties) previousProps.get(apiCount);
			if (loopProps != null) {
				return loopProps.size();
			}
		}
		return 1;
	}

	/**
	 * Every table in previousProps except the execution table adds its ROW_0 to toBeSend. For
	 * example, PDProps wrapped as ROW_0 becomes plain request properties, and a later table can
	 * overwrite the same key.
	 */
	private void applyTableLevelProps(Properties toBeSend, Properties previousProps, String apiCount) {
		for (Map.Entry<Object, Object> entry : previousProps.entrySet()) {
			String key = (String) entry.getKey();
			if (!key.equals(apiCount) && entry.getValue() instanceof Properties) {
				Properties rowProps = (Properties) ((Properties) entry.getValue()).get("ROW_0");
				if (rowProps != null) {
					toBeSend.putAll(rowProps);
				}
			}
		}
	}

	private DCStatusCode hitAndCollectData(List<ApiConfig> apis, RestApiBuilder restApi,
			AbstractApiDcConfig operationConfig, Properties additionalProps, List<DCProperties> dcPropsList) {
		return hitAndCollectData(apis, restApi, operationConfig, additionalProps, dcPropsList, null);
	}

	private DCStatusCode hitAndCollectData(List<ApiConfig> apis, RestApiBuilder restApi,
			AbstractApiDcConfig operationConfig, Properties additionalProps, List<DCProperties> dcPropsList,
			Map<String, String> groupedResponseCache) {
		try {
			// Clears stored responses before each pass, so a loop iteration cannot reuse responses
			// from the previous row.
			operationConfig.resetAllApiPreviousResponse(apis);
			return processApiRecursively(apis, restApi, operationConfig, additionalProps, dcPropsList, null, groupedResponseCache);
		} catch (Exception ex) {
			EUMConstants.LOGERR.log(Level.SEVERE,
					"DefaultRestApiDataCollector.hitAndCollectData() :: Exception when hitting and collecting data :: ",
					ex);
			return DCStatusCode.DATA_COLLECTION_FAILURE;
		}
	}

	private DCStatusCode processApiRecursively(List<ApiConfig> apis, RestApiBuilder restApi,
			AbstractApiDcConfig operationConfig, Properties additionalProps, List<DCProperties> dcPropsList,
			Properties outerApiProps) {
		return processApiRecursively(apis, restApi, operationConfig, additionalProps, dcPropsList, outerApiProps, null);
	}

	/**
	 * Sends each API in order; an API with inner APIs has its response parsed into rows, and the
	 * inner APIs run once per row with that row merged into the props. Rows are emitted only at a
	 * level where no API has inner APIs.
	 */
	private DCStatusCode processApiRecursively(List<ApiConfig> apis, RestApiBuilder restApi,
			AbstractApiDcConfig operationConfig, Properties additionalProps, List<DCProperties> dcPropsList,
			Properties outerApiProps, Map<String, String> groupedResponseCache) {
		boolean isLeafLevel = true;

		for (ApiConfig api : apis) {

			String response = api.sendAPI(restApi, additionalProps, outerApiProps, groupedResponseCache);

			// A response starting with "Error" stops the walk: a message containing "Unable to
			// parse data" maps to DATA_COLLECTION_FAILURE, and any other error maps to
			// SESSION_FAILURE. A null response is not treated as an error.
			if (response != null && response.startsWith("Error")) {
				EUMConstants.LOGERR.log(Level.SEVERE,
						"DefaultRestApiDataCollector.hitAndCollectData() :: Error in API response: {0}", response);
				return response.contains("Unable to parse data") ? DCStatusCode.DATA_COLLECTION_FAILURE
						: DCStatusCode.SESSION_FAILURE;
			}

			List<ApiConfig> innerApis = api.getInnerApis();

			if (!innerApis.isEmpty()) {
				// One API with inner APIs marks the whole list as non-leaf, so no rows are emitted
				// from this level, even for its APIs without inner APIs.
				isLeafLevel = false;

				Properties outerApiResponseProps = new Properties();
				operationConfig.parseAndLoadTableProps(api, outerApiResponseProps);

				for (Map.Entry<Object, Object> entry : outerApiResponseProps.entrySet()) {
					// Resets the inner APIs before each outer row, so every row gets fresh inner
					// calls.
					operationConfig.resetAllApiPreviousResponse(innerApis);

					Properties rowProps = (Properties) entry.getValue();
					// Each row gets its own copy of the props, so one row's values do not leak
					// into sibling rows; the row alone is also passed down as outerApiProps.
					Properties mergedProps = (Properties) additionalProps.clone();
					mergedProps.putAll(rowProps);

					DCStatusCode status = processApiRecursively(innerApis, restApi, operationConfig, mergedProps,
							dcPropsList, rowProps, groupedResponseCache);

					if (status != DCStatusCode.DATA_COLLECTION_SUCCESS) {
						EUMConstants.LOGERR.log(Level.SEVERE,
								"DefaultRestApiDataCollector.hitAndCollectData() :: Error in processing inner APIs.");
						return status;
					}
				}

				// Clears the outer API's stored response after all of its rows have been
				// processed.
				operationConfig.resetApiPreviousResponse(api);
			}
		}

		if (isLeafLevel) {
			// At leaf level every API response in the list is parsed into table rows, which the
			// operation config then returns as a map of rows.
			operationConfig.parseAndLoadTableProps(apis);
			Properties multipleRowsOfData = operationConfig.getResponseProps();
			processAPIResponse(multipleRowsOfData, dcPropsList);
		}

		return DCStatusCode.DATA_COLLECTION_SUCCESS;
	}

	/**
	 * Makes one DCProperties per row. Order follows the Hashtable key order of responseRows, not
	 * the ROW index.
	 */
	private void processAPIResponse(Properties responseRows, List<DCProperties> dcPropsList) {
		for (Object keyObj : responseRows.keySet()) {
			String key = (String) keyObj;
			Properties rowProps = (Properties) responseRows.get(key);
			DCProperties dcProp = new DCProperties();
			dcProp.putAll(rowProps);
			dcPropsList.add(dcProp);
		}
	}

}
