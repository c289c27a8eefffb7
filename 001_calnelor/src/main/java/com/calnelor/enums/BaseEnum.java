package com.calnelor.enums;

import java.util.Objects;

/**
 * An enum that carries a value; {@link #getEnum} finds the constant of an enum class by that value.
 *
 * @param <V> type of the value
 */
public interface BaseEnum<V> {

    V getValue();

    /**
     * The constant of {@code enumClass} whose value equals {@code value}, or null when none does.
     */
    static <E extends Enum<E> & BaseEnum<?>> E getEnum(Class<E> enumClass, Object value) {
        if (enumClass == null || value == null) {
            return null;
        }
        for (E constant : enumClass.getEnumConstants()) {
            if (Objects.equals(constant.getValue(), value)) {
                return constant;
            }
        }
        return null;
    }
}
