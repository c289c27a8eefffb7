package com.calnelor.enums;

/**
 * Where a user comes from: an internal member of the tenant or an external person.
 */
public enum SourceTypeEnum implements BaseEnum<Integer> {
    INTERNAL(1, "内部人员"),
    EXTERNAL(2, "外部人员");

    private final Integer sourceType;
    private final String sourceTypeDesc;

    SourceTypeEnum(Integer sourceType, String sourceTypeDesc) {
        this.sourceType = sourceType;
        this.sourceTypeDesc = sourceTypeDesc;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public String getSourceTypeDesc() {
        return sourceTypeDesc;
    }

    @Override
    public Integer getValue() {
        return sourceType;
    }
}
