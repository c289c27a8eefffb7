/*
 * A single-sign-on failure carrying an error code, an HTTP status and an optional authorize URL.
 * The constructors chain into two base constructors, defaulting the status to 200 and the code to
 * "unknown". authorizeUrl is set after chaining, only by the two constructors that accept it.
 */
package com.calnelor.exception;

import com.calnelor.constants.OpenApiCodeEnum;

import io.geewit.core.exception.CustomizedException;
import io.geewit.core.exception.ErrorCode;

import org.springframework.http.HttpStatus;

public class SSOException extends CustomizedException implements ErrorCode {

    private String code;
    /**
     * Remains null unless one of the two URL-taking constructors is used.
     */
    private String authorizeUrl;

    public SSOException(String message, final int httpStatus) {
        super(message, httpStatus);
        this.code = "unknown";
    }

    public SSOException(String message) {
        this(message, HttpStatus.OK.value());
    }

    /**
     * The second string here is the authorize URL, not a code, so the code stays "unknown"; to
     * supply both, use the three-argument constructor below.
     */
    public SSOException(final String message, String authorizeUrl) {
        this(message, HttpStatus.OK.value());
        this.authorizeUrl = authorizeUrl;
    }

    public SSOException(final String code, final String message, String authorizeUrl) {
        this(code, message, HttpStatus.OK.value());
        this.authorizeUrl = authorizeUrl;
    }

    public SSOException(OpenApiCodeEnum codeEnum) {
        this(codeEnum.getCode(), codeEnum.getMessage(), HttpStatus.OK.value());
    }

    public SSOException(final String code, final String message, final int httpStatus) {
        super(message, httpStatus);
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }
}
