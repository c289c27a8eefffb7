package com.calnelor.event.model;

import org.springframework.context.ApplicationEvent;
import org.springframework.data.history.RevisionMetadata;

/**
 * Published after an entity (or a change standing for it) is saved; transactional listeners run once the save commits. The source is the entity or change object, the revision type tells insert, update
 * or delete.
 *
 * @param <T> type of the source
 */
public class EntityPostSaveEvent<T> extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    private final RevisionMetadata.RevisionType revisionType;

    public EntityPostSaveEvent(RevisionMetadata.RevisionType revisionType, T source) {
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
