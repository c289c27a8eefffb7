/*
 * Supplies the building blocks for password-strength checks. Zero-width lookahead fragments each
 * demand a digit, an uppercase letter, a lowercase letter or a listed special character, and
 * compiled Patterns test a whole string for the same classes. A static map keyed 1 to 4 holds one
 * entry per fragment, each with a label and level 32.
 */
package com.calnelor.security.strategy.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * 密码强度正则配置
 */
public class PatternConstant {

    static Map<Integer, PatternConstant> PATTERN_MAP = new HashMap<>();

    private static final String REQUIRE_NUMBER = "(?=.*\\d)";
    private static final String REQUIRE_UPPERCASE_LETTER = "(?=.*[A-Z])";
    private static final String REQUIRE_LOWERCASE_LETTER = "(?=.*[a-z])";
    public static final String REQUIRE_SPECIAL_CHAR = "(?=.*[!@#$%^&*()_+\\-=\\[\\]\\{\\}|'\\.,<>])";

    /**
     * The same special characters as REQUIRE_SPECIAL_CHAR and CHAR_PATTERN, written without regex
     * escapes.
     */
    public static final String NON_ESCAPED_CHAR = "!@#$%^&*()_+-=[]{}|'.,<>";

    /**
     * The .* on both sides lets matches() succeed when the class occurs anywhere in the string.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile(".*\\d.*");
    public static final Pattern UPPERCASE_LETTER_PATTERN = Pattern.compile(".*[A-Z].*");
    public static final Pattern LOWERCASE_LETTER_PATTERN = Pattern.compile(".*[a-z].*");
    public static final Pattern CHAR_PATTERN = Pattern.compile(".*[!@#$%^&*()_+\\-=\\[\\]{}|'.,<>].*");

    String desc;
    String patternStr;
    Integer level;

    static {
        PATTERN_MAP.put(1, new PatternConstant("数字+", REQUIRE_NUMBER, 32));
        PATTERN_MAP.put(2, new PatternConstant("大写字母+", REQUIRE_UPPERCASE_LETTER, 32));
        PATTERN_MAP.put(3, new PatternConstant("小写字母+", REQUIRE_LOWERCASE_LETTER, 32));
        PATTERN_MAP.put(4, new PatternConstant("特殊字符+", REQUIRE_SPECIAL_CHAR, 32));
    }

    /**
     * A null flag throws NullPointerException on unboxing. A false flag, or a key outside 1 to 4,
     * gives an empty Optional: getInstance(true, 2) yields the uppercase entry, while
     * getInstance(true, 5) yields empty. The returned object is the one stored in the map, so
     * calling its setters changes it for every later caller.
     */
    public static Optional<PatternConstant> getInstance(Boolean bool, Integer index) {
        if (bool) {
            return PATTERN_MAP.containsKey(index) ? Optional.of(PATTERN_MAP.get(index)) : Optional.empty();
        }
        return Optional.empty();
    }

    public PatternConstant(String desc, String patternStr, Integer level) {
        this.desc = desc;
        this.patternStr = patternStr;
        this.level = level;
    }

    public String getDesc() {
        return desc;
    }

    public String getPatternStr() {
        return patternStr;
    }

    public Integer getLevel() {
        return level;
    }

    public void setDesc(final String desc) {
        this.desc = desc;
    }

    public void setPatternStr(final String patternStr) {
        this.patternStr = patternStr;
    }

    public void setLevel(final Integer level) {
        this.level = level;
    }
}
