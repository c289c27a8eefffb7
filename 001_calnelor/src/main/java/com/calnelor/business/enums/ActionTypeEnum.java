package com.calnelor.business.enums;

/**
 * The import actions under this package's name; the constants are those of
 * {@link com.calnelor.enums.ActionTypeEnum}.
 */
public final class ActionTypeEnum {
    public static final com.calnelor.enums.ActionTypeEnum ADD = com.calnelor.enums.ActionTypeEnum.ADD;
    public static final com.calnelor.enums.ActionTypeEnum MODIFY = com.calnelor.enums.ActionTypeEnum.MODIFY;
    public static final com.calnelor.enums.ActionTypeEnum BIND = com.calnelor.enums.ActionTypeEnum.BIND;
    public static final com.calnelor.enums.ActionTypeEnum UNBIND = com.calnelor.enums.ActionTypeEnum.UNBIND;

    private ActionTypeEnum() {
    }
}
