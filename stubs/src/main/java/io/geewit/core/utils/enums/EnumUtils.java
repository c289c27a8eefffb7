/*
 * Stand-in for io.geewit's EnumUtils (outside code that no registry serves): finds the enum
 * constant whose value() (or, for enums without one, ordinal) equals a token.
 */
package io.geewit.core.utils.enums;

import java.lang.reflect.Method;

public final class EnumUtils {

    private EnumUtils() {
    }

    public static <E extends Enum<E>> E forToken(Class<E> enumClass, int token, E defaultValue) {
        Method valueMethod;
        try {
            valueMethod = enumClass.getMethod("value");
        } catch (NoSuchMethodException e) {
            valueMethod = null;
        }
        for (E constant : enumClass.getEnumConstants()) {
            int constantToken;
            if (valueMethod != null) {
                try {
                    Object value = valueMethod.invoke(constant);
                    if (!(value instanceof Number)) {
                        continue;
                    }
                    constantToken = ((Number) value).intValue();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                constantToken = constant.ordinal();
            }
            if (constantToken == token) {
                return constant;
            }
        }
        return defaultValue;
    }
}
