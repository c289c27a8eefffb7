/*
 * Stand-in for the shared library's UnknownException (outside code): a failure without a more
 * specific cause, answered with 500 and code "UCTSCM0000".
 */
package com.calnelor.tenant.core.exception;

public class UnknownException extends CodeException {

    public UnknownException(String message) {
        super("UCTSCM0000", message, 500);
    }

    public UnknownException(String message, Throwable cause) {
        super("UCTSCM0000", message, 500, cause);
    }
}
