/*
 * Stand-in for io.geewit's EntityGraphs (outside code that no registry serves): builds the entity
 * graph references that the repository finders take.
 */
package io.geewit.data.jpa.essential.domain;

public final class EntityGraphs {

    private EntityGraphs() {
    }

    /**
     * The @NamedEntityGraph of that name, applied as a load graph: its attributes are fetched and
     * the others keep their mapped fetch type.
     */
    public static EntityGraph named(String name) {
        return new EntityGraph(name, EntityGraph.EntityGraphType.LOAD);
    }
}
