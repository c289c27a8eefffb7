package com.calnelor.api.common.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of every JSON answer: code ("1" success, "0" or a named code for a failure), message and result.
 */
@Data
@NoArgsConstructor
public class ResponseEntity<T> implements Serializable {
    public static final String SUCCESS_CODE = "1";
    public static final String FAIL_CODE = "0";
    public static final String SUCCESS_MESSAGE = "操作成功";

    private String code;
    private String message;
    private T result;

    public ResponseEntity(String code, String message, T result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public static <T> ResponseEntity<T> ok() {
        return new ResponseEntity<>(SUCCESS_CODE, SUCCESS_MESSAGE, null);
    }

    public static <T> ResponseEntity<T> ok(T result) {
        return new ResponseEntity<>(SUCCESS_CODE, SUCCESS_MESSAGE, result);
    }

    /**
     * Same body as {@link #ok(Object)}: the success code with the result.
     */
    public static <T> ResponseEntity<T> okWithCode(T result) {
        return ok(result);
    }

    public static <T> ResponseEntity<T> fail(String code, String message) {
        return new ResponseEntity<>(code, message, null);
    }
}
