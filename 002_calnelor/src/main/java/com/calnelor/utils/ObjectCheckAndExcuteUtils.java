/*
 * Static helpers that apply a check function to a target and, when the check yields true, return
 * the result of a mapping function. The overloads differ in what a failed check does: throw a
 * supplied exception, return null, or apply a default function.
 */
package com.calnelor.utils;

import java.util.function.Function;

public class ObjectCheckAndExcuteUtils {



    /**
     * For example, target 5 with check n > 0 and function n * 2 returns 10, while target -1 throws
     * the supplied exception, or returns null when none is given.
     */
    public static <T, O> T docheckAndExcute(O  target, Function<O, Boolean> checkFunction,
                                            Function<O, T> function, IllegalArgumentException exception) throws IllegalArgumentException {

        if(checkFunction == null) {
            throw new IllegalArgumentException("StringCheckUtils docheckAndExcute 中参数 checkFunction 不能为空");
        }

        // The check returns a Boolean, so a null result fails with NullPointerException on
        // unboxing.
        if(checkFunction.apply(target)) {
            if(function != null) {
                return function.apply(target);
            }
        } else {
            if(exception == null) {
                return null;
            }
            throw exception;
        }
        return null;

    }


    /**
     * This overload reports a null check function with RuntimeException rather than
     * IllegalArgumentException.
     */
    public static <T, O> T docheckAndExcute(O target, Function<O, Boolean> checkFunction, Function<O, T> function) {
        if(checkFunction == null) {
            throw new RuntimeException("StringCheckUtils docheckAndExcute 中参数 checkFunction 不能为空");
        }

        if(checkFunction.apply(target)) {
            if(function != null) {
                return function.apply(target);
            }
        } else {
            return null;
        }
        return null;
    }


    /**
     * A failed check applies defaultFunction to the same target, and returns null only when no
     * default is given.
     */
    public static <T, O> T docheckAndExcute(O target, Function<O, Boolean> checkFunction, Function<O, T> function, Function<O, T> defaultFunction) {
        if(checkFunction == null) {
            throw new RuntimeException("StringCheckUtils docheckAndExcute 中参数 checkFunction 不能为空");
        }

        if(checkFunction.apply(target)) {
            if(function != null) {
                return function.apply(target);
            }
        } else {
            if(defaultFunction != null) {
                return defaultFunction.apply(target);
            }
        }
        return null;
    }

    public static void docheckAndExcute(Boolean isPolicy, Object first, Object second, Object third) {

    }




}
