/*
 * Builds open-API answers through static factories. ok sets SUCCESS_CODE, a fixed success message
 * and the data. Every fail overload ends in fail(code, message), which leaves data null. The
 * OpenApiCodeEnum overloads take the code from the enum, and also its message unless one is passed
 * in.
 */
package com.calnelor.api.common.response;

import java.io.Serializable;

import com.calnelor.constants.OpenApiCodeEnum;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of the open (token) API: code, message and data.
 */
@Data
@NoArgsConstructor
public class OpenApiResponseEntity<T> implements Serializable {
    public static final String SUCCESS_CODE = "1";

    private String code;
    private String message;
    private T data;

    /**
     * Only this factory sets data; a caller that needs a payload on failure must set it after
     * calling fail.
     */
    public static <T> OpenApiResponseEntity<T> ok(T data) {
        OpenApiResponseEntity<T> entity = new OpenApiResponseEntity<>();
        entity.setCode(SUCCESS_CODE);
        entity.setMessage("成功");
        entity.setData(data);
        return entity;
    }

    public static <T> OpenApiResponseEntity<T> fail(String code, String message) {
        OpenApiResponseEntity<T> entity = new OpenApiResponseEntity<>();
        entity.setCode(code);
        entity.setMessage(message);
        return entity;
    }

    public static <T> OpenApiResponseEntity<T> fail(OpenApiCodeEnum codeEnum) {
        return fail(codeEnum.getCode(), codeEnum.getMessage());
    }

    /**
     * Keeps the enum's code but uses the given message in place of the enum's own.
     */
    public static <T> OpenApiResponseEntity<T> fail(OpenApiCodeEnum codeEnum, String message) {
        return fail(codeEnum.getCode(), message);
    }
}
