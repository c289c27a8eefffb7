/*
 * Stand-in for io.geewit's BinaryUtils (outside code that no registry serves): enum constants as
 * bit flags, the constant with ordinal n being bit 1 << n of an int mask.
 */
package io.geewit.core.utils.enums;

import java.util.Collection;
import java.util.EnumSet;

public final class BinaryUtils {

    private BinaryUtils() {
    }

    public static <E extends Enum<E>> int toBinary(E value) {
        return value == null ? 0 : 1 << value.ordinal();
    }

    @SafeVarargs
    public static <E extends Enum<E>> int toBinary(E... values) {
        int mask = 0;
        if (values != null) {
            for (E value : values) {
                mask |= toBinary(value);
            }
        }
        return mask;
    }

    /**
     * Whether the flag of value is set in mask.
     */
    public static <E extends Enum<E>> boolean is(E value, int mask) {
        int bit = toBinary(value);
        return bit != 0 && (mask & bit) == bit;
    }

    /**
     * Whether the flag of at least one of values is set in mask.
     */
    public static <E extends Enum<E>> boolean hasAny(Collection<E> values, int mask) {
        if (values == null) {
            return false;
        }
        for (E value : values) {
            if (is(value, mask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The constants of the enum whose flags are set in mask.
     */
    public static <E extends Enum<E>> EnumSet<E> fromBinary(int mask, Class<E> enumClass) {
        EnumSet<E> result = EnumSet.noneOf(enumClass);
        for (E value : enumClass.getEnumConstants()) {
            if (is(value, mask)) {
                result.add(value);
            }
        }
        return result;
    }
}
