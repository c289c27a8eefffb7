package com.calnelor.event.model;

import org.springframework.context.ApplicationEvent;
import org.springframework.data.history.RevisionMetadata;

/**
 * Published before an entity (or a change check standing for it) is saved; listeners run in the publisher's thread and may reject the save by throwing. The source is the entity or change object, the revision type tells insert, update
 * or delete.
 *
 * @param <T> type of the source
 */
public class EntityPreSaveEvent<T> extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    private final RevisionMetadata.RevisionType revisionType;

    public EntityPreSaveEvent(RevisionMetadata.RevisionType revisionType, T source) {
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
