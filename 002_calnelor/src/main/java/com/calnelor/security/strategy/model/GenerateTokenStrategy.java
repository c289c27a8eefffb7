/*
 * Holds the token-generation settings: a singleSession flag that starts false and an enabled flag
 * that starts true. Lombok generates the accessors, and Jackson skips unknown keys on input and
 * null fields on output.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * token生成安全策略
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class GenerateTokenStrategy implements Strategy<GenerateTokenStrategy> {

    /**
     * 默认不允许账号单个登录session
     */
    @ApiModelProperty("是否允许账号单个登录session")
    private boolean singleSession = false;

    /**
     * 策略是否有效
     */
    private boolean enabled = true;

    /**
     *
     * @return 策略名称
     */
    @Override
    public String getName() {
        // Built from the class literal, so the name follows any rename of the class.
        return GenerateTokenStrategy.class.getSimpleName();
    }

    /**
     *
     * @return 策略描述
     */
    @Override
    public String getDescription() {
        return "token生成安全策略";
    }

    /**
     * 解析详细策略配置项
     * @return 详细策略对象
     */
    @Override
    public GenerateTokenStrategy parseDetail() {
        // There is no nested configuration, so the detail is this same instance.
        return this;
    }
}
