/*
 * Describes one REST call and runs it. A config keeps template values: a URL with {key}
 * placeholders, headers, query params and a JSON body holding $ or % tokens. On each sendAPI call
 * it resolves these against a Properties bag into working copies, then hands itself to
 * RestApiExecutor. sendAPI loops while the pagination config asks for more pages, writing start
 * index, row count and page number into the properties, and checks a caller-supplied grouped cache
 * and then RestApiCacheHandler before sending. Responses pass through an optional processor, are
 * converted to plain maps and lists, and are parsed into rows gathered in responseMap.
 * computeRequestSignature builds the key that lets configs issuing an identical request share one
 * response, and clone copies a config for separate use.
 */
package com.me.itom.ndm.eum.protocol.restapi.config;

import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMDataProcessor;
import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.fw.EUMUtil;
import com.me.itom.ndm.eum.protocol.restapi.fw.RestApiBuilder;
import com.me.itom.ndm.eum.protocol.restapi.fw.RestApiCacheHandler;
import com.me.itom.ndm.eum.protocol.restapi.fw.RestApiExecutor;
import com.me.itom.ndm.eum.protocol.restapi.response.ApiResponseWrapper;
import com.me.itom.ndm.eum.protocol.restapi.response.RestApiResponseParser;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiConfigConstants;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds per-run state: sendAPI overwrites url, postAttributes, headersMap,
 * requestMap, responseData and responseMap, and the skeleton fields keep the untouched templates
 * these are rebuilt from; clone gives a copy with its own containers.
 */
public class ApiConfig implements Cloneable {

    /**
     * Captures the text between braces, so {deviceId} gives group(1) deviceId; the first closing
     * brace ends the match, so braces cannot nest.
     */
    private static final Pattern URL_PLACEHOLDER_PATTERN = Pattern.compile("\\{([^}]+)\\}");

    private RestApiConfigConstants.ApiConfigType apiConfigType;
    private String url;
    private String method;
    private boolean storeCache = false;
    /**
     * Cache lifetime passed to RestApiCacheHandler.put; it stays 0 unless setStoreInCache(true) or
     * setExpiryTime sets it.
     */
    private int expiryTime = 0;

    /**
     * Template body as configured; sendAPI resolves a fresh copy of it into postAttributes on each
     * pass, so the template keeps its $ and % tokens for later pages and calls.
     */
    private JSONObject skeletonPostAttributes = new JSONObject();
    private JSONObject postAttributes = new JSONObject();

    private ApiPaginationConfig pagination;
    /**
     * Template headers; values starting with $ or FORMAT, or containing #, are resolved into
     * headersMap per call, while other values stay as added.
     */
    private Map<String, String> skeletonHeadersMap = new HashMap<>();
    private Map<String, String> headersMap = new HashMap<>();
    private RestApiResponseParser apiResponseParser;
    /**
     * Substrings that mark a received response as failed; any match replaces responseData with an
     * error string.
     */
    private List<String> failureMsg = new ArrayList<>();

    private String responseData;
    /**
     * Parsed rows keyed by row name, each a Properties; rows accumulate across all pages of a
     * sendAPI run and sendAPI never clears the map.
     */
    private Map responseMap = new HashMap<>();
    private ApiResponseWrapper responseWrapper;
    private String responseProcessor;
    public boolean handleRedirects = true;

    /**
     * Template URL that may contain {key} placeholders; url holds the resolved form actually sent.
     */
    private String skeletonUrl;
    /**
     * Template params whose $name values name the property to read; requestMap holds the resolved
     * values.
     */
    private Map<String, Object> skeletonRequestMap = new HashMap<>();
    private Map<String, Object> requestMap = new HashMap<>();

    /**
     * Nested configs, cloned one by one in clone; addInnerApi refuses on-demand configs here.
     */
    private List<ApiConfig> innerApiConfigs = new ArrayList<>();
    private String onDemandRequestKey;

    /**
     * The type decides the cache default in setStoreInCache and whether setExpiryTime accepts a
     * value.
     */
    public ApiConfig(RestApiConfigConstants.ApiConfigType apiConfigType){
        this.apiConfigType = apiConfigType;
    }

    public RestApiConfigConstants.ApiConfigType getApiConfigType(){
        return this.apiConfigType;
    }

