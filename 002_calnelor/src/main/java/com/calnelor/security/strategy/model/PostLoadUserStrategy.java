/*
 * Holds the checks applied after a user has been loaded: whether to check User.status and whether
 * to check Account.status, both on by default, plus an enabled flag that also starts true. As with
 * the other strategies, Jackson ignores unknown keys when reading it, and parseDetail returns this
 * same instance.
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
 * 加载用户完成后校验或装配用户信息策略
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PostLoadUserStrategy implements Strategy<PostLoadUserStrategy> {

    /**
     * 是否检查User.status
     */
    @ApiModelProperty(value = "是否检查User.status", example = "true")
    private boolean checkUserStatus = true;

    /**
     * 是否检查Account.status
     */
    @ApiModelProperty(value = "是否检查Account.status", example = "true")
    private boolean checkAccountStatus = true;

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
        // Taken from the class literal, so it always equals the class's simple name.
        return PostLoadUserStrategy.class.getSimpleName();
    }

    /**
     *
     * @return 策略描述
     */
    @Override
    public String getDescription() {
        return "加载User完成后校验或装配User的安全策略";
    }

    /**
     * 解析详细策略配置项
     * @return 详细策略对象
     */
    @Override
    public PostLoadUserStrategy parseDetail() {
        return this;
    }
}
