package com.calnelor.query;

import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.ServiceResourcesetRel;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.*;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the JPA specification of Resourceset queries: each filter applies only when it is set.
 */
public class ResourcesetQueryHelper {

    private ResourcesetQueryHelper() {
    }

    public static Specification<Resourceset> querySpecification(ResourcesetModel.Request.Query query) {
        return (Specification<Resourceset> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getResourcesetId() != null) {
                predicates.add(builder.equal(root.get("resourcesetId"), query.getResourcesetId()));
            }
            if (has(query.getResourcesetIds())) {
                predicates.add(root.get("resourcesetId").in(query.getResourcesetIds()));
            }
            if (query.getAppId() != null) {
                predicates.add(builder.equal(root.get("appId"), query.getAppId()));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            if (StringUtils.isNotBlank(query.getResourcesetNameEqual())) {
                predicates.add(builder.equal(root.get("resourcesetName"), query.getResourcesetNameEqual().trim()));
            }
            if (StringUtils.isNotBlank(query.getResourcesetCodeEqual())) {
                predicates.add(builder.equal(root.get("resourcesetCode"), query.getResourcesetCodeEqual().trim()));
            }
            if (query.getRoleId() != null) {
                // the role's own (customized) set or a set bound to the role
                Subquery<Long> roleSets = criteriaQuery.subquery(Long.class);
                Root<RoleResourcesetRel> roleRel = roleSets.from(RoleResourcesetRel.class);
                roleSets.select(roleRel.get("resourceset").get("resourcesetId")).where(builder.equal(roleRel.get("roleId"), query.getRoleId()));
                predicates.add(builder.or(builder.equal(root.get("roleId"), query.getRoleId()), root.get("resourcesetId").in(roleSets)));
            }
            if (query.getResourceId() != null) {
                Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                Root<ResourcesetResourceRel> rel = subquery.from(ResourcesetResourceRel.class);
                subquery.select(rel.get("resourcesetId")).where(builder.equal(rel.get("resourceId"), query.getResourceId()));
                predicates.add(root.get("resourcesetId").in(subquery));
            }
            if (query.getServicePackageId() != null) {
                Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                Root<ServiceResourcesetRel> rel = subquery.from(ServiceResourcesetRel.class);
                subquery.select(rel.get("resourcesetId")).where(builder.equal(rel.get("servicePackageId"), query.getServicePackageId()));
                predicates.add(root.get("resourcesetId").in(subquery));
            }
            if (has(query.getPackageIds())) {
                Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                Root<ServiceResourcesetRel> rel = subquery.from(ServiceResourcesetRel.class);
                subquery.select(rel.get("resourcesetId")).where(rel.get("servicePackageId").in(query.getPackageIds()));
                predicates.add(root.get("resourcesetId").in(subquery));
            }
            if (StringUtils.isNotBlank(query.getResourcesetName())) {
                predicates.add(builder.like(root.get("resourcesetName"), like(query.getResourcesetName())));
            }
            if (StringUtils.isNotBlank(query.getResourcesetCode())) {
                predicates.add(builder.like(root.get("resourcesetCode"), like(query.getResourcesetCode())));
            }
            if (!predicates.isEmpty()) {
                criteriaQuery.where(predicates.toArray(new Predicate[0]));
            }
            return criteriaQuery.getRestriction();
        };
    }

    public static Specification<Resourceset> queryOneSpecification(ResourcesetModel.Request.Query query) {
        return (Specification<Resourceset> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getResourcesetId() != null) {
                predicates.add(builder.equal(root.get("resourcesetId"), query.getResourcesetId()));
            }
            if (has(query.getResourcesetIds())) {
                predicates.add(root.get("resourcesetId").in(query.getResourcesetIds()));
            }
            if (query.getAppId() != null) {
                predicates.add(builder.equal(root.get("appId"), query.getAppId()));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            if (StringUtils.isNotBlank(query.getResourcesetNameEqual())) {
                predicates.add(builder.equal(root.get("resourcesetName"), query.getResourcesetNameEqual().trim()));
            }
            if (StringUtils.isNotBlank(query.getResourcesetCodeEqual())) {
                predicates.add(builder.equal(root.get("resourcesetCode"), query.getResourcesetCodeEqual().trim()));
            }
            if (query.getRoleId() != null) {
                // the role's own (customized) set or a set bound to the role
                Subquery<Long> roleSets = criteriaQuery.subquery(Long.class);
                Root<RoleResourcesetRel> roleRel = roleSets.from(RoleResourcesetRel.class);
                roleSets.select(roleRel.get("resourceset").get("resourcesetId")).where(builder.equal(roleRel.get("roleId"), query.getRoleId()));
                predicates.add(builder.or(builder.equal(root.get("roleId"), query.getRoleId()), root.get("resourcesetId").in(roleSets)));
            }
            if (query.getResourceId() != null) {
                Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                Root<ResourcesetResourceRel> rel = subquery.from(ResourcesetResourceRel.class);
                subquery.select(rel.get("resourcesetId")).where(builder.equal(rel.get("resourceId"), query.getResourceId()));
                predicates.add(root.get("resourcesetId").in(subquery));
            }
            if (query.getServicePackageId() != null) {
                Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                Root<ServiceResourcesetRel> rel = subquery.from(ServiceResourcesetRel.class);
                subquery.select(rel.get("resourcesetId")).where(builder.equal(rel.get("servicePackageId"), query.getServicePackageId()));
                predicates.add(root.get("resourcesetId").in(subquery));
            }
            if (has(query.getPackageIds())) {
                Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                Root<ServiceResourcesetRel> rel = subquery.from(ServiceResourcesetRel.class);
                subquery.select(rel.get("resourcesetId")).where(rel.get("servicePackageId").in(query.getPackageIds()));
                predicates.add(root.get("resourcesetId").in(subquery));
            }
            if (StringUtils.isNotBlank(query.getResourcesetName())) {
                predicates.add(builder.equal(root.get("resourcesetName"), query.getResourcesetName().trim()));
            }
            if (StringUtils.isNotBlank(query.getResourcesetCode())) {
                predicates.add(builder.equal(root.get("resourcesetCode"), query.getResourcesetCode().trim()));
            }
            if (!predicates.isEmpty()) {
                criteriaQuery.where(predicates.toArray(new Predicate[0]));
            }
            return criteriaQuery.getRestriction();
        };
    }

    private static boolean has(Collection<?> values) {
        return values != null && !values.isEmpty();
    }

    private static String like(String value) {
        return "%" + value.trim() + "%";
    }
}
