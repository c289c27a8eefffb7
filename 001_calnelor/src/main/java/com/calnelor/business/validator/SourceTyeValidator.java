/*
 * Field-level Bean Validation constraint checked by SourceTypeValidatorImpl; its default message
 * says the source type is set wrongly and may be internal or external staff.
 */
package com.calnelor.business.validator;

import com.calnelor.business.validator.impl.SourceTypeValidatorImpl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 保存来源类型校验
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SourceTypeValidatorImpl.class)
public @interface SourceTyeValidator {
    String message() default "来源类型设置有无，可设置为内部人员/外部人员";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
