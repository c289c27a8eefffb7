package com.calnelor.query;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.Collection;
import java.util.List;

/**
 * The pieces that the query helpers of this package share.
 */
final class QueryHelperSupport {

    private QueryHelperSupport() {
    }

    static boolean has(Collection<?> values) {
        return values != null && !values.isEmpty();
    }

    static String like(String value) {
        return "%" + value.trim() + "%";
    }

    /**
     * Sets the predicates (when there are any) as the query's restriction and returns it.
     */
    static Predicate restrict(CriteriaQuery<?> criteriaQuery, List<Predicate> predicates) {
        if (!predicates.isEmpty()) {
            criteriaQuery.where(predicates.toArray(new Predicate[0]));
        }
        return criteriaQuery.getRestriction();
    }

    /**
     * The {@code selected} ids of the {@code relation} rows whose {@code filtered} equals {@code value}.
     */
    static Subquery<Long> relationIds(CriteriaQuery<?> criteriaQuery, CriteriaBuilder builder, Class<?> relation, String selected, String filtered, Object value) {
        Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
        Root<?> rel = subquery.from(relation);
        return subquery.select(rel.get(selected)).where(builder.equal(rel.get(filtered), value));
    }

    /**
     * The {@code selected} ids of the {@code relation} rows whose {@code filtered} is one of {@code values}.
     */
    static Subquery<Long> relationIdsIn(CriteriaQuery<?> criteriaQuery, Class<?> relation, String selected, String filtered, Collection<?> values) {
        Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
        Root<?> rel = subquery.from(relation);
        return subquery.select(rel.get(selected)).where(rel.get(filtered).in(values));
    }

    /**
     * The {@code selected} ids of the {@code relation} rows whose {@code filtered} is one of the ids that {@code ids} selects.
     */
    static Subquery<Long> relationIdsIn(CriteriaQuery<?> criteriaQuery, Class<?> relation, String selected, String filtered, Subquery<Long> ids) {
        Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
        Root<?> rel = subquery.from(relation);
        return subquery.select(rel.get(selected)).where(rel.get(filtered).in(ids));
    }

    /**
     * Adds attribute = value when the value is set (not null, and not an empty string).
     */
    static <T> void eq(List<Predicate> predicates, Root<T> root, CriteriaBuilder builder, String attribute, Object value) {
        if (value != null && !(value instanceof String && ((String) value).isEmpty())) {
            predicates.add(builder.equal(root.get(attribute), value));
        }
    }
}
