/*
 * An IllegalArgumentException that carries a string error code, which is "unknown" when only a
 * message is given.
 */
package com.calnelor.exception;

public class ErrorCodeException extends IllegalArgumentException {
    private final String code;

    public ErrorCodeException(String message) {
        super(message);
        this.code = "unknown";
    }


    public ErrorCodeException(String code, String message) {
        super(message);
        this.code = code;
    }
}
