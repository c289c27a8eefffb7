/*
 * Holds the names of deployment environments as public string constants, with no state or
 * behaviour.
 */
package com.calnelor.constants;

/**
 * 环境
 *
 */

public class EnvConstants {

    /**
     * fat环境
     */
    public static final String FAT = "fat";

    /**
     * Development environment name.
     */
    public static final String DEV = "dev";

    /**
     * sit环境
     */
    public static final String SIT = "sit";

    /**
     * demo演示环境
     */
    public static final String DEMO = "demo";

    /**
     * 正式环境
     */
    public static final String PROD = "prod";

    /**
     * 其它
     */
    public static final String DEFAULT = "default";

    /**
     * uat环境
     */
    public static final String UAT = "uat";

    /**
     * Test environment name, kept apart from the fat, sit and uat values.
     */
    public static final String TEST = "test";

}
