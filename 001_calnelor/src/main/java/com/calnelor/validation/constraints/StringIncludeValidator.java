package com.calnelor.validation.constraints;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Checks {@link StringInclude}: null passes, any other value must equal one of the range.
 */
public class StringIncludeValidator implements ConstraintValidator<StringInclude, String> {

    private Set<String> range;

    @Override
    public void initialize(StringInclude constraintAnnotation) {
        this.range = new HashSet<>(Arrays.asList(constraintAnnotation.range()));
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return value == null || range.contains(value);
    }
}
