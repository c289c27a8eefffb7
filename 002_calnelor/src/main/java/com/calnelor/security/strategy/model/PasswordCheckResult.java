package com.calnelor.security.strategy.model;

import io.swagger.annotations.ApiModelProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * 密码安全策略检查结果
 */
@Getter
@Setter
@Builder
public class PasswordCheckResult {

    /**
     * 分组名，目前分为密码长度及复杂度两个
     */
    @ApiModelProperty(value = "分组名，目前分为密码长度及复杂度两个", example = "长度校验")
    private String groupName;

    /**
     * 分组校验结果
     */
    @ApiModelProperty(value = "分组校验结果", example = "true")
    private boolean result;

    /**
     * 校验提示
     */
    @ApiModelProperty(value = "校验提示")
    private String tips;
}
