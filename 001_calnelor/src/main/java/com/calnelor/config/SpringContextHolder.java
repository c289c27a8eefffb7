package com.calnelor.config;

import org.springframework.context.ApplicationContext;

/**
 * Static access to the application context for code that Spring does not create. The context is
 * handed in when the holder is built as a bean (see InitConfig).
 */
public class SpringContextHolder {

    private static ApplicationContext applicationContext;

    public SpringContextHolder(ApplicationContext applicationContext) {
        SpringContextHolder.applicationContext = applicationContext;
    }

    public static <T> T getBean(Class<T> requiredType) {
        return context().getBean(requiredType);
    }

    /**
     * The property {@code key} converted to {@code targetType}, or {@code defaultValue} when it is
     * not set.
     */
    public static <T> T getProperties(String key, T defaultValue, Class<T> targetType) {
        return context().getEnvironment().getProperty(key, targetType, defaultValue);
    }

    private static ApplicationContext context() {
        if (applicationContext == null) {
            throw new IllegalStateException("applicationContext is not set");
        }
        return applicationContext;
    }
}
