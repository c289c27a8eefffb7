package com.calnelor.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Set arithmetic that never changes its arguments; a null argument counts as empty.
 */
public final class SetUtils {

    private SetUtils() {
    }

    /**
     * The elements of {@code left} that are not in {@code right}.
     */
    public static <T> Set<T> differenceSet(Collection<T> left, Collection<T> right) {
        Set<T> result = left == null ? new HashSet<>() : new HashSet<>(left);
        if (right != null) {
            result.removeAll(right);
        }
        return result;
    }

    /**
     * The elements in both {@code left} and {@code right}.
     */
    public static <T> Set<T> intersectionSet(Collection<T> left, Collection<T> right) {
        Set<T> result = left == null ? new HashSet<>() : new HashSet<>(left);
        if (right == null) {
            result.clear();
        } else {
            result.retainAll(right);
        }
        return result;
    }
}
