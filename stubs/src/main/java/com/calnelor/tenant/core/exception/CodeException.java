/*
 * Stand-in for the shared library's CodeException (outside code): a runtime error with an error
 * code and the HTTP status to answer with.
 */
package com.calnelor.tenant.core.exception;

public class CodeException extends RuntimeException {

    private final String code;
    private final int httpStatus;

    public CodeException(String code, String message, int httpStatus) {
        super(message);
        this.code = code;
        this.httpStatus = httpStatus;
    }

    public CodeException(String code, String message, int httpStatus, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.httpStatus = httpStatus;
    }

    public String getCode() {
        return code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
