/*
 * Registers a Springfox Swagger 2 document, group v2, whenever neither the prod nor the test
 * profile is active. The docket keeps handler methods annotated with RequestMapping and drops
 * paths matching three Ant patterns. It documents java.time types as Date or String, hides Tenant
 * parameters, and declares two header API keys from UserType that apply to all paths. A separate
 * convention documents Pageable parameters as a generated type with page, size and sort
 * properties, named from Spring Data web settings.
 */
package com.calnelor.config;

import com.fasterxml.classmate.TypeResolver;
import com.calnelor.entity.Tenant;
import com.calnelor.tenant.security.token.domain.UserType;

import io.swagger.models.auth.In;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.boot.autoconfigure.data.web.SpringDataWebProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RequestMapping;

import springfox.documentation.builders.AlternateTypeBuilder;
import springfox.documentation.builders.AlternateTypePropertyBuilder;
import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.AlternateTypeRule;
import springfox.documentation.schema.AlternateTypeRuleConvention;
import springfox.documentation.schema.AlternateTypeRules;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.ApiKey;
import springfox.documentation.service.AuthorizationScope;
import springfox.documentation.service.SecurityReference;
import springfox.documentation.service.SecurityScheme;
import springfox.documentation.service.Tag;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.contexts.SecurityContext;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2WebMvc;

/**
 * Also active when no profile is set, since the default profile matches neither name.
 */
@Profile("!prod && !test")
@Configuration
@EnableConfigurationProperties(SpringDataWebProperties.class)
@EnableSwagger2WebMvc
public class Swagger2Config {

    private final Environment environment;

    private final SpringDataWebProperties springDataWebProperties;

    public Swagger2Config(Environment environment, SpringDataWebProperties springDataWebProperties) {
        this.environment = environment;
        this.springDataWebProperties = springDataWebProperties;
    }

    @Bean
    public Docket docket() {
        // The three path filters are combined with "and", so a path is documented only if it
        // matches none of the patterns. "/api/v1/org/query" is dropped because "**" spans any
        // number of segments, and so is "/api/query".
        return new Docket(DocumentationType.SWAGGER_2)
                .directModelSubstitute(LocalDateTime.class, Date.class)
                .directModelSubstitute(LocalDate.class, String.class)
                .directModelSubstitute(LocalTime.class, String.class)
                .directModelSubstitute(ZonedDateTime.class, String.class)
                .securitySchemes(securitySchemes())
                .securityContexts(securityContexts())
                .ignoredParameterTypes(Tenant.class)
                .apiInfo(apiInfo())
                .select()
                .apis(RequestHandlerSelectors.withMethodAnnotation(RequestMapping.class))
                .paths(input -> !PathSelectors.ant("/api/**/${xforce.tenant.service.version:}").test(input))
                .paths(input -> !PathSelectors.ant("/api/**/query").test(input))
                .paths(input -> !PathSelectors.ant("/error/**").test(input))
                .build()
                .groupName("v2")
                .tags(new Tag("resources", "资源服务"),
                        new Tag("role", "角色相关接口"),
                        new Tag("resource", "资源码相关接口"),
                        new Tag("resourceSet", "功能集相关接口"),
                        new Tag("serviceApi", "服务接口相关接口"),
                        new Tag("servicePackage", "服务包相关接口"),
                        new Tag("client", "客户端服务"),
                        new Tag("ExcelFileSotre", "ExcelFile导入导出"));
    }

    private List<SecurityContext> securityContexts() {
        // Applies both API keys to every documented path, under a single scope named "v2".
        SecurityContext build = SecurityContext.builder()
                .securityReferences(defaultAuth())
                .forPaths(PathSelectors.any())
                .build();
        return Stream.of(build).collect(Collectors.toList());
    }

    private ApiInfo apiInfo() {
        // With no properties set, the title reads "tenant-service RESTful APIs" and the version is
        // 1.0.0.
        return new ApiInfoBuilder()
                .title(environment.getProperty("spring.application.name", "tenant-service") + " RESTful APIs")
                .description(environment.getProperty("spring.application.name", "tenant-service"))
                .version(environment.getProperty("spring.application.version", "1.0.0"))
                .build();
    }


    private List<SecurityScheme> securitySchemes() {
        // Each key uses the token name as both its scheme name and its header name, so the UI
        // sends it under that header.
        return Stream.of(
                new ApiKey(UserType.USER.tokenKey(), UserType.USER.tokenKey(), In.HEADER.toValue()),
                new ApiKey(UserType.APPID.tokenKey(), UserType.APPID.tokenKey(), In.HEADER.toValue())
        ).collect(Collectors.toList());
    }

    /**
     * References must use the same names as the schemes in securitySchemes, or the UI will not
     * attach the keys.
     */
    List<SecurityReference> defaultAuth() {
        AuthorizationScope[] authorizationScopes = {new AuthorizationScope("v2", "accessEverything")};
        return Stream.of(
                new SecurityReference(UserType.APPID.tokenKey(), authorizationScopes),
                new SecurityReference(UserType.USER.tokenKey(), authorizationScopes)
        ).collect(Collectors.toList());
    }

    @Bean
    public AlternateTypeRuleConvention pageableConvention(final TypeResolver resolver) {
        return new AlternateTypeRuleConvention() {
            @Override
            public int getOrder() {
                // Integer.MAX_VALUE is the lowest precedence under Spring's Ordered contract.
                return Integer.MAX_VALUE;
            }

            @Override
            public List<AlternateTypeRule> rules() {
                // Every Pageable parameter is documented as the generated type from pageableMixin
                // instead of the interface itself.
                return Stream.of(
                        AlternateTypeRules.newRule(resolver.resolve(Pageable.class), resolver.resolve(pageableMixin()))
                ).collect(Collectors.toList());
            }
        };
    }

    private Type pageableMixin() {
        // The generated name is "org.springframework.data.domain.generated.Pageable". With default
        // settings its properties are page and size as Integer and sort as String.
        return new AlternateTypeBuilder()
                .fullyQualifiedClassName(String.format("%s.generated.%s",
                        Pageable.class.getPackage().getName(),
                        Pageable.class.getSimpleName()))
                .withProperties(Stream.of(
                        property(Integer.class, springDataWebProperties.getPageable().getPageParameter()),
                        property(Integer.class, springDataWebProperties.getPageable().getSizeParameter()),
                        property(String.class, "sort")
                ).collect(Collectors.toList()))
                .build();
    }

    private AlternateTypePropertyBuilder property(Class<?> type, String name) {
        // Marked readable and writable so the property appears as an input parameter.
        return new AlternateTypePropertyBuilder()
                .withName(name)
                .withType(type)
                .withCanRead(true)
                .withCanWrite(true);
    }
}
