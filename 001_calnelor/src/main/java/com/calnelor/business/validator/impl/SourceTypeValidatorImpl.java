package com.calnelor.business.validator.impl;

import com.calnelor.business.validator.SourceTyeValidator;
import com.calnelor.enums.SourceTypeEnum;

import java.util.Arrays;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 来源类型校验: the value must be one of the source type names (内部人员 / 外部人员).
 */
public class SourceTypeValidatorImpl implements ConstraintValidator<SourceTyeValidator, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext constraintValidatorContext) {
        // Blank counts as valid, so a required source type also needs a not-blank constraint.
        if (StringUtils.isBlank(value)) {
            return true;
        }
        String trimmed = value.trim();
        return Arrays.stream(SourceTypeEnum.values()).anyMatch(type -> type.getSourceTypeDesc().equals(trimmed));
    }
}
