/*
 * Codes whether a company's business licence runs without end: 1 for 长期 (long term), 0 for 非长期.
 * BaseEnum's static helpers map between these codes and labels.
 */
package com.calnelor.business.enums;

/**
 * Whether a company's business licence is valid without end.
 */
public enum BusinessValidityEnum implements BaseEnum<Integer, String> {

    LONG_TERM(1, "长期"),
    FIXED_TERM(0, "非长期"),
    ;

    private final Integer type;
    private final String typeDesc;

    BusinessValidityEnum(Integer type, String typeDesc) {
        this.type = type;
        this.typeDesc = typeDesc;
    }

    @Override
    public Integer getType() {
        return type;
    }

    @Override
    public String getTypeDesc() {
        return typeDesc;
    }
}
