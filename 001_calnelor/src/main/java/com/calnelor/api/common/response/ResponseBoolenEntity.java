/*
 * Builds batch answers whose code and message reuse ResponseEntity's constants, so clients read
 * success as "1" just as for single answers. result holds the overall outcome and data holds the
 * per-item list.
 */
package com.calnelor.api.common.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of a batch job: code/message, an overall result and the items with their own outcome.
 */
@Data
@NoArgsConstructor
public class ResponseBoolenEntity<R, E> implements Serializable {
    private String code;
    private String message;
    private R result;
    private List<E> data;

    public static <R, E> ResponseBoolenEntity<R, E> ok(R result, List<E> data) {
        ResponseBoolenEntity<R, E> entity = new ResponseBoolenEntity<>();
        entity.setCode(ResponseEntity.SUCCESS_CODE);
        entity.setMessage(ResponseEntity.SUCCESS_MESSAGE);
        entity.setResult(result);
        entity.setData(data);
        return entity;
    }

    /**
     * A failure leaves both result and data null, so callers must not expect an item list on
     * failure.
     */
    public static <R, E> ResponseBoolenEntity<R, E> fail(String code, String message) {
        ResponseBoolenEntity<R, E> entity = new ResponseBoolenEntity<>();
        entity.setCode(code);
        entity.setMessage(message);
        return entity;
    }
}
