/*
 * Holds a password-format policy whose pattern field carries JSON text, which parseDetail turns
 * into a compiled rule. parseDetail passes that text to findPattern. findPattern parses it into a
 * StrategyModel of length limits and character-class flags and hands that to
 * PasswordRegBuilderUtils to build a PatternModel (regex, level, description). It then attaches
 * the StrategyModel back onto the result. minLength, maxLength and compareTo all read through
 * patternModel, so parseDetail must have run and produced a non-null model before they are called.
 */
package com.calnelor.security.strategy.model;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.calnelor.config.SpringContextHolder;
import com.calnelor.security.password.utils.PasswordRegBuilderUtils;
import com.calnelor.security.strategy.service.StrategyService;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 密码格式安全策略 可以展开为密码长度的限制
 *
 * @see #patternModel
 * 密码正则的限制
 * @see #pattern
 * 录入格式说明
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@SuppressWarnings("common-java:DuplicatedBlocks")
public class PasswordPatternStrategy implements Strategy<PasswordPatternStrategy>, Comparable<PasswordPatternStrategy> {

    private static final Logger log = LoggerFactory.getLogger(PasswordPatternStrategy.class);

    public static final Map<String, Pair<Integer, Pattern>> PATTERN_MAP = new ConcurrentHashMap<>();
    /**
     * 密码格式，示例
     */
    private String pattern;
    /**
     * pattern的封装
     */
    private PatternModel patternModel;
    /**
     * 消息提示内容
     */
    @JsonIgnore
    private String message;

    /**
     * 是否启用
     */
    private Boolean enabled;

    @Override
    public String getName() {
        // The name is the simple class name, so every instance of this type reports the same
        // identifier, "PasswordPatternStrategy".
        return PasswordPatternStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "密码格式安全策略";
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Boxes into the Boolean field; until this setter or deserialization sets it, getEnabled()
        // returns null.
        this.enabled = enabled;
    }

    @Override
    public PasswordPatternStrategy parseDetail() {
        // Replaces patternModel on every call. With a null pattern, findPattern falls back to the
        // configured strategy's pattern, and it may return null, which leaves patternModel null.
        PatternModel patternModel = findPattern(this.pattern);
        this.setPatternModel(patternModel);
        return this;
    }

