package com.calnelor.business.excel;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import io.geewit.web.utils.SpringContextUtil;

/**
 * Validates an imported row against its Bean Validation annotations and records the result on
 * the row (status and the joined messages). The application's validator is used, so constraint
 * validators that are Spring beans (OrgValidator) get their dependencies.
 */
public final class ExcelValidator {

    private static volatile Validator validator;

    private static final String SEPARATOR = ";";

    private ExcelValidator() {
    }

    private static Validator validator() {
        if (validator == null) {
            synchronized (ExcelValidator.class) {
                if (validator == null) {
                    Validator springValidator = null;
                    try {
                        springValidator = SpringContextUtil.getBean(Validator.class);
                    } catch (RuntimeException e) {
                        // no application context (e.g. plain unit use): the default factory below
                    }
                    if (springValidator == null) {
                        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
                        springValidator = factory.getValidator();
                    }
                    validator = springValidator;
                }
            }
        }
        return validator;
    }

    public static <T extends DataRow> void validate(T row) {
        if (row == null) {
            return;
        }
        Set<ConstraintViolation<T>> violations = validator().validate(row);
        if (violations.isEmpty()) {
            row.setValidatedStatus(Boolean.TRUE);
            row.setValidatedMessage(null);
            return;
        }
        String message = violations.stream()
                .sorted(Comparator.comparing(violation -> violation.getPropertyPath().toString()))
                .map(ConstraintViolation::getMessage)
                .distinct()
                .collect(Collectors.joining(SEPARATOR));
        row.setValidatedStatus(Boolean.FALSE);
        row.setValidatedMessage(message);
    }
}
