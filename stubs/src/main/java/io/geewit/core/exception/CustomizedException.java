/*
 * Stand-in for io.geewit's CustomizedException (outside code that no registry serves): a runtime
 * error that carries the HTTP status to answer with.
 */
package io.geewit.core.exception;

public class CustomizedException extends RuntimeException {

    private final int httpStatus;

    public CustomizedException(String message, int httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public CustomizedException(String message, int httpStatus, Throwable cause) {
        super(message, cause);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
