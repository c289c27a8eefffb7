package com.calnelor.utils;

/**
 * String helpers under this package's name: those of commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
