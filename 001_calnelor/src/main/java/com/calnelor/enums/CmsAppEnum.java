package com.calnelor.enums;

/**
 * Apps that query tenant companies: the key is the source sent by the caller, the desc its name.
 */
public enum CmsAppEnum {
    P40("p40", "P40"),
    P40_CRC("p40-crc", "P40华润"),
    P40_YANGO("p40-yango", "P40阳光城"),
    UC_PORTAL("uc-portal", "用户中心门户");

    private final String key;
    private final String desc;

    CmsAppEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }
}
