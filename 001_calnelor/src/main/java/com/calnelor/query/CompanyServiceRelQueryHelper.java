package com.calnelor.query;

import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class CompanyServiceRelQueryHelper {

    public static Specification<CompanyServiceRel> querySpecification(CompanyServiceRelModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "companyId", query.getCompanyId());
                in(predicates, root, "companyId", query.getCompanyIds());
                eq(predicates, root, builder, "servicePackageId", query.getServicePackageId());
                in(predicates, root, "servicePackageId", query.getServicePackageIds());
                eq(predicates, root, builder, "status", query.getStatus());
                if (query.getTenantCode() != null && !query.getTenantCode().isEmpty()) {
                    Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                    Root<Tenant> tenant = subquery.from(Tenant.class);
                    subquery.select(tenant.get("tenantId")).where(builder.equal(tenant.get("tenantCode"), query.getTenantCode()));
                    predicates.add(root.get("tenantId").in(subquery));
                }
                if (query.getTaxNum() != null && !query.getTaxNum().isEmpty()) {
                    Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                    Root<Company> company = subquery.from(Company.class);
                    subquery.select(company.get("companyId")).where(builder.equal(company.get("taxNum"), query.getTaxNum()));
                    predicates.add(root.get("companyId").in(subquery));
                }
                List<Object> packageCodes = values(query.getPackageCodes());
                if (packageCodes != null) {
                    Subquery<Long> subquery = criteriaQuery.subquery(Long.class);
                    Root<ServicePackage> servicePackage = subquery.from(ServicePackage.class);
                    subquery.select(servicePackage.get("servicePackageId")).where(servicePackage.get("servicePackageCode").in(packageCodes));
                    predicates.add(root.get("servicePackageId").in(subquery));
                }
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
