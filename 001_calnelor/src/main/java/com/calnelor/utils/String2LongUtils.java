/*
 * Parses a decimal string into a Long, turning null or empty input into an
 * IllegalArgumentException with the caller's message.
 */
package com.calnelor.utils;

import org.apache.commons.lang3.StringUtils;

public class String2LongUtils {

    public static Long str2Long(String str, String msg){
        if (StringUtils.isEmpty(str)) {
            throw new IllegalArgumentException(msg);
        }
        Long res ;
        try {
            res = Long.valueOf(str);
        } catch (Exception e) {
            throw new IllegalArgumentException(msg);
        }
        return res;
    }

}
