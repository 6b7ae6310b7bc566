package com.me.itom.ndm.eum.protocol.restapi.response;

import java.util.Properties;

/**
 * Interface for REST API response parsing functionality.
 * Defines contract for processing parsed API responses into structured data.
 */
public interface RestApiResponseParser {
	
    /**
     * Parses API response data into structured data.
     * 
     * @param responseData Response content to parse
     * @param additionalProps Optional additional properties/context for parsing.
     *                       Can be null.
     * @return Structured data extracted from the response
     */
    Object parseData(Object responseData, Properties additionalProps);

}
