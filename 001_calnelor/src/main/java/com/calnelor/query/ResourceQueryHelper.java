package com.calnelor.query;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.entity.Resource;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.ServiceResourcesetRel;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.*;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the JPA specification of Resource queries: each filter applies only when it is set.
 */
public class ResourceQueryHelper {

    private ResourceQueryHelper() {
    }

    public static Specification<Resource> querySpecification(ResourceModel.Request.Query query) {
        return (Specification<Resource> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getResourceId() != null) {
                predicates.add(builder.equal(root.get("resourceId"), query.getResourceId()));
            }
            if (query.getParentId() != null) {
                predicates.add(builder.equal(root.get("parentId"), query.getParentId()));
            }
            if (query.getAppId() != null) {
                predicates.add(builder.equal(root.get("appId"), query.getAppId()));
            }
            if (StringUtils.isNotBlank(query.getResourceCode())) {
                predicates.add(builder.equal(root.get("resourceCode"), query.getResourceCode().trim()));
            }
            if (StringUtils.isNotBlank(query.getResourceName())) {
                predicates.add(builder.like(root.get("resourceName"), like(query.getResourceName())));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            if (query.getResourceType() != null) {
                predicates.add(builder.equal(root.get("resourceType"), query.getResourceType()));
            }
            if (query.getIsServicePackage() != null) {
                predicates.add(builder.equal(root.get("isServicePackage"), query.getIsServicePackage()));
            }
            if (query.getServiceApiId() != null) {
                Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                Root<ResourceApiRel> rel = subquery.from(ResourceApiRel.class);
                subquery.select(rel.get("resourceId")).where(builder.equal(rel.get("serviceApiId"), query.getServiceApiId()));
                predicates.add(root.get("resourceId").in(subquery));
            }
            if (query.getResourcesetId() != null) {
                Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                Root<ResourcesetResourceRel> rel = subquery.from(ResourcesetResourceRel.class);
                subquery.select(rel.get("resourceId")).where(builder.equal(rel.get("resourcesetId"), query.getResourcesetId()));
                predicates.add(root.get("resourceId").in(subquery));
            }
            if (has(query.getResourcesetIds())) {
                Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                Root<ResourcesetResourceRel> rel = subquery.from(ResourcesetResourceRel.class);
                subquery.select(rel.get("resourceId")).where(rel.get("resourcesetId").in(query.getResourcesetIds()));
                predicates.add(root.get("resourceId").in(subquery));
            }
            if (query.getCompanyId() != null) {
                // resources of the service packages bound to the company
                Subquery<Long> companyPackages = criteriaQuery.subquery(Long.class);
                Root<CompanyServiceRel> companyRel = companyPackages.from(CompanyServiceRel.class);
                companyPackages.select(companyRel.get("servicePackageId")).where(builder.equal(companyRel.get("companyId"), query.getCompanyId()));
                Subquery<Long> packageSets = criteriaQuery.subquery(Long.class);
                Root<ServiceResourcesetRel> packageRel = packageSets.from(ServiceResourcesetRel.class);
                packageSets.select(packageRel.get("resourcesetId")).where(packageRel.get("servicePackageId").in(companyPackages));
                Subquery<Long> setResources = criteriaQuery.subquery(Long.class);
                Root<ResourcesetResourceRel> setRel = setResources.from(ResourcesetResourceRel.class);
                setResources.select(setRel.get("resourceId")).where(setRel.get("resourcesetId").in(packageSets));
                predicates.add(root.get("resourceId").in(setResources));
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
