/*
 * Declares a field-level constraint annotation, kept at runtime, whose checks run in SexValidator.
 */
package com.calnelor.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 创建自定义注解
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SexValidator.class)
public @interface UserSex {
    // Default error text reported when SexValidator rejects a value.
    String message() default "性别参数不对，可设置为男/女";

    // Empty groups means the check runs in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
