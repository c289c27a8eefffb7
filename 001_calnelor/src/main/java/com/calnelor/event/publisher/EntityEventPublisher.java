/*
 * Registers Hibernate post-insert, post-update and post-delete listeners at startup and turns each
 * of their callbacks into a Spring application event. The Spring publisher is kept in a static
 * field, so code without injection can publish too. Until the constructor has run, publish does
 * nothing and events are dropped without notice.
 */
package com.calnelor.event.publisher;

import com.calnelor.event.model.EntityPostRemoveEvent;
import com.calnelor.event.model.EntityPostSaveEvent;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.stereotype.Component;

import javax.persistence.EntityManagerFactory;

/**
 * Hands the entity events to the application's listeners: every saved entity is published as an
 * {@link EntityPostSaveEvent} and every removed one as an {@link EntityPostRemoveEvent}; the entities
 * publish their own change checks ({@code com.calnelor.event.dto}) through {@link #publish(Object)}
 * from their JPA callbacks.
 */
@Component
public class EntityEventPublisher {

    /**
     * Static so the static publish method and the Listener instances can reach it; only the
     * constructor assigns it.
     */
    private static ApplicationEventPublisher publisher;

    public EntityEventPublisher(ApplicationEventPublisher applicationEventPublisher, EntityManagerFactory entityManagerFactory) {
        publisher = applicationEventPublisher;
        // Unwrapping to the Hibernate session factory is what gives access to its event listener
        // registry.
        EventListenerRegistry registry = entityManagerFactory.unwrap(SessionFactoryImpl.class)
                .getServiceRegistry().getService(EventListenerRegistry.class);
        // One Listener per event type, each carrying the revision type its callbacks stamp on the
        // event, so the one registered for inserts reports INSERT.
        registry.appendListeners(EventType.POST_INSERT, (PostInsertEventListener) new Listener(RevisionMetadata.RevisionType.INSERT));
        registry.appendListeners(EventType.POST_UPDATE, (PostUpdateEventListener) new Listener(RevisionMetadata.RevisionType.UPDATE));
        registry.appendListeners(EventType.POST_DELETE, (PostDeleteEventListener) new Listener(RevisionMetadata.RevisionType.DELETE));
    }

    /**
     * Accepts any object; Spring wraps one that is not an ApplicationEvent in a
     * PayloadApplicationEvent before handing it to listeners.
     */
    public static void publish(Object event) {
        if (publisher != null) {
            publisher.publishEvent(event);
        }
    }

    private static class Listener implements PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener {
        private final RevisionMetadata.RevisionType type;

        Listener(RevisionMetadata.RevisionType type) {
            this.type = type;
        }

        @Override
        public void onPostInsert(org.hibernate.event.spi.PostInsertEvent event) {
            publish(new EntityPostSaveEvent<>(type, event.getEntity()));
        }

        @Override
        public void onPostUpdate(org.hibernate.event.spi.PostUpdateEvent event) {
            publish(new EntityPostSaveEvent<>(type, event.getEntity()));
        }

        @Override
        public void onPostDelete(org.hibernate.event.spi.PostDeleteEvent event) {
            publish(new EntityPostRemoveEvent<>(type, event.getEntity()));
        }

        /**
         * False tells Hibernate these listeners need no post-commit handling, so they are called
         * as the statements run, inside the transaction.
         */
        @Override
        public boolean requiresPostCommitHanding(EntityPersister persister) {
            return false;
        }
    }
}
