/*
 * Stand-in for the shared library's ErrorResponse (outside code): the body of an error answer, an
 * error code and a message.
 */
package com.calnelor.tenant.core.exception.response;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class ErrorResponse {

    private String code;

    private String message;

    public static ErrorResponse fail(String code, String message) {
        ErrorResponse response = new ErrorResponse();
        response.setCode(code);
        response.setMessage(message);
        return response;
    }
}
