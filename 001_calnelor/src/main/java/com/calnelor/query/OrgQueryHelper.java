/*
 * Builds the JPA filter for orgs from a query and converts between loaded orgs and attribute rows.
 * querySpecification ANDs every filter that is set, including prefix matches on the parentIds
 * path, joins to company and tenant, and a subquery through the org-user relation. toTuple reads
 * the named properties of an entity into a BeanTuple, and tupleMapper goes the other way:
 * fromTuple writes each aliased value of a row into a fresh OrgStruct through a BeanWrapper, so a
 * row produced by toTuple can be mapped back into an org holding just those attributes.
 */
package com.calnelor.query;

import com.calnelor.api.model.OrgModel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.tenant.security.core.domain.OrgType;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.Tuple;
import javax.persistence.TupleElement;
import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over OrgStruct built from OrgModel.Request.Query, and the mapping of attribute
 * rows (tuples) back to orgs.
 */
public class OrgQueryHelper {

    private OrgQueryHelper() {
    }

    public static Specification<OrgStruct> queryOneSpecification(OrgModel.Request.Query query) {
        // The same filters are used, and nothing here restricts the result to a single org.
        return querySpecification(query);
    }

    public static Specification<OrgStruct> querySpecification(OrgModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                return cb.and();
            }
            // Tenant, org, company and user ids of zero or below are treated as unset.
            if (query.getTenantId() != null && query.getTenantId() > 0) {
                predicates.add(cb.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (query.getOrgId() != null && query.getOrgId() > 0) {
                predicates.add(cb.equal(root.get("orgId"), query.getOrgId()));
            }
            inAll(predicates, root, "orgId", query.getOrgIds());
            // orgIds and ids both filter orgId; when both are given, an org must appear in each
            // list.
            inAll(predicates, root, "orgId", query.getIds());
            if (query.getNoneId() != null) {
                // Excludes the org whose orgId equals noneId, which keeps the match away from one
                // given org.
                predicates.add(cb.notEqual(root.get("orgId"), query.getNoneId()));
            }
            if (StringUtils.isNotBlank(query.getOrgCode())) {
                // The code is split on semicolons, so "A;B" matches orgCode A or B; the parts are
                // not trimmed, and "A;;B" also includes an empty code.
                predicates.add(root.get("orgCode").in(Arrays.asList(query.getOrgCode().split(";"))));
            }
            inAll(predicates, root, "orgCode", query.getOrgCodes());
            eq(predicates, root, cb, "orgName", query.getOrgName());
            if (StringUtils.isNotBlank(query.getOrgNameLike())) {
                // like trims the text and wraps it in %, so " sales " matches any orgName
                // containing "sales".
                predicates.add(cb.like(root.get("orgName"), like(query.getOrgNameLike())));
            }
            eq(predicates, root, cb, "parentId", query.getParentId());
            if (StringUtils.isNotBlank(query.getParentIds())) {
                // This is a prefix match: the value "1,2" matches parentIds "1,2" and "1,2,9", and
                // it also matches any other path starting with those characters.
                predicates.add(cb.like(root.get("parentIds"), query.getParentIds() + "%"));
            }
            if (query.getFilterParentIds() != null && !query.getFilterParentIds().isEmpty()) {
                // Any one of the prefixes suffices, and an empty list adds no filter.
                predicates.add(cb.or(query.getFilterParentIds().stream()
                        .map(p -> cb.like(root.get("parentIds"), p + "%"))
                        .toArray(Predicate[]::new)));
            }
            if (StringUtils.isNotBlank(query.getOrgType())) {
                // If an OrgType constant accepts the given type through equalsType, its
                // getValueStr is compared; otherwise the raw text from the query is used.
                String orgType = Arrays.stream(OrgType.values())
                        .filter(t -> t.equalsType(query.getOrgType()))
                        .map(OrgType::getValueStr)
                        .findFirst()
                        .orElse(query.getOrgType());
                predicates.add(cb.equal(root.get("orgType"), orgType));
            }
            eq(predicates, root, cb, "status", query.getStatus());
            if (query.getCompanyId() != null && query.getCompanyId() > 0) {
                predicates.add(cb.equal(root.get("companyId"), query.getCompanyId()));
            }
            if (StringUtils.isNotBlank(query.getTaxNum())) {
                // join is an inner join, so orgs without a company are dropped whenever a tax
                // number is given.
                predicates.add(cb.equal(root.join("company").get("taxNum"), query.getTaxNum()));
            }
            if (StringUtils.isNotBlank(query.getTenantCode())) {
                // This is also an inner join, so orgs without a tenant never match a tenant code.
                predicates.add(cb.equal(root.join("tenant").get("tenantCode"), query.getTenantCode()));
            }
            if (query.getUserId() != null && query.getUserId() > 0) {
                // Keeps orgs whose orgId appears as orgStructId in a relation row for the user.
                predicates.add(root.get("orgId").in(relationIds(criteriaQuery, cb, OrgUserRel.class, "orgStructId", "userId", query.getUserId())));
            }
            if (Boolean.TRUE.equals(query.getRootOrg())) {
                // Root orgs are those with a null parentId or a parentId of 0; false and null add
                // no filter.
                predicates.add(cb.or(cb.isNull(root.get("parentId")), cb.equal(root.get("parentId"), 0L)));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * A row holding the given attributes of the org (all default attributes when none are given).
     */
    public static Tuple toTuple(Object entity, Collection<String> attributes) {
        // A null or empty attribute list falls back to OrgStruct.ATTRIBUTES.
        Collection<String> names = attributes == null || attributes.isEmpty() ? OrgStruct.ATTRIBUTES : attributes;
        return new BeanTuple(entity, names);
    }

    public static Function<Tuple, OrgStruct> tupleMapper(OrgModel.Request.Query query) {
        // The query is not read, and each row is written into a new OrgStruct.
        return tuple -> fromTuple(tuple, new OrgStruct());
    }

    /**
     * Writes each element of the row into the property of the same name of the target.
     */
    static <E> E fromTuple(Tuple tuple, E target) {
        BeanWrapper wrapper = new BeanWrapperImpl(target);
        for (TupleElement<?> element : tuple.getElements()) {
            String alias = element.getAlias();
            // Elements with no alias, or whose alias is not a writable property of the target, are
            // skipped; BeanWrapper converts the value to the property type where it can.
            if (alias != null && wrapper.isWritableProperty(alias)) {
                wrapper.setPropertyValue(alias, tuple.get(alias));
            }
        }
        return target;
    }

    /**
     * Row of named values read from a loaded entity's properties.
     */
    static class BeanTuple implements Tuple {
        /**
         * Insertion order follows the given names, so positional get(i) and toArray use that
         * order.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        BeanTuple(Object entity, Collection<String> names) {
            BeanWrapper wrapper = new BeanWrapperImpl(entity);
            for (String name : names) {
                // Names that are not readable properties are left out, so get(alias) later throws
                // for them.
                if (wrapper.isReadableProperty(name)) {
                    values.put(name, wrapper.getPropertyValue(name));
                }
            }
        }

        @Override
        public <X> X get(TupleElement<X> tupleElement) {
            // The element's Java type casts the stored value, and a mismatch throws
            // ClassCastException.
            return tupleElement.getJavaType().cast(values.get(tupleElement.getAlias()));
        }

        @Override
        public <X> X get(String alias, Class<X> type) {
            return type.cast(values.get(alias));
        }

        @Override
        public Object get(String alias) {
            // A missing alias throws, while a present alias whose value is null returns null.
            if (!values.containsKey(alias)) {
                throw new IllegalArgumentException("no tuple element " + alias);
            }
            return values.get(alias);
        }

        @Override
        public <X> X get(int i, Class<X> type) {
            return type.cast(get(i));
        }

        @Override
        public Object get(int i) {
            // The values are copied into a list on every call, and an index outside 0..size-1
            // throws IndexOutOfBoundsException.
            return new ArrayList<>(values.values()).get(i);
        }

        @Override
        public Object[] toArray() {
            return values.values().toArray();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public List<TupleElement<?>> getElements() {
            return values.entrySet().stream().map(e -> (TupleElement<?>) new TupleElement() {
                @Override
                public Class getJavaType() {
                    // A null value reports Object as its type, because no runtime class is
                    // available.
                    return e.getValue() == null ? Object.class : e.getValue().getClass();
                }

                @Override
                public String getAlias() {
                    return e.getKey();
                }
            }).collect(Collectors.toList());
        }
    }

    static Set<String> names(Collection<String> attributes, Set<String> defaults) {
        // The given names are copied into a HashSet, which drops duplicates and their order; a
        // null or empty collection returns defaults itself.
        return attributes == null || attributes.isEmpty() ? defaults : new java.util.HashSet<>(attributes);
    }
}
