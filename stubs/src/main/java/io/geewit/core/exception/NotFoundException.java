/*
 * Stand-in for io.geewit's NotFoundException (outside code that no registry serves): a missing
 * entity or resource, answered with 404 and code "UCTSCM0001" unless given.
 */
package io.geewit.core.exception;

public class NotFoundException extends CustomizedException implements ErrorCode {

    private final String code;

    public NotFoundException(String message) {
        this(message, "UCTSCM0001", 404);
    }

    public NotFoundException(String message, String code, int httpStatus) {
        super(message, httpStatus);
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
