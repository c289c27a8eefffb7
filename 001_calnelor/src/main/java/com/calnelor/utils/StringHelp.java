package com.calnelor.utils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for parentIds paths such as "42#57/".
 */
public final class StringHelp {

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private StringHelp() {
    }

    /**
     * The node ids of a parentIds path, in path order ("42#57/" gives 42, 57).
     */
    public static Set<Long> findNodeIdsByParentIds(String parentIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (parentIds == null) {
            return ids;
        }
        Matcher matcher = NUMBER.matcher(parentIds);
        while (matcher.find()) {
            ids.add(Long.valueOf(matcher.group()));
        }
        return ids;
    }

    /**
     * How often {@code part} occurs in {@code text}.
     */
    public static int getCount(String text, String part) {
        return StringUtils.countMatches(text, part);
    }
}
