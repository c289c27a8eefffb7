/*
 * Builds password validation regexes from rule settings. buildPwdReg turns one rule set into a
 * compiled pattern, a strength level and a readable description. getSuitableStrategy merges
 * several strategies into the strictest combination: the largest minimum length, the smallest
 * maximum length and every character class any of them requires. It then runs the result through
 * buildPwdReg.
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

public class PasswordRegBuilderUtils {

    private static final String NUMBER_LETTER = "\\d";
    private static final String UPPERCASE_LETTER = "A-Z";
    private static final String LOWERCASE_LETTER = "a-z";
    /**
     * Escaped for use inside a character class, so the hyphen and brackets are literal characters
     * rather than a range or class delimiters.
     */
    private static final String SPECIAL_CHAR = "!@#$%^&*()_+\\-=\\[\\]\\{\\}|'.,<>";

    private static final String PATTERN_NAME = "密码格式为{0}到{1}位,{2}组合";


    public static PasswordPatternStrategy.PatternModel buildPwdReg(PasswordPatternStrategy.StrategyModel strategyModel) {
        String patternName = PATTERN_NAME;

        StringBuilder descSb = new StringBuilder("");
        StringBuilder sb = new StringBuilder();
        // The strength level starts at max plus min length and gains each required class's level.
        // For 8 to 32 it starts at 40. AtomicReference lets the lambda below update it.
        AtomicReference<Integer> level = new AtomicReference<>(strategyModel.getMaxLength() + strategyModel.getMinLength());
        sb.append("^");
        List<Boolean> list = Lists.newArrayList(strategyModel.getRequireNumber(), strategyModel.getRequireUpperCaseChar(), strategyModel.getRequireLowerCaseChar(), strategyModel.getRequireSpecialChar());

        for (int index = 0; index < list.size(); index++) {
            // The flag and index + 1 select a PatternConstant, with 1 for numbers, 2 for
            // upper-case, 3 for lower-case and 4 for special characters, following the list order.
            // When one is present, its fragment, description and level are added.
            Optional<PatternConstant> patternConstant = PatternConstant.getInstance(list.get(index), index + 1);
            patternConstant.ifPresent(data -> {
                sb.append(data.getPatternStr());
                descSb.append(data.getDesc());
                level.getAndAccumulate(data.getLevel(), (a, b) -> a + b);
            });
        }
        // After the per-class fragments, a single character class of digits, letters and the
        // listed specials must repeat between the minimum and maximum length.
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
        // With no class descriptions, the text falls back to a fixed label. Otherwise everything
        // from the last '+' is dropped, so "A+B+" becomes "A+B".
        descStr = StringUtils.isEmpty(descStr) ? "英文字母" : StringUtils.substringBeforeLast(descStr, "+");
        patternName = MessageFormat.format(patternName, strategyModel.getMinLength(), strategyModel.getMaxLength(), descStr);
        PasswordPatternStrategy.PatternModel patternModel = new PasswordPatternStrategy.PatternModel(pattern, level.get(), patternName, strategyModel);
        return patternModel;
    }


    /**
     * Returns a new strategy rather than one of the inputs. An empty collection yields 8 to 32
     * characters with no required classes.
     */
    public static PasswordPatternStrategy getSuitableStrategy(Collection<PasswordPatternStrategy> passwordPatternStrategies) {
        PasswordPatternStrategy.StrategyModel finalStrategyModel = new PasswordPatternStrategy.StrategyModel();
        Optional<PasswordPatternStrategy> strategy = passwordPatternStrategies.stream().max(Comparator.comparing(item -> item.getPatternModel().getStrategyModel().getMinLength()));
        if (strategy.isPresent()) {
            finalStrategyModel.setMinLength(strategy.get().getPatternModel().getStrategyModel().getMinLength());
        } else {
            finalStrategyModel.setMinLength(8);
        }

        strategy = passwordPatternStrategies.stream().min(Comparator.comparing(item -> item.getPatternModel().getStrategyModel().getMaxLength()));
        if (strategy.isPresent()) {
            finalStrategyModel.setMaxLength(strategy.get().getPatternModel().getStrategyModel().getMaxLength());
        } else {
            finalStrategyModel.setMaxLength(32);
        }

        // A class is required in the merged model when at least one strategy requires it.
        strategy = passwordPatternStrategies.stream().filter(item -> item.getPatternModel().getStrategyModel().getRequireNumber()).findAny();
        finalStrategyModel.setRequireNumber(strategy.isPresent());

        strategy = passwordPatternStrategies.stream().filter(item -> item.getPatternModel().getStrategyModel().getRequireLowerCaseChar()).findAny();
        finalStrategyModel.setRequireLowerCaseChar(strategy.isPresent());

        strategy = passwordPatternStrategies.stream().filter(item -> item.getPatternModel().getStrategyModel().getRequireUpperCaseChar()).findAny();
        finalStrategyModel.setRequireUpperCaseChar(strategy.isPresent());

        strategy = passwordPatternStrategies.stream().filter(item -> item.getPatternModel().getStrategyModel().getRequireSpecialChar()).findAny();
        finalStrategyModel.setRequireSpecialChar(strategy.isPresent());

        PasswordPatternStrategy.PatternModel patternModel = PasswordRegBuilderUtils.buildPwdReg(finalStrategyModel);
        PasswordPatternStrategy passwordPatternStrategy = new PasswordPatternStrategy();
        passwordPatternStrategy.setPatternModel(patternModel);
        // Besides the compiled model, the merged rule set is kept as JSON text in pattern.
        passwordPatternStrategy.setPattern(JSONObject.toJSONString(patternModel.getStrategyModel()));
        return passwordPatternStrategy;
    }

}
