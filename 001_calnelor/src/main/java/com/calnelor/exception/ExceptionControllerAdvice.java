/*
 * Converts exceptions that escape controllers into HTTP responses whose body holds a short error
 * code and a message, and logs each one. Spring picks the handler whose declared exception type is
 * nearest to the thrown type, so the Exception handler at the end catches only what no narrower
 * handler matches. Exceptions from the project's own code supply their own status and code.
 * Framework, validation and persistence errors get fixed codes, mostly with status 400. Several
 * persistence handlers look at the cause and call another handler directly, so that handler's
 * logging and mapping apply instead.
 */
package com.calnelor.exception;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.response.LoginResponse;
import com.calnelor.tenant.core.exception.CodeException;
import com.calnelor.tenant.core.exception.response.ErrorResponse;

import io.geewit.core.exception.NotFoundException;
import io.geewit.core.exception.ProcessedException;

import java.security.InvalidParameterException;
import java.sql.BatchUpdateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityNotFoundException;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.hibernate.PropertyValueException;
import org.hibernate.exception.DataException;
import org.hibernate.exception.LockAcquisitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.orm.jpa.JpaObjectRetrievalFailureException;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * Applies only to controllers carrying one of these annotations; exceptions from other beans are
 * not mapped here.
 */
@ControllerAdvice(annotations = {RestController.class, Controller.class})
public class ExceptionControllerAdvice {
    private final static Logger logger = LoggerFactory.getLogger(ExceptionControllerAdvice.class);
    // Error codes written into response bodies. Several handlers share one code: uriNotExist
    // serves unknown routes, empty query results and missing entities, though only the route case
    // returns 404.
    private static final String normalError = "UCTSCM0000";
    private static final String entityError = "UCTSCM0001";
    private static final String invalidParameter = "UCTSCM0003";
    private static final String illegalParameter = "UCTSCM0004";
    private static final String serviceBusy = "UCTSCM0005";

    private static final String uriNotExist = "UCTSCM0007";

    // Status and code are copied unchanged from the exception, so the code that throws it decides
    // whether a 4xx or 5xx is sent. Only the message is logged.
    @ResponseBody
    @ExceptionHandler(CodeException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(CodeException e) {
        String message = e.getMessage();
        logger.warn("CodeException:" + message);
        int httpStatus = e.getHttpStatus();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(e.getCode(), message));
    }


    // Mapped the same way as CodeException: status and code come from the exception, not from this
    // class.
    @ResponseBody
    @ExceptionHandler(ProcessedException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processExcepton(ProcessedException e) {
        String message = e.getMessage();
        logger.warn("ProcessedException:" + message);
        int httpStatus = e.getHttpStatus();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(e.getCode(), message));
    }


    // Uses the exception's own status rather than a fixed 404, so a caller can raise it with
    // whatever status it sets.
    @ResponseBody
    @ExceptionHandler(NotFoundException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processExcepton(NotFoundException e) {
        String message = e.getMessage();
        logger.warn("NotFoundException:" + message);
        int httpStatus = e.getHttpStatus();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(e.getCode(), message));
    }



    // Raised when a request matches no handler mapping. It is answered with 404 and uriNotExist,
    // and the framework's message is passed through as is.
    @ResponseBody
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(NoHandlerFoundException e) {
        String code = uriNotExist;
        String message = e.getMessage();
        logger.warn("NoHandlerFoundException:" + message);
        int httpStatus = HttpStatus.NOT_FOUND.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }


    // This is the only handler that answers with a LoginResponse instead of an ErrorResponse. Its
    // integer code, message and data field all come from the exception, so login clients get the
    // login body type even on failure.
    @ResponseBody
    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<LoginResponse> processException(AuthenticationException e) {
        int code = e.getCode();
        String message = e.getMessage();
        logger.warn("AuthenticationException:" + message);
        int httpStatus = e.getHttpStatus();
        return ResponseEntity.status(httpStatus).body(LoginResponse.builder().code(code).message(message).data(e.getResponse()).build());
    }

    // Mapped to 403 with the general code normalError and the exception's own message.
    @ResponseBody
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(AccessDeniedException e) {
        String code = normalError;
        String message = e.getMessage();
        logger.warn("AccessDeniedException:" + message);
        int httpStatus = HttpStatus.FORBIDDEN.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }


