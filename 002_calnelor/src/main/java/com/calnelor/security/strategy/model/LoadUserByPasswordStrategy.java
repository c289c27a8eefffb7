/*
 * Marks the strategy for loading a user by username and password. Its only setting is an enabled
 * flag that starts true, and the name, description and parsed detail come straight from the class
 * itself.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 密码登录用户安全策略
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class LoadUserByPasswordStrategy implements Strategy<LoadUserByPasswordStrategy> {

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
        return LoadUserByPasswordStrategy.class.getSimpleName();
    }

    /**
     *
     * @return 策略描述
     */
    @Override
    public String getDescription() {
        return "根据用户名密码加载User策略";
    }

    /**
     * 解析详细策略配置项
     * @return 详细策略对象
     */
    @Override
    public LoadUserByPasswordStrategy parseDetail() {
        // Returns this instance, since the enabled flag is the whole configuration.
        return this;
    }
}
