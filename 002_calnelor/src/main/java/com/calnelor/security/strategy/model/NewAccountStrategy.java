/*
 * Holds what a newly created account must do on its first login: bind a phone or email contact,
 * and change its password. Both requirements are off by default, and enabled also starts false, so
 * the strategy stays inactive until it is configured.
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
 * 新建账号首次登录需要执行的策略
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class NewAccountStrategy implements Strategy<NewAccountStrategy> {

    /**
     * 需要首次登录时绑定联系方式(手机或邮箱)
     */
    @ApiModelProperty(value="需要首次登录时绑定联系方式(手机或邮箱)", example = "false")
    private Boolean needBindContact = false;

    /**
     * 需要首次登录时修改密码
     */
    @ApiModelProperty(value="需要首次登录时修改密码", example = "false")
    private Boolean needChangePassword = false;

    /**
     * 策略是否有效
     */
    private boolean enabled = false;

    /**
     *
     * @return 策略名称
     */
    @Override
    public String getName() {
        return NewAccountStrategy.class.getSimpleName();
    }

    /**
     *
     * @return 策略描述
     */
    @Override
    public String getDescription() {
        return "新建账号首次登陆需要执行的策略";
    }

    /**
     * 解析详细策略配置项
     * @return 详细策略对象
     */
    @Override
    public NewAccountStrategy parseDetail() {
        // The two requirement fields are boxed Booleans, so a setter can store null; NON_NULL
        // inclusion then leaves that key out of the serialized JSON.
        return this;
    }


}
