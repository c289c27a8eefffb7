/*
 * Stand-in for the io.geewit Envers support library (not served by any registry): the repository
 * type of audited entities, adding the compared revisions that the history services read to
 * spring-data-envers' RevisionRepository.
 */
package io.geewit.data.jpa.envers.repository;

import io.geewit.data.jpa.envers.domain.ComparedRevision;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.history.RevisionRepository;

@NoRepositoryBean
public interface EnversRevisionRepository<T, ID, N extends Number & Comparable<N>>
        extends EntityGraphJpaRepository<T, ID>, RevisionRepository<T, ID, N> {

    Page<ComparedRevision<T, String>> findComparedRevisions(ID id, Pageable pageable);
}
