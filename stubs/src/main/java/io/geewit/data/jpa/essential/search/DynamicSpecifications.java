/*
 * Stand-in for io.geewit's DynamicSpecifications (outside code that no registry serves): turns
 * search filters into a JPA Specification, all conditions joined with AND. Text values are
 * converted to the attribute's type.
 */
package io.geewit.data.jpa.essential.search;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class DynamicSpecifications {

    private static final ConversionService CONVERSION = DefaultConversionService.getSharedInstance();

    private DynamicSpecifications() {
    }

    public static <T> Specification<T> bySearchFilter(final Collection<SearchFilter> filters) {
        return (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (filters != null) {
                for (SearchFilter filter : filters) {
                    predicates.add(toPredicate(root, builder, filter));
                }
            }
            if (predicates.isEmpty()) {
                return builder.conjunction();
            }
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Predicate toPredicate(Root<T> root, CriteriaBuilder builder, SearchFilter filter) {
        Path<Object> path = path(root, filter.getFieldName());
        Class<?> javaType = path.getJavaType();
        Object raw = filter.getValue();
        switch (filter.getOperator()) {
            case EQ:
                return builder.equal(path, convert(single(raw), javaType));
            case NE:
                return builder.notEqual(path, convert(single(raw), javaType));
            case LIKE:
                return builder.like(path.as(String.class), "%" + single(raw) + "%");
            case GT:
                return builder.greaterThan((Expression<Comparable>) (Expression) path, (Comparable) convert(single(raw), javaType));
            case LT:
                return builder.lessThan((Expression<Comparable>) (Expression) path, (Comparable) convert(single(raw), javaType));
            case GTE:
                return builder.greaterThanOrEqualTo((Expression<Comparable>) (Expression) path, (Comparable) convert(single(raw), javaType));
            case LTE:
                return builder.lessThanOrEqualTo((Expression<Comparable>) (Expression) path, (Comparable) convert(single(raw), javaType));
            case IN:
                CriteriaBuilder.In<Object> in = builder.in(path);
                for (Object value : many(raw)) {
                    in.value(convert(value, javaType));
                }
                return in;
            default:
                throw new IllegalArgumentException("Unsupported operator " + filter.getOperator());
        }
    }

    @SuppressWarnings("unchecked")
    private static Path<Object> path(Root<?> root, String fieldName) {
        String[] names = fieldName.split("\\.");
        Path<?> path = root;
        for (int i = 0; i < names.length; i++) {
            if (i < names.length - 1 && path instanceof From) {
                path = ((From<?, ?>) path).join(names[i]);
            } else {
                path = path.get(names[i]);
            }
        }
        return (Path<Object>) path;
    }

    private static Object single(Object raw) {
        if (raw instanceof Object[]) {
            Object[] values = (Object[]) raw;
            return values.length == 0 ? null : values[0];
        }
        if (raw instanceof Collection) {
            Collection<?> values = (Collection<?>) raw;
            return values.isEmpty() ? null : values.iterator().next();
        }
        return raw;
    }

    private static List<Object> many(Object raw) {
        List<Object> values = new ArrayList<>();
        if (raw instanceof Object[]) {
            values.addAll(Arrays.asList((Object[]) raw));
        } else if (raw instanceof Collection) {
            values.addAll((Collection<?>) raw);
        } else if (raw instanceof String) {
            for (String part : ((String) raw).split(",")) {
                if (!part.trim().isEmpty()) {
                    values.add(part.trim());
                }
            }
        } else if (raw != null) {
            values.add(raw);
        }
        return values;
    }

    private static Object convert(Object value, Class<?> javaType) {
        if (value == null || javaType == null || javaType.isInstance(value)) {
            return value;
        }
        if (value instanceof String && javaType != String.class) {
            value = ((String) value).trim();
        }
        if (CONVERSION.canConvert(value.getClass(), javaType)) {
            return CONVERSION.convert(value, javaType);
        }
        return value;
    }
}
