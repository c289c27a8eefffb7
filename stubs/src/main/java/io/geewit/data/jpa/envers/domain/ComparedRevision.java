/*
 * Stand-in for io.geewit's ComparedRevision (outside code that no registry serves): one Envers
 * revision of an entity, with the properties that changed against the previous revision
 * (keyed by property name K).
 */
package io.geewit.data.jpa.envers.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.time.Instant;
import java.util.List;

@Getter
@AllArgsConstructor
public class ComparedRevision<T, K> {

    private final Number revisionNumber;

    private final Instant revisionInstant;

    /**
     * INSERT, UPDATE, DELETE or UNKNOWN.
     */
    private final String revisionType;

    private final T entity;

    /**
     * The changed properties, in property order; every property of a first revision.
     */
    private final List<Change<K>> changes;

    @Getter
    @AllArgsConstructor
    public static class Change<K> {

        private final K property;

        private final Object oldValue;

        private final Object newValue;
    }
}
