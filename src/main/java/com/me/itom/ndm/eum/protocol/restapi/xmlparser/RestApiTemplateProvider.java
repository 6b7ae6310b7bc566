/*
 * Loads REST API data-collection templates, which are XML files under REST_API_DC_TEMPLATE_PATH,
 * into ApiDeviceConfig objects and caches one per device type behind a lazily created singleton.
 * getDeviceConfigMap is the entry point: on the first request for a device type it calls
 * loadRestApiTemplate, which checks the path, parses the DOM and reads the dc-description element
 * for authentication, global headers and params, discovery and monitors. Every api element goes
 * through populateApi, which can recurse through populateApis for nested apis. The JSON body and
 * response traversal builders recurse in the same way. Callers receive a clone of the cached
 * config, and the cache map is only touched inside the synchronized entry method.
 */
package com.me.itom.ndm.eum.protocol.restapi.xmlparser;

import static com.me.itom.ndm.eum.fw.EUMConstants.LOGERR;
import static com.me.itom.ndm.eum.fw.EUMConstants.LOGOUT;
import static com.me.itom.ndm.eum.fw.EUMConstants.REST_API_DC_TEMPLATE_PATH;
import static com.me.itom.ndm.eum.fw.EUMUtil.throwEUMException;

import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.fw.EUMUtil;
import com.me.itom.ndm.eum.protocol.restapi.config.AbstractApiDcConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDataConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDeviceConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDiscoveryConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiMonitorConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiPaginationConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiTraverseConfig;
import com.me.itom.ndm.eum.protocol.restapi.response.ApiJsonResponseParser;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiConfigConstants.ApiConfigType;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiConfigConstants.AuthenticationType;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;
import com.me.itom.ndm.eum.sessionmgr.SessionConfig;
import com.me.itom.ndm.eum.sessionmgr.SessionConfig.SessionTimeoutType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestApiTemplateProvider {

	/**
	 * volatile is required by the double-checked locking in getInstance: without it, another
	 * thread could see a non-null reference before the constructor's writes to deviceConfigMap are
	 * visible.
	 */
	private static volatile RestApiTemplateProvider restApiTemplateProvider = null;

	/**
	 * Keyed by the device type string and filled only by getDeviceConfigMap, whose synchronized
	 * modifier serialises every read and write after construction.
	 */
	private Map<String, ApiDeviceConfig> deviceConfigMap;

	private RestApiTemplateProvider() {
		deviceConfigMap = new HashMap<String, ApiDeviceConfig>();
		initialize();
	}

	/**
	 * The first check skips locking once the instance exists; the second check, under the class
	 * lock, stops two threads that both saw null from each building an instance.
	 */
	public static RestApiTemplateProvider getInstance() {
		if (restApiTemplateProvider == null) { // 1st Check
			synchronized (RestApiTemplateProvider.class) {
				if (restApiTemplateProvider == null) { // 2nd check
					restApiTemplateProvider = new RestApiTemplateProvider();
				}
			}
		}
		return restApiTemplateProvider;
	}

	private void initialize() {

	}

	/**
	 * The cache is keyed by device type alone, so fileName matters only on the first call for a
	 * type; a later call with the same type but another file still gets the config loaded first.
	 * If loading throws, nothing is stored and the next call tries again.
	 */
	public synchronized ApiDeviceConfig getDeviceConfigMap(String deviceType, String fileName) throws EUMException {
		if (!deviceConfigMap.containsKey(deviceType)) {
			ApiDeviceConfig loadedDeviceConfig = loadRestApiTemplate(deviceType, fileName);
			LOGOUT.log(Level.INFO, "RestApiTemplateProvider.getDeviceConfigMap() :: Loaded device config for device type :: {0}, loadedDeviceConfig :: {1}", new Object[] {
					deviceType, loadedDeviceConfig });
			deviceConfigMap.put(deviceType, loadedDeviceConfig);
		}

		ApiDeviceConfig deviceConfig = deviceConfigMap.get(deviceType);
		if (deviceConfig == null) {
			throwEUMException("Device configuration for device type " + deviceType + " not found.");
		}
		// Each call returns clone() of the cached entry rather than the cached object itself.
		return deviceConfig.clone();
	}

	/**
	 * Resolves fileName against the template directory, checks that the canonical path stays
	 * inside it, parses the XML and builds the whole device config from it.
	 */
	private ApiDeviceConfig loadRestApiTemplate(String device, String fileName) throws EUMException {
		File templateFile = new File(REST_API_DC_TEMPLATE_PATH + File.separator + fileName);
		String templatePath = "";
		try {
			templatePath = templateFile.getCanonicalPath();
			// The canonical form resolves '..' segments and links, so a fileName such as
			// '../other.xml' yields a path outside REST_API_DC_TEMPLATE_PATH and is refused here.
			if (!templatePath.startsWith(REST_API_DC_TEMPLATE_PATH)) {
				LOGERR.log(Level.SEVERE, "RestApiTemplateProvider.loadRestApiTemplate() :: Invalid template file path: {0}. It should be within the REST API DC template directory.", templatePath);
				throwEUMException("Invalid template file path: " + templatePath + ". It should be within the REST API DC template directory.");
			}
		} catch (Exception e) {
			throwEUMException("Error while validating the template file path: " + templatePath, e);
		}
		if (!templateFile.exists()) {
			throwEUMException(templatePath + " does not exist");
		}

		ApiDeviceConfig deviceConfig = null;
		try {
			Document doc = EUMUtil.parseXML(templatePath);
			doc.getDocumentElement().normalize();
			// Only the first dc-description element is used; later lookups search inside it,
			// except append-api-credentials, which is searched across the whole document.
			Element dcDescElement = (Element) doc.getElementsByTagName("dc-description").item(0);
			
			String deviceType = dcDescElement.getAttribute("type");
			// The declared type must equal the requested device type exactly, so a file with an
			// empty or different type is refused instead of being cached under the caller's key.
			if (deviceType.isEmpty() || !deviceType.equals(device)) {
				throwEUMException("Invalid 'type' [ " + deviceType + " ] in the 'dc-description' element is configured for the expected device type [ " + device + " ]");
			}
			deviceConfig = new ApiDeviceConfig(deviceType, templatePath);

			NodeList nodeList = doc.getElementsByTagName("append-api-credentials");
			if (nodeList.getLength() > 0) {
				Element element = (Element) nodeList.item(0);
				String value = element.getAttribute("value");
				// Only 'false' in any case disables this; any other value, including an empty or
				// absent attribute on a present element, enables it. With no such element, the
				// config keeps its own default.
				deviceConfig.setAppendAPICredentialDetails(!"false".equalsIgnoreCase(value));
			}

			Element authElement = (Element) dcDescElement.getElementsByTagName("authentication").item(0);
			if (authElement == null) {
				throwEUMException("'authentication' element is missing");
			}

			AuthenticationType authType = AuthenticationType.fromString(authElement.getAttribute("type"));
			deviceConfig.setAuthType(authType.getValue());

			// Session config, logout and keep-alive are read only for session-based
			// authentication; the login apis below are read for every authentication type.
			if (AuthenticationType.SESSION_BASED.equals(authType)) {

				Element sessionConfigElement = (Element) authElement.getElementsByTagName("session-config").item(0);
				// session-config itself is optional, but when present it must carry
				// session-timeout, or the else branch rejects it.
				if (sessionConfigElement != null) {
					SessionConfig sessionConfigProps = new SessionConfig();
					if (sessionConfigElement.hasAttribute("session-timeout")) {
						String sessionTimeOut = sessionConfigElement.getAttribute("session-timeout");
						try {
							sessionConfigProps.setSessionTimeout(Integer.valueOf(sessionTimeOut));
						} catch (NumberFormatException e) {
							throwEUMException(
									"Invalid 'session-timeout' [ " + sessionTimeOut + " ] in the 'authentication' element is configured");
						}

						if (sessionConfigElement.hasAttribute("session-timeout-type")) {
							String sessionTimeOutType = sessionConfigElement.getAttribute("session-timeout-type");
							try {
								// Upper-casing makes the attribute case-insensitive against the
								// SessionTimeoutType constants; this first valueOf only validates,
								// and the second converts.
								SessionTimeoutType.valueOf(sessionTimeOutType.toUpperCase());
							} catch (IllegalArgumentException e) {
								throwEUMException("Invalid 'session-timeout-type' [ " + sessionTimeOutType
										+ " ] in the 'authentication' element is configured");
							}
							sessionConfigProps.setSessionTimeOutType(SessionTimeoutType.valueOf(sessionTimeOutType.toUpperCase()));
						}

						if (sessionConfigElement.hasAttribute("max-session-count")) {
							String maxSessionCountInPool = sessionConfigElement.getAttribute("max-session-count");
							try {
								int maxSessionCountValue = Integer.parseInt(maxSessionCountInPool);
								// Values above the pool manager's per-device limit are rejected;
								// that EUMException is not a NumberFormatException, so the handler
								// below does not catch it.
								if (maxSessionCountValue > DeviceSessionPoolMgr.ALLOWED_MAX_SESSIONS_PER_DEVICE) {
									throwEUMException("Invalid 'max-session-count' [ " + maxSessionCountInPool
											+ " ] in the 'authentication' element is configured");
								} else {
									sessionConfigProps.setMaxSessionCountInPool(maxSessionCountValue);
								}
							} catch (NumberFormatException e) {
								throwEUMException("Invalid 'max-session-count' [ " + maxSessionCountInPool
										+ " ] in the 'authentication' element is configured");
							}
						}

						if (sessionConfigElement.hasAttribute("session-keep-alive")) {
							String sessionKeepAlive = sessionConfigElement.getAttribute("session-keep-alive");
							// Boolean.valueOf gives true only for 'true' in any case, so any other
							// text turns keep-alive off and the interval is never read.
							sessionConfigProps.setSessionKeepAlive(Boolean.valueOf(sessionKeepAlive));
							if (Boolean.valueOf(sessionKeepAlive) && sessionConfigElement.hasAttribute("session-keep-alive-timeout")) {
								String sessionKeepAliveInterval = sessionConfigElement.getAttribute("session-keep-alive-timeout");
								try {
									int sessionKeepAliveIntervalValue = Integer.parseInt(sessionKeepAliveInterval);
									// The timeout string already parsed above, so this parse
									// cannot fail here. The interval must be at most the timeout
									// minus 10: with session-timeout 30, an interval of 20 passes
									// and 21 is rejected.
									int sessionTimeoutValue = Integer.parseInt(sessionTimeOut);
									if (sessionKeepAliveIntervalValue > sessionTimeoutValue - 10) {
										throwEUMException("Invalid 'session-keep-alive-timeout' [ " + sessionKeepAliveInterval
												+ " ] in the 'authentication' element. It should be at least 10 minutes less than the session timeout.");
									}
									sessionConfigProps.setSessionKeepAliveInterval(sessionKeepAliveIntervalValue);
								} catch (NumberFormatException e) {
									throwEUMException("Invalid 'session-keep-alive-timeout' [ " + sessionKeepAliveInterval
											+ " ] in the 'authentication' element is configured");
								}
							}
						}
						deviceConfig.setSessionConfig(sessionConfigProps);

					} else {
						throwEUMException("Session timeout is not configured in the 'session-config' element");
					}
				}

				// logoutRequired is true only when the logout element lists at least one api; a
				// missing logout element sets it false.
				Element logoutElement = (Element) authElement.getElementsByTagName("logout").item(0);
				if (logoutElement != null) {
					Element apisElement = (Element) logoutElement.getElementsByTagName("apis").item(0);
					NodeList apis = apisElement.getElementsByTagName("api");
					deviceConfig.setLogoutRequired(apis.getLength() > 0);
					for (int i = 0; i < apis.getLength(); i++) {
						Element api = (Element) apis.item(i);
						ApiConfig logoutAPI = new ApiConfig(ApiConfigType.LOGOUT);
						populateApi(api, logoutAPI);
						deviceConfig.addLogoutApis(logoutAPI);
					}
				} else {
					deviceConfig.setLogoutRequired(false);
				}

				Element keepAliveElement = (Element) authElement.getElementsByTagName("keep-alive").item(0);
				if (keepAliveElement != null) {
					Element apisElement = (Element) keepAliveElement.getElementsByTagName("apis").item(0);
					NodeList apis = apisElement.getElementsByTagName("api");
					for (int i = 0; i < apis.getLength(); i++) {
						Element api = (Element) apis.item(i);
						ApiConfig keepAliveAPI = new ApiConfig(ApiConfigType.KEEP_ALIVE);
						populateApi(api, keepAliveAPI);
						deviceConfig.addKeepAliveApi(keepAliveAPI);
					}
				}
			}

			// Login, logout and keep-alive apis are built through the two-argument populateApi, so
			// they and their inner apis get no global headers or params.
			Element loginElement = (Element) authElement.getElementsByTagName("login").item(0);
			if (loginElement != null) {
				Element apisElement = (Element) loginElement.getElementsByTagName("apis").item(0);
				NodeList apis = apisElement.getElementsByTagName("api");
				for (int i = 0; i < apis.getLength(); i++) {
					Element api = (Element) apis.item(i);
					ApiConfig loginAPI = new ApiConfig(ApiConfigType.LOGIN);
					populateApi(api, loginAPI);
					deviceConfig.addLoginApis(loginAPI);
				}
			}

			// Global headers and params must be stored before discovery and monitors are parsed,
			// because populateApis copies the device config's globals into each api as it creates
			// it. Moving these blocks later would leave those apis without them.
			if ((dcDescElement.getElementsByTagName("global-header")).item(0) != null) {
				Element globalHeaderElement = (Element) dcDescElement.getElementsByTagName("global-header").item(0);
				setGlobalHeader(deviceConfig, globalHeaderElement);
			}

			if ((dcDescElement.getElementsByTagName("global-params")).item(0) != null) {
				Element globalParamsElement = (Element) dcDescElement.getElementsByTagName("global-params").item(0);
				setGlobalQueryParams(deviceConfig, globalParamsElement);
			}

			// Unlike monitors, discovery has no null check: a template without it fails inside
			// this try and is reported by the catch below.
			Element discoveryElement = (Element) dcDescElement.getElementsByTagName("discovery").item(0);

			AbstractApiDcConfig discoveryConfig = new ApiDiscoveryConfig();
			// execution-count is passed on as the raw attribute string; no number check happens
			// here.
			if (discoveryElement.hasAttribute("execution-count")) {
				discoveryConfig.setExecutionCount(discoveryElement.getAttribute("execution-count"));
			}
			Element apisElement = (Element) discoveryElement.getElementsByTagName("apis").item(0);
			populateApis(ApiConfigType.DISCOVERY, apisElement, deviceConfig, discoveryConfig);
			deviceConfig.setDiscoveryConfig(discoveryConfig);

			// Monitors are optional; each monitor element found under monitors gets its own
			// config, registered under its name attribute.
			Element monitorsElement = (Element) dcDescElement.getElementsByTagName("monitors").item(0);

			if (monitorsElement != null) {
				NodeList monitorNodes = monitorsElement.getElementsByTagName("monitor");

				for (int i = 0; i < monitorNodes.getLength(); i++) {
					Element monitorElement = (Element) monitorNodes.item(i);
					ApiMonitorConfig monitorConfig = new ApiMonitorConfig(monitorElement.getAttribute("name"));
					if (monitorElement.hasAttribute("execution-count")) {
						monitorConfig.setExecutionCount(monitorElement.getAttribute("execution-count"));
					}
					apisElement = (Element) monitorElement.getElementsByTagName("apis").item(0);
					populateApis(ApiConfigType.MONITOR, apisElement, deviceConfig, monitorConfig);
					deviceConfig.setMonitorConfigMap(monitorConfig.getMonitorName(), monitorConfig);
				}
			}

		} catch (Exception e) {
			throwEUMException("Error while parsing the template file " + templatePath, e);
		}

		return deviceConfig;
	}

	/**
	 * Used for top-level discovery and monitor apis, which are added to the given dc config.
	 */
	private void populateApis(ApiConfigType apiConfigType, Element apisElement, ApiDeviceConfig deviceConfig, AbstractApiDcConfig apiDcConfig) throws EUMException {
		populateApis(apiConfigType, apisElement, deviceConfig, apiDcConfig, null);
	}

	/**
	 * Used for inner apis, which are attached to the parent api rather than to a dc config.
	 */
	private void populateApis(ApiConfigType apiConfigType, Element apisElement, ApiDeviceConfig deviceConfig, ApiConfig apiConfig) throws EUMException {
		populateApis(apiConfigType, apisElement, deviceConfig, null, apiConfig);
	}

	private void populateApis(ApiConfigType apiConfigType, Element apisElement, ApiDeviceConfig deviceConfig, AbstractApiDcConfig apiDcConfig, ApiConfig apiConfig) throws EUMException {
		// Only direct children are walked, and only element nodes named 'api', so whitespace text
		// and other tags are skipped, and deeper nesting is left to the recursive populateApi
		// call.
		NodeList apis = apisElement.getChildNodes();
		for (int i = 0; i < apis.getLength(); i++) {
			Node apiNode = apis.item(i);

			if (apiNode.getNodeType() == Node.ELEMENT_NODE && "api".equals(apiNode.getNodeName())) {
				Element apiElement = (Element) apiNode;
				ApiConfig newApiConfig = new ApiConfig(apiConfigType);
				populateApi(apiElement, newApiConfig, deviceConfig);
				// Global headers and params are added after the API's own values are set by
				// populateApi. Inner apis of login, logout and keep-alive apis have no device
				// config and get none.
				if (deviceConfig != null) {
					newApiConfig.addHeadersMap(deviceConfig.getGlobalHeaders());
					newApiConfig.addRequestMap(deviceConfig.getGlobalParams());
				}

				// The two overloads above make exactly one of apiDcConfig and apiConfig non-null.
				if (apiDcConfig != null) {
					apiDcConfig.addApi(newApiConfig);
				} else {
					apiConfig.addInnerApi(newApiConfig);
				}
			}
		}
	}

	private void populateApi(Element apiElement, ApiConfig apiConfig) throws EUMException {
		populateApi(apiElement, apiConfig, null);
	}

	/**
	 * deviceConfig is null for login, logout and keep-alive apis and is passed unchanged to any
	 * inner apis, so nested apis get the same global header treatment as their parent.
	 */
	private void populateApi(Element apiElement, ApiConfig apiConfig, ApiDeviceConfig deviceConfig) throws EUMException {
		if (apiElement == null) {
			return;
		}
		
		String url = apiElement.getAttribute("url");
		apiConfig.setUrl(url);
		String method = apiElement.getAttribute("method");
		apiConfig.setMethod(method);
		if (apiElement.hasAttribute("response-processor")) {
			apiConfig.setResponseProcessor(apiElement.getAttribute("response-processor"));
		}
		// The attribute "cache" is rejected for monitor apis
		if (apiElement.hasAttribute("cache")) {
			if (apiConfig.getApiConfigType() == ApiConfigType.MONITOR) {
				throwEUMException("Cache is not applicable for Monitor APIs");
			}
			// Boolean.valueOf caches only for 'true' in any case; any other value turns caching
			// off.
			apiConfig.setStoreInCache(Boolean.valueOf(apiElement.getAttribute("cache")));
		}
		// The attribute "expiry-time" is accepted only for cached apis
		if (apiElement.hasAttribute("expiry-time")) {
			// This depends on cache being read first: an api with cache='true' and
			// expiry-time='60' is accepted, while an expiry-time with cache='false' or no cache
			// attribute is rejected. A non-numeric expiry-time throws NumberFormatException to the
			// caller's catch.
			if (!apiConfig.isStoreInCache()) {
				throwEUMException("Expiry time is not applicable for non-cached APIs");
			}
			apiConfig.setExpiryTime(Integer.parseInt(apiElement.getAttribute("expiry-time")));
		}
		if (apiElement.hasAttribute("on-demand-request-key")) {
			if (apiConfig.getApiConfigType() == ApiConfigType.MONITOR) {
				throwEUMException("On demand api request is not applicable for Monitor APIs");
			}
			String apiKey = apiElement.getAttribute("on-demand-request-key");
			apiConfig.setOnDemandRequestKey(apiKey);
		}
		
		// Only the first body and its first jsonmap are used; formJSONMap always returns a
		// JSONObject, so the cast holds.
		if ((apiElement.getElementsByTagName("body")).item(0) != null) {
			Element bodyElement = (Element) apiElement.getElementsByTagName("body").item(0);
			Node jsonMap = bodyElement.getElementsByTagName("jsonmap").item(0);
			JSONObject bodyMap = (JSONObject) formJSONMap(jsonMap);
			apiConfig.setPostAttributes(bodyMap);
		}
		
		if ((apiElement.getElementsByTagName("pagination")).item(0) != null) {
			Element paginationElement = (Element) apiElement.getElementsByTagName("pagination").item(0);
			setPaginationProps(apiConfig, paginationElement);
		}
		
		if ((apiElement.getElementsByTagName("headers")).item(0) != null) {
			Element headerElement = (Element) apiElement.getElementsByTagName("headers").item(0);
			setHeader(apiConfig, headerElement);	
		}
		
		if ((apiElement.getElementsByTagName("query-params")).item(0) != null) {
			Element paramsElement = (Element) apiElement.getElementsByTagName("query-params").item(0);
			setQueryParams(apiConfig, paramsElement);
		}
		
		if ((apiElement.getElementsByTagName("response")).item(0) != null) {
			Element responseElement = (Element) apiElement.getElementsByTagName("response").item(0);
			setResponse(apiConfig, responseElement);
		}
		if ((apiElement.getElementsByTagName("response-errors")).item(0) != null) {
			Element errorsElement = (Element) apiElement.getElementsByTagName("response-errors").item(0);
			setFailureReasons(apiConfig, errorsElement);
		}

		// Inner apis keep the parent's config type, so the monitor checks on cache and on-demand
		// keys also apply to apis nested under a monitor api.
		if ((apiElement.getElementsByTagName("apis")).item(0) != null) { // Inner Api
			Element apisElement = (Element) apiElement.getElementsByTagName("apis").item(0);
			populateApis(apiConfig.getApiConfigType(), apisElement, deviceConfig, apiConfig);
		}
	}
	
	/**
	 * Builds a JSONObject from the key and value attributes of each element child. Values stay
	 * strings except the markers '#JSONARRAY' and '#JSONMAP', which recurse into the first
	 * jsonarray or jsonmap inside that child. For example, key 'a' with value '1' gives {"a":"1"},
	 * and a repeated key keeps the later value because JSONObject.put replaces it.
	 */
	private Object formJSONMap(Node mapNode) {
		JSONObject tempMap = new JSONObject();
		NodeList propList = mapNode.getChildNodes();
		for(int i = 0;i < propList.getLength(); i++){
			Node currentProp = propList.item(i);
			if (currentProp.getNodeType() == Node.ELEMENT_NODE) {
				String key = ((Element) currentProp).getAttribute("key");
				String value = ((Element) currentProp).getAttribute("value");
	
				Object val = value;
				if(value.equals("#JSONARRAY")){
					Node jsonArray = ((Element) currentProp).getElementsByTagName("jsonarray").item(0);
					val = formJSONArray(jsonArray);
				} else if(value.equals("#JSONMAP")){
					Node jsonMap = ((Element) currentProp).getElementsByTagName("jsonmap").item(0);
					val = formJSONMap(jsonMap);
				}
				tempMap.put(key, val);
			}
		}
		return tempMap;
	}
	
	/**
	 * Works like formJSONMap but places each value at the integer in its position attribute.
	 * JSONArray.put(index, value) pads gaps with nulls, so positions 0 and 2 give [v0, null, v2];
	 * a non-numeric position throws NumberFormatException.
	 */
	private Object formJSONArray(Node arrayNode) {
		JSONArray tempList = new JSONArray();
		NodeList propList = arrayNode.getChildNodes();
		for(int i = 0;i < propList.getLength(); i++){
			Node currentProp = propList.item(i);
			if (currentProp.getNodeType() == Node.ELEMENT_NODE) {
				String key = ((Element) currentProp).getAttribute("position");
				int position = Integer.parseInt(key);
				String value = ((Element) currentProp).getAttribute("value");
				Object val = value;
				if(value.equals("#JSONARRAY")){
					Node jsonArray = ((Element) currentProp).getElementsByTagName("jsonarray").item(0);
					val = formJSONArray(jsonArray);
				} else if(value.equals("#JSONMAP")){
					Node jsonMap = ((Element) currentProp).getElementsByTagName("jsonmap").item(0);
					val = formJSONMap(jsonMap);
				}
				
				tempList.put(position, val);
			}
		}
		return tempList;
	}
	
	/**
	 * Each pagination-data element maps a name to the request parameter that carries it; all of
	 * them found under the element are stored on one ApiPaginationConfig.
	 */
	private void setPaginationProps(ApiConfig apiConfig, Element paginationElement) {
		if (paginationElement == null) {
			return;
		}
		NodeList paginationObjects = paginationElement.getElementsByTagName("pagination-data");
		ApiPaginationConfig paginationConfig = new ApiPaginationConfig();
		
		for (int i = 0; i < paginationObjects.getLength(); i++) {
			Element objectElement = (Element) paginationObjects.item(i);
			String name = objectElement.getAttribute("name");
			String paramName = objectElement.getAttribute("param-name");
			paginationConfig.setProperties(name, paramName);
		}
		apiConfig.setPagination(paginationConfig);
	}
	
	/**
	 * Each prop's key and value become a header on this api; global headers are added after
	 * populateApi returns, in populateApis.
	 */
	private void setHeader(ApiConfig apiConfig, Element headerElement){
		if (headerElement == null) {
			return;
		}
		NodeList headerObjects = headerElement.getElementsByTagName("prop");
		for (int i = 0; i < headerObjects.getLength(); i++) {
			Element objectElement = (Element) headerObjects.item(i);
			String key = objectElement.getAttribute("key");
			String value = objectElement.getAttribute("value");
			apiConfig.addHeadersMap(key, value);
		}
	}
	
	/**
	 * Each prop's key and value become a query parameter on this api, before any global params are
	 * added by populateApis.
	 */
	private void setQueryParams(ApiConfig apiConfig, Element paramsElement){
		if (paramsElement == null) {
			return;
		}
		NodeList queryParamObjects = paramsElement.getElementsByTagName("prop");
		for (int i = 0; i < queryParamObjects.getLength(); i++) {
			Element objectElement = (Element) queryParamObjects.item(i);
			String key = objectElement.getAttribute("key");
			String value = objectElement.getAttribute("value");
			apiConfig.addRequestMap(key, value);
		}
	}

	/**
	 * Only the type exactly 'JSON' gets a parser, and each element child of response becomes one
	 * traverse step in document order. Any other type, including an empty one, is only logged and
	 * leaves the api without a parser.
	 */
	private void setResponse(ApiConfig apiConfig, Element responseElement) {
		if (responseElement == null) {
			return;
		}
		
		String responseType = responseElement.getAttribute("type");
		if (responseType.equals("JSON")) {
			ApiJsonResponseParser parser = new ApiJsonResponseParser();
			
			NodeList traverseNodes = responseElement.getChildNodes();
			for(int traverseIndex = 0;traverseIndex < traverseNodes.getLength();traverseIndex++){
				
				Node traverseNode = traverseNodes.item(traverseIndex);
				if(traverseNode.getNodeType() == Node.ELEMENT_NODE){
					Element traverseElement = (Element) traverseNode;
					ApiTraverseConfig traverseConfig = getTraverseConfig(traverseElement);
					parser.addTraverseOrder(traverseConfig);
				}
			}
			apiConfig.setApiResponseParser(parser);
		} else {
			LOGERR.log(Level.SEVERE, "RestApiTemplateProvider.setResponse() :: This Response type is not handled yet");
		}
	}

	/**
	 * Recursive: data children become response data and traverse children become nested traverse
	 * configs, in document order; other element names are ignored.
	 */
	private ApiTraverseConfig getTraverseConfig(Element traverseElement) {
		
		String order = traverseElement.getAttribute("order");
		String type = traverseElement.getAttribute("type");
		
		ApiTraverseConfig traverse = new ApiTraverseConfig(order, type);
		NodeList datatraverseList = traverseElement.getChildNodes();
		
		for(int i = 0;i < datatraverseList.getLength(); i++){
			Node currentProp = datatraverseList.item(i);
			
			if (currentProp.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = currentProp.getNodeName();
				
				if(nodeName.equals("data")){
					traverse.addResponseData(getDataConfig((Element) currentProp));
				} else if(nodeName.equals("traverse")){
					traverse.addTraverseData(getTraverseConfig((Element) currentProp));
				}
			}
		}
		
		return traverse;
	}
	
	/**
	 * xml-key names the data entry; response-key and value are stored as given, empty when absent,
	 * while data-processor and nullable are set only when present, so the config's own defaults
	 * apply otherwise.
	 */
	private ApiDataConfig getDataConfig(Element propElement) {
		
		String xmlKey = propElement.getAttribute("xml-key");
		ApiDataConfig data = new ApiDataConfig(xmlKey);
		
		String responseKey = propElement.getAttribute("response-key");
		String value = propElement.getAttribute("value");
		data.setValue(value);
		data.setResponseKey(responseKey);
		if (propElement.hasAttribute("data-processor")) {
			data.setDataProcessor(propElement.getAttribute("data-processor"));
		}
		if (propElement.hasAttribute("nullable")) {
			data.setAllowNull(Boolean.parseBoolean(propElement.getAttribute("nullable")));
		}
		return data;
	}
	
	/**
	 * Each error element's value string is added as one failure message for matching against this
	 * api's responses.
	 */
	private void setFailureReasons(ApiConfig apiConfig, Element errorsElement) {
		if (errorsElement == null) {
			return;
		}
		NodeList errorNodes = errorsElement.getElementsByTagName("error");
		for (int errorIndex = 0; errorIndex < errorNodes.getLength(); errorIndex++) {
			Element errorElement = (Element) errorNodes.item(errorIndex);
			String errorMsg = errorElement.getAttribute("value");
			apiConfig.addFailureMsg(errorMsg);
		}
	}
	
	/**
	 * Global props read the 'name' attribute, unlike per-api props, which read 'key'; they are
	 * stored on the device config and copied into apis later by populateApis.
	 */
	private void setGlobalHeader(ApiDeviceConfig deviceConfig, Element globalHeaderElement) {
		if (globalHeaderElement == null) {
			return;
		}
		NodeList headerObjects = globalHeaderElement.getElementsByTagName("prop");
		for (int i = 0; i < headerObjects.getLength(); i++) {
			Element objectElement = (Element) headerObjects.item(i);
			String name = objectElement.getAttribute("name");
			String value = objectElement.getAttribute("value");
			deviceConfig.addHeadersMap(name, value);
		}
	}

	/**
	 * Same shape as setGlobalHeader, but fills the device-wide query parameters that populateApis
	 * adds to each discovery and monitor api.
	 */
	private void setGlobalQueryParams(ApiDeviceConfig deviceConfig, Element globalParamsElement) {
		
		if (globalParamsElement == null) {
			return;
		}
		NodeList paramObjects = globalParamsElement.getElementsByTagName("prop");
		for (int i = 0; i < paramObjects.getLength(); i++) {
			Element objectElement = (Element) paramObjects.item(i);
			String name = objectElement.getAttribute("name");
			String value = objectElement.getAttribute("value");
			deviceConfig.addRequestMap(name, value);
		}
	}
}
