/*
 * Turns spreadsheet cell text into the value a setter expects: trimmed text becomes an Integer,
 * Long or Boolean when the parameter type asks for one, and stays a trimmed String otherwise.
 */
package com.calnelor.utils.excel;

import org.apache.commons.lang3.StringUtils;

public class MyStringUtils {

    public static Object transValue(Class<?> parameterType, String value) {
        // Null, empty or whitespace-only text gives null, so callers skip the setter. Non-numeric
        // text for Integer or Long throws NumberFormatException.
        if (StringUtils.isNotBlank(value)) {
            if (parameterType == Integer.class) {
                return Integer.valueOf(value.trim());
            } else if (parameterType == Long.class) {
                return Long.valueOf(value.trim());
            } else if (parameterType == Boolean.class) {
                return Boolean.valueOf(value.trim());
            } else {
                return value.trim();
            }
        }
        return null;
    }

    public static String toString(Object obj) {
        return obj == null ? null : obj.toString();
    }
}
