/*
 * Pairs a list of per-group password check results with a pattern string; Lombok generates the
 * getters, setters and toString.
 */
package com.calnelor.security.strategy.model;

import io.swagger.annotations.ApiModel;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ApiModel("密码校验结果，带正则")
@Getter
@Setter
@ToString
public class PasswordCheckWithPattern {

    private List<PasswordCheckResult> checkResult;

    private String pattern;
}
