/*
 * Stand-in for the io.geewit JPA support library (not served by any registry): the repository
 * type that the project's DAOs extend, with the entity-graph aware finders that the services call.
 * Implemented by support.EntityGraphJpaRepositoryImpl, set up through EnversRevisionRepositoryFactoryBean.
 */
package io.geewit.data.jpa.essential.repository;

import io.geewit.data.jpa.essential.domain.EntityGraph;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

import java.util.List;
import java.util.Optional;

@NoRepositoryBean
public interface EntityGraphJpaRepository<T, ID> extends JpaRepository<T, ID>, JpaSpecificationExecutor<T> {

    Optional<T> findById(ID id, EntityGraph entityGraph);

    Optional<T> findOne(Specification<T> spec, EntityGraph entityGraph);

    List<T> findAll(Specification<T> spec, EntityGraph entityGraph);

    List<T> findAll(Specification<T> spec, Sort sort, EntityGraph entityGraph);

    Page<T> findAll(Specification<T> spec, Pageable pageable, EntityGraph entityGraph);
}
