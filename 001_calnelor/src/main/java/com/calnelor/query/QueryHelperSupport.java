package com.calnelor.query;

import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.entity.TenantServiceRel;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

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
     * The ids of the service packages bound to the tenant and enabled (status 1; an unbound relation is kept with status 0).
     */
    static Subquery<Long> tenantPackageIds(CriteriaQuery<?> criteriaQuery, CriteriaBuilder builder, Long tenantId) {
        Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
        Root<TenantServiceRel> rel = subquery.from(TenantServiceRel.class);
        return subquery.select(rel.get("servicePackageId")).where(builder.equal(rel.get("tenantId"), tenantId), builder.equal(rel.get("status"), 1));
    }

    /**
     * The ids of the resource sets of the service packages bound to the tenant.
     */
    static Subquery<Long> tenantResourcesetIds(CriteriaQuery<?> criteriaQuery, CriteriaBuilder builder, Long tenantId) {
        return relationIdsIn(criteriaQuery, ServiceResourcesetRel.class, "resourcesetId", "servicePackageId", tenantPackageIds(criteriaQuery, builder, tenantId));
    }

    /**
     * Adds attribute in values when there are values (the values as they are, nulls included).
     */
    static <T> void inAll(List<Predicate> predicates, Root<T> root, String attribute, Collection<?> values) {
        if (has(values)) {
            predicates.add(root.get(attribute).in(values));
        }
    }

    /**
     * Whether the query counts rows (a Long result): such a query takes no fetch joins.
     */
    static boolean isCountQuery(CriteriaQuery<?> criteriaQuery) {
        Class<?> resultType = criteriaQuery.getResultType();
        return Long.class.equals(resultType) || long.class.equals(resultType);
    }

    /**
     * Adds attribute = value when the value is set (not null, and not an empty string).
     */
    static <T> void eq(List<Predicate> predicates, Root<T> root, CriteriaBuilder builder, String attribute, Object value) {
        if (value != null && !(value instanceof String && ((String) value).isEmpty())) {
            predicates.add(builder.equal(root.get(attribute), value));
        }
    }

    /**
     * Non-null values of an array or collection, as a list (null when there are none).
     */
    static List<Object> values(Object value) {
        if (value == null) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).stream().filter(Objects::nonNull).forEach(list::add);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                if (item != null) {
                    list.add(item);
                }
            }
        } else {
            list.add(value);
        }
        return list.isEmpty() ? null : list;
    }

    /**
     * Adds attribute in (values) when the value (one, an array or a collection) holds any non-null value.
     */
    static <T> void in(List<Predicate> predicates, Root<T> root, String attribute, Object value) {
        List<Object> list = values(value);
        if (list != null) {
            predicates.add(list.size() == 1 ? root.get(attribute).in(list.get(0)) : root.get(attribute).in(list));
        }
    }
}
