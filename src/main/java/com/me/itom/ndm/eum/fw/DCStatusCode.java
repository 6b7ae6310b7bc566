/*
 * Status codes pair a numeric string with a message, and the leading digit groups them: 2xxx for
 * data collection, 3xxx for persistence, 4xxx for credentials and sessions. getMessageByCode maps
 * a code string back to its constant.
 */
package com.me.itom.ndm.eum.fw;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum class representing various status codes used in data collection and processing.
 * Each status code has a unique code and an associated message.
 */
public enum DCStatusCode {

    SUCCESS("1001", "Success"),
    FAILURE("1002", "Failure"),
    DATA_COLLECTION_SUCCESS("2001", "Data collection successful"),
    DATA_COLLECTION_FAILURE("2002", "Data collection failed"),
    DATA_COLLECTION_ASYNC("2003", "Data collection is in progress"),
    DB_PERSIST_SUCCESS("3001", "Data persisted successfully"),
    DB_PERSIST_FAILURE("3002", "Data persistence failed"),
    DB_PERSIST_CHILD_FAILURE("3003","Data persistence failed for child data"),
    CREDENTIAL_SUCCESS("4001", "Credential validation successful"),
    CREDENTIAL_FAILURE("4002", "Credential validation failed"),
    CREDENTIAL_NOT_EXIST("4003","Credential does not exist"),
    SESSION_FAILURE("4004","Error while using session"),
    HOSTNAME_NOT_FOUND("5001", "Hostname not found"),
    MODEL_NOT_AVAILABLE("5002", "Model not available"),
    MONITOR_NOT_CONFIGURED_IN_EUM("6001", "Monitor not configured in EUM"),
    API_KEY_MISSING_IN_REQUEST("7001", "API key not found in the request");

    private final String code;
    private final String message;

    /**
     * Built once in the static block from values() and keyed by code; the codes are all distinct,
     * so no entry overwrites another.
     */
    private static final Map<String, DCStatusCode> STATUS_CODE_MAP = new HashMap<>();

    static {
        for (DCStatusCode status : DCStatusCode.values()) {
            STATUS_CODE_MAP.put(status.code, status);
        }
    }

    DCStatusCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the constant, not its message, for a code such as "4004"; an unknown or null code
     * yields null.
     */
    public static DCStatusCode getMessageByCode(String code) {
        return STATUS_CODE_MAP.get(code);
    }
}
