/*
 * Maps each invoice type constant to the lowercase code string it carries; toList returns those
 * codes.
 */
package com.calnelor.domain.device;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Invoice types, by the codes that users, companies and imports carry.
 */
public enum InvoiceType {
    S("s"),
    C("c"),
    CE("ce"),
    SE("se"),
    JU("ju"),
    P("p"),
    V("v");

    private final String code;

    InvoiceType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Builds a new list on each call, in declaration order: s, c, ce, se, ju, p, v.
     */
    public static List<String> toList() {
        return Arrays.stream(values()).map(InvoiceType::getCode).collect(Collectors.toList());
    }
}
