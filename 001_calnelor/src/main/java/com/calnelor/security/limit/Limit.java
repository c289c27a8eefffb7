package com.calnelor.security.limit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 代表方法调用用于记录所有调用的方法名称，限流key、限流每秒钟令牌数量
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)  //可注解在方法上
@Documented
public @interface Limit {
    /**
     * 限流标识
     *
     * @return
     */
    String key() default "";


    /**
     * 默认每秒放入桶中的 token
     * 代表每秒最多多少个令牌放入桶中
     *
     * @return
     */
    int permitsPerSecond() default 50;

    /**
     * 期望获取令牌的超时时间
     * 默认 5000 单位毫秒
     *
     * @return
     */
    long timeout() default 5000L;

    /**
     * 超时时间单位
     * 默认 单位毫秒
     *
     * @return
     */
    TimeUnit timeunit() default TimeUnit.MILLISECONDS;


    /**
     * 不能获取到令牌的提示语
     * 默认：系统繁忙,请稍后再试
     * @return
     */
    String msg() default "系统繁忙,请稍后再试";
}
