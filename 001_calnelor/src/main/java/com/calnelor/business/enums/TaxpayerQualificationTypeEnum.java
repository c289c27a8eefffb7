package com.calnelor.business.enums;

/**
 * Taxpayer qualification of a company, coded as the company import reads it.
 */
public enum TaxpayerQualificationTypeEnum implements BaseEnum<Integer, String> {

    GENERAL(1, "一般增值税纳税人"),
    SMALL_SCALE(2, "小规模纳税人"),
    ;

    private final Integer type;
    private final String typeDesc;

    TaxpayerQualificationTypeEnum(Integer type, String typeDesc) {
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
