package com.calnelor.annotation;

/**
 * 标注当前用户的操作
 */
public @interface Current {
}
