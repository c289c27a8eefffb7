/*
 * Reads and writes organization types through OrgTypeDao, building query filters with
 * OrgTypeQueryHelper. create stamps the given tenant id on a new entity and then copies the
 * request model onto it. update loads the entity with findById, which throws
 * IllegalArgumentException for an unknown id, copies the model over it and saves. Both writes
 * flush inside a transaction that rolls back on any exception.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.org.OrgTypeModel;
import com.calnelor.dao.OrgTypeDao;
import com.calnelor.entity.OrgType;
import com.calnelor.query.OrgTypeQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 组织类型 服务
 */
@Service
public class OrgTypeService {
    private static final Logger log = LoggerFactory.getLogger(OrgTypeService.class);
    private final OrgTypeDao orgTypeDao;

    public OrgTypeService(OrgTypeDao orgTypeDao) {
        this.orgTypeDao = orgTypeDao;
    }

    public Page<OrgType> page(OrgTypeModel.Request.Query query, Pageable pageable) {
        Specification<OrgType> specification = OrgTypeQueryHelper.querySpecification(query);
        return this.orgTypeDao.findAll(specification, pageable);
    }

    public List<OrgType> list(OrgTypeModel.Request.Query query, Sort sort) {
        Specification<OrgType> specification = OrgTypeQueryHelper.querySpecification(query);
        return this.orgTypeDao.findAll(specification, sort);
    }

    @Transactional(rollbackFor = Exception.class)
    public OrgType create(Long tenantId, OrgTypeModel.Request.Save model) {
        OrgType orgType = new OrgType();
        orgType.setTenantId(tenantId);
        BeanUtils.copyProperties(model, orgType);
        return orgTypeDao.saveAndFlush(orgType);
    }

    @Transactional(rollbackFor = Exception.class)
    public OrgType update(Integer orgTypeId, OrgTypeModel.Request.Save model) {
        // Goes through findById so that a missing type fails with a readable
        // IllegalArgumentException before any copy happens.
        OrgType existEntity = findById(orgTypeId);

        BeanUtils.copyProperties(model, existEntity);

        return orgTypeDao.saveAndFlush(existEntity);
    }

    public OrgType findById(Integer orgTypeId) {
        return orgTypeDao.findById(orgTypeId)
            .orElseThrow(() -> new IllegalArgumentException("未找到组织类型(id:" + orgTypeId + ")"));
    }

    public Optional<OrgType> findOne(OrgTypeModel.Request.Query query) {
        // Uses the single-result specification; Spring Data's findOne throws
        // IncorrectResultSizeDataAccessException if more than one type matches.
        Specification<OrgType> specification = OrgTypeQueryHelper.queryOneSpecification(query);
        return this.orgTypeDao.findOne(specification);
    }
}
