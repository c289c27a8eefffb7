package com.calnelor.business.enums;

/**
 * Terminal or device authentication switch of a company org: 1 on, 0 off.
 */
public enum TerminalAndDeviceAuthEnum implements BaseEnum<Integer, String> {

    OPEN(1, "开启"),
    CLOSE(0, "关闭"),
    ;

    private final Integer type;
    private final String typeDesc;

    TerminalAndDeviceAuthEnum(Integer type, String typeDesc) {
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
