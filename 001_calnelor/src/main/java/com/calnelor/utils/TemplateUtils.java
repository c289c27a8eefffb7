/*
 * Holds a single public constant whose value is the string template.
 */
package com.calnelor.utils;

public class TemplateUtils {
    public static final String TEMPLATE = "template";
}
