/*
 * Accepts a String field only when it equals 男 or 女, and treats a null value as valid.
 */
package com.calnelor.business.validator.impl;

import com.calnelor.business.validator.GenderValidator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 性别校验
 */
public class GenderValidatorImpl implements ConstraintValidator<GenderValidator, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext constraintValidatorContext) {
        // Null passes here, so a required field also needs @NotNull.
        if(value == null){
            return true;
        }
        // The match is exact, so " 男" with a leading space fails.
        return "男".equals(value) || "女".equals(value);
    }
}
