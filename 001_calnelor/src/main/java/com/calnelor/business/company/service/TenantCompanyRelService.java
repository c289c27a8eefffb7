/*
 * Reads tenant-company relation entities through the DAO. Query models become a JPA Specification
 * via TenantCompanyRelQueryHelper and run either paged or as a sorted list. A prebuilt
 * Specification can also be passed directly, and an id lookup throws when nothing is found.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.TenantCompanyRelModel;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.entity.TenantCompanyRel;
import com.calnelor.query.TenantCompanyRelQueryHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TenantCompanyRelService {
    private static final Logger logger = LoggerFactory.getLogger(TenantCompanyRelService.class);

    private final TenantCompanyRelDao tenantCompanyRelDao;

    public TenantCompanyRelService(final TenantCompanyRelDao tenantCompanyRelDao) {
        this.tenantCompanyRelDao = tenantCompanyRelDao;
    }

    /**
     * The query model supplies the filters and the Pageable applies paging and sorting, so the
     * result is one page plus the total count.
     */
    public Page<TenantCompanyRel> page(final TenantCompanyRelModel.Request.Query query, final Pageable pageable) {
        final Specification<TenantCompanyRel> specification = TenantCompanyRelQueryHelper.querySpecification(query);
        return tenantCompanyRelDao.findAll(specification, pageable);
    }

    public List<TenantCompanyRel> list(final TenantCompanyRelModel.Request.Query query, final Sort sort) {
        final Specification<TenantCompanyRel> specification = TenantCompanyRelQueryHelper.querySpecification(query);
        return tenantCompanyRelDao.findAll(specification, sort);
    }

    /**
     * This overload is for callers that build their own Specification and skip the query helper.
     */
    public List<TenantCompanyRel> list(final Specification<TenantCompanyRel> specification, final Sort sort) {
        return tenantCompanyRelDao.findAll(specification, sort);
    }

    /**
     * An absent id throws IllegalArgumentException instead of returning null, so callers need no
     * null check.
     */
    public TenantCompanyRel findById(final long relId) {
        return tenantCompanyRelDao.findById(relId)
                .orElseThrow(() -> new IllegalArgumentException("未找到租户公司关联关系实体"));
    }
}
