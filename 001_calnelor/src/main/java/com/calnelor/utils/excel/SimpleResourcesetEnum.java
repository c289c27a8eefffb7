package com.calnelor.utils.excel;

/**
 * Columns of the resource set sheet of a service package file: header title and the field of ResourcesetExtendDto it fills.
 */
public enum SimpleResourcesetEnum {
    RESOURCESET_ID("功能集ID", "resourcesetId"),
    APP_ID("应用ID", "appId"),
    RESOURCESET_CODE("功能集代码", "resourcesetCode"),
    RESOURCESET_NAME("功能集名称", "resourcesetName"),
    REL_SERVICE_PACKAGE_INDEX("关联服务包序号", "relResourceIndex"),
    REASON("失败原因", "reason"),
    ;

    private final String title;
    private final String fieldName;

    SimpleResourcesetEnum(String title, String fieldName) {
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
    public static SimpleResourcesetEnum getItemByTitle(String title) {
        return TitleSheets.itemByTitle(values(), SimpleResourcesetEnum::getTitle, title);
    }
}
