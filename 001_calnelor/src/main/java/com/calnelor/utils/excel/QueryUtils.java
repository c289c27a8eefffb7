package com.calnelor.utils.excel;

import java.util.Collection;

import org.springframework.data.jpa.domain.Specification;

/**
 * Specifications on a single attribute.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * Entities whose {@code attribute} is one of {@code values}; none when {@code values} is empty.
     */
    public static <T> Specification<T> getSpecification(String attribute, Collection<?> values) {
        return (root, query, builder) -> {
            if (values == null || values.isEmpty()) {
                return builder.disjunction();
            }
            return root.get(attribute).in(values);
        };
    }

    /**
     * Entities whose {@code attribute} equals {@code value}.
     */
    public static <T> Specification<T> getSpecification(String attribute, Object value) {
        return (root, query, builder) -> value == null ? builder.isNull(root.get(attribute)) : builder.equal(root.get(attribute), value);
    }
}
