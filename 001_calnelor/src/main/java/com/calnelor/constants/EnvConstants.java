/*
 * Profile names for the environments, used as string constants, for example when matching active
 * Spring profiles.
 */
package com.calnelor.constants;

/**
 * envConstants
 **/
public interface EnvConstants {
   //环境
    String FAT = "fat";
    String DEV = "dev";
    String SIT = "sit";
    String DEMO = "demo";
    String PROD = "prod";
    String DEFAULT = "default";
    String PERFORMANCE = "performance";
    String UAT = "uat";
    String TEST = "test";
    String CRC = "crc";
    String LPT = "lpt";

}
