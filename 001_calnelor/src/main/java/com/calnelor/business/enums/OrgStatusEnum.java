/*
 * Codes an org's status as 1 启用 (enabled) or 0 停用 (disabled). BaseEnum's static helpers map
 * between these codes and labels.
 */
package com.calnelor.business.enums;

/**
 * Status of an org: 1 enabled, 0 disabled.
 */
public enum OrgStatusEnum implements BaseEnum<Integer, String> {

    ENABLED(1, "启用"),
    DISABLED(0, "停用"),
    ;

    private final Integer type;
    private final String typeDesc;

    OrgStatusEnum(Integer type, String typeDesc) {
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
