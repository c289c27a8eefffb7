package com.calnelor.business.enums;

import java.util.Objects;

/**
 * A coded enum: a stored code ({@link #getType()}) and its display label ({@link #getTypeDesc()}).
 * {@link #get} turns a code into its label (for export), {@link #getType(Class, String)} a label
 * into its code (for import).
 *
 * @param <T> type of the code
 * @param <D> type of the label
 */
public interface BaseEnum<T, D> {

    T getType();

    D getTypeDesc();

    /**
     * The label of the constant whose code equals {@code type} (compared as text), or null.
     */
    static <E extends Enum<E> & BaseEnum<?, ?>> String get(Class<E> enumClass, Object type) {
        if (enumClass == null || type == null) {
            return null;
        }
        for (E constant : enumClass.getEnumConstants()) {
            if (Objects.equals(String.valueOf(constant.getType()), String.valueOf(type))) {
                return constant.getTypeDesc() == null ? null : constant.getTypeDesc().toString();
            }
        }
        return null;
    }

    /**
     * The code of the constant whose label equals {@code typeDesc}, or null.
     */
    static <E extends Enum<E> & BaseEnum<?, ?>> Object getType(Class<E> enumClass, String typeDesc) {
        if (enumClass == null || typeDesc == null) {
            return null;
        }
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.getTypeDesc() != null && Objects.equals(constant.getTypeDesc().toString(), typeDesc)) {
                return constant.getType();
            }
        }
        return null;
    }
}
