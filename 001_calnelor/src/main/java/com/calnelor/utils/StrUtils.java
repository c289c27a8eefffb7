package com.calnelor.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StrUtils {

    private static final Pattern ZH = Pattern.compile("[\\u4e00-\\u9fa5\\u3000-\\u303f\\uff00-\\uffef]+");

    private StrUtils() {
    }

    /**
     * The runs of Chinese text in {@code text}, joined with {@code separator}; null when there are none.
     */
    public static String matcherZh(String text, String separator) {
        if (text == null) {
            return null;
        }
        Matcher matcher = ZH.matcher(text);
        List<String> parts = new ArrayList<>();
        while (matcher.find()) {
            parts.add(matcher.group());
        }
        return parts.isEmpty() ? null : String.join(separator, parts);
    }
}
