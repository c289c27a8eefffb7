package com.calnelor.entity;

import org.apache.commons.lang3.tuple.Pair;

import java.util.Objects;

/**
 * The (new, loaded) pair of a watched property that the entities' save events carry.
 */
final class ChangedPairs {

    private ChangedPairs() {
    }

    /**
     * The pair of the new and the loaded value when the row is inserted or the value has changed; null otherwise.
     */
    static <T> Pair<T, T> changed(boolean insert, T value, T loadedValue) {
        return insert || !Objects.equals(loadedValue, value) ? Pair.of(value, loadedValue) : null;
    }
}
