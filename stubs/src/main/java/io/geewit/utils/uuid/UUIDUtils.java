/*
 * Stand-in for io.geewit's UUIDUtils (outside code that no registry serves): a random UUID as 32
 * hex digits without dashes.
 */
package io.geewit.utils.uuid;

public final class UUIDUtils {

    private UUIDUtils() {
    }

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
