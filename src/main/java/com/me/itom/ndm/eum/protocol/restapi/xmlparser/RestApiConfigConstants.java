package com.me.itom.ndm.eum.protocol.restapi.xmlparser;

import com.me.itom.ndm.eum.fw.EUMException;

/**
 * Constants used in REST API module configuration files.
 * Defines XML element names, attributes and enumerations used for
 * parsing and validating API configurations.
 * <p>
 * Contains constants for:
 * <ul>
 * <li>Authentication settings</li>
 * <li>Session configuration</li>
 * <li>API endpoint configuration</li>
 * <li>Response parsing rules</li>
 * <li>Data processing settings</li>
 * </ul>
 *
 */
public class RestApiConfigConstants {
	
    // XML commonly used element and attribute names
    /** Element: description */
    public static final String DC_DESCRIPTION = "dc-description";
    /** Element: API module type identifier */
    public static final String TYPE = "type";
    
    // Authentication related elements
    /** Element: Authentication configuration section */
    public static final String AUTHENTICATION = "authentication";
    /** Element: Session configuration section */
    public static final String SESSION_CONFIG = "session-config";
    /** Element: Session timeout */
    public static final String SESSION_TIMEOUT = "session-timeout";
    /** Element: Session keep-alive flag */
    public static final String SESSION_KEEP_ALIVE = "session-keep-alive";
    /** Element: Keep-alive timeout */
    public static final String SESSION_KEEP_ALIVE_TIMEOUT = "session-keep-alive-timeout";
    /** Element: Maximum sessions in the pool */
    public static final String MAX_SESSIONS_IN_POOL = "max-session-count";
    /** Element: Session timeout type */
    public static final String SESSION_TIMEOUT_TYPE = "session-timeout-type";
    
    public static final String LOGOUT_REQUIRED = "logout-required";
    public static final String APPEND_API_CREDENTIALS = "append-api-credentials";
    
    // API endpoint configuration elements
    /** Element: Login API configuration */
    public static final String LOGIN = "login";
    /** Element: Logout API configuration */
    public static final String LOGOUT = "logout";
    /** Element: Keep-alive API configuration */
    public static final String KEEP_ALIVE = "keep-alive";
    /** Element: Global headers section */
    public static final String GLOBAL_HEADER = "global-header";
    /** Element: Global parameters section */
    public static final String GLOBAL_PARAMS = "global-params";
    /** Element: Discovery API configuration */
    public static final String DISCOVERY = "discovery";
    /** Element: Monitors section */
    public static final String MONITORS = "monitors";
    /** Element: Monitor configuration */
    public static final String MONITOR = "monitor";
    /** Element: API endpoints section */
    public static final String APIS = "apis";
    /** Element: Individual API configuration */
    public static final String API = "api";
    /** Element: API URL endpoint */
    public static final String URL = "url";
    /** Element: HTTP method type */
    public static final String METHOD = "method";
    /** Element: Response processor */
    public static final String RESPONSE_PROCESSOR = "response-processor";
    /** Element: Cache configuration */
    public static final String CACHE = "cache";
    /** Element: Cache expiry time */
    public static final String EXPIRY_TIME = "expiry-time";
    
    // Request body configuration elements
    /** Element: Request body section */
    public static final String BODY = "body";
    /** Element: JSON array body */
    public static final String JSONARRAY = "jsonarray";
    /** Flag: JSON array */
    public static final String JSONARRAY_FLAG = "#JSONARRAY";
    /** Element: JSON map body */
    public static final String JSONMAP = "jsonmap";
    /** Flag: JSON map */
    public static final String JSONMAP_FLAG = "#JSONMAP";
    /** Attribute: Key identifier */
    public static final String KEY = "key";
    /** Attribute: Position in request */
    public static final String POSITION = "position";
    /** Attribute: Value field */
    public static final String VALUE = "value";
    /** Attribute: Pagination */
    public static final String PAGINATION = "pagination";
    public static final String PAGINATION_DATA = "pagination-data";
    
    /** Attribute: Name field */
    public static final String NAME = "name";
    /** Attribute: Parameter name */
    public static final String PARAM_NAME = "param-name";
    /** Element: Headers section */
    public static final String HEADERS = "headers";
    /** Element: Property definition */
    public static final String PROP = "prop";
    /** Element: Query parameters */
    public static final String QUERY_PARAMS = "query-params";
    
    // Response processing configuration elements
    /** Element: Response section */
    public static final String RESPONSE = "response";
    /** Element: Response element order */
    public static final String ORDER = "order";
    /** Element: Response errors section */
    public static final String RESPONSE_ERRORS = "response-errors";
    /** Element: Data section in response */
    public static final String DATA = "data";
    /** Element: Traversal configuration */
    public static final String TRAVERSE = "traverse";
    /** Element: Response key path */
    public static final String RESPONSE_KEY = "response-key";
    /** Element: XML key mapping */
    public static final String XML_KEY = "xml-key";
    /** Element: Data processor */
    public static final String DATA_PROCESSOR = "data-processor";
    /** Element: Null handling flag */
    public static final String NULLABLE = "nullable";
    /** Element: Error configuration */
    public static final String ERROR = "error";
    
    /** Element: Execution count tracker */
    public static final String EXECUTION_COUNT = "execution-count";
    /** Element: On-demand request key */
    public static final String ON_DEMAND_REQUEST_KEY = "on-demand-request-key";
    
    /**
     * Enumeration of REST API authentication types supported by the module.
     */
    public enum AuthenticationType {
        /** Session-based authentication */
        SESSION_BASED("session-based"),
        /** API based authentication */
        API_BASED("api-based");
        
        /**
         * Configuration string, which fromString matches exactly and case-sensitively.
         */
        private final String value;
        
        /**
         * Creates an authentication type with the specified value.
         * @param value Configuration string representation
         */
        private AuthenticationType(String value) {
            this.value = value;
        }
        
        /**
         * Gets the configuration string value.
         * @return The value string used in configuration
         */
        public String getValue() {
            return value;
        }
        
        /**
         * Converts configuration string to authentication type.
         * Defaults to SESSION_BASED if null or empty.
         * @param value Configuration string value
         * @return Corresponding AuthenticationType enum value
         * @throws EUMException if value is not recognized
         */
        public static AuthenticationType fromString(String value) throws EUMException {
        	// Null or empty means the attribute is absent, so session-based is assumed. Any other
        	// unmatched value, including one differing only in case or surrounding spaces, throws.
        	if(value == null || value.isEmpty()) {
        		// Default value of type-attribute
        		return SESSION_BASED;
        	}
            for (AuthenticationType type : AuthenticationType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new EUMException("Unsupported authentication type '" + value + "' configured");
        }
    }
    
    /**
     * Enumeration of API configuration types for categorizing endpoints.
     */
    public enum ApiConfigType {
        /** Authentication/login endpoint */
        LOGIN,
        /** Session termination endpoint */
        LOGOUT,
        /** Resource discovery endpoint */
        DISCOVERY,
        /** Monitoring data collection endpoint */
        MONITOR,
        /** Session keep-alive endpoint */
        KEEP_ALIVE
    }
}
