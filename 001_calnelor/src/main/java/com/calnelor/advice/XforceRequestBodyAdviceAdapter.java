/*
 * Writes one info-level log line for each request body that Spring MVC reads and converts. Once a
 * body has been converted, afterBodyRead builds that line from the URI, the HTTP method, the
 * client IP, the query string, either the user and tenant ids or the client id, and the converted
 * body. Query strings have & replaced by ; and any password value replaced by its length through
 * filterSensitiveLog. Errors raised while logging are caught, so request handling goes on without
 * the log line.
 */
package com.calnelor.advice;

import com.calnelor.tenant.security.core.context.ClientInfoHolder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.IpUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * 获取请求参数，打印日志
 */
@ControllerAdvice
public class XforceRequestBodyAdviceAdapter extends RequestBodyAdviceAdapter {

    private static final Logger log = LoggerFactory.getLogger(XforceRequestBodyAdviceAdapter.class);

    /**
     * Spring injects a proxy here that resolves to the request of the current thread, so this
     * singleton advice can read per-request data in afterBodyRead.
     */
    @Autowired
    HttpServletRequest httpServletRequest;

    /**
     * Only a query parameter whose key is exactly this string is masked; the plain containment
     * check in filterSensitiveLog is just a fast path that skips splitting.
     */
    private static final String PASSWORD = "password";

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType,
        Class<? extends HttpMessageConverter<?>> converterType) {
        // Returning true applies the advice to every request-body argument, whatever the target
        // type or converter.
        return true;
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage,
        MethodParameter parameter,
        Type targetType, Class<? extends HttpMessageConverter<?>> converterType)
        throws IOException {
        return super.beforeBodyRead(inputMessage, parameter, targetType, converterType);
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage,
        MethodParameter parameter, Type targetType,
        Class<? extends HttpMessageConverter<?>> converterType) {
        // Failures while building the log line are caught and only their message logged, and the
        // converted body is returned unchanged either way.
        try {
            logRequest(httpServletRequest, body);
        } catch (Exception exception) {
            log.error("error while logging request info:{}", exception.getMessage());
        }
        return super.afterBodyRead(body, inputMessage, parameter, targetType, converterType);
    }

    /**
     * Spring calls this instead of afterBodyRead when the body is empty, so such requests produce
     * no log line.
     */
    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage,
        MethodParameter parameter,
        Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        return super.handleEmptyBody(body, inputMessage, parameter, targetType, converterType);
    }

    private void logRequest(HttpServletRequest request, Object body) {
        String remoteIp = IpUtils.getIp(request);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("REQUEST INFO:");
        stringBuilder.append("path = [")
            .append(request.getRequestURI())
            .append("(")
            .append(request.getMethod())
            .append(")")
            .append("];");
        stringBuilder.append("remoteIp=[").append(remoteIp).append("]").append(";");

        String queryString = request.getQueryString();
        if (queryString != null) {
            // Replacing & with ; is what lets filterSensitiveLog split the parameters on ;.
            queryString = queryString.replace("&", ";");
            queryString = filterSensitiveLog(queryString);
            stringBuilder.append("queryString = [")
                .append(queryString)
                .append("];");
        }

        // A logged-in user's id and tenant take precedence, and the client id is logged only when
        // there is no user.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (authorizedUser != null) {
            stringBuilder.append("userId = [").append(authorizedUser.getId())
                .append("];").append("tenantId = [")
                .append(authorizedUser.getTenantId())
                .append("];");
        } else {
            String clientId = ClientInfoHolder.get();
            if (clientId != null) {
                stringBuilder.append("clientId=[").append(clientId).append("];");
            }
        }
        // The converted object is written through its toString, so what appears depends on the
        // body type.
        if (body != null) {
            stringBuilder
                .append("body = [")
                .append(body)
                .append("];");
        }
        log.info(stringBuilder.toString());
    }

    private String filterSensitiveLog(String source) {
        int keyLength = 2;
        if (StringUtils.isBlank(source)) {
            // A blank but non-null query string comes back as null, which StringBuilder.append
            // writes as the text null.
            return null;
        }
        if (!source.contains(PASSWORD)) {
            return source;
        }
        StringBuilder sb = new StringBuilder();
        String[] elements = source.split(";");
        // For example, "user=a;password=secret" becomes "user=a;pwdlength=6;", and every kept pair
        // gets a trailing ;.
        Arrays.stream(elements).forEach(item -> {
            //key=value
            String[] kv = item.split("=");
            if (!kv[0].equals(PASSWORD)) {
                sb.append(item).append(";");
            } else {
                sb.append("pwdlength").append("=");
                // kv has a single element for "password" or "password=", because split drops
                // trailing empty strings, so the length is logged as 0.
                if (kv.length < keyLength) {
                    sb.append(0).append(";");
                } else {
                    if (StringUtils.isNotBlank(kv[1])) {
                        sb.append(kv[1].length());
                    } else {
                        sb.append(0);
                    }
                    sb.append(";");
                }
            }
        });
        return sb.toString();
    }
}
