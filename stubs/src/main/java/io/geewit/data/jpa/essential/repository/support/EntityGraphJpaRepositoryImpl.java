/*
 * Stand-in for the io.geewit JPA support library (not served by any registry): the base class of
 * every DAO, adding to SimpleJpaRepository the finders that apply a named entity graph as a query
 * hint.
 */
package io.geewit.data.jpa.essential.repository.support;

import io.geewit.data.jpa.essential.domain.EntityGraph;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class EntityGraphJpaRepositoryImpl<T, ID> extends SimpleJpaRepository<T, ID> implements EntityGraphJpaRepository<T, ID> {

    private final JpaEntityInformation<T, ?> entityInformation;
    private final EntityManager entityManager;

    public EntityGraphJpaRepositoryImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.entityInformation = entityInformation;
        this.entityManager = entityManager;
    }

    @Override
    public Optional<T> findById(ID id, EntityGraph entityGraph) {
        if (entityGraph == null) {
            return findById(id);
        }
        if (id == null) {
            throw new IllegalArgumentException("The given id must not be null!");
        }
        Map<String, Object> hints = Collections.singletonMap(entityGraph.getType().getKey(), entityManager.getEntityGraph(entityGraph.getName()));
        return Optional.ofNullable(entityManager.find(entityInformation.getJavaType(), id, hints));
    }

    @Override
    public Optional<T> findOne(Specification<T> spec, EntityGraph entityGraph) {
        TypedQuery<T> query = withGraph(getQuery(spec, Sort.unsorted()), entityGraph);
        query.setMaxResults(2);
        List<T> results = query.getResultList();
        if (results.size() > 1) {
            throw new IncorrectResultSizeDataAccessException(1, results.size());
        }
        return results.stream().findFirst();
    }

    @Override
    public List<T> findAll(Specification<T> spec, EntityGraph entityGraph) {
        return withGraph(getQuery(spec, Sort.unsorted()), entityGraph).getResultList();
    }

    @Override
    public List<T> findAll(Specification<T> spec, Sort sort, EntityGraph entityGraph) {
        return withGraph(getQuery(spec, sort == null ? Sort.unsorted() : sort), entityGraph).getResultList();
    }

    @Override
    public Page<T> findAll(Specification<T> spec, Pageable pageable, EntityGraph entityGraph) {
        Pageable request = pageable == null ? Pageable.unpaged() : pageable;
        TypedQuery<T> query = withGraph(getQuery(spec, request), entityGraph);
        return readPage(query, entityInformation.getJavaType(), request, spec);
    }

    private TypedQuery<T> withGraph(TypedQuery<T> query, EntityGraph entityGraph) {
        if (entityGraph != null) {
            query.setHint(entityGraph.getType().getKey(), entityManager.getEntityGraph(entityGraph.getName()));
        }
        return query;
    }
}
