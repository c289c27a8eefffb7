/*
 * Turns exceptions that escape Spring MVC controllers into error responses. Each handler logs the
 * exception and returns a ResponseEntity, usually with a body built by ErrorResponse.fail(code,
 * message); authentication failures get a LoginResponse instead. Spring picks the handler whose
 * declared exception type is closest to the thrown one, so the DataAccessException and Exception
 * handlers catch any subtype that has no closer handler. Several database handlers inspect the
 * cause and call a more specific handler of this class directly, so a wrapped error yields the
 * same response as an unwrapped one. Most client-side errors map to 400, and the Exception
 * fallback maps to 500.
 */
package com.calnelor.exception;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.exception.IllegalInputArgumentException;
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

import org.apache.commons.lang3.StringUtils;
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
import org.springframework.dao.InvalidDataAccessApiUsageException;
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
 * Applies only to beans annotated RestController or Controller, so exceptions raised by other
 * handler beans are not mapped by this class.
 */
@ControllerAdvice(
        annotations = {RestController.class, Controller.class})
public class ExceptionControllerAdvice {
    private static final Logger log = LoggerFactory.getLogger(ExceptionControllerAdvice.class);


    // The HTTP status and the error code both come from the exception itself, so the code that
    // throws it decides the response, and the message is passed to the client unchanged.
    @ResponseBody
    @ExceptionHandler(value = CodeException.class)
    public ResponseEntity<ErrorResponse> processException(CodeException e) {
        String message = e.getMessage();
        log.warn("CodeException:" + message);
        int httpStatus = e.getHttpStatus();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(e.getCode(), message));
    }

    /**
     * 通用处理异常
     *
     * @param e ProcessedException
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = ProcessedException.class)
    public ResponseEntity<ErrorResponse> processExcepton(ProcessedException e) {
        // Mapped the same way as CodeException: status and code are read from the exception, and
        // the message is echoed to the client.
        String message = e.getMessage();
        log.warn("ProcessedException:" + message);
        int httpStatus = e.getHttpStatus();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(e.getCode(), message));
    }


    /**
     * 通用处理异常
     *
     * @param e NotFoundException
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = NotFoundException.class)
    public ResponseEntity<ErrorResponse> processExcepton(NotFoundException e) {
        // The status is not fixed to 404 here; whatever getHttpStatus returns is used.
        String message = e.getMessage();
        log.warn("NotFoundException:" + message);
        int httpStatus = e.getHttpStatus();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(e.getCode(), message));
    }

    // Unlike the NotFoundException handler, this one fixes both the code and the 404 status, and
    // the client sees the framework's own message.
    @ResponseBody
    @ExceptionHandler(value = org.springframework.web.servlet.NoHandlerFoundException.class)
    public ResponseEntity<ErrorResponse> processException(NoHandlerFoundException e) {
        String code = "UCTSCM0007";
        String message = e.getMessage();
        log.warn("NoHandlerFoundException:" + message);
        int httpStatus = HttpStatus.NOT_FOUND.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    // Builds a LoginResponse rather than an ErrorResponse, with an int code and the exception's
    // response object as data, so this body has a different shape from every other handler here.
    @ResponseBody
    @ExceptionHandler(value = AuthenticationException.class)
    public ResponseEntity<LoginResponse> processException(AuthenticationException e) {
        int code = e.getCode();
        String message = e.getMessage();
        log.warn("AuthenticationException:" + message);
        int httpStatus = e.getHttpStatus();
        return ResponseEntity.status(httpStatus)
                .body(LoginResponse.builder()
                        .code(code)
                        .message(message)
                        .data(e.getResponse())
                        .build());
    }

    // Uses 403 with UCTSCM0000, the same code that the Exception fallback returns.
    @ResponseBody
    @ExceptionHandler(value = AccessDeniedException.class)
    public ResponseEntity<ErrorResponse> processException(AccessDeniedException e) {
        String code = "UCTSCM0000";
        String message = e.getMessage();
        log.warn("AccessDeniedException:" + message);
        int httpStatus = HttpStatus.FORBIDDEN.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    /**
     * 专门处理视图表单的输入校验错误
     *
     * @param e MethodArgumentNotValidException
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = MethodArgumentNotValidException.class)
    public ResponseEntity<ErrorResponse> processException(MethodArgumentNotValidException e) {
        // UCTSCM0003 is the code this class uses for most input-format and validation failures.
        String code = "UCTSCM0003";
        String message;
        int httpStatus;

        // A null exception gives 500 with "unknown"; every other path below gives 400.
        if (e != null) {
            BindingResult bindingResult = e.getBindingResult();

            // Copies the errors into a new list so the sort below leaves the binding result
            // untouched. Only field errors are taken, so object-level errors add nothing to the
            // message.
            List<FieldError> errors = new ArrayList<>(bindingResult.getFieldErrors());
            // Sorts by default message and then by field name, so the text does not depend on the
            // order in which errors were reported. Example: name "must not be null", age "must not
            // be null" and code "must not be blank" give "code:must not be blank,age:must not be
            // null,name:must not be null".
            Collections.sort(errors,
                    Comparator.<FieldError, String>comparing(DefaultMessageSourceResolvable::getDefaultMessage)
                            .thenComparing(FieldError::getField));
            StringBuilder messageBuilder = new StringBuilder();
            Iterator<FieldError> iterator = errors.iterator();
            while (iterator.hasNext()) {
                FieldError error = iterator.next();
                messageBuilder.append(error.getField())
                        .append(":")
                        .append(error.getDefaultMessage());

                // Adds a comma only when another error follows, so the text has no trailing
                // separator.
                if (iterator.hasNext()) {
                    messageBuilder.append(",");
                }
            }
            // This branch is taken when the binding result holds no field errors at all, for
            // example when only object-level errors were recorded.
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
        log.warn("message: {}, httpStatus: {}", message, httpStatus);
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    /**
     * 专门处理RequestParams必填参数无效的情况
     *
     * @param e MissingServletRequestParameterException
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = MissingServletRequestParameterException.class)
    public ResponseEntity<ErrorResponse> processExeption(MissingServletRequestParameterException e) {
        // The client gets the framework's message, which names the missing parameter.
        String code = "UCTSCM0003";
        String message = e.getMessage();
        log.warn("MissingServletRequestParameterException: " + message);
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    /**
     * dao操作不当导致的异常
     *
     * @param e InvalidDataAccessApiUsageException
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = InvalidDataAccessApiUsageException.class)
    public ResponseEntity<ErrorResponse> processException(InvalidDataAccessApiUsageException e) {
        // UCTSCM0005 is shared with the InvalidParameterException and argument type mismatch
        // handlers.
        String message = e.getMessage();
        log.warn("InvalidDataAccessApiUsageException: " + message);
        String code = "UCTSCM0005";
        return ResponseEntity.status(HttpStatus.BAD_REQUEST.value())
                .body(ErrorResponse.fail(code, message));
    }


    // InvalidParameterException extends IllegalArgumentException. This more specific handler
    // therefore wins and returns UCTSCM0005 rather than the UCTSCM0003 of the general handler.
    @ResponseBody
    @ExceptionHandler(value = InvalidParameterException.class)
    public ResponseEntity<ErrorResponse> processException(InvalidParameterException e) {
        String message = e.getMessage();
        log.warn("InvalidParameterException: " + message);
        String code = "UCTSCM0005";
        return ResponseEntity.status(HttpStatus.BAD_REQUEST.value())
                .body(ErrorResponse.fail(code, message));
    }

    // NumberFormatException is also an IllegalArgumentException; apart from the log prefix, its
    // response matches the general handler's.
    @ResponseBody
    @ExceptionHandler(value = NumberFormatException.class)
    public ResponseEntity<ErrorResponse> processException(NumberFormatException e) {
        String code = "UCTSCM0003";
        String message = e.getMessage();
        log.warn("NumberFormatException:" + message);
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    // The database handlers below also call this handler directly when their cause is an
    // IllegalArgumentException, so those cases produce 400 with UCTSCM0003.
    @ResponseBody
    @ExceptionHandler(value = IllegalArgumentException.class)
    public ResponseEntity<ErrorResponse> processException(IllegalArgumentException e) {
        String message = e.getMessage();
        log.warn("IllegalArgumentException:" + message);
        String code = "UCTSCM0003";
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }
    // Takes the code from the exception, while the status stays fixed at 400. The log prefix is
    // the same as the IllegalArgumentException handler's, so the two look alike in the log.
    @ResponseBody
    @ExceptionHandler(value = IllegalInputArgumentException.class)
    public ResponseEntity<ErrorResponse> processException(IllegalInputArgumentException e) {
        String message = e.getMessage();
        log.warn("IllegalArgumentException:" + message);
        String code = e.getErrorCode();
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }


    /**
     * 参数转换失败
     *
     * @param e MethodArgumentTypeMismatchException
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = MethodArgumentTypeMismatchException.class)
    public ResponseEntity<ErrorResponse> processException(final MethodArgumentTypeMismatchException e) {
        // Only the parameter name reaches the client, for example "参数错误:id". The method name and
        // the conversion detail go only to the log.
        String code = "UCTSCM0005";
        log.warn("参数转换失败，方法：" + Objects.requireNonNull(e.getParameter().getMethod()).getName() + ",参数："
                + e.getName()
                + "，信息：" + e.getLocalizedMessage());
        String message = "参数错误:" + e.getName();
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<ErrorResponse> processException(HttpMediaTypeNotSupportedException e) {
        // The client gets a fixed text, and the rejected media type appears only in the log.
        String code = "UCTSCM0003";
        String message = "不支持的MediaType";
        log.warn(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = ConstraintViolationException.class)
    public ResponseEntity<ErrorResponse> processException(ConstraintViolationException e) {
        // Each violation becomes "path:message" and the entries are joined by commas, for example
        // "save.dto.name:must not be blank". The order follows the set's iteration, and an empty
        // set gives an empty message.
        Set<ConstraintViolation<?>> constraintViolations = e.getConstraintViolations();
        String message = constraintViolations.stream()
                .map(violation -> violation.getPropertyPath() + ":" + violation.getMessage())
                .collect(Collectors.joining(","));
        log.warn("ConstraintViolationException: " + message);
        String code = "UCTSCM0003";
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = DataIntegrityViolationException.class)
    public ResponseEntity<ErrorResponse> processException(DataIntegrityViolationException e) {
        // Logged at error before dispatch, so a wrapped cause is logged both here and by the
        // handler it reaches.
        log.error("触发数据库校验错误:" + e.getMessage());
        // Routes on the cause: a Hibernate constraint violation, a DataException or a
        // PropertyValueException each go to their own handler below, which sets the code and
        // message.
        if (e.getCause() instanceof org.hibernate.exception.ConstraintViolationException) {
            return processException((org.hibernate.exception.ConstraintViolationException) e.getCause());
        } else if (e.getCause() instanceof DataException) {
            return processException((DataException) e.getCause());
        } else if (e.getCause() instanceof PropertyValueException) {
            return processException((PropertyValueException) e.getCause());
        } else {
            // The cast makes overload resolution pick the Exception handler at compile time
            // instead of this method, which would call itself again. The result is 500 with
            // UCTSCM0000 and the wrapper's message.
            return processException((Exception) e);
        }
    }

    @ResponseBody
    @ExceptionHandler(value = PropertyValueException.class)
    public ResponseEntity<ErrorResponse> processException(PropertyValueException e) {
        String code = "UCTSCM0003";
        // Example: entity "User" with property "name" gives "缺少必填参数(User.name)错误".
        String message = "缺少必填参数(" + e.getEntityName() + "." + e.getPropertyName() + ")错误";
        log.warn(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = DataException.class)
    public ResponseEntity<ErrorResponse> processException(DataException e) {
        String code = "UCTSCM0003";
        String message = "sql参数错误";
        // The SQL text goes only to the log, written straight before the message with no
        // separator. The client sees only the fixed text.
        log.error(message + ", sql:" + e.getSQL() + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = org.hibernate.exception.ConstraintViolationException.class)
    public ResponseEntity<ErrorResponse> processException(org.hibernate.exception.ConstraintViolationException e) {
        String code = "UCTSCM0001";
        // The database constraint name is put into the client message; a null name is printed as
        // "null".
        String message = "参数" + e.getConstraintName() + "约束错误";
        log.error(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = EmptyResultDataAccessException.class)
    public ResponseEntity<ErrorResponse> processException(EmptyResultDataAccessException e) {
        // EmptyResultDataAccessException extends IncorrectResultSizeDataAccessException. This
        // closer handler therefore returns UCTSCM0007 with a fixed text instead of the size
        // message below.
        String code = "UCTSCM0007";
        String message = "数据返回数量0错误";
        log.error(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = IncorrectResultSizeDataAccessException.class)
    public ResponseEntity<ErrorResponse> processException(IncorrectResultSizeDataAccessException e) {
        String code = "UCTSCM0003";
        // Example: expected 1 and actual 3 give "数据期望返回数量:1, 实际返回数量:3错误".
        String message = "数据期望返回数量:" + e.getExpectedSize() + ", 实际返回数量:" + e.getActualSize() + "错误";
        log.error(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = JpaObjectRetrievalFailureException.class)
    public ResponseEntity<ErrorResponse> processException(JpaObjectRetrievalFailureException e) {
        String message;
        String code;
        // An EntityNotFoundException cause maps to UCTSCM0007. Any other or missing cause maps to
        // UCTSCM0004. Either way the full stack trace is logged.
        if (e.getCause() != null && e.getCause() instanceof EntityNotFoundException) {
            message = "找不到实体";
            code = "UCTSCM0007";
        } else {
            message = "参数错误";
            code = "UCTSCM0004";
        }
        log.error(message + ":" + e.getMessage(), e);
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = BatchUpdateException.class)
    public ResponseEntity<ErrorResponse> processException(BatchUpdateException e) {
        // BatchUpdateException is a JDBC SQLException, not a Spring one. A lock or duplicate-key
        // cause is handed to the matching handler below, and any other cause gives UCTSCM0001.
        if (e.getCause() instanceof LockAcquisitionException) {
            return processException((LockAcquisitionException) e.getCause());
        } else if (e.getCause() instanceof DuplicateKeyException) {
            return processException((DuplicateKeyException) e.getCause());
        } else {
            String code = "UCTSCM0001";
            String message = "sql执行错误";
            log.error(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            return ResponseEntity.status(httpStatus)
                    .body(ErrorResponse.fail(code, message));
        }
    }

    @ResponseBody
    @ExceptionHandler(value = BadSqlGrammarException.class)
    public ResponseEntity<ErrorResponse> processException(BadSqlGrammarException e) {
        // An IllegalArgumentException cause is answered as a plain argument error with UCTSCM0003.
        // Anything else gets UCTSCM0001 and a logged stack trace.
        if (e.getCause() instanceof IllegalArgumentException) {
            return processException((IllegalArgumentException) e.getCause());
        } else {
            String code = "UCTSCM0001";
            String message = "sql语法错误";
            log.error(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            return ResponseEntity.status(httpStatus)
                    .body(ErrorResponse.fail(code, message));
        }
    }

    // DuplicateKeyException extends DataIntegrityViolationException. Because this handler is
    // closer, a thrown duplicate key skips the cause routing of the integrity handler.
    @ResponseBody
    @ExceptionHandler(value = DuplicateKeyException.class)
    public ResponseEntity<ErrorResponse> processException(DuplicateKeyException e) {
        if (e.getCause() instanceof IllegalArgumentException) {
            return processException((IllegalArgumentException) e.getCause());
        } else {
            String code = "UCTSCM0001";
            String message = "重复的主键";
            log.error(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            return ResponseEntity.status(httpStatus)
                    .body(ErrorResponse.fail(code, message));
        }
    }

    // This Hibernate lock failure is also reached from the BatchUpdateException handler when it is
    // the batch's cause.
    @ResponseBody
    @ExceptionHandler(value = LockAcquisitionException.class)
    public ResponseEntity<ErrorResponse> processException(LockAcquisitionException e) {
        if (e.getCause() instanceof IllegalArgumentException) {
            return processException((IllegalArgumentException) e.getCause());
        } else {
            String code = "UCTSCM0001";
            String message = "数据库死锁";
            log.error(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            return ResponseEntity.status(httpStatus)
                    .body(ErrorResponse.fail(code, message));
        }
    }

    // Spring's lock failure gets the same code and text as Hibernate's LockAcquisitionException.
    @ResponseBody
    @ExceptionHandler(value = CannotAcquireLockException.class)
    public ResponseEntity<ErrorResponse> processException(CannotAcquireLockException e) {
        if (e.getCause() instanceof IllegalArgumentException) {
            return processException((IllegalArgumentException) e.getCause());
        } else {
            String code = "UCTSCM0001";
            String message = "数据库死锁";
            log.error(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            return ResponseEntity.status(httpStatus)
                    .body(ErrorResponse.fail(code, message));
        }
    }

    // Handles every Spring data-access exception that has no closer handler in this class.
    @ResponseBody
    @ExceptionHandler(value = DataAccessException.class)
    public ResponseEntity<ErrorResponse> processException(DataAccessException e) {
        if (e.getCause() instanceof IllegalArgumentException) {
            return processException((IllegalArgumentException) e.getCause());
        } else {
            String code = "UCTSCM0001";
            String message = "数据获取错误";
            log.error(message + ":" + e.getMessage(), e);
            int httpStatus = HttpStatus.BAD_REQUEST.value();
            return ResponseEntity.status(httpStatus)
                    .body(ErrorResponse.fail(code, message));
        }
    }

    @ResponseBody
    @ExceptionHandler(value = HttpMessageNotReadableException.class)
    public ResponseEntity<ErrorResponse> processException(HttpMessageNotReadableException e) {
        String code = "UCTSCM0003";
        String message = "参数格式错误!";
        log.warn(message + ":" + e.getMessage());
        int httpStatus = HttpStatus.BAD_REQUEST.value();
        // Only an InvalidFormatException cause adds detail. Other causes, such as malformed JSON,
        // keep the generic text.
        if (e.getCause() instanceof InvalidFormatException) {
            InvalidFormatException e1 = (InvalidFormatException) e.getCause();

            List<JsonMappingException.Reference> path = e1.getPath();
            // Appends one segment per path element, with no separator before it. Example: field
            // "age", target Integer, value "abc" gives "参数格式错误!参数名：age 输入不合法，需要的是
            // java.lang.Integer 类型，提交的值是：abc". A nested path adds several segments, each naming
            // the same type and value.
            for (JsonMappingException.Reference reference : path) {
                message += "参数名：" + reference.getFieldName() + " 输入不合法，需要的是 " + e1.getTargetType().getName() +
                        " 类型，提交的值是：" + e1.getValue().toString();
            }
        }
        return ResponseEntity.status(httpStatus)
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = BindException.class)
    public ResponseEntity<ErrorResponse> processException(BindException e) {
        // Unlike the MethodArgumentNotValidException handler, this one neither sorts nor includes
        // field names: only the default messages are joined, in the order the binding result
        // reports them.
        String code = "UCTSCM0003";
        String message = "参数格式错误";
        if (e != null) {
            log.error(e.getMessage());
            BindingResult bindingResult = e.getBindingResult();
            List<FieldError> fieldErrors = bindingResult.getFieldErrors();
            // With no field errors, the generic default text is kept.
            if (!fieldErrors.isEmpty()) {
                StringBuilder messageBuilder = new StringBuilder();
                Iterator<FieldError> iterator = fieldErrors.iterator();
                while (iterator.hasNext()) {
                    FieldError fieldError = iterator.next();
                    messageBuilder.append(fieldError.getDefaultMessage());
                    if (iterator.hasNext()) {
                        messageBuilder.append(",") ;
                    }
                }
                message = messageBuilder.toString();
            }
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST.value())
                .body(ErrorResponse.fail(code, message));
    }


    @ResponseBody
    @ExceptionHandler(value = InvalidDataException.class)
    public ResponseEntity<ErrorResponse> processException(InvalidDataException e) {
        String message = e.getMessage();
        log.warn("InvalidDataException: " + message);
        // isBlank treats null, empty and whitespace-only codes alike and falls back to
        // "UCTSCM008".
        String code = StringUtils.isBlank(e.getCode()) ? "UCTSCM008" : e.getCode();
        return ResponseEntity.status(HttpStatus.BAD_REQUEST.value())
                .body(ErrorResponse.fail(code, message));
    }

    @ResponseBody
    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<ErrorResponse> processException(Exception e) {
        // Last resort for any exception without a closer handler, and the target of the
        // DataIntegrityViolationException fallback. The stack trace is logged, and the client gets
        // the raw message, which may be null.
        String code = "UCTSCM0000";
        String message;
        if (null != e) {
            log.error(e.getMessage(), e);
            message = e.getMessage();
        } else {
            message = "unknown";
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .body(ErrorResponse.fail(code, message));
    }
}
