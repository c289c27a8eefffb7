/*
 * Unchecked exception signalling denied access; it carries only the caller's message.
 */
package com.calnelor.exception;

public class AccessDeniedException extends RuntimeException {

    public AccessDeniedException(final String message) {
        super(message);
    }
}
