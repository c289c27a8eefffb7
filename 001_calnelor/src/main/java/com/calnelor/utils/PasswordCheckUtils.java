/*
 * Checks a password, which may arrive AES-encrypted, against a PasswordPatternStrategy and reports
 * one result for length and one for character-class complexity. Both results go into the list held
 * by the returned PasswordCheckWithPattern, together with the strategy's regex source. Their tips,
 * joined with ";", are written back onto the strategy as its message, so the call changes the
 * strategy it receives. With a null password or an incomplete strategy it returns early, with an
 * empty result list and no pattern.
 */
package com.calnelor.utils;

import com.calnelor.config.SpringContextHolder;
import com.calnelor.security.strategy.model.PasswordCheckResult;
import com.calnelor.security.strategy.model.PasswordCheckWithPattern;
import com.calnelor.security.strategy.model.PasswordPatternStrategy;
import com.calnelor.security.strategy.model.PatternConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PasswordCheckUtils
 *
 */
public class PasswordCheckUtils {

    private static final Logger log = LoggerFactory.getLogger(PasswordCheckUtils.class);

    /**
     * Separates the required character classes in the complexity tip; the final one is trimmed off
     * the end of the message.
     */
    private static final String SEPARATOR = "、";


    /**
     * 密码校验
     * @param encryptedPassword
     * @param strategy
     * @return PasswordCheckWithPattern
     */
    public static PasswordCheckWithPattern check(String encryptedPassword, PasswordPatternStrategy strategy) {
       PasswordCheckWithPattern passwordCheckWithPattern = new PasswordCheckWithPattern();

        List<PasswordCheckResult> resultList = new ArrayList<>();
        // The list is attached before it is filled, so the early returns below still carry a
        // non-null, empty list, and later additions show up in the returned object.
        passwordCheckWithPattern.setCheckResult(resultList);

        if (encryptedPassword == null) {
            return passwordCheckWithPattern;
        }
        if (strategy == null || strategy.getPatternModel() == null || strategy.getPatternModel().getStrategyModel() == null) {
            return passwordCheckWithPattern;
        }
        // 解密
        String rawPassword;

        // The pattern is recorded for the caller; the checks below use PatternConstant patterns
        // rather than this one.
        String pattern = strategy.getPatternModel().getPattern().pattern();
        passwordCheckWithPattern.setPattern(pattern);

        try {
            // 解密密码
            rawPassword = AESHelp.desEncrypt(SpringContextHolder.getProperties("tenant.security.password.aes-key", null, String.class), encryptedPassword);
        } catch (Exception exception) {
            // 无法解密时按明文处理
            rawPassword = encryptedPassword;
        }
        // 密码长度校验
        int passwordLength = rawPassword.length();
        // Both bounds are inclusive and length counts UTF-16 chars: with minLength 8 and maxLength
        // 20, lengths 8 and 20 pass, while 7 and 21 fail.
        Boolean passwordLengthCheck = (passwordLength >= strategy.minLength() && passwordLength <= strategy.maxLength());
        PasswordCheckResult result = PasswordCheckResult.builder()
                .result(passwordLengthCheck) // 检验结果
                .groupName("密码长度") // 计分组
                .tips("至少" + strategy.minLength() + "，至多" + strategy.maxLength() + "个字符") // tips提示
                .build();
        resultList.add(result);


        // 复杂度校验
        StringBuilder stringBuilder = new StringBuilder("至少包含");
        PasswordPatternStrategy.StrategyModel model = strategy.getPatternModel().getStrategyModel();
        List<Boolean> stepCheck = new ArrayList<>();
        // Each enabled requirement adds one boolean, and matches() requires the whole password to
        // fit the pattern, not just part of it.
        if (model.getRequireUpperCaseChar()) {
            stepCheck.add(PatternConstant.UPPERCASE_LETTER_PATTERN.matcher(rawPassword).matches());
            stringBuilder.append("大写英文字母").append(SEPARATOR);
        }
        if (model.getRequireLowerCaseChar()) {
            stepCheck.add(PatternConstant.LOWERCASE_LETTER_PATTERN.matcher(rawPassword).matches());
            stringBuilder.append("小写英文字母").append(SEPARATOR);
        }
        if (model.getRequireNumber()) {
            stepCheck.add(PatternConstant.NUMBER_PATTERN.matcher(rawPassword).matches());
            stringBuilder.append("数字").append(SEPARATOR);
        }
        if (model.getRequireSpecialChar()) {
            stepCheck.add(PatternConstant.CHAR_PATTERN.matcher(rawPassword).matches());
            stringBuilder.append("特殊字符").append("（").append("!@#$%^&*()_+-=[]{}|'.,<>").append("）").append(SEPARATOR);
        }
        // With uppercase and number required, the builder holds "至少包含大写英文字母、数字、", and trimming at
        // the last separator leaves "至少包含大写英文字母、数字".
        String message = stringBuilder.toString();
        if (message.contains(SEPARATOR)) {
            message = message.substring(0, message.lastIndexOf(SEPARATOR));
        } else {
            message = "密码复杂度校验通过";
        }
        boolean check = stepCheck.stream().allMatch(item -> item);
        PasswordCheckResult checkResult = PasswordCheckResult
                .builder()
                .result(check)
                .groupName("密码复杂度")
                .tips(message)
                .build();
        resultList.add(checkResult);
        // With both tips the message reads, for example, "至少8，至多20个字符;至少包含数字".
        StringJoiner sj = new StringJoiner(";");
        resultList.forEach(item -> sj.add(item.getTips()));
        strategy.setMessage(sj.toString());

        return passwordCheckWithPattern;
    }


}
