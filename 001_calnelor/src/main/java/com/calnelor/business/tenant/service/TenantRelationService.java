/*
 * Adds, lists and removes parent/child links between two tenants. Adding first checks that both
 * ids are given and differ, then that both tenants exist, then that the pair is not already linked
 * the other way round. It then inserts the link unless that link already exists.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantRelationDao;
import com.calnelor.entity.TenantRelation;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 租户关系: parent/child relations between tenants.
 */
@Service
public class TenantRelationService {

    private final TenantRelationDao tenantRelationDao;
    private final TenantDao tenantDao;

    public TenantRelationService(TenantRelationDao tenantRelationDao, TenantDao tenantDao) {
        this.tenantRelationDao = tenantRelationDao;
        this.tenantDao = tenantDao;
    }

    /**
     * The relations in which the tenant is the parent or the child.
     */
    public List<TenantRelation> findTenantRelationByTenantId(Long tenantId) {
        // The same id fills both sides, so a tenant in the middle of a chain gets its parent link
        // and its child links together.
        return tenantRelationDao.findByParentTenantIdOrChildTenantId(tenantId, tenantId);
    }

    /**
     * An existing relation is kept as it is.
     */
    @Transactional(rollbackFor = Exception.class)
    public void addTenantReletion(Long parentTenantId, Long childTenantId) {
        if (parentTenantId == null || childTenantId == null) {
            throw new IllegalArgumentException("父租户和子租户不能为空");
        }
        if (Objects.equals(parentTenantId, childTenantId)) {
            throw new IllegalArgumentException("父租户和子租户不能相同");
        }
        if (!tenantDao.existsById(parentTenantId)) {
            throw new IllegalArgumentException("未找到租户(" + parentTenantId + ")");
        }
        if (!tenantDao.existsById(childTenantId)) {
            throw new IllegalArgumentException("未找到租户(" + childTenantId + ")");
        }
        // With link (1,2) stored, adding (2,1) throws here, naming tenant 1 as the parent of
        // tenant 2.
        if (tenantRelationDao.findFirstByParentTenantIdAndChildTenantId(childTenantId, parentTenantId).isPresent()) {
            throw new IllegalArgumentException("租户(" + childTenantId + ")已是租户(" + parentTenantId + ")的父租户");
        }
        // Adding (1,2) a second time returns without writing anything.
        if (tenantRelationDao.findFirstByParentTenantIdAndChildTenantId(parentTenantId, childTenantId).isPresent()) {
            return;
        }
        TenantRelation relation = new TenantRelation();
        relation.setParentTenantId(parentTenantId);
        relation.setChildTenantId(childTenantId);
        relation.setCreateTime(new Date());
        tenantRelationDao.saveAndFlush(relation);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteTenantReletion(Long parentTenantId, Long childTenantId) {
        // A missing link raises IllegalArgumentException carrying both ids, instead of deleting
        // nothing.
        TenantRelation relation = tenantRelationDao.findFirstByParentTenantIdAndChildTenantId(parentTenantId, childTenantId)
                .orElseThrow(() -> new IllegalArgumentException("租户关系不存在(" + parentTenantId + "," + childTenantId + ")"));
        tenantRelationDao.delete(relation);
    }
}
