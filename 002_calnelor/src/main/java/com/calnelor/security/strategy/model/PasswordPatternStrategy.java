/*
 * Holds the password format rules as a JSON string (pattern), which parseDetail turns into a
 * PatternModel holding a compiled regex, a level and a description built by
 * PasswordRegBuilderUtils. When no pattern is given, findPattern falls back to the first
 * PasswordPatternStrategy known to StrategyService, which it gets from the Spring context.
 * StrategyModel is the parsed rule set: length bounds and which character classes are required.
 * minLength, maxLength and compareTo all read through patternModel, so parseDetail must have run
 * before they are called.
 */
package com.calnelor.security.strategy.model;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.calnelor.config.SpringContextHolder;
import com.calnelor.security.password.utils.PasswordRegBuilderUtils;
import com.calnelor.security.strategy.service.StrategyService;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
@Setter
@Getter
public class PasswordPatternStrategy implements Strategy<PasswordPatternStrategy>, Comparable<PasswordPatternStrategy> {
    private static final Logger log = LoggerFactory.getLogger(PasswordPatternStrategy.class);

    public static final Map<String, Pair<Integer, Pattern>> PATTERN_MAP = new ConcurrentHashMap<>();

    /**
     * The name is the simple class name, so every instance reports the same name.
     */
    @Override
    public String getName() {
        return PasswordPatternStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "密码格式安全策略";
    }

    /**
     * Boxes the primitive into the nullable field; the field stays null when deserialized JSON
     * leaves it out, and NON_NULL then omits it from output.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * JSON whose keys match the StrategyModel fields; findPattern parses it.
     */
    @ApiModelProperty(value = "密码规则", example = "密码格式8到32位，英文+数字组合 {\\\"maxLength\\\":32,\\\"minLength\\\":6,\\\"requireLowerCaseChar\\\":true,\\\"requireNumber\\\":true,\\\"requireSpecialChar\\\":false,\\\"requireUpperCaseChar\\\":false}")
    private String pattern;
    /**
     * Derived state, set by parseDetail from pattern rather than read from input.
     */
    private PatternModel patternModel;
    /**
     * 提示信息
     */
    @JsonIgnore
    private String message;
    /**
     * Excluded from JSON output while it is null, because of the class-level NON_NULL rule.
     */
    private Boolean enabled;

    /**
     * Defaults are lengths 8 to 32 and no required character classes. The no-arg constructor sets
     * the same values, so keys missing from the JSON keep them. For example,
     * {"minLength":6,"requireNumber":true} gives lengths 6 to 32 with only digits required.
     */
    @Builder(builderClassName = "StrategyModelBuilder")
    public static class StrategyModel {
        @Builder.Default
        private Integer minLength = 8;
        @Builder.Default
        private Integer maxLength = 32;
        @Builder.Default
        private Boolean requireUpperCaseChar = false;
        @Builder.Default
        private Boolean requireLowerCaseChar = false;
        @Builder.Default
        private Boolean requireNumber = false;
        @Builder.Default
        private Boolean requireSpecialChar = false;

        public void setMinLength(final Integer minLength) {
            this.minLength = minLength;
        }

        public void setMaxLength(final Integer maxLength) {
            this.maxLength = maxLength;
        }

        public void setRequireUpperCaseChar(final Boolean requireUpperCaseChar) {
            this.requireUpperCaseChar = requireUpperCaseChar;
        }

        public void setRequireLowerCaseChar(final Boolean requireLowerCaseChar) {
            this.requireLowerCaseChar = requireLowerCaseChar;
        }

        public void setRequireNumber(final Boolean requireNumber) {
            this.requireNumber = requireNumber;
        }

        public void setRequireSpecialChar(final Boolean requireSpecialChar) {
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

        /**
         * Used when the parsed JSON is converted into this type; the setters below then overwrite
         * only the keys that are present.
         */
        public StrategyModel() {
            this.minLength = 8;
            this.maxLength = 32;
            this.requireUpperCaseChar = false;
            this.requireLowerCaseChar = false;
            this.requireNumber = false;
            this.requireSpecialChar = false;
        }

        public StrategyModel(final Integer minLength, final Integer maxLength, final Boolean requireUpperCaseChar, final Boolean requireLowerCaseChar, final Boolean requireNumber, final Boolean requireSpecialChar) {
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.requireUpperCaseChar = requireUpperCaseChar;
            this.requireLowerCaseChar = requireLowerCaseChar;
            this.requireNumber = requireNumber;
            this.requireSpecialChar = requireSpecialChar;
        }
    }

    /**
     * Mutates this instance and returns it. A null pattern triggers the fallback lookup in
     * findPattern, and the result may leave patternModel null.
     */
    @Override
    public PasswordPatternStrategy parseDetail() {

        PatternModel patternModel = findPattern(pattern);
        setPatternModel(patternModel);

        return this;
    }

    public static PatternModel findPattern(String patternValue) {
        // With no value given, the rules of the first PasswordPatternStrategy returned by
        // allStrategies are used. If none exists, or its pattern is also null, the method returns
        // null.
        if (patternValue == null) {
            StrategyService strategyService = SpringContextHolder.getBean(StrategyService.class);

            PasswordPatternStrategy strategy = (PasswordPatternStrategy) strategyService.allStrategies().stream().filter(s ->
                    (s instanceof PasswordPatternStrategy)).findFirst().orElse(null);
            if (strategy != null) {
                patternValue = strategy.getPattern();
            }
        }
        if (patternValue != null) {
            // Parses the text to a JSON object and then maps it onto StrategyModel; the assertion
            // throws IllegalArgumentException with the given message when the mapping yields null.
            StrategyModel strategyModel = JSONObject.toJavaObject( JSONObject.parseObject(patternValue),StrategyModel.class);
            Assert.notNull(strategyModel, "密码策略不能为null");

            // The rule set is attached to the built model so minLength and maxLength can read the
            // configured bounds later.
            PatternModel patternModel = PasswordRegBuilderUtils.buildPwdReg(strategyModel);
            patternModel.setStrategyModel(strategyModel);
            return patternModel;
        }
        return null;
    }


    @Builder
    public static class PatternModel {
        private Pattern pattern;
        private Integer level;
        private String patternDesc;
        private StrategyModel strategyModel;

        @Override
        public String toString() {
            return "PasswordPatternStrategy.PatternModel(pattern=" + this.getPattern() + ", level=" + this.getLevel() + ", patternDesc=" + this.getPatternDesc() + ", strategyModel=" + this.getStrategyModel() + ")";
        }

        public void setPattern(final Pattern pattern) {
            this.pattern = pattern;
        }

        public void setLevel(final Integer level) {
            this.level = level;
        }

        public void setPatternDesc(final String patternDesc) {
            this.patternDesc = patternDesc;
        }

        public void setStrategyModel(final StrategyModel strategyModel) {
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

        public PatternModel() {
        }

        public PatternModel(final Pattern pattern, final Integer level, final String patternDesc, final StrategyModel strategyModel) {
            this.pattern = pattern;
            this.level = level;
            this.patternDesc = patternDesc;
            this.strategyModel = strategyModel;
        }
    }

    @JsonIgnore
    public int minLength() {
        return patternModel.getStrategyModel().getMinLength();
    }

    @JsonIgnore
    public int maxLength() {
        return patternModel.getStrategyModel().getMaxLength();
    }

    @Override
    public int compareTo(@NotNull PasswordPatternStrategy o) {
        // 从高到底顺序
        return Integer.compare(o.getPatternModel().level, this.getPatternModel().level);
    }

}
