/*
 * Stand-in for io.geewit's UUID (outside code that no registry serves): random (version 4) UUIDs.
 */
package io.geewit.utils.uuid;

public final class UUID {

    private final java.util.UUID value;

    private UUID(java.util.UUID value) {
        this.value = value;
    }

    public static UUID randomUUID() {
        return new UUID(java.util.UUID.randomUUID());
    }

    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UUID && value.equals(((UUID) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
