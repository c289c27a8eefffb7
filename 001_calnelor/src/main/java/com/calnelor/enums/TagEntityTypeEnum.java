package com.calnelor.enums;

/**
 * Kinds of entity a tag is bound to: the stored type and its name for messages.
 */
public enum TagEntityTypeEnum implements BaseEnum<Integer> {
    TENANT(1, "租户"),
    COMPANY(2, "公司");

    private final Integer type;
    private final String typeDesc;

    TagEntityTypeEnum(Integer type, String typeDesc) {
        this.type = type;
        this.typeDesc = typeDesc;
    }

    public Integer getType() {
        return type;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    @Override
    public Integer getValue() {
        return type;
    }
}
