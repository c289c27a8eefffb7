/*
 * Pairs a list of per-group password check results with a pattern string, exposed through plain
 * getters and setters.
 */
package com.calnelor.security.strategy.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class PasswordCheckWithPattern {

    private List<PasswordCheckResult> checkResult;

    private String pattern;

}
