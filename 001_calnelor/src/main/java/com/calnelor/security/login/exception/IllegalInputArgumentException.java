package com.calnelor.security.login.exception;

/**
 * An input argument that the service rejects, with the error code that the reply carries.
 */
public class IllegalInputArgumentException extends IllegalArgumentException {

    private final String errorCode;

    public IllegalInputArgumentException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