    /**
     * 构造PatternModel
     * <p>
     * patternValue为null时取已配置的PasswordPatternStrategy的pattern
     */
    public static PatternModel findPattern(String patternValue) {
        PatternModel patternModel;
        // A null argument means "use the configured policy": the StrategyService bean is fetched
        // from the Spring context, and the first PasswordPatternStrategy in allStrategies()
        // supplies the pattern. If none is found, patternValue stays null.
        if (Objects.isNull(patternValue)) {
            final StrategyService strategyService = SpringContextHolder.getBean(StrategyService.class);
            PasswordPatternStrategy strategy = (PasswordPatternStrategy) strategyService.allStrategies().stream()
                    .filter(item -> item instanceof PasswordPatternStrategy)
                    .findFirst().orElse(null);
            if (!Objects.isNull(strategy)) {
                patternValue = strategy.getPattern();
            }
        }

        // The text must be a JSON object whose keys match StrategyModel's properties, e.g.
        // {"minLength":10,"requireNumber":true}; text that is not valid JSON makes fastjson throw
        // rather than return null.
        if (!Objects.isNull(patternValue)) {
            StrategyModel strategyModel = JSONObject.toJavaObject(JSONObject.parseObject(patternValue),
                    StrategyModel.class);
            // If conversion yields null, Assert.notNull throws IllegalArgumentException with this
            // message instead of passing null to the regex builder.
            Assert.notNull(strategyModel, "密码策略不能为null");
            // buildPwdReg produces the regex, level and description. The StrategyModel is attached
            // afterwards so minLength() and maxLength() can later read the raw limits from the
            // same PatternModel.
            patternModel = PasswordRegBuilderUtils.buildPwdReg(strategyModel);
            patternModel.setStrategyModel(strategyModel);
            return patternModel;
        }
        // Reached only when neither the argument nor a configured strategy supplied a pattern;
        // parseDetail then stores this null as its patternModel.
        return null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @SuppressWarnings("java:S1170")
    @JsonIgnore
    public int minLength() {
        // Unboxes the Integer limit, so patternModel, its StrategyModel and the limit itself must
        // all be non-null. After findPattern the StrategyModel is always attached.
        int minLength = this.patternModel.getStrategyModel().getMinLength();
        return minLength;
    }

    @JsonIgnore
    public int maxLength() {
        // Same preconditions as minLength(); with a StrategyModel built from defaults this returns
        // 32.
        int maxLength = this.patternModel.getStrategyModel().getMaxLength();
        return maxLength;
    }

    /**
     * 可以按照密码安全级别降序
     */
    @Override
    public int compareTo(@NotNull PasswordPatternStrategy o) {
        // The arguments are swapped relative to ascending order, so the higher level sorts first.
        // If this has level 3 and o has level 1, Integer.compare(1, 3) is negative and this comes
        // first. Both patternModels and their levels must be non-null.
        return Integer.compare(o.getPatternModel().level, this.getPatternModel().level);
    }

    @Override
    public String toString() {
        return "PasswordPatternStrategy(pattern=" + this.getPattern() + ", patternModel=" + this.getPatternModel() + ", message=" + this.getMessage() + ", enabled=" + this.getEnabled() + ")";
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setPatternModel(PatternModel patternModel) {
        this.patternModel = patternModel;
    }

    public String getPattern() {
        return this.pattern;
    }

    public PatternModel getPatternModel() {
        return this.patternModel;
    }

    /**
     * Returns the boxed flag, which is null until set; the interface's default isEnabled() is not
     * overridden in this class and does not read this field.
     */
    public Boolean getEnabled() {
        return this.enabled;
    }

    /**
     * 一组关于密码策略的配置模型
     */
    public static class StrategyModel {

        private Integer minLength;
        private Integer maxLength;
        private Boolean requireUpperCaseChar;
        private Boolean requireLowerCaseChar;
        private Boolean requireNumber;
        private Boolean requireSpecialChar;

        /**
         * These default methods are the single source of defaults for both the no-arg constructor
         * and StrategyModelBuilder.build(), so changing a value here changes both paths.
         */
        private static Integer defaultMinLength() {
            return 8;
        }

        private static Integer defaultMaxLength() {
            return 32;
        }

        private static Boolean defaultRequireUpperCaseChar() {
            return false;
        }

        private static Boolean defaultRequireLowerCaseChar() {
            return false;
        }

        private static Boolean defaultRequireNumber() {
            return false;
        }

        private static Boolean defaultRequireSpecialChar() {
            return false;
        }

        public static StrategyModelBuilder builder() {
            return new StrategyModelBuilder();
        }

        /**
         * Seeds every field from the default methods: a length of 8 to 32 characters and no
         * character class required.
         */
        public StrategyModel() {
            minLength = StrategyModel.defaultMinLength();
            maxLength = StrategyModel.defaultMaxLength();
            requireUpperCaseChar = StrategyModel.defaultRequireUpperCaseChar();
            requireLowerCaseChar = StrategyModel.defaultRequireLowerCaseChar();
            requireNumber = StrategyModel.defaultRequireNumber();
            requireSpecialChar = StrategyModel.defaultRequireSpecialChar();
        }

        /**
         * Stores the arguments exactly as given, nulls included, and does not relate minLength to
         * maxLength.
         */
        public StrategyModel(Integer minLength, Integer maxLength, Boolean requireUpperCaseChar, Boolean requireLowerCaseChar, Boolean requireNumber, Boolean requireSpecialChar) {
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.requireUpperCaseChar = requireUpperCaseChar;
            this.requireLowerCaseChar = requireLowerCaseChar;
            this.requireNumber = requireNumber;
            this.requireSpecialChar = requireSpecialChar;
        }

        public void setMinLength(Integer minLength) {
            this.minLength = minLength;
        }

        public void setMaxLength(Integer maxLength) {
            this.maxLength = maxLength;
        }

        public void setRequireUpperCaseChar(Boolean requireUpperCaseChar) {
            this.requireUpperCaseChar = requireUpperCaseChar;
        }

        public void setRequireLowerCaseChar(Boolean requireLowerCaseChar) {
            this.requireLowerCaseChar = requireLowerCaseChar;
        }

        public void setRequireNumber(Boolean requireNumber) {
            this.requireNumber = requireNumber;
        }

        public void setRequireSpecialChar(Boolean requireSpecialChar) {
            this.requireSpecialChar = requireSpecialChar;
        }

        public Integer getMinLength() {
            return this.minLength;
        }

        public Integer getMaxLength() {
            return this.maxLength;
        }

        public Boolean getRequireUpperCaseChar() {
            return this.requireUpperCaseChar;
        }

        public Boolean getRequireLowerCaseChar() {
            return this.requireLowerCaseChar;
        }

        public Boolean getRequireNumber() {
            return this.requireNumber;
        }

        public Boolean getRequireSpecialChar() {
            return this.requireSpecialChar;
        }

        @SuppressWarnings({"CyclomaticComplexity", "java:S3776", "java:S6539"})
        public static class StrategyModelBuilder {
            // Each value has a paired Set flag so build() can tell "never called" from "called
            // with null"; only the first falls back to the default.
            private boolean minLengthSet;
            private Integer minLengthValue;
            private boolean maxLengthSet;
            private Integer maxLengthValue;
            private boolean requireUpperCaseCharSet;
            private Boolean requireUpperCaseCharValue;
            private boolean requireLowerCaseCharSet;
            private Boolean requireLowerCaseCharValue;
            private boolean requireNumberSet;
            private Boolean requireNumberValue;
            private boolean requireSpecialCharSet;
            private Boolean requireSpecialCharValue;

            StrategyModelBuilder() {
            }

            public StrategyModelBuilder minLength(Integer minLength) {
                this.minLengthValue = minLength;
                this.minLengthSet = true;
                return this;
            }

            public StrategyModelBuilder maxLength(Integer maxLength) {
                this.maxLengthValue = maxLength;
                this.maxLengthSet = true;
                return this;
            }

            public StrategyModelBuilder requireUpperCaseChar(Boolean requireUpperCaseChar) {
                this.requireUpperCaseCharValue = requireUpperCaseChar;
                this.requireUpperCaseCharSet = true;
                return this;
            }

            public StrategyModelBuilder requireLowerCaseChar(Boolean requireLowerCaseChar) {
                this.requireLowerCaseCharValue = requireLowerCaseChar;
                this.requireLowerCaseCharSet = true;
                return this;
            }

            public StrategyModelBuilder requireNumber(Boolean requireNumber) {
                this.requireNumberValue = requireNumber;
                this.requireNumberSet = true;
                return this;
            }

            public StrategyModelBuilder requireSpecialChar(Boolean requireSpecialChar) {
                this.requireSpecialCharValue = requireSpecialChar;
                this.requireSpecialCharSet = true;
                return this;
            }

            // Example: builder().minLength(12).requireNumber(true).build() gives minLength 12,
            // maxLength 32, requireNumber true and the other flags false. By contrast,
            // builder().minLength(null).build() keeps minLength null.
            public StrategyModel build() {
                Integer minLengthValue = this.minLengthValue;
                if (!this.minLengthSet) {
                    minLengthValue = StrategyModel.defaultMinLength();
                }
                Integer maxLengthValue = this.maxLengthValue;
                if (!this.maxLengthSet) {
                    maxLengthValue = StrategyModel.defaultMaxLength();
                }
                Boolean requireUpperCaseCharValue = this.requireUpperCaseCharValue;
                if (!this.requireUpperCaseCharSet) {
                    requireUpperCaseCharValue = StrategyModel.defaultRequireUpperCaseChar();
                }
                Boolean requireLowerCaseCharValue = this.requireLowerCaseCharValue;
                if (!this.requireLowerCaseCharSet) {
                    requireLowerCaseCharValue = StrategyModel.defaultRequireLowerCaseChar();
                }
                Boolean requireNumberValue = this.requireNumberValue;
                if (!this.requireNumberSet) {
                    requireNumberValue = StrategyModel.defaultRequireNumber();
                }
                Boolean requireSpecialCharValue = this.requireSpecialCharValue;
                if (!this.requireSpecialCharSet) {
                    requireSpecialCharValue = StrategyModel.defaultRequireSpecialChar();
                }

                return new StrategyModel(minLengthValue, maxLengthValue, requireUpperCaseCharValue, requireLowerCaseCharValue, requireNumberValue, requireSpecialCharValue);
            }

            @Override
            public String toString() {
                return "PasswordPatternStrategy.StrategyModel.StrategyModelBuilder(minLength$value=" + this.minLengthValue + ", maxLength$value=" + this.maxLengthValue + ", requireUpperCaseChar$value=" + this.requireUpperCaseCharValue + ", requireLowerCaseChar$value=" + this.requireLowerCaseCharValue + ", requireNumber$value=" + this.requireNumberValue + ", requireSpecialChar$value=" + this.requireSpecialCharValue + ")";
            }
        }
    }

    /**
     * Holds the result of PasswordRegBuilderUtils.buildPwdReg: a compiled Pattern, the level that
     * PasswordPatternStrategy.compareTo orders by, and a description. findPattern sets
     * strategyModel afterwards.
     */
    public static class PatternModel {

        private Pattern pattern;

        private Integer level;

        private String patternDesc;
        /**
         * 冗余
         */
        private StrategyModel strategyModel;

        public static PatternModelBuilder builder() {
            return new PatternModelBuilder();
        }

        @Override
        public String toString() {
            return "PasswordPatternStrategy.PatternModel(pattern=" + this.getPattern() + ", level=" + this.getLevel() + ", patternDesc=" + this.getPatternDesc() + ", strategyModel=" + this.getStrategyModel() + ")";
        }

        public PatternModel() {
        }

        public PatternModel(Pattern pattern, Integer level, String patternDesc, StrategyModel strategyModel) {
            this.pattern = pattern;
            this.level = level;
            this.patternDesc = patternDesc;
            this.strategyModel = strategyModel;
        }

        public void setPattern(Pattern pattern) {
            this.pattern = pattern;
        }

        public void setLevel(Integer level) {
            this.level = level;
        }

        public void setPatternDesc(String patternDesc) {
            this.patternDesc = patternDesc;
        }

        public void setStrategyModel(StrategyModel strategyModel) {
            this.strategyModel = strategyModel;
        }

        public Pattern getPattern() {
            return this.pattern;
        }

        public Integer getLevel() {
            return this.level;
        }

        public String getPatternDesc() {
            return this.patternDesc;
        }

        public StrategyModel getStrategyModel() {
            return this.strategyModel;
        }

        /**
         * A plain builder with no defaults: any field left unset stays null in the built
         * PatternModel.
         */
        public static class PatternModelBuilder {
            private Pattern pattern;
            private Integer level;
            private String patternDesc;
            private StrategyModel strategyModel;

            PatternModelBuilder() {
            }

            public PatternModelBuilder pattern(Pattern pattern) {
                this.pattern = pattern;
                return this;
            }

            public PatternModelBuilder level(Integer level) {
                this.level = level;
                return this;
            }

            public PatternModelBuilder patternDesc(String patternDesc) {
                this.patternDesc = patternDesc;
                return this;
            }

            public PatternModelBuilder strategyModel(StrategyModel strategyModel) {
                this.strategyModel = strategyModel;
                return this;
            }

            public PatternModel build() {
                return new PatternModel(this.pattern, this.level, this.patternDesc, this.strategyModel);
            }

            @Override
            public String toString() {
                return "PasswordPatternStrategy.PatternModel.PatternModelBuilder(pattern=" + this.pattern + ", level=" + this.level + ", patternDesc=" + this.patternDesc + ", strategyModel=" + this.strategyModel + ")";
            }
        }
    }
}
