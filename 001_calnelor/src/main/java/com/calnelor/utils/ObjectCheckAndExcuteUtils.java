/*
 * Runs a predicate on a target and, only when it returns true, applies a follow-on function to the
 * same target and returns its result. Three generic overloads differ in what a failed check gives:
 * throwing a supplied exception, returning null, or returning a fallback function's result. Each
 * rejects a null predicate up front, and a null follow-on function makes a passing check return
 * null.
 */
package com.calnelor.utils;

import java.util.function.Function;

/**
 * 对象校验工具类
 */
public class ObjectCheckAndExcuteUtils {

    /**
     * 对象校验方法（带方法执行）
     *
     * @param targe         目标对象，校验函数的入参
     * @param checkFunction 校验对象(checkFunction.apply(object))
     * @param function      满足校验条件时需要执行的方法
     * @param exception     不满足校验条件时向外抛出的异常（为空则不抛出）
     * @param <T>           返回值泛型
     * @param <O>           参数泛型
     * @return 满足校验后执行的函数的返回值
     */
    public static <T, O> T docheckAndExcute(O targe, Function<O, Boolean> checkFunction, Function<O, T> function,
                                            IllegalArgumentException exception) throws IllegalArgumentException {
        if (checkFunction == null) {
            throw new IllegalArgumentException("StringCheckUtils docheckAndExcute 中参数 checkFunction 不能为空");
        }
        // A predicate that returns null instead of a Boolean throws NullPointerException here on
        // unboxing.
        if (checkFunction.apply(targe)) {
            if (function != null) {
                return function.apply(targe);
            }
            return null;
        } else if (exception == null) {
            return null;
        }
        // The caller's pre-built instance is thrown as is, so its stack trace points to where it
        // was created, not to this line.
        throw exception;
    }

    /**
     * 对象校验方法（带方法执行）
     *
     * @param targe         目标对象，校验函数的入参
     * @param checkFunction 校验对象(checkFunction.apply(object))
     * @param function      满足校验条件时需要执行的方法
     * @param <T>           返回值泛型
     * @param <O>           参数泛型
     * @return 满足校验后执行的函数的返回值
     */
    public static <T, O> T docheckAndExcute(O targe, Function<O, Boolean> checkFunction, Function<O, T> function) {
        if (checkFunction == null) {
            throw new RuntimeException("StringCheckUtils docheckAndExcute 中参数 checkFunction 不能为空");
        }
        if (checkFunction.apply(targe)) {
            if (function != null) {
                return function.apply(targe);
            } else {
                return null;
            }
        }
        return null;
    }

    public static <T, O> T docheckAndExcute(O targe, Function<O, Boolean> checkFunction, Function<O, T> function, Function<O, T> defaultFunction) {
        if (checkFunction == null) {
            throw new RuntimeException("StringCheckUtils docheckAndExcute 中参数 checkFunction 不能为空");
        }
        if (checkFunction.apply(targe)) {
            if (function != null) {
                return function.apply(targe);
            } else {
                return null;
            }
        } else if (defaultFunction != null) {
            return defaultFunction.apply(targe);
        }
        return null;
    }

    public static void docheckAndExcute(Boolean isPolicy, Object o, Object o1, Object o2) {
    }
}
