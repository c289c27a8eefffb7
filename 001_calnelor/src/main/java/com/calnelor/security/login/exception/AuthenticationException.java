package com.calnelor.security.login.exception;

import org.springframework.http.HttpStatus;

/**
 * A failed login step. The code goes into the login response body; the HTTP status stays 200 by
 * default so that a masked failure (pretend code and message) reads like any other login reply.
 */
public class AuthenticationException extends RuntimeException {

    private final int code;

    private int httpStatus = HttpStatus.OK.value();

    private Object response;

    public AuthenticationException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The code given as text, e.g. "0"; text that is no number gives code 0.
     */
    public AuthenticationException(String code, String message) {
        this(parseCode(code), message);
    }

    /**
     * A failure that hands the client what it needs for the next step (e.g. a process id).
     */
    public AuthenticationException(int code, String message, Object response) {
        this(code, message);
        this.response = response;
    }

    public AuthenticationException(String code, String message, Object response) {
        this(parseCode(code), message);
        this.response = response;
    }

    private static int parseCode(String code) {
        try {
            return Integer.parseInt(code == null ? "0" : code.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getCode() {
        return code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }
}
