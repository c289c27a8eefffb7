/*
 * Stand-in for io.geewit's SpringContextUtil (outside code that no registry serves): static access
 * to the application context's beans. Registered by
 * com.calnelor.tenant.security.autoscan.TenantSecurityConfiguration.
 */
package io.geewit.web.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringContextUtil.applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    public static <T> T getBean(String name, Class<T> type) {
        return context().getBean(name, type);
    }

    private static ApplicationContext context() {
        if (applicationContext == null) {
            throw new IllegalStateException("The application context is not set yet");
        }
        return applicationContext;
    }
}
