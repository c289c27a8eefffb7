/*
 * Pairs each open API result code with the Chinese message returned for it; each code string
 * equals its constant's name.
 */
package com.calnelor.constants;

/**
 * Codes and messages returned by the open API.
 */
public enum OpenApiCodeEnum {
    /**
     * A generic parameter error; the UCTRAU codes cover login, user and tenant lookup failures.
     */
    SYSTEM0006("SYSTEM0006", "参数错误"),
    UCTRAU0001("UCTRAU0001", "用户名或密码错误"),
    UCTRAU0002("UCTRAU0002", "用户查询失败"),
    UCTRAU0003("UCTRAU0003", "租户下不存在该用户"),
    UCTRAU0004("UCTRAU0004", "租户不存在"),
    UCTRAU0005("UCTRAU0005", "用户已停用"),
    UCTRAU0006("UCTRAU0006", "账号已停用"),
    UCTRAU0007("UCTRAU0007", "用户已过期");

    private final String code;
    private final String message;

    OpenApiCodeEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