    /**
     * Sets both the working URL and the template, so a later sendAPI resolves placeholders
     * starting from this value.
     */
    public void setUrl(String url) {
        this.url = url;
        this.skeletonUrl = url;
    }
    public String getUrl() {
        return url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Only enabling sets a default lifetime; types other than DISCOVERY and MONITOR keep the
     * current value, and disabling leaves it unchanged.
     */
    public void setStoreInCache(boolean storeCache) {
        this.storeCache = storeCache;
        if(this.storeCache) {
            if (this.apiConfigType == RestApiConfigConstants.ApiConfigType.DISCOVERY) {
                expiryTime = 5; // by default, cache it for 5 minutes
            } else if (this.apiConfigType == RestApiConfigConstants.ApiConfigType.MONITOR) {
                expiryTime = 1; // by default, cache it for 1 minute
            }
        }
    }

    public boolean isStoreInCache() {
        return storeCache;
    }


    /**
     * Only DISCOVERY configs take an explicit lifetime, from 1 to 10 inclusive; 0, 11 or a value
     * on any other type goes to EUMUtil.throwEUMException before the assignment.
     */
    public void setExpiryTime(int expiryTime) throws EUMException{
        if (this.apiConfigType == RestApiConfigConstants.ApiConfigType.DISCOVERY) {
            if (expiryTime <= 0 || expiryTime > 10) {
                EUMUtil.throwEUMException("Expiry time for discovery API should be between 1 and 10 minutes");
            }
        } else {
            EUMUtil.throwEUMException("Expiry time not supported for API type: "+this.apiConfigType);
        }
        this.expiryTime = expiryTime;
    }

    public int getExpiryTime() {
        return this.expiryTime;
    }

    public void setResponseProcessor(String responseProcessor) {
        this.responseProcessor = responseProcessor;
    }

    public String getResponseProcessor() {
        return this.responseProcessor;
    }

    /**
     * Both fields point at the same object until sendAPI with properties replaces postAttributes
     * with a resolved copy.
     */
    public void setPostAttributes(JSONObject postAttributes) {
        this.postAttributes = postAttributes;
        this.skeletonPostAttributes = postAttributes;
    }

    public JSONObject getPostAttributes() {
        return postAttributes;
    }

    public ApiPaginationConfig getPagination() {
        return pagination;
    }

    public void setPagination(ApiPaginationConfig pagination) {
        this.pagination = pagination;
    }

    /**
     * Adds to the template and the working map alike, so a static header is sent as given, while a
     * token value is replaced in headersMap only when sendAPI resolves it.
     */
    public void addHeadersMap(String key, String value) {
        this.headersMap.put(key, value);
        this.skeletonHeadersMap.put(key, value);
    }

    public void addHeadersMap(Map globalHeader) {
        this.headersMap.putAll(globalHeader);
        this.skeletonHeadersMap.putAll(globalHeader);
    }

    public Map<String, String> getHeadersMap() {
        return headersMap;
    }

    /**
     * Replaces only the working map; the template is untouched, so a later sendAPI with properties
     * writes its resolved $ params on top of this map.
     */
    public void setRequestMap(Map<String, Object> requestMap) {
        this.requestMap = requestMap;
    }

    public void addRequestMap(String key, String value) {
        this.requestMap.put(key, value);
        this.skeletonRequestMap.put(key, value);
    }

    public void addRequestMap(Map globalParams) {
        this.requestMap.putAll(globalParams);
        this.skeletonRequestMap.putAll(globalParams);
    }

    public Map<String, Object> getRequestMap() {
        return requestMap;
    }

    public RestApiResponseParser getApiResponseParser() {
        return apiResponseParser;
    }

    public void setApiResponseParser(RestApiResponseParser apiResponseParser) {
        this.apiResponseParser = apiResponseParser;
    }

    public void addFailureMsg(String response) {
        this.failureMsg.add(response);
    }

    /**
     * Returns the current body as JSON text, or an empty string when no body object is set.
     */
    public String getRequestData() { // No I18N
        if(this.postAttributes == null) {
            return ""; // No I18N
        }
        return this.postAttributes.toString();
    }

    /**
     * Shorthand passing null for the properties, the outer properties and the grouped cache.
     */
    public String sendAPI(RestApiBuilder builder) {
        return sendAPI(builder,null);
    }


    public String sendAPI(RestApiBuilder builder, Properties additionalProps) {
        return sendAPI(builder,additionalProps, null);
    }

    public String sendAPI(RestApiBuilder builder, Properties additionalProps, Properties outerApiProps){
        return sendAPI(builder,additionalProps, outerApiProps, null);
    }




    /**
     * Runs one request, or a page loop when pagination is set, and returns the last page's
     * response text or an Error string, with rows left in responseMap. additionalProps supplies
     * token values and receives the paging values; outerApiProps fills keys missing from each
     * parsed row; a non-null groupedResponseCache shares responses among configs with equal
     * signatures.
     */
    public String sendAPI(RestApiBuilder builder, Properties additionalProps, Properties outerApiProps, Map<String, String> groupedResponseCache) {
        // Stays null unless additionalProps is given; it includes the page index so pages are
        // cached apart.
        String[] cacheKey = null;
        int loop = 0;

        do {
            //setting startIndex and rowsPerAPI
            if (pagination != null) {
                // Each paging value is written only when the config defines it, so {startIndex} in
                // the URL or $startIndex in the body picks up the current page.
                if (pagination.getStartIndexVal() != null) {
                    additionalProps.put("startIndex", pagination.getStartIndex());
                }
                if (pagination.getRowsPerAPIVal() != null) {
                    additionalProps.put("rowsPerAPI", pagination.getRowsPerAPI());
                }
                if (pagination.getCurrentPageNumberVal() != null) {
                    additionalProps.put("pageNumber", pagination.getPageNumber());
                }
            }

            // Resolve $ref, $hashtagref tokens...
            EUMConstants.LOGOUT.log(Level.INFO, "ApiConfig.sendAPI() :: skeletonUrl :: {0}",
                    this.skeletonUrl); // No I18N
            if (additionalProps != null) {

                // ---- Resolve $ref URL ----
                if (this.skeletonUrl.contains("{")) {
                    // Restarts from the template on each pass so placeholders are refilled with
                    // this page's values; a placeholder with no property stays literal. Example:
                    // items/{id} with id=5 becomes /items/5 after the slash rule below.
                    this.url = this.skeletonUrl;
                    Matcher matcher = URL_PLACEHOLDER_PATTERN.matcher(this.skeletonUrl);
                    while (matcher.find()) {
                        String key = matcher.group(1);
                        Object value = additionalProps.get(key);
                        if (value != null) {
                            this.url = this.url.replace("{" + key + "}", value.toString()); // No I18N
                        }
                    }
                    // Relative results get a leading slash; URLs starting with http, and an empty
                    // URL, are left as is.
                    if (this.url != null && !this.url.isEmpty() && !this.url.startsWith("/") && !this.url.startsWith("http")) { // No I18N
                        this.url = "/" + this.url; // No I18N
                    }
                }

                // ---- Resolve $ref POST body ----
                JSONObject tempAttr = new JSONObject(this.skeletonPostAttributes.toString());
                // Resolves a fresh copy of the template body through setProperPostValues, which
                // returns a JSONObject for a JSONObject input, so the cast holds.
                this.postAttributes = (JSONObject) this.setProperPostValues(tempAttr, additionalProps);

                // ---- Resolve $ref and $hashtagref headers ----
                for (Map.Entry headerEntry : this.skeletonHeadersMap.entrySet()) {
                    // A $ value is resolved by the header's own key, not by the text after $:
                    // header X-Key with value $anything takes additionalProps X-Key, and keeps its
                    // previous value when that key is absent.
                    if (((String) headerEntry.getValue()).startsWith("$")) { // No I18N
                        String headerkey = (String) headerEntry.getKey();
                        // Headers keyed AUTHHEADER- are handed to EUMUtil.setAuthorizationHeader
                        // together with headersMap, and the lookup below is skipped.
                        if(headerkey.startsWith("AUTHHEADER-")){ // No I18N
                            EUMUtil.setAuthorizationHeader(headerkey, additionalProps, this.headersMap); // No I18N
                            continue;
                        }
                        if (additionalProps.containsKey(headerkey)) {
                            this.headersMap.put(headerkey, (String) additionalProps.get(headerkey));
                        }
                    } else if (((String) headerEntry.getValue()).contains("#")) {
                        // Supports an embedded #Key# anywhere in the header value, retaining the
                        // surrounding text.
                        String headerkey = (String) headerEntry.getKey();
                        if (additionalProps.containsKey(headerkey)) {
                            String keyValue = (String) headerEntry.getValue();
                            // Example: header X-Id with value id=#X-Id#;v1 and property X-Id=42
                            // gives id=42;v1.
                            this.headersMap.put(headerkey, keyValue.replace("#" + headerkey + "#", (String)additionalProps.get(headerkey))); // No I18N
                        }
                    } else if(((String) headerEntry.getValue()).startsWith("FORMAT")){ // No I18N
                        String headerkey = (String) headerEntry.getKey();
                        // The value must hold a - after FORMAT, because its second piece names the
                        // format: FORMAT-abc passes abc to formatHeader.
                        String[] keyValues = ((String) headerEntry.getValue()).split("-"); // No I18N
                        String value = EUMDataProcessor.getInstance().formatHeader(keyValues[1],additionalProps); // No I18N
                        this.headersMap.put(headerkey,value); // No I18N
                    }
                }

                // ---- Resolve $ref request params ----
                for (Map.Entry paramEntry : this.skeletonRequestMap.entrySet()) {
                    // Params, unlike headers, name their source after the $: page=$pageNo takes
                    // additionalProps pageNo, and an unresolved param keeps its previous working
                    // value.
                    if (((String) paramEntry.getValue()).startsWith("$")) { // No I18N
                        String paramKey = (String) paramEntry.getKey();
                        String paramValue = (String) paramEntry.getValue();
                        paramValue = paramValue.substring(1);
                        if (additionalProps.containsKey(paramValue)) {
                            this.requestMap.put(paramKey, additionalProps.getProperty(paramValue));
                        }
                    }
                }

                // ---- Build cache key ----
                cacheKey = new String[] { builder.getConnectUrl(), this.url, String.valueOf(loop), this.postAttributes.toString(), String.valueOf(this.requestMap) };
            }

            // ---- Grouped execution cache key ----
            String groupedCacheKey = null;
            if (groupedResponseCache != null) {
                // A null signature marks the request as not groupable, which skips both reading
                // and writing the grouped cache.
                groupedCacheKey = computeRequestSignature(additionalProps);
            }

            try {
                // ---- Check grouped execution cache first ----
                if (groupedResponseCache != null && groupedCacheKey != null && groupedResponseCache.containsKey(groupedCacheKey)) {
                    EUMConstants.LOGOUT.log(Level.FINE, "ApiConfig.sendAPI() :: Grouped execution cache hit for API"); // No I18N
                    this.responseData = groupedResponseCache.get(groupedCacheKey);
                    // Must set responseCode on this builder since sendAPI was skipped
                    builder.setResponseCode(HttpURLConnection.HTTP_OK);
                }
                // ---- Check API response cache ----
                else if (this.isStoreInCache() && RestApiCacheHandler.getInstance().containsKey(cacheKey)) {
                    // The cache key is the connect URL, the resolved URL, the loop index and the
                    // resolved body and params, so each page and each request is cached
                    // separately. Grouped-cache hits are checked before this cache.
                    EUMConstants.LOGOUT.log(Level.FINE, "ApiConfig.sendAPI() :: Cache hit for API"); // No I18N
                    // The writes below skip responses starting with Error, so this cache holds
                    // only non-error text stored by this method.
                    this.responseData = (String)RestApiCacheHandler.getInstance().get(cacheKey);
                    builder.setResponseCode(HttpURLConnection.HTTP_OK);
                }
                // ---- Send API ----
                else if (this.url.equals("")) { // No I18N
                    this.responseData = "{}";
                    builder.setResponseCode(HttpURLConnection.HTTP_OK);
                } else {
                    // The executor receives this config, so it sees the url, headersMap,
                    // requestMap and postAttributes resolved above.
                    this.responseData = RestApiExecutor.getInstance().sendAPI(this, builder);
                    // Store in grouped execution cache
                    if (groupedResponseCache != null && groupedCacheKey != null && !this.responseData.startsWith("Error")) {
                        groupedResponseCache.put(groupedCacheKey, this.responseData);
                    }
                    // Store in API response cache
                    if (this.isStoreInCache() && !this.responseData.startsWith("Error")) {
                        RestApiCacheHandler.getInstance().put(cacheKey, this.responseData, this.getExpiryTime());
                    }
                }

                try {
                    if (this.apiResponseParser != null) {
                        // Outer properties fill only keys the row lacks, so the row's own values
                        // win.
                        Map tempData = this.parseData(additionalProps);
                        Iterator keyIterator = tempData.keySet().iterator();
                        // Example: responseMap holds 3 rows and a new page yields ROW_0 again, so
                        // it is stored as ROW_3 and the next clash as ROW_4.
                        long size = this.responseMap.size();

                        while (keyIterator.hasNext()) {
                            String key = (String)keyIterator.next();
                            Properties tempProps = (Properties)tempData.get(key);
                            if (outerApiProps != null) {
                                outerApiProps.entrySet().forEach(prop -> tempProps.putIfAbsent(prop.getKey(), prop.getValue()));
                            }

                            if (!this.responseMap.containsKey(key)) {
                                this.responseMap.put(key, tempProps);
                            } else {
                                this.responseMap.put("ROW_" + size, tempProps); // No I18N
                                ++size;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure, including the null map parseData returns for missing
                    // response text, turns the response into an error string; a non-200 code gets
                    // the get-data message instead.
                    EUMConstants.LOGERR.log(Level.SEVERE, "ApiConfig.sendAPI() :: Error while parsing data :: ", e); // No I18N
                    this.responseData = "Error : Unable to parse data from Server ";
                    if (builder.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        EUMConstants.LOGERR.log(Level.SEVERE, "ApiConfig.sendAPI() :: Received responseCode is {0} for URL {1} unable to get data from Server received data is {2}", // No I18N
                                new Object[]{builder.getResponseCode(), builder.getConnectUrl(), this.responseData});
                        this.responseData = "Error : Unable to get data from Server ";
                    }
                }

                // Runs after parsing, so rows from a response containing a failure marker are
                // already in responseMap while responseData becomes the error string.
                if (!this.failureMsg.isEmpty()) {
                    Iterator iterator = this.failureMsg.iterator();
                    while (iterator.hasNext()) {
                        String errMsg = (String)iterator.next();
                        if (this.responseData.contains(errMsg)) {
                            EUMConstants.LOGERR.log(Level.SEVERE, "ApiConfig.sendAPI() :: Unable to get data from Server :: {0}", this.responseData); // No I18N
                            this.responseData = "Error : Unable to get data from Server ";
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures from the caches or the executor end here; the response becomes an error
                // string and the paging check below still runs.
                EUMConstants.LOGERR.log(Level.FINE, "ApiConfig.sendAPI() :: Error while getting data from Server for responseData :: {0}", this.responseData); // No I18N
                EUMConstants.LOGERR.log(Level.SEVERE, "ApiConfig.sendAPI() :: Exception while parsing data :: ", e); // No I18N
                this.responseData = "Error : Unable to get data from Server "; // No I18N
            }

            // After each page the total row count is read from ROW_0 and drives needLoop; a
            // missing ROW_0 or a non-numeric count lands in the catch, which sets the total to 0.
            if (this.pagination != null && !this.responseMap.isEmpty()) {
                try {
                    Properties rowProps = (Properties)this.responseMap.get("ROW_0");
                    // A lone row holding only totalRowsInAPI carries no data and is dropped, but
                    // rowProps still refers to it for the read below.
                    if (this.responseMap.size() == 1 && rowProps.size() == 1 && rowProps.containsKey("totalRowsInAPI")) { // No I18N
                        this.responseMap.remove("ROW_0");
                    }

                    String maxRows = String.valueOf(rowProps.get("totalRowsInAPI")); // No I18N
                    if (maxRows != null && !maxRows.trim().equals("") && !maxRows.equals("null")) { // No I18N
                        this.pagination.setTotalRowsInAPI(Long.parseLong(maxRows));
                    } else {
                        this.pagination.setTotalRowsInAPI(0L);
                    }
                } catch (Exception e) {
                    EUMConstants.LOGERR.log(Level.SEVERE, "ApiConfig.sendAPI() :: Exception while setting Pagination for API :: ", e);
                    this.pagination.setTotalRowsInAPI(0L);
                }
            }

            // hasNextpage is false without pagination, so unpaged configs run exactly one pass.
            ++loop;
        } while (this.hasNextpage());

        // The count is needed only for paging, so it is removed from the first row before
        // returning; a missing ROW_0 is logged and skipped.
        if (!this.responseMap.isEmpty()){
            try{
                ((Properties)this.responseMap.get("ROW_0")).remove("totalRowsInAPI"); // No I18N
            }catch (Exception e) {
                EUMConstants.LOGERR.log(Level.SEVERE,"ApiConfig.sendAPI() :: Exception while removing totalRowsInAPI from responseMap :: ", e);
            }
        }
        return this.responseData;
    }


    /**
     * Rebuilds a JSON tree, replacing string tokens from prop. $name yields prop's value for name,
     * with every $ stripped from the string first; %name:delim yields prop's value for name with
     * each occurrence of delim removed, so %token:- with token=ab-cd gives abcd. Other strings,
     * numbers, booleans and other values are returned unchanged.
     */
    private Object setProperPostValues(Object obj, Properties prop) {
        Object toBeReturned = null;
        if (obj instanceof JSONObject) {
            toBeReturned = new JSONObject();
            JSONObject jsonObject = (JSONObject) obj;
            for (String key : jsonObject.keySet()) {
                Object value = jsonObject.get(key);
                ((JSONObject)toBeReturned).put(key, setProperPostValues(value, prop));
            }
        } else if (obj instanceof JSONArray) {
            toBeReturned = new JSONArray();
            JSONArray jsonArray = (JSONArray) obj;
            for (int i = 0; i < jsonArray.length(); i++) {
                Object value = jsonArray.get(i);
                ((JSONArray) toBeReturned).put(i, setProperPostValues(value, prop));
            }
        } else if(obj instanceof String){
            String value = (String) obj;
            if (value.startsWith("$")) { // No I18N
                value = value.replace("$", ""); // No I18N
                // May return null; JSONObject.put with a null value drops the key from the rebuilt
                // object.
                return prop.get(value);
            } else if (value.startsWith("%")) { // No I18N
                value = value.replace("%", ""); // No I18N
                // The text after the first colon, up to any second colon, is the delimiter; the
                // named property must be present, since its value is dereferenced.
                String headerName = value.split(":")[0]; // No I18N
                String headerDelimitter = value.split(":")[1]; // No I18N
                return ((String) prop.get(headerName)).replace(headerDelimitter, ""); // No I18N
            } else {
                return value;
            }
        } else {
            toBeReturned = obj;
        }
        return toBeReturned;
    }

    /**
     * Wraps the raw text, applies the optional processor, converts the result to plain maps and
     * lists, and lets the configured parser turn that into rows keyed by row name; returns null
     * when there is no response text.
     */
    private Map parseData(Properties additionalProperties) {
        if (this.responseData == null) {
            EUMConstants.LOGERR.log(Level.SEVERE, "ApiConfig.parseData() :: Response Data is NUll for API :: {0}", this.toString()); // No I18N
            return null;
        }
        this.responseWrapper = new ApiResponseWrapper(this.responseData); // No I18N

        if(this.responseProcessor != null) {
            // The processor name selects a transformation in EUMDataProcessor, and its output
            // replaces the modified response, which is what gets parsed.
            this.responseWrapper.setModifiedParsedResponse(EUMDataProcessor.getInstance().processResponse(this.responseWrapper.getOriginalParsedResponse(), this.responseProcessor));
        }

        Object obj = traverseJson(this.responseWrapper.getModifiedParsedResponse());
        return (Map) this.apiResponseParser.parseData(obj, additionalProperties);
    }

    /**
     * Converts org.json objects to HashMap and arrays to ArrayList recursively so the parser works
     * on plain collections; strings, numbers and other leaf values pass through unchanged.
     */
    private Object traverseJson(Object jsonElement) {
        Map tempMap = null;
        List tempList = null;
        if (jsonElement instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) jsonElement;
            tempMap = new HashMap();
            for (String key : jsonObject.keySet()) {
                Object value = jsonObject.get(key);
                tempMap.put(key, traverseJson(value));
            }
        } else if (jsonElement instanceof JSONArray) {
            tempList = new ArrayList();
            JSONArray jsonArray = (JSONArray) jsonElement;
            for (int i = 0; i < jsonArray.length(); i++) {
                Object value = jsonArray.get(i);
                tempList.add(i, traverseJson(value));
            }
        } else {
            return jsonElement;
        }

        return tempMap == null ? tempList : tempMap;
    }

    private boolean hasNextpage() {
        return this.pagination == null ? false : this.pagination.needLoop();
    }

    public Map getResponseMap() {
        return this.responseMap;
    }

    /**
     * Lets a caller reset or swap the row accumulator, since sendAPI only adds to it.
     */
    public void setResponseMap(Map responseMap) {
        this.responseMap = responseMap;
    }

    public List<ApiConfig> getInnerApis() {
        return this.innerApiConfigs;
    }

    /**
     * Configs with an on-demand request key are refused before being added.
     */
    public void addInnerApi(ApiConfig apiConfig) throws EUMException{
        if(apiConfig.getOnDemandRequestKey() != null){
            EUMUtil.throwEUMException("On demand api configuration is un supported for inner apis :: "+apiConfig);
        }
        this.innerApiConfigs.add(apiConfig);
    }

    public String getOnDemandRequestKey() {
        return onDemandRequestKey;
    }

    public void setOnDemandRequestKey(String onDemandRequestKey) {
        this.onDemandRequestKey = onDemandRequestKey;
    }

    /**
     * Shows template and setting fields; the resolved headers, params and body and the response
     * data are left out.
     */
    @Override
    public String toString() {
        return "ApiConfig{" +
                "apiConfigType='" + this.apiConfigType + '\'' +
                ", url='" + this.url + '\'' +
                ", method='" + this.method + '\'' +
                ", storeCache='" + this.storeCache + '\'' +
                ", expiryTime='" + this.expiryTime + '\'' +
                ", skeletonPostAttributes='" + this.skeletonPostAttributes + '\'' +
                ", pagination='" + this.pagination + '\'' +
                ", skeletonHeadersMap='" + this.skeletonHeadersMap + '\'' +
                ", apiResponseParser='" + this.apiResponseParser + '\'' +
                ", responseProcessor='" + this.responseProcessor + '\'' +
                ", failureMsg='" + this.failureMsg + '\'' +
                ", handleRedirects='" + this.handleRedirects + '\'' +
                ", skeletonUrl='" + this.skeletonUrl + '\'' +
                ", skeletonRequestMap='" + this.skeletonRequestMap + '\'' +
                ", innerApiConfigs='" + this.innerApiConfigs + '\'' +
                ", onDemandRequestKey='" + this.onDemandRequestKey + '\'' +
                '}';
    }

    public String getSkeletonUrl() {
        return this.skeletonUrl;
    }

    // =====================================================================
    //  Grouped API execution -- request signature computation
    // =====================================================================

    /**
     * Computes a signature string representing this API's resolved request parameters.
     * Two APIs with the same signature can share a single HTTP response.
     * Returns null if the API is not groupable (e.g. contains unresolvable $ refs).
     */
    public String computeRequestSignature(Properties additionalProps) {
        // Any exception during resolution returns null, so a template that cannot be resolved is
        // treated as not groupable rather than failing sendAPI.
        try {
            // Resolve URL: replace {key} patterns with values from additionalProps.
            // Mirrors the logic in sendAPI() so signature reflects the actual URL for group APIs.
            String resolvedUrl = this.skeletonUrl;
            if (additionalProps != null && this.skeletonUrl.contains("{")) { // No I18N
                String[] paths = this.skeletonUrl.split("/"); // No I18N
                StringBuilder urlBuilder = new StringBuilder(this.skeletonUrl.length()); // No I18N
                for (String path : paths) {
                    if (path.contains("{")) { // No I18N
                        // Only the first {...} in a segment is read, and the rest of that
                        // segment's text is discarded.
                        String token = path.substring(path.indexOf('{') + 1, path.indexOf('}'));
                        Object tokenValue = additionalProps.get(token);
                        if (tokenValue == null) {
                            return null; // Cannot resolve URL placeholder -- not groupable
                        }
                        path = tokenValue.toString();
                    }
                    if (path.startsWith("http")) { // No I18N
                        urlBuilder.setLength(0);
                        urlBuilder.append(path);
                    } else {
                        urlBuilder.append('/').append(path); // No I18N
                    }
                }
                resolvedUrl = urlBuilder.toString();
            }

            // Resolve request params: $RefName -> actual value from additionalProps
            TreeMap<String, String> sortedParams = new TreeMap<String, String>(); // No I18N
            for (Map.Entry<String, Object> entry : this.skeletonRequestMap.entrySet()) {
                String paramKey = entry.getKey();
                String paramValue = (String) entry.getValue();
                // Unlike sendAPI, an unresolved $ param makes the request ungroupable instead of
                // keeping an older value.
                if (paramValue.startsWith("$")) { // No I18N
                    String tokenKey = paramValue.substring(1);
                    if (additionalProps != null && additionalProps.containsKey(tokenKey)) {
                        sortedParams.put(paramKey, additionalProps.getProperty(tokenKey));
                    } else {
                        return null; // Cannot resolve, not groupable
                    }
                } else {
                    sortedParams.put(paramKey, paramValue);
                }
            }

            // Resolve body
            String resolvedBody = ""; // No I18N
            // An empty template body contributes an empty string; without properties, tokens stay
            // literal in the signature.
            if (this.skeletonPostAttributes.length() > 0) {
                JSONObject tempAttr = new JSONObject(this.skeletonPostAttributes.toString()); // No I18N
                if (additionalProps != null) {
                    Object resolved = this.setProperPostValues(tempAttr, additionalProps);
                    resolvedBody = resolved != null ? resolved.toString() : ""; // No I18N
                } else {
                    resolvedBody = tempAttr.toString();
                }
            }

            // Only static headers are part of the signature; token-based ones are resolved per request
            TreeMap<String, String> sortedHeaders = new TreeMap<String, String>(); // No I18N
            for (Map.Entry<String, String> entry : this.skeletonHeadersMap.entrySet()) {
                String headerKey = entry.getKey();
                String headerValue = entry.getValue();
                if (!headerValue.startsWith("$") && !headerValue.contains("#") && !headerValue.startsWith("FORMAT")) { // No I18N
                    sortedHeaders.put(headerKey, headerValue);
                }
            }

            // Build signature from method + URL + sortedParams + body + static headers
            StringBuilder sb = new StringBuilder(); // No I18N
            // Parts are joined with |, and TreeMap's sorted toString makes params and headers
            // independent of insertion order; example:
            // GET|/api/7/items|{page=2}|{"a":1}|{Accept=json}.
            sb.append(this.method).append("|"); // No I18N
            sb.append(resolvedUrl).append("|"); // No I18N
            sb.append(sortedParams).append("|"); // No I18N
            sb.append(resolvedBody).append("|"); // No I18N
            sb.append(sortedHeaders);

            EUMConstants.LOGOUT.log(Level.INFO, "ApiConfig.computeRequestSignature() :: Computed signature for API grouping :: {0} {1}", new Object[]{this.method, resolvedUrl}); // No I18N
            return sb.toString();
        } catch (Exception e) {
            EUMConstants.LOGERR.log(Level.FINE, "ApiConfig.computeRequestSignature() :: Exception while computing signature, API not groupable", e); // No I18N
            return null;
        }
    }

    /**
     * Copies the configuration for independent use: maps and top-level JSON keys go into new
     * containers, and pagination and inner configs are cloned. Nested JSON values, the parser and
     * the failureMsg list are the same objects as in the original. responseData and responseMap
     * are not copied, so the copy starts with no rows.
     */
    @Override
    public ApiConfig clone(){
        ApiConfig cloned  =  new ApiConfig(this.apiConfigType);
        cloned.apiConfigType = this.apiConfigType;
        cloned.url = this.url;
        cloned.method = this.method;
        cloned.storeCache = this.storeCache;
        cloned.expiryTime = this.expiryTime;
        for(String key : this.skeletonPostAttributes.keySet()){
            cloned.skeletonPostAttributes.put(key, this.skeletonPostAttributes.get(key));
        }
        for(String key : this.postAttributes.keySet()){
            cloned.postAttributes.put(key, this.postAttributes.get(key));
        }
        if (this.pagination != null) {
            cloned.pagination = this.pagination.clone();
        }
        cloned.skeletonHeadersMap.putAll(this.skeletonHeadersMap);
        cloned.headersMap.putAll(this.headersMap);
        cloned.apiResponseParser = this.apiResponseParser;
        cloned.responseProcessor = this.responseProcessor;
        cloned.failureMsg = this.failureMsg;
        cloned.handleRedirects = this.handleRedirects;
        cloned.skeletonUrl = this.skeletonUrl;
        cloned.skeletonRequestMap.putAll(this.skeletonRequestMap);
        cloned.requestMap.putAll(this.requestMap);
        cloned.innerApiConfigs = new ArrayList(this.innerApiConfigs.size());
        for(ApiConfig apiConfig : this.innerApiConfigs){
            cloned.innerApiConfigs.add(apiConfig.clone());
        }
        cloned.onDemandRequestKey = this.onDemandRequestKey;
        return cloned;
    }
}
