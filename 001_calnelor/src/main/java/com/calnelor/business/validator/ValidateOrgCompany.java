package com.calnelor.business.validator;

import com.calnelor.business.validator.impl.OrgCompanyValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 导入公司校验: class-level check of an imported company row (see OrgCompanyValidator). The
 * validator puts the reason into the message parameter "message".
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = OrgCompanyValidator.class)
public @interface ValidateOrgCompany {

    String message() default "{message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
