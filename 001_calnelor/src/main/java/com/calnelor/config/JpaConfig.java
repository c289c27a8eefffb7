/*
 * Turns on annotation-driven transactions and JPA, scanning entities and repositories in every
 * entity and dao package under com.calnelor. Repositories are created through
 * EnversRevisionRepositoryFactoryBean instead of the default factory. proxyBeanMethods is off
 * because the class declares no bean methods.
 */
package com.calnelor.config;

import io.geewit.data.jpa.envers.support.EnversRevisionRepositoryFactoryBean;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration(proxyBeanMethods = false)
@EnableTransactionManagement
@EntityScan({JpaConfig.ENTITY_PACKAGES})
@EnableJpaRepositories(basePackages = {JpaConfig.DAO_PACKAGES}, repositoryFactoryBeanClass = EnversRevisionRepositoryFactoryBean.class)
@EnableAutoConfiguration
public class JpaConfig {
    // These are Ant-style patterns where ** matches any depth, so every dao and entity package
    // under com.calnelor is scanned.
    protected static final String DAO_PACKAGES = "com.calnelor.**.dao";
    protected static final String ENTITY_PACKAGES = "com.calnelor.**.entity";

}
