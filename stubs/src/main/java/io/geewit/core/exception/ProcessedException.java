/*
 * Stand-in for io.geewit's ProcessedException (outside code that no registry serves): an expected
 * failure with a message, an error code and an HTTP status (400 and code "UCTSCM0003" unless
 * given).
 */
package io.geewit.core.exception;

public class ProcessedException extends CustomizedException implements ErrorCode {

    private final String code;

    public ProcessedException(String message) {
        this(message, "UCTSCM0003", 400);
    }

    public ProcessedException(String message, int httpStatus) {
        this(message, "UCTSCM0003", httpStatus);
    }

    public ProcessedException(String message, String code, int httpStatus) {
        super(message, httpStatus);
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
