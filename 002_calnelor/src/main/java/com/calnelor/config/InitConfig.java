package com.calnelor.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InitConfig implements ApplicationContextAware {


    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException{
        this.applicationContext = applicationContext;
    }


    @Bean
    public SpringContextHolder initSpringContextHolder() {
        // The context is set by the Aware callback before this bean method runs, so the holder
        // gets the live context.
        return new SpringContextHolder(applicationContext);
    }



}
