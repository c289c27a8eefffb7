/*
 * An exception carrying a string error code and an HTTP status for open-API failures. Every
 * constructor ends in one of two constructors that pass the message and status to
 * CustomizedException. When no status is given it defaults to 200 (HttpStatus.OK), and when no
 * code is given it defaults to "unknown". The enum constructors take the code, and unless a
 * message is passed the message too, from OpenApiCodeEnum.
 */
package com.calnelor.exception;

import com.calnelor.constants.OpenApiCodeEnum;

import io.geewit.core.exception.CustomizedException;
import io.geewit.core.exception.ErrorCode;

import org.springframework.http.HttpStatus;

public class OpenApiException extends CustomizedException implements ErrorCode {

    private String code;

    public OpenApiException(String message, final int httpStatus) {
        super(message, httpStatus);
        this.code = "unknown";
    }

    public OpenApiException(String message) {
        this(message, HttpStatus.OK.value());
    }

    public OpenApiException(String code, String message) {
        this(code, message, HttpStatus.OK.value());
    }

    public OpenApiException(OpenApiCodeEnum openApiCodeEnum) {
        this(openApiCodeEnum.getCode(), openApiCodeEnum.getMessage(), HttpStatus.OK.value());
    }

    /**
     * Keeps the enum's code but replaces its stock message with the caller's text.
     */
    public OpenApiException(OpenApiCodeEnum openApiCodeEnum, String message) {
        this(openApiCodeEnum.getCode(), message, HttpStatus.OK.value());
    }

    public OpenApiException(String code, String message, final int httpStatus) {
        super(message, httpStatus);
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }
}
