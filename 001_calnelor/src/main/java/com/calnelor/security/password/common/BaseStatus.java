/*
 * Mutable holder pairing a numeric status code with a description; Lombok generates its
 * constructors, builder and accessors.
 */
package com.calnelor.security.password.common;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 状态
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class BaseStatus {

    private int code;

    private String desc;
}
