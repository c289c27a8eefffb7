/*
 * Stand-in for io.geewit's SearchFilter (outside code that no registry serves): one field
 * condition, parsed from request parameters named "OP_field" (the "search_" prefix already
 * removed), e.g. EQ_name=x, LIKE_code=y, IN_id=1,2,3. A dotted field walks an association.
 */
package io.geewit.data.jpa.essential.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SearchFilter {

    private final String fieldName;
    private final Operator operator;
    private final Object value;

    public SearchFilter(String fieldName, Operator operator, Object value) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
    }

    public static SearchFilter build(String fieldName, Operator operator, Object value) {
        return new SearchFilter(fieldName, operator, value);
    }

    /**
     * One filter per parameter whose name is "OPERATOR_field" and whose value is not blank.
     * Names with an unknown operator are rejected.
     */
    public static Collection<SearchFilter> parse(Map<String, Object> searchParams) {
        List<SearchFilter> filters = new ArrayList<>();
        if (searchParams == null) {
            return filters;
        }
        for (Map.Entry<String, Object> entry : searchParams.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (isBlank(value)) {
                continue;
            }
            int index = key.indexOf('_');
            if (index <= 0 || index == key.length() - 1) {
                throw new IllegalArgumentException(key + " is not a valid search filter name");
            }
            Operator operator;
            try {
                operator = Operator.valueOf(key.substring(0, index).toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(key + " is not a valid search filter name", e);
            }
            filters.add(new SearchFilter(key.substring(index + 1), operator, value));
        }
        return filters;
    }

    private static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return operator + "_" + fieldName + "=" + value;
    }
}
