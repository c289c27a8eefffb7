package com.calnelor.api.common.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer in the gateway's form: a numeric code (1 success), a message and data.
 */
@Data
@NoArgsConstructor
public class GatewayResponseEntity<T> implements Serializable {
    private int code;
    private String message;
    private T data;

    public static <T> GatewayResponseEntity<T> ok() {
        GatewayResponseEntity<T> entity = new GatewayResponseEntity<>();
        entity.setCode(1);
        entity.setMessage("成功");
        return entity;
    }
}
