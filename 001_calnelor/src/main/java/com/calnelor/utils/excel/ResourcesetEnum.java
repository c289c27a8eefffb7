package com.calnelor.utils.excel;

/**
 * Columns of the resource set sheet: header title and the field of ResourcesetExtendDto it fills.
 */
public enum ResourcesetEnum {
    RESOURCESET_ID("功能集ID", "resourcesetId"),
    APP_ID("应用ID", "appId"),
    RESOURCESET_CODE("功能集代码", "resourcesetCode"),
    RESOURCESET_NAME("功能集名称", "resourcesetName"),
    RESOURCESET_DESC("功能集描述", "resourcesetDesc"),
    STATUS("状态", "status"),
    REL_RESOURCE_INDEX("关联资源码序号", "relResourceIndex"),
    REASON("失败原因", "reason"),
    ;

    private final String title;
    private final String fieldName;

    ResourcesetEnum(String title, String fieldName) {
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
    public static ResourcesetEnum getItemByTitle(String title) {
        return TitleSheets.itemByTitle(values(), ResourcesetEnum::getTitle, title);
    }
}
