/*
 * Carries the outcome of one password check: the rule group checked, whether it passed, and a tip
 * to show. Instances are built through the Lombok builder.
 */
package com.calnelor.security.strategy.model;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class PasswordCheckResult {

    /**
     * 分组名
     */
    private String groupName;
    /**
     * 检验结果
     */
    private boolean result;
    /**
     * 提示信息
     */
    private String tips;
}
