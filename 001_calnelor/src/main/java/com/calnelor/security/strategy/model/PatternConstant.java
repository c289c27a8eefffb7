/*
 * Supplies regex fragments and full-match patterns for the four character classes a password may
 * be required to contain. The lookahead fragments are zero-width, so several can be concatenated
 * to demand all of them at once: (?=.*\d)(?=.*[A-Z]) needs both a digit and an uppercase letter.
 * getInstance looks up one fragment by index from the static PATTERN_MAP, where indexes 1 to 4
 * each map to an entry at level 32.
 */
package com.calnelor.security.strategy.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * 密码格式的正则常量
 */
@SuppressWarnings("java:S2223")
public class PatternConstant {
    /**
     * Filled once by the static block below, with keys 1 (digit), 2 (uppercase), 3 (lowercase) and
     * 4 (special character); the map is mutable and visible across the package.
     */
    static Map<Integer, PatternConstant> PATTERN_MAP = new HashMap<>();

    private static final String REQUIRE_NUMBER = "(?=.*\\d)";
    private static final String REQUIRE_UPPERCASE_LETTER = "(?=.*[A-Z])";
    private static final String REQUIRE_LOWERCASE_LETTER = "(?=.*[a-z])";
    //含有的特殊字符
    public static final String REQUIRE_SPECIAL_CHAR = "(?=.*[!@#$%^&*()_+\\-=\\[\\]\\{\\}|'\\.,<>])";
    //非转义特殊字符
    public static final String NON_ESCAPED_CHAR = "!@#$%^&*()_+-=[]{}|'.,<>";

    /**
     * Each pattern wraps its class in .* on both sides, so Matcher.matches() succeeds when one
     * such character appears anywhere. CHAR_PATTERN accepts the same characters as
     * NON_ESCAPED_CHAR and REQUIRE_SPECIAL_CHAR.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile(".*\\d.*");
    public static final Pattern UPPERCASE_LETTER_PATTERN = Pattern.compile(".*[A-Z].*");
    public static final Pattern LOWERCASE_LETTER_PATTERN = Pattern.compile(".*[a-z].*");
    public static final Pattern CHAR_PATTERN = Pattern.compile(".*[!@#$%^&*()_+\\-=\\[\\]{}|'.,<>].*");

    static {
        PATTERN_MAP.put(1, new PatternConstant("数字+", REQUIRE_NUMBER, 32));
        PATTERN_MAP.put(2, new PatternConstant("大写字母+", REQUIRE_UPPERCASE_LETTER, 32));
        PATTERN_MAP.put(3, new PatternConstant("小写字母+", REQUIRE_LOWERCASE_LETTER, 32));
        PATTERN_MAP.put(4, new PatternConstant("特殊字符+", REQUIRE_SPECIAL_CHAR, 32));
    }


    /**
     * 密码正则策略的描述
     */
    String desc;
    /**
     * 正则表达式
     */
    String patternStr;

    /**
     * 等级
     */
    Integer level;

    /**
     * 索引的方式获取
     */
    public static Optional<PatternConstant> getInstance(Boolean defaultMode, Integer index) {
        // defaultMode is unboxed, so passing null throws. Passing false, or an index outside 1 to
        // 4, yields an empty Optional.
        if (defaultMode) {
            if (PATTERN_MAP.containsKey(index)) {
                return Optional.of(PATTERN_MAP.get(index));
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }


    /**
     * 使用原始值来构造当前值
     */
    public PatternConstant(String desc, String patternStr, Integer level) {
        this.desc = desc;
        this.patternStr = patternStr;
        this.level = level;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getPatternStr() {
        return this.patternStr;
    }

    public Integer getLevel() {
        return this.level;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPatternStr(String patternStr) {
        this.patternStr = patternStr;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
