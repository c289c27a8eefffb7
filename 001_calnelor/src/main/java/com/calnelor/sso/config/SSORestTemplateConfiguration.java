/*
 * Supplies a RestTemplate built from Spring Boot's RestTemplateBuilder, so builder customizers
 * defined elsewhere apply. It is registered only when no other RestTemplate bean exists, letting
 * an application provide its own.
 */
package com.calnelor.sso.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * The RestTemplate that the SSO protocols (SSOProtocolFactoryImpl) call the identity provider with.
 */
@Configuration
public class SSORestTemplateConfiguration {

    @Bean
    @ConditionalOnMissingBean(RestTemplate.class)
    public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder) {
        return restTemplateBuilder.build();
    }
}
