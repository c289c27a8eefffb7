/*
 * Bean Validation check behind UserSex: a String passes when it is null or exactly 男 or 女.
 */
package com.calnelor.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 校验性别
 */
public class SexValidator implements ConstraintValidator<UserSex, String> {
    @Override
    public boolean isValid(String value, ConstraintValidatorContext constraintValidatorContext) {
        // 允许为空
        if (value == null) {
            return true;
        }
        // The match is exact, so padded input such as " 男" fails.
        return "男".equals(value) || "女".equals(value);
    }
}
