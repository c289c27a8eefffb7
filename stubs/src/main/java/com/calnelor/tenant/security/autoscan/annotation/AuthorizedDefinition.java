/*
 * Stand-in for the shared sign-in library's @AuthorizedDefinition (outside code): marks a
 * controller method (or class) with whether it needs a signed-in user (authentication), whether
 * resource rights are checked (authorization) and which resource codes grant it.
 * AuthorizedDefinitionInterceptor answers 401 for a method that needs a user when none is signed in.
 */
package com.calnelor.tenant.security.autoscan.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AuthorizedDefinition {

    boolean authentication() default true;

    boolean authorization() default true;

    String[] resources() default {};
}
