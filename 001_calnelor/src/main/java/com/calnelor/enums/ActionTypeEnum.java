package com.calnelor.enums;

/**
 * The action column of an import sheet.
 */
public enum ActionTypeEnum {
    ADD("新增"),
    MODIFY("修改"),
    BIND("绑定"),
    UNBIND("解绑");

    private final String actionCode;

    ActionTypeEnum(String actionCode) {
        this.actionCode = actionCode;
    }

    public String getActionCode() {
        return actionCode;
    }
}
