package com.calnelor.business.enums;

/**
 * The user source types under this package's name; the constants are those of
 * {@link com.calnelor.enums.SourceTypeEnum}.
 */
public final class SourceTypeEnum {
    public static final com.calnelor.enums.SourceTypeEnum INTERNAL = com.calnelor.enums.SourceTypeEnum.INTERNAL;
    public static final com.calnelor.enums.SourceTypeEnum EXTERNAL = com.calnelor.enums.SourceTypeEnum.EXTERNAL;

    private SourceTypeEnum() {
    }
}
