/*
 * Declares a runtime field constraint for Bean Validation; fields annotated with it are checked by
 * GenderValidatorImpl.
 */
package com.calnelor.business.validator;

import com.calnelor.business.validator.impl.GenderValidatorImpl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = GenderValidatorImpl.class)
public @interface GenderValidator {
    // Reported when the check fails; the text tells users to set the value to 男 or 女.
    String message() default "性别参数不对，可设置为男/女";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
