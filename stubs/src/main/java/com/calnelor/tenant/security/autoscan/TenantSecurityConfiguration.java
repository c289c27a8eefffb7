/*
 * Stand-in for the shared sign-in library's auto-configuration (outside code): registers
 * AuthorizedDefinitionInterceptor for all routes, and io.geewit's SpringContextUtil (outside
 * the scanned com.calnelor packages).
 */
package com.calnelor.tenant.security.autoscan;

import com.calnelor.tenant.security.web.AuthorizedDefinitionInterceptor;
import io.geewit.web.utils.SpringContextUtil;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration(proxyBeanMethods = false)
@Import(SpringContextUtil.class)
public class TenantSecurityConfiguration implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new AuthorizedDefinitionInterceptor());
    }
}
