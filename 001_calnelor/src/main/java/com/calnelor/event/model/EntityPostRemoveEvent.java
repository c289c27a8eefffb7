package com.calnelor.event.model;

import org.springframework.context.ApplicationEvent;
import org.springframework.data.history.RevisionMetadata;

/**
 * Published after an entity is removed; transactional listeners run once the removal commits. The source is the entity or change object, the revision type tells insert, update
 * or delete.
 *
 * @param <T> type of the source
 */
public class EntityPostRemoveEvent<T> extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    private final RevisionMetadata.RevisionType revisionType;

    public EntityPostRemoveEvent(RevisionMetadata.RevisionType revisionType, T source) {
        super(source);
        this.revisionType = revisionType;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getSource() {
        return (T) super.getSource();
    }

    public RevisionMetadata.RevisionType getRevisionType() {
        return revisionType;
    }
}
