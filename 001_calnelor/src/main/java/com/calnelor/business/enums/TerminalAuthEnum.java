/*
 * Maps a terminal authorization switch to an integer code, 1 for open and 0 for close, each paired
 * with a display label returned through the BaseEnum accessors.
 */
package com.calnelor.business.enums;

public enum TerminalAuthEnum implements BaseEnum<Integer, String> {

    OPEN(1, "开启"),
    CLOSE(0, "关闭"),
    ;

    private int type;
    private String typeDesc;

    TerminalAuthEnum(int type, String typeDesc) {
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
