package com.calnelor.business.validator;

import com.calnelor.business.validator.impl.OrgValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 导入组织校验: class-level check of an imported org row (see OrgValidator). The validator puts
 * the reason into the message parameter "message".
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = OrgValidator.class)
public @interface ValidateOrg {

    /**
     * The accepted actions, named in the error of an unknown action.
     */
    String[] actions() default {};

    String message() default "{message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
