package com.me.itom.ndm.eum.protocol.restapi.response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapper class for API response objects
 * Keeps track of raw response string and both original/modified parsed objects
 */
public class ApiResponseWrapper {
	
    private final String rawResponse;
    private final Object originalParsedResponse;
    private Object modifiedParsedResponse;
    
    /**
     * Creates wrapper with raw response string
     * Automatically parses and creates copies for original/modified tracking
     * 
     * @param rawResponse Raw API response string
     */
    public ApiResponseWrapper(String rawResponse) {
        // Original and modified are separate trees, so edits to the modified one leave the
        // original intact. A null string throws NullPointerException and malformed JSON throws
        // JSONException.
        this.rawResponse = rawResponse;
        this.originalParsedResponse = parseResponse(rawResponse);
        this.modifiedParsedResponse = deepCopy(originalParsedResponse);
    }
    
    /**
     * Parses raw response into appropriate JSON object
     */
    private Object parseResponse(String response) {
        // Trimming only affects type detection, and rawResponse keeps the untrimmed text.
        response = response.trim();
        if (response.startsWith("[")) {
            return new JSONArray(response);
        }
        return new JSONObject(response);
    }
    
    /**
     * Creates deep copy of parsed response for modification tracking
     */
    private Object deepCopy(Object obj) {
        if (obj instanceof JSONObject) {
            // Copies by serialising and reparsing, and anything that is not a JSONObject is
            // rebuilt as a JSONArray.
            return new JSONObject(obj.toString());
        }
        return new JSONArray(obj.toString());
    }
    
    // Getters
    public String getRawResponse() {
        return rawResponse;
    }
    
    public Object getOriginalParsedResponse() {
        // Returns the stored instance rather than a copy, so mutating it changes the original.
        return originalParsedResponse;
    }
    
    public Object getModifiedParsedResponse() {
        return modifiedParsedResponse;
    }
    
    /**
     * Sets the modified response object after processing/filtering
     * 
     * @param modifiedParsedResponse Modified JSON object/array
     */
    public void setModifiedParsedResponse(Object modifiedParsedResponse) {
        // The given object is stored as it is, without a copy.
        this.modifiedParsedResponse = modifiedParsedResponse;
    }
    
    /**
     * Checks if original response is a JSONObject
     */
    public boolean isOriginalJSONObject() {
        return originalParsedResponse instanceof JSONObject;
    }
    
    /**
     * Checks if original response is a JSONArray
     */
    public boolean isOriginalJSONArray() {
        return originalParsedResponse instanceof JSONArray;
    }
    
    /**
     * Checks if modified response is a JSONObject
     */
    public boolean isJSONObject() {
        return modifiedParsedResponse instanceof JSONObject;
    }
    
    /**
     * Checks if modified response is a JSONArray
     */
    public boolean isJSONArray() {
        return modifiedParsedResponse instanceof JSONArray;
    }
}
