/*
 * Sets up Swagger 2 API documentation for every profile except prod, exposing one Docket bean in
 * group v2 and a type-rule convention for Spring Data Pageable parameters. docket() pulls its
 * pieces from the private helpers: header API keys, a security context that applies both keys to
 * every path, and title and version text from the Environment. pageableConvention maps Pageable to
 * a class generated at startup. The page and size field names of that class come from the bound
 * SpringDataWebProperties, so the docs show the parameter names the web layer is configured with.
 */
package com.calnelor.config;

import com.fasterxml.classmate.TypeResolver;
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
 * Excluding prod means both beans exist under any other active profile, including when no profile
 * is set at all.
 */
@Profile({"!prod"})
@Configuration
@EnableConfigurationProperties(SpringDataWebProperties.class)
@EnableSwagger2WebMvc
public class Swagger2Config {

    private final Environment environment;

    // Bound through EnableConfigurationProperties; only its page and size parameter names are
    // read, in pageableMixin.
    private final SpringDataWebProperties springDataWebProperties;

    public Swagger2Config(Environment environment, SpringDataWebProperties springDataWebProperties) {
        this.environment = environment;
        this.springDataWebProperties = springDataWebProperties;
    }

    // Selects handler methods by the RequestMapping annotation; each chained paths filter is
    // combined with the others, so a path is documented only if it matches none of the three
    // excluded patterns.
    @Bean
    public Docket docket() {
        // LocalDateTime is modelled as a date while LocalDate, LocalTime and ZonedDateTime appear
        // as plain strings; the Tag entries pair each tag name with a description, so operations
        // using those names are grouped under them.
        return new Docket(DocumentationType.SWAGGER_2)
                .directModelSubstitute(LocalDateTime.class, Date.class)
                .directModelSubstitute(LocalDate.class, String.class)
                .directModelSubstitute(LocalTime.class, String.class)
                .directModelSubstitute(ZonedDateTime.class, String.class)
                .securitySchemes(securitySchemes())
                .securityContexts(securityContexts())
                .apiInfo(apiInfo())
                .select()
                .apis(RequestHandlerSelectors.withMethodAnnotation(RequestMapping.class))
                .paths(input -> !PathSelectors.ant("/api/**/${xforce.tenant.service.version:}").test(input))
                .paths(input -> !PathSelectors.ant("/api/**/query").test(input))
                .paths(input -> !PathSelectors.ant("/error/**").test(input))
                .build()
                .groupName("v2")
                .tags(new Tag("resources","资源服务"),
                        new Tag("role","角色相关接口"),
                        new Tag("resource","资源码相关接口"),
                        new Tag("resourceSet","功能集相关接口"),
                        new Tag("serviceApi","服务接口相关接口"),
                        new Tag("servicePackage","服务包相关接口"),
                        new Tag("client", "客户端服务"),
                        new Tag("ExcelFileSotre", "ExcelFile导入导出")
                );
    }

    // Uses forPaths(any) so every documented operation carries the references from defaultAuth.
    private List<SecurityContext> securityContexts() {
        SecurityContext build = SecurityContext.builder().securityReferences(defaultAuth()).forPaths(PathSelectors.any()).build();
        return Stream.of(build).collect(Collectors.toList());
    }

    // Falls back to fixed text when properties are absent: with no spring.application.name the
    // title reads "tenant-service RESTful APIs", and the version defaults to 1.0.0.
    private ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .title(environment.getProperty("spring.application.name", "tenant-service") + " RESTful APIs")
                .description(environment.getProperty("spring.application.name", "tenant-service"))
                .version(environment.getProperty("spring.application.version", "1.0.0"))
                .build();
    }

    // Each key uses the user type's token key both as the scheme name and as the header name, so
    // the UI sends the entered value in a request header of that name.
    private List<SecurityScheme> securitySchemes() {
        return Stream.of(
                new ApiKey(UserType.USER.tokenKey(), UserType.USER.tokenKey(), In.HEADER.toValue()),
                new ApiKey(UserType.APPID.tokenKey(), UserType.APPID.tokenKey(), In.HEADER.toValue())
        ).collect(Collectors.toList());
    }

    // Reference names must equal the ApiKey names built in securitySchemes for the two to be
    // linked; both references share one scope array granting "v2".
    List<SecurityReference> defaultAuth() {
        AuthorizationScope[] authorizationScopes = new AuthorizationScope[]{new AuthorizationScope("v2", "accessEverything")};

        return Stream.of(
                new SecurityReference(UserType.APPID.tokenKey(), authorizationScopes),
                new SecurityReference(UserType.USER.tokenKey(), authorizationScopes)
        ).collect(Collectors.toList());
    }

    // The resolver turns Pageable and the generated class into resolved types, and the rule swaps
    // one for the other wherever Pageable appears in a documented signature.
    @Bean
    public AlternateTypeRuleConvention pageableConvention(final TypeResolver resolver) {
        return new AlternateTypeRuleConvention() {
            @Override
            public int getOrder() {
                // Integer.MAX_VALUE is the lowest precedence under Spring's ordering.
                return Integer.MAX_VALUE;
            }

            @Override
            public List<AlternateTypeRule> rules() {
                return Stream.of(AlternateTypeRules.newRule(resolver.resolve(Pageable.class), resolver.resolve(pageableMixin())))
                        .collect(Collectors.toList());
            }
        };
    }

    // Builds a class named org.springframework.data.domain.generated.Pageable; with Spring Data's
    // default names it has Integer fields page and size plus a String sort, and renaming the
    // parameters in configuration renames the fields.
    private Type pageableMixin() {
        return new AlternateTypeBuilder()
                .fullyQualifiedClassName(
                        String.format("%s.generated.%s",
                                Pageable.class.getPackage().getName(),
                                Pageable.class.getSimpleName()))
                .withProperties(Stream.of(property(Integer.class, springDataWebProperties.getPageable().getPageParameter()),
                        property(Integer.class, springDataWebProperties.getPageable().getSizeParameter()),
                        property(String.class, "sort")
                        )
                        .collect(Collectors.toList()))
                .build();
    }

    // Builds one field of the generated class, with both read and write access enabled for every
    // field.
    private AlternateTypePropertyBuilder property(Class<?> type, String name) {
        return new AlternateTypePropertyBuilder()
                .withName(name)
                .withType(type)
                .withCanRead(true)
                .withCanWrite(true);
    }
}
