/*
 * Stand-in for the io.geewit Envers support library (not served by any registry): the revision
 * methods of a DAO of an audited entity. The RevisionRepository methods are handed on to
 * spring-data-envers' EnversRevisionRepositoryImpl; findComparedRevisions adds to each revision
 * the basic properties that changed against the entity's previous revision.
 */
package io.geewit.data.jpa.envers.support;

import io.geewit.data.jpa.envers.domain.ComparedRevision;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.history.RevisionSort;
import org.springframework.data.envers.repository.support.EnversRevisionRepositoryImpl;
import org.springframework.data.history.Revision;
import org.springframework.data.history.Revisions;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.repository.history.RevisionRepository;
import org.springframework.data.repository.history.support.RevisionEntityInformation;
import org.springframework.transaction.annotation.Transactional;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@Transactional(readOnly = true)
public class EnversRevisionRepositoryFragment<T, ID, N extends Number & Comparable<N>> implements RevisionRepository<T, ID, N> {

    private final JpaEntityInformation<T, ?> entityInformation;
    private final EntityManager entityManager;
    private final EnversRevisionRepositoryImpl<T, ID, N> delegate;

    public EnversRevisionRepositoryFragment(JpaEntityInformation<T, ?> entityInformation,
                                           RevisionEntityInformation revisionEntityInformation,
                                           EntityManager entityManager) {
        this.entityInformation = entityInformation;
        this.entityManager = entityManager;
        this.delegate = new EnversRevisionRepositoryImpl<>(entityInformation, revisionEntityInformation, entityManager);
    }

    @Override
    public Optional<Revision<N, T>> findLastChangeRevision(ID id) {
        return delegate.findLastChangeRevision(id);
    }

    @Override
    public Revisions<N, T> findRevisions(ID id) {
        return delegate.findRevisions(id);
    }

    @Override
    public Page<Revision<N, T>> findRevisions(ID id, Pageable pageable) {
        return delegate.findRevisions(id, revisionPageable(pageable));
    }

    /**
     * spring-data-envers takes the revision order only from a sort that is a RevisionSort itself;
     * a sort combined with RevisionSort (sort.and(RevisionSort.desc())) is handed on as the
     * RevisionSort of its revision order, or without that order when it also orders by properties.
     */
    private static Pageable revisionPageable(Pageable pageable) {
        Sort sort = pageable.getSort();
        if (sort instanceof RevisionSort || sort.isUnsorted()) {
            return pageable;
        }
        String revisionProperty = RevisionSort.asc().iterator().next().getProperty();
        Sort.Order revisionOrder = sort.getOrderFor(revisionProperty);
        if (revisionOrder == null) {
            return pageable;
        }
        List<Sort.Order> others = new ArrayList<>();
        sort.forEach(order -> {
            if (!revisionProperty.equals(order.getProperty())) {
                others.add(order);
            }
        });
        Sort mapped = others.isEmpty()
                ? (revisionOrder.isDescending() ? RevisionSort.desc() : RevisionSort.asc())
                : Sort.by(others);
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), mapped);
    }

    @Override
    public Optional<Revision<N, T>> findRevision(ID id, N revisionNumber) {
        return delegate.findRevision(id, revisionNumber);
    }

    /**
     * A page of the entity's revisions (ordered as the pageable says, see RevisionSort), each
     * with the basic properties whose value differs from the revision before it.
     */
    public Page<ComparedRevision<T, String>> findComparedRevisions(ID id, Pageable pageable) {
        Page<Revision<N, T>> page = delegate.findRevisions(id, revisionPageable(pageable));
        AuditReader auditReader = AuditReaderFactory.get(entityManager);
        Class<T> type = entityInformation.getJavaType();
        List<Number> allRevisions = auditReader.getRevisions(type, id);
        List<String> properties = basicProperties(type);
        return page.map(revision -> {
            Number number = revision.getRequiredRevisionNumber();
            T previous = null;
            int index = indexOf(allRevisions, number);
            if (index > 0) {
                previous = auditReader.find(type, id, allRevisions.get(index - 1));
            }
            T current = revision.getEntity();
            List<ComparedRevision.Change<String>> changes = new ArrayList<>();
            BeanWrapper currentWrapper = current == null ? null : PropertyAccessorFactory.forBeanPropertyAccess(current);
            BeanWrapper previousWrapper = previous == null ? null : PropertyAccessorFactory.forBeanPropertyAccess(previous);
            for (String property : properties) {
                Object newValue = currentWrapper != null && currentWrapper.isReadableProperty(property) ? currentWrapper.getPropertyValue(property) : null;
                Object oldValue = previousWrapper != null && previousWrapper.isReadableProperty(property) ? previousWrapper.getPropertyValue(property) : null;
                if (!Objects.equals(oldValue, newValue)) {
                    changes.add(new ComparedRevision.Change<>(property, oldValue, newValue));
                }
            }
            return new ComparedRevision<>(number,
                    revision.getRevisionInstant().orElse(null),
                    revision.getMetadata().getRevisionType().name(),
                    current,
                    changes);
        });
    }

    private static int indexOf(List<Number> revisions, Number number) {
        for (int i = 0; i < revisions.size(); i++) {
            if (revisions.get(i).longValue() == number.longValue()) {
                return i;
            }
        }
        return -1;
    }

    private List<String> basicProperties(Class<T> type) {
        List<String> names = new ArrayList<>();
        EntityType<T> entityType = entityManager.getMetamodel().entity(type);
        for (SingularAttribute<? super T, ?> attribute : entityType.getSingularAttributes()) {
            if (attribute.getPersistentAttributeType() == Attribute.PersistentAttributeType.BASIC) {
                names.add(attribute.getName());
            }
        }
        names.sort(String::compareTo);
        return names;
    }
}
