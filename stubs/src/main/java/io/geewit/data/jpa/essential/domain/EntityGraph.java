/*
 * Stand-in for io.geewit's EntityGraph (outside code that no registry serves): a named entity
 * graph (@NamedEntityGraph) and how a query applies it, as a fetch or a load graph hint.
 */
package io.geewit.data.jpa.essential.domain;

public class EntityGraph {

    public enum EntityGraphType {
        FETCH("javax.persistence.fetchgraph"),
        LOAD("javax.persistence.loadgraph");

        private final String key;

        EntityGraphType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final String name;
    private final EntityGraphType type;

    public EntityGraph(String name, EntityGraphType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public EntityGraphType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ":" + name;
    }
}
