/*
 * Builds a password-checking regex, a readable description and a strength level from a strategy
 * model's length bounds and four character-class flags, and merges several strategies into one
 * combined strategy. buildPwdReg opens the pattern with "^", appends a fragment from
 * PatternConstant for each required class, and then adds one bracket expression of allowed
 * characters with a {min,max} length bound. getSuitableStrategy takes the largest minimum length,
 * the smallest maximum length and the OR of each flag. It feeds the result through buildPwdReg and
 * stores the merged model as JSON in the strategy's pattern field.
 */
package com.calnelor.security.password.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.security.strategy.model.PasswordPatternStrategy;
import com.calnelor.security.strategy.model.PatternConstant;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取正则表达式
 */
public class PasswordRegBuilderUtils {

    /**
     * 数字
     */
    private static final String NUMBER_LETTER = "\\d";

    /**
     * 大写字母
     */
    private static final String UPPERCASE_LETTER = "A-Z";

    /**
     * 小写字母
     */
    private static final String LOWERCASE_LETTER = "a-z";

    /**
     * 特殊字符
     */
    private static final String SPECIAL_CHAR = "!@#$%^&*()_+\\-=\\[\\]\\{\\}|'.,<>";

    /**
     * 密码位数、组成模板
     */
    private static final String PATTERN_NAME = "密码格式为{0}到{1}位,{2}组合";

    /**
     * 生成密码校验策略
     */
    public static PasswordPatternStrategy.PatternModel buildPwdReg(PasswordPatternStrategy.StrategyModel strategyModel) {
        String patternName = PATTERN_NAME;
        StringBuilder descSb = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        // The level starts at max plus min length and then gains each matched constant's level.
        // For example, min 8 and max 32 give 40 before any class is added. An AtomicReference
        // holds it because the lambda below cannot reassign a local variable.
        AtomicReference<Integer> level = new AtomicReference<>(strategyModel.getMaxLength() + strategyModel.getMinLength());
        sb.append("^");

        // The order of this list matters: each flag is passed with its position index+1, from 1
        // for number through 4 for special. Reordering the list changes which constant a flag is
        // matched against.
        List<Boolean> list = Lists.newArrayList(strategyModel.getRequireNumber(), strategyModel.getRequireUpperCaseChar(), strategyModel.getRequireLowerCaseChar(), strategyModel.getRequireSpecialChar());

        for (int index = 0; index < list.size(); index++) {
            // An empty Optional adds nothing, so only constants that resolve add a pattern
            // fragment, a description and a level.
            Optional<PatternConstant> patternConstant = PatternConstant.getInstance(list.get(index), index + 1);
            patternConstant.ifPresent(data -> {
                sb.append(data.getPatternStr());
                descSb.append(data.getDesc());
                level.getAndAccumulate(data.getLevel(), Integer::sum);
            });
        }

        // This bracket expression limits both the allowed characters and the total length. For
        // example, min 8 and max 16 end the pattern with "[\dA-Za-z...]{8,16}".
        sb.append("[");
        sb.append(NUMBER_LETTER);
        sb.append(UPPERCASE_LETTER);
        sb.append(LOWERCASE_LETTER);
        sb.append(SPECIAL_CHAR);
        sb.append("]");
        sb.append("{");
        sb.append(strategyModel.getMinLength());
        sb.append(",");
        sb.append(strategyModel.getMaxLength());
        sb.append("}");

        Pattern pattern = Pattern.compile(sb.toString());
        String descStr = descSb.toString();
        // When no class added a description, a fixed fallback text is used. Otherwise everything
        // from the last "+" onward is cut off. If there is no "+", substringBeforeLast returns the
        // whole string.
        descStr = StringUtils.isEmpty(descStr) ? "英文字母" : StringUtils.substringBeforeLast(descStr, "+");
        // MessageFormat fills {0} with the minimum, {1} with the maximum and {2} with the
        // description. It groups numbers, so a length of 1000 would appear as "1,000".
        patternName = MessageFormat.format(patternName, strategyModel.getMinLength(), strategyModel.getMaxLength(), descStr);

        PasswordPatternStrategy.PatternModel patternModel = new PasswordPatternStrategy.PatternModel(pattern, level.get(), patternName, strategyModel);
        return patternModel;
    }

    /**
     * 获取合适的规则，取最大的最小位数和最小的最大位数，若任一要求数字等，则必须有数字
     */
    public static PasswordPatternStrategy getSuitableStrategy(Collection<PasswordPatternStrategy> passwordPatternStrategies) {
        PasswordPatternStrategy.StrategyModel finalStrategyModel = new PasswordPatternStrategy.StrategyModel();
        // The largest minimum length is chosen, and an empty collection falls back to 8. For
        // example, minimums 6 and 10 give 10.
        Optional<PasswordPatternStrategy> strategy = passwordPatternStrategies.stream().max(Comparator.comparing(item -> item.getPatternModel().getStrategyModel().getMinLength()));
        if (strategy.isPresent()) {
            finalStrategyModel.setMinLength(strategy.get().getPatternModel().getStrategyModel().getMinLength());
        } else {
            finalStrategyModel.setMinLength(8);
        }
        // The smallest maximum length is chosen, and an empty collection falls back to 32. For
        // example, maximums 20 and 16 give 16, so with the mins above the merged range is 10 to
        // 16.
        strategy = passwordPatternStrategies.stream().min(Comparator.comparing(item -> item.getPatternModel().getStrategyModel().getMaxLength()));
        if (strategy.isPresent()) {
            finalStrategyModel.setMaxLength(strategy.get().getPatternModel().getStrategyModel().getMaxLength());
        } else {
            finalStrategyModel.setMaxLength(32);
        }
        // Any single strategy requiring digits makes the merged one require digits. With an empty
        // collection, each of the four flags ends up false.
        strategy = passwordPatternStrategies.stream().filter(item -> item.getPatternModel().getStrategyModel().getRequireNumber()).findAny();
        finalStrategyModel.setRequireNumber(strategy.isPresent());
        strategy = passwordPatternStrategies.stream().filter(item -> item.getPatternModel().getStrategyModel().getRequireLowerCaseChar()).findAny();
        finalStrategyModel.setRequireLowerCaseChar(strategy.isPresent());
        strategy = passwordPatternStrategies.stream().filter(item -> item.getPatternModel().getStrategyModel().getRequireUpperCaseChar()).findAny();
        finalStrategyModel.setRequireUpperCaseChar(strategy.isPresent());
        strategy = passwordPatternStrategies.stream().filter(item -> item.getPatternModel().getStrategyModel().getRequireSpecialChar()).findAny();
        finalStrategyModel.setRequireSpecialChar(strategy.isPresent());

        PasswordPatternStrategy.PatternModel patternModel = buildPwdReg(finalStrategyModel);
        PasswordPatternStrategy passwordPatternStrategy = new PasswordPatternStrategy();
        passwordPatternStrategy.setPatternModel(patternModel);
        // The pattern field receives the merged StrategyModel serialized as JSON, not the regex
        // text.
        passwordPatternStrategy.setPattern(JSONObject.toJSONString(patternModel.getStrategyModel()));
        return passwordPatternStrategy;
    }

}
