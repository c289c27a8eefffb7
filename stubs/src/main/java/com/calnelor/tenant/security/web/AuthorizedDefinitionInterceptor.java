/*
 * Stand-in for the shared sign-in library's access check (outside code): a handler whose method or
 * class carries @AuthorizedDefinition with authentication = true answers 401 (ErrorResponse, code
 * "UCTSCM0006") when the request has neither a signed-in user nor an app client.
 */
package com.calnelor.tenant.security.web;

import com.calnelor.tenant.core.exception.response.ErrorResponse;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.ClientInfoHolder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import io.geewit.web.utils.JsonUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.nio.charset.StandardCharsets;

public class AuthorizedDefinitionInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        HandlerMethod method = (HandlerMethod) handler;
        AuthorizedDefinition definition = AnnotatedElementUtils.findMergedAnnotation(method.getMethod(), AuthorizedDefinition.class);
        if (definition == null) {
            definition = AnnotatedElementUtils.findMergedAnnotation(method.getBeanType(), AuthorizedDefinition.class);
        }
        if (definition == null || !definition.authentication()) {
            return true;
        }
        if (UserInfoHolder.get() != null || ClientInfoHolder.get() != null) {
            return true;
        }
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(JsonUtils.toJson(ErrorResponse.fail("UCTSCM0006", "未登录或登录已失效")));
        return false;
    }
}
