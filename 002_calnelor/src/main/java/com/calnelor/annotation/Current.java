package com.calnelor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标注当前用户的操作
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Current {
}