    // Builds one message listing every field error as field:message pairs, sorted so the text is
    // stable from request to request. Falls back to a fixed message when the binding result has no
    // field errors.
    @ResponseBody
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(MethodArgumentNotValidException e) {
        String code = invalidParameter;
        String message;
        int httpStatus;
        // Spring always passes the thrown exception, so the else branch matters only for direct
        // calls, which get status 500 and the message unknown.
        if (e != null) {
            BindingResult bindingResult = e.getBindingResult();
            // Copied into an ArrayList so the sort below reorders a local list and never the
            // binding result's own list.
            final List<FieldError> fieldErrors = new ArrayList<>(bindingResult.getFieldErrors());
            // Sorts by default message first and field name second. For example, name:"must not be
            // blank" and age:"must be positive" come out as age first, because "must be positive"
            // sorts before "must not be blank".
            Collections.sort(fieldErrors, Comparator.<FieldError, String>comparing(DefaultMessageSourceResolvable::getDefaultMessage).thenComparing(FieldError::getField));
            StringBuilder messageBuilder = new StringBuilder();
            for (final Iterator<FieldError> iterator = fieldErrors.iterator(); iterator.hasNext(); ) {
                final FieldError fieldError = iterator.next();
                messageBuilder.append(fieldError.getField()).append(":").append(fieldError.getDefaultMessage());
                // A comma goes only between entries, so two errors give "a:x,b:y" with no trailing
                // separator.
                if (iterator.hasNext()) {
                    messageBuilder.append(",");
                }
            }
            // Global (object-level) errors are not included above, so a binding result holding
            // only those still ends up with the fixed fallback message.
            if (messageBuilder.length() == 0) {
                message = "参数格式错误";
            } else {
                message = messageBuilder.toString();
            }
            httpStatus = HttpStatus.BAD_REQUEST.value();
        } else {
            message = "unknown";
            httpStatus = HttpStatus.INTERNAL_SERVER_ERROR.value();
        }
        logger.warn("message: {}, httpStatus: {}", message, httpStatus);
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    // The framework message names the missing parameter and its expected type, and it is sent to
    // the client unchanged.
    @ResponseBody
    @ExceptionHandler(MissingServletRequestParameterException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processExeption(MissingServletRequestParameterException e) {
        String code = invalidParameter;
        String message = e.getMessage();
        logger.warn("MissingServletRequestParameterException: " + message);
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    // java.security.InvalidParameterException extends IllegalArgumentException. Because Spring
    // prefers the nearest type, this handler wins over the IllegalArgumentException one and
    // answers 400 with serviceBusy.
    @ResponseBody
    @ExceptionHandler(InvalidParameterException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(InvalidParameterException e) {
        String message = e.getMessage();
        logger.warn("InvalidParameterException: " + message);
        String code = serviceBusy;
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    // Besides catching thrown IllegalArgumentExceptions, this handler is called directly by
    // several persistence handlers whose cause is an IllegalArgumentException. Those failures
    // therefore surface as 400 invalidParameter with the cause's message.
    @ResponseBody
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(IllegalArgumentException e) {
        String message = e.getMessage();
        logger.warn("IllegalArgumentException:" + message);
        String code = invalidParameter;
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(MethodArgumentTypeMismatchException e) {
        String code = serviceBusy;
        // The log records the method name, parameter name and conversion detail. requireNonNull
        // throws before logging if the parameter reports no method.
        logger.error("参数转换失败，方法：" + Objects.requireNonNull(e.getParameter().getMethod()).getName() + "," + "参数：" + e.getName() + "，信息：" + e.getLocalizedMessage());
        // The client sees only the parameter name. A request param id given "abc" yields a message
        // ending in ":id", with no hint of the expected type.
        String message = "参数错误:" + e.getName();
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(HttpMediaTypeNotSupportedException e) {
        String code = invalidParameter;
        // A fixed message is returned; the unsupported content type and the supported list from
        // the framework message reach only the log.
        String message = "不支持的MediaType";
        logger.warn(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(ConstraintViolationException e) {
        Set<ConstraintViolation<?>> constraintViolations = e.getConstraintViolations();
        // Each violation becomes path:message, and the pairs are joined with commas. For example,
        // create.arg0.name plus "must not be blank" gives "create.arg0.name:must not be blank".
        // Order follows the set's iteration order, and an empty set yields an empty message.
        String message = constraintViolations.stream()
                .map(violation -> violation.getPropertyPath() + ":" + violation.getMessage())
                .collect(Collectors.joining(","));
        logger.warn("ConstraintViolationException: " + message);
        String code = invalidParameter;
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(DataIntegrityViolationException e) {
        ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> result;
        // Logged before dispatch, so a wrapped Hibernate cause is logged twice: once here and once
        // by the handler it is passed to.
        logger.warn("触发数据库校验错误:" + e.getMessage());
        // Delegate to the handler of the underlying Hibernate cause when known
        if (e.getCause() instanceof org.hibernate.exception.ConstraintViolationException) {
            result = processException((org.hibernate.exception.ConstraintViolationException) e.getCause());
        } else if (e.getCause() instanceof DataException) {
            result = processException((DataException) e.getCause());
        } else if (e.getCause() instanceof PropertyValueException) {
            result = processException((PropertyValueException) e.getCause());
        } else {
            // The cast forces the Exception overload at compile time. Without it, the call would
            // resolve to this same method and recurse. The result is status 500 with normalError.
            result = processException((Exception) e);
        }
        return result;
    }

    @ResponseBody
    @ExceptionHandler(PropertyValueException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(PropertyValueException e) {
        String code = invalidParameter;
        // Names the entity and property that Hibernate found null. Entity Order with property
        // customer gives "...(Order.customer)...".
        String message = "缺少必填参数(" + e.getEntityName() + "." + e.getPropertyName() + ")错误";
        logger.warn(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(DataException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(DataException e) {
        String code = invalidParameter;
        String message = "sql参数错误";
        // The failing SQL goes only to the log; the client gets a fixed message.
        logger.warn(message + ", sql:" + e.getSQL() + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(org.hibernate.exception.ConstraintViolationException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(org.hibernate.exception.ConstraintViolationException e) {
        String code = entityError;
        // Hibernate's constraint name is placed in the message. When Hibernate could not determine
        // it, string concatenation inserts the text null there.
        String message = "参数" + e.getConstraintName() + "约束错误";
        logger.warn(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(EmptyResultDataAccessException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(EmptyResultDataAccessException e) {
        String code = uriNotExist;
        String message = "数据返回数量0错误";
        logger.warn(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(IncorrectResultSizeDataAccessException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(IncorrectResultSizeDataAccessException e) {
        String code = invalidParameter;
        // Expected and actual counts go into the message. A query expected to return 1 row that
        // returned 3 reports 1 and 3.
        String message = "数据期望返回数量:" + e.getExpectedSize() + ", 实际返回数量:" + e.getActualSize() + "错误";
        logger.warn(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(JpaObjectRetrievalFailureException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(JpaObjectRetrievalFailureException e) {
        String message;
        String code;
        // A missing entity as the cause gets uriNotExist; any other or absent cause gets
        // illegalParameter. Both answer 400, and the full stack trace is logged.
        if (e.getCause() != null && e.getCause() instanceof EntityNotFoundException) {
            message = "找不到实体";
            code = uriNotExist;
        } else {
            message = "参数错误";
            code = illegalParameter;
        }
        logger.warn(message + ":" + e.getMessage(), e);
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(BatchUpdateException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(BatchUpdateException e) {
        ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> result;
        // Causes are tested in order: lock failures first, then duplicate keys. Each is delegated
        // so its own handler's message is used, and any other cause gets a generic SQL-failure
        // response with entityError.
        if (e.getCause() instanceof LockAcquisitionException) {
            result = processException((LockAcquisitionException) e.getCause());
        } else if (e.getCause() instanceof DuplicateKeyException) {
            result = processException((DuplicateKeyException) e.getCause());
        } else {
            String code = entityError;
            String message = "sql执行错误";
            logger.warn(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            result = ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
        }
        return result;
    }

    @ResponseBody
    @ExceptionHandler(BadSqlGrammarException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(BadSqlGrammarException e) {
        ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> result;
        // Checks whether the cause is an IllegalArgumentException and, if so, answers as for
        // invalid arguments; otherwise sends a fixed SQL-error message with entityError. The
        // duplicate-key, lock and general data-access handlers below use the same check.
        if (e.getCause() instanceof IllegalArgumentException) {
            result = processException((IllegalArgumentException) e.getCause());
        } else {
            String code = entityError;
            String message = "sql语法错误";
            logger.warn(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            result = ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
        }
        return result;
    }


    // Also reached through the BatchUpdateException handler when the batch failure's cause is a
    // duplicate key.
    @ResponseBody
    @ExceptionHandler(DuplicateKeyException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(DuplicateKeyException e) {
        ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> result;
        if (e.getCause() instanceof IllegalArgumentException) {
            result = processException((IllegalArgumentException) e.getCause());
        } else {
            String code = entityError;
            String message = "重复的主键";
            logger.warn(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            result = ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
        }
        return result;
    }

    // Also reached through the BatchUpdateException handler. It answers 400 with entityError, the
    // same as the CannotAcquireLockException handler below.
    @ResponseBody
    @ExceptionHandler(LockAcquisitionException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(LockAcquisitionException e) {
        ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> result;
        if (e.getCause() instanceof IllegalArgumentException) {
            result = processException((IllegalArgumentException) e.getCause());
        } else {
            String code = entityError;
            String message = "数据库死锁";
            logger.warn(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            result = ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
        }
        return result;
    }

    // Spring's counterpart of the Hibernate lock exception. It is mapped to the same fixed message
    // and code, so clients cannot tell the two apart.
    @ResponseBody
    @ExceptionHandler(CannotAcquireLockException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(CannotAcquireLockException e) {
        ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> result;
        if (e.getCause() instanceof IllegalArgumentException) {
            result = processException((IllegalArgumentException) e.getCause());
        } else {
            String code = entityError;
            String message = "数据库死锁";
            logger.warn(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            result = ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
        }
        return result;
    }

    // Catches every DataAccessException subtype without its own handler here, such as optimistic
    // locking failures, and answers 400 with entityError.
    @ResponseBody
    @ExceptionHandler(DataAccessException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(DataAccessException e) {
        ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> result;
        if (e.getCause() instanceof IllegalArgumentException) {
            result = processException((IllegalArgumentException) e.getCause());
        } else {
            String code = entityError;
            String message = "数据获取错误";
            logger.warn(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            result = ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
        }
        return result;
    }



    @ResponseBody
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(HttpMessageNotReadableException e) {
        String code = invalidParameter;
        String message = "参数格式错误!";
        // Logged before the details are added, so the log holds only the base message and the
        // framework text.
        logger.warn(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        // Only a format error on a JSON value adds detail; other unreadable bodies, such as
        // malformed JSON, keep the base message.
        if (e.getCause() instanceof InvalidFormatException) {
            InvalidFormatException e1 = (InvalidFormatException) e.getCause();
            List<JsonMappingException.Reference> path = e1.getPath();
            // Detail is appended once per element of the JSON path, with no separator. A value
            // nested at order.items therefore adds two clauses, one naming each field, both with
            // the same target type and submitted value.
            for (JsonMappingException.Reference reference : path) {
                message += "参数名：" + reference.getFieldName() + " 输入不合法，需要的是 " + e1.getTargetType().getName() + " 类型，提交的值是：" + e1.getValue().toString();
            }
        }

        return ResponseEntity.status(httpStatus).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }


    // Unlike the MethodArgumentNotValidException handler, this one joins only default messages,
    // without field names and without sorting, in the order the binding result lists them. An
    // empty list keeps the fixed fallback message.
    @ResponseBody
    @ExceptionHandler(BindException.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(BindException e) {
        String code = invalidParameter;
        String message = "参数格式错误";
        if (e != null) {
            logger.error(e.getMessage());
            BindingResult bindingResult = e.getBindingResult();
            final List<FieldError> fieldErrors = bindingResult.getFieldErrors();
            if (!fieldErrors.isEmpty()) {
                StringBuilder messageBuilder = new StringBuilder();
                for (final Iterator<FieldError> iterator = fieldErrors.iterator(); iterator.hasNext(); ) {
                    final FieldError fieldError = iterator.next();
                    messageBuilder.append(fieldError.getDefaultMessage());
                    if (iterator.hasNext()) {
                        messageBuilder.append(",");
                    }
                }
                message = messageBuilder.toString();
            }
        }

        return ResponseEntity.status(HttpStatus.BAD_REQUEST.value()).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }

    // Last-resort mapping to 500 with normalError and the exception's own message, which may be
    // null. The DataIntegrityViolationException handler also calls it directly, and the null
    // branch applies only to such direct calls.
    @ResponseBody
    @ExceptionHandler(Exception.class)
    public ResponseEntity<com.calnelor.tenant.core.exception.response.ErrorResponse> processException(Exception e) {
        String code = normalError;
        String message;
        if (e != null) {
            logger.error(e.getMessage(), e);
            message = e.getMessage();
        } else {
            message = "unknown";
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).body(com.calnelor.tenant.core.exception.response.ErrorResponse.fail(code, message));
    }
}
