package com.calnelor.query;

import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.entity.CompanyTenantRelOperation;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class CompanyTenantRelOperationQueryHelper {

    public static Specification<CompanyTenantRelOperation> querySpecification(CompanyTenantRelOperationModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "id", query.getId());
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "relatedTenantId", query.getRelatedTenantId());
                eq(predicates, root, builder, "status", query.getStatus());
            }
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Non-null values of an array or collection, as a list (null when there are none).
     */
    private static List<Object> values(Object value) {
        if (value == null) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).stream().filter(Objects::nonNull).forEach(list::add);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                Object item = java.lang.reflect.Array.get(value, i);
                if (item != null) {
                    list.add(item);
                }
            }
        } else {
            list.add(value);
        }
        return list.isEmpty() ? null : list;
    }

    private static <T> void in(List<Predicate> predicates, Root<T> root, String attribute, Object value) {
        List<Object> list = values(value);
        if (list != null) {
            predicates.add(list.size() == 1 ? root.get(attribute).in(list.get(0)) : root.get(attribute).in(list));
        }
    }

    private static <T> void eq(List<Predicate> predicates, Root<T> root, CriteriaBuilder builder, String attribute, Object value) {
        if (value != null && !(value instanceof String && ((String) value).isEmpty())) {
            predicates.add(builder.equal(root.get(attribute), value));
        }
    }
}
