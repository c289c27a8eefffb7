/*
 * Stand-in for the io.geewit Envers support library (not served by any registry): the repository
 * factory bean of the project's DAOs (JpaConfig). Every DAO gets EntityGraphJpaRepositoryImpl as
 * its base class; a DAO whose interface is a RevisionRepository (EnversRevisionRepository) also
 * gets the Envers revision methods. DAOs of entities that are not audited need no Envers set-up.
 * Revisions use Hibernate's DefaultRevisionEntity unless setRevisionEntityClass names another.
 */
package io.geewit.data.jpa.envers.support;

import io.geewit.data.jpa.essential.repository.support.EntityGraphJpaRepositoryImpl;
import org.hibernate.envers.DefaultRevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.RepositoryComposition.RepositoryFragments;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;
import org.springframework.data.repository.history.RevisionRepository;
import org.springframework.data.repository.history.support.RevisionEntityInformation;
import org.springframework.util.ReflectionUtils;

import javax.persistence.EntityManager;

public class EnversRevisionRepositoryFactoryBean<T extends Repository<S, ID>, S, ID>
        extends JpaRepositoryFactoryBean<T, S, ID> {

    private Class<?> revisionEntityClass;

    public EnversRevisionRepositoryFactoryBean(Class<? extends T> repositoryInterface) {
        super(repositoryInterface);
    }

    public void setRevisionEntityClass(Class<?> revisionEntityClass) {
        this.revisionEntityClass = revisionEntityClass;
    }

    @Override
    protected RepositoryFactorySupport createRepositoryFactory(EntityManager entityManager) {
        Class<?> revisionClass = revisionEntityClass == null ? DefaultRevisionEntity.class : revisionEntityClass;
        return new Factory(entityManager, new SimpleRevisionEntityInformation(revisionClass));
    }

    private static class Factory extends JpaRepositoryFactory {

        private final EntityManager entityManager;
        private final RevisionEntityInformation revisionEntityInformation;

        Factory(EntityManager entityManager, RevisionEntityInformation revisionEntityInformation) {
            super(entityManager);
            this.entityManager = entityManager;
            this.revisionEntityInformation = revisionEntityInformation;
            setRepositoryBaseClass(EntityGraphJpaRepositoryImpl.class);
        }

        @Override
        protected RepositoryFragments getRepositoryFragments(RepositoryMetadata metadata) {
            RepositoryFragments fragments = super.getRepositoryFragments(metadata);
            if (!RevisionRepository.class.isAssignableFrom(metadata.getRepositoryInterface())) {
                return fragments;
            }
            Object revisionFragment = new EnversRevisionRepositoryFragment<>(
                    getEntityInformation(metadata.getDomainType()), revisionEntityInformation, entityManager);
            return RepositoryFragments.just(revisionFragment).append(fragments);
        }
    }

    private static class SimpleRevisionEntityInformation implements RevisionEntityInformation {

        private final Class<?> revisionEntityClass;
        private final Class<?> revisionNumberType;

        SimpleRevisionEntityInformation(Class<?> revisionEntityClass) {
            this.revisionEntityClass = revisionEntityClass;
            this.revisionNumberType = revisionNumberType(revisionEntityClass);
        }

        private static Class<?> revisionNumberType(Class<?> type) {
            final Class<?>[] found = new Class<?>[1];
            ReflectionUtils.doWithFields(type, field -> {
                if (found[0] == null && field.isAnnotationPresent(RevisionNumber.class)) {
                    found[0] = field.getType();
                }
            });
            if (found[0] == null) {
                ReflectionUtils.doWithMethods(type, method -> {
                    if (found[0] == null && method.isAnnotationPresent(RevisionNumber.class)) {
                        found[0] = method.getReturnType();
                    }
                });
            }
            return found[0] == null ? Integer.class : found[0];
        }

        @Override
        public Class<?> getRevisionNumberType() {
            return revisionNumberType;
        }

        @Override
        public boolean isDefaultRevisionEntity() {
            return DefaultRevisionEntity.class.equals(revisionEntityClass);
        }

        @Override
        public Class<?> getRevisionEntityClass() {
            return revisionEntityClass;
        }
    }
}
