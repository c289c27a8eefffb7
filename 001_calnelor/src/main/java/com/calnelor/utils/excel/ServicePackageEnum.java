package com.calnelor.utils.excel;

/**
 * Columns of the service package sheet: header title and the field of ServicePackageExtendDto it fills.
 */
public enum ServicePackageEnum {
    SERVICE_PACKAGE_ID("服务包ID", "servicePackageId"),
    APP_ID("应用ID", "appId"),
    SERVICE_PACKAGE_CODE("服务包代码", "servicePackageCode"),
    SERVICE_PACKAGE_NAME("服务包名称", "servicePackageName"),
    SERVICE_PACKAGE_DESC("服务包描述", "servicePackageDesc"),
    STATUS("状态", "status"),
    REASON("失败原因", "reason"),
    ;

    private final String title;
    private final String fieldName;

    ServicePackageEnum(String title, String fieldName) {
        this.title = title;
        this.fieldName = fieldName;
    }

    public String getTitle() {
        return title;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The column with header {@code title} (ignoring surrounding blanks), or null.
     */
    public static ServicePackageEnum getItemByTitle(String title) {
        return TitleSheets.itemByTitle(values(), ServicePackageEnum::getTitle, title);
    }
}
