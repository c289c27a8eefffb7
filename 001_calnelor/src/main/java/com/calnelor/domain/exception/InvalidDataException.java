package com.calnelor.domain.exception;

/**
 * Thrown for request data that fails a business rule; answered with 400 and the code (or the
 * default code when none is given).
 */
public class InvalidDataException extends RuntimeException {
    private final String code;

    public InvalidDataException(String message) {
        super(message);
        this.code = null;
    }

    public InvalidDataException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
