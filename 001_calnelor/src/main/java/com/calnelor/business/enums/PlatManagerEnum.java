/*
 * Codes whether the company's manager is on the platform: 1 是 (yes), 0 否 (no). BaseEnum's static
 * helpers map between these codes and labels.
 */
package com.calnelor.business.enums;

/**
 * Whether the company's manager is registered on the platform.
 */
public enum PlatManagerEnum implements BaseEnum<Integer, String> {

    YES(1, "是"),
    NO(0, "否"),
    ;

    private final Integer type;
    private final String typeDesc;

    PlatManagerEnum(Integer type, String typeDesc) {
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
