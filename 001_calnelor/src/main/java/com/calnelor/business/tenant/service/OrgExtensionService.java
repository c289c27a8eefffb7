/*
 * Manages per-organization key/value extension records through OrgExtensionDao: paging with a
 * named entity graph, creating one record per org and key, updating a value by id, bulk saving a
 * key/value list for one org, and deleting by org, key or id. create, update and the three delete
 * methods run in transactions that roll back on any exception, while batchSave and the finders
 * carry no transaction annotation here. batchSave first reads the org's current records, then
 * upserts each requested key. Finally it either deletes stored records whose key is absent from
 * the request or merges those records into the returned set.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.OrgExtensionModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.constants.ExtensionStatus;
import com.calnelor.dao.OrgExtensionDao;
import com.calnelor.entity.OrgExtension;
import com.calnelor.query.OrgExtensionQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

/**
 * 组织扩展 服务
 */
@Validated
@Service
public class OrgExtensionService {
    private static final Logger logger = LoggerFactory.getLogger(OrgExtensionService.class);
    private final OrgExtensionDao orgExtensionDao;

    public OrgExtensionService(OrgExtensionDao orgExtensionDao) {
        this.orgExtensionDao = orgExtensionDao;
    }

    public Page<OrgExtension> page(OrgExtensionModel.Request.Query query, Pageable pageable) {
        Specification<OrgExtension> specification = OrgExtensionQueryHelper.querySpecification(query);
        // Rows are loaded with the "OrgExtension.graph" entity graph, so the associations named in
        // that graph are fetched with each row of the page.
        return this.orgExtensionDao.findAll(specification, pageable, EntityGraphs.named("OrgExtension.graph"));
    }


    @Transactional(rollbackFor = Exception.class)
    public OrgExtension create(OrgExtensionModel.Request.Create model) {
        // Duplicates are rejected rather than merged: any existing row for this org id and key
        // pair makes the method log and throw IllegalArgumentException, so nothing is inserted.
        List<OrgExtension> list = orgExtensionDao.findByOrgIdAndKey(model.getOrgId(), model.getExtensionKey());
        if(CollectionUtils.isEmpty(list)) {
            OrgExtension entity = new OrgExtension();
            entity.setOrgStructId(model.getOrgId());
            BeanUtils.copyProperties(model, entity);
            // Set after copyProperties, so a new record always starts as ENABLE whatever the copy
            // wrote.
            entity.setStatus(ExtensionStatus.ENABLE);
            return orgExtensionDao.saveAndFlush(entity);
        } else {
            String message = "已存在orgId(" + model.getOrgId() + ", key("+model.getExtensionKey()+")的组织扩展信息";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public OrgExtension update(OrgExtensionModel.Request.Update model) {
        // Only the value and status change; the record's org and key stay as stored. An unknown id
        // fails with IllegalArgumentException.
        Optional<OrgExtension> existOrgExtensionOptional = orgExtensionDao.findById(model.getExtensionId());
        if(!existOrgExtensionOptional.isPresent()) {
            String message = "不存在Id(" + model.getExtensionId()+ ")的组织扩展信息";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }

        OrgExtension entity = existOrgExtensionOptional.get();
        entity.setExtensionValue(model.getExtensionValue());
        // Re-enables the record on every update, even if it was stored with another status.
        entity.setStatus(ExtensionStatus.ENABLE);

        return orgExtensionDao.saveAndFlush(entity);
    }

    /**
     * Returns null, not an empty set, when orgStructId is null or the list is empty, so callers
     * must check for null.
     */
    public Set<OrgExtension> batchSave(Long orgStructId, List<OrgModel.Request.Extension> extensions, boolean isOverwrite) {
        if(null == orgStructId || CollectionUtils.isEmpty(extensions)) {
            return null;
        }

        // Read before any upsert, so this list holds the org's records as they were before the
        // call and drives the delete or merge step below.
        final List<OrgExtension> existExtensions = findByOrgId(orgStructId);

        Set<OrgExtension> savingExtensions = extensions.stream()
            .filter(Objects::nonNull)
            .map(extension -> {
                // Each request entry does its own lookup by org and key: a hit is updated in
                // place, a miss becomes a new entity for this org.
                List<OrgExtension> exists = orgExtensionDao.findByOrgIdAndKey(orgStructId, extension.getExtensionKey());
                OrgExtension entity;
                if(CollectionUtils.isEmpty(exists)) {
                    entity = new OrgExtension();
                    entity.setOrgStructId(orgStructId);
                    entity.setExtensionKey(extension.getExtensionKey());
                } else {
                    // When several rows share the key, only the first returned row gets the new
                    // value; the others are left unchanged.
                    entity = exists.get(0);//多个关键字，只保存第一个
                }
                entity.setExtensionValue(extension.getExtensionValue());
                return entity;
            }).collect(Collectors.toSet());

        // Skipped when every request entry was null, since the set is then empty.
        if(!savingExtensions.isEmpty()) {
            orgExtensionDao.saveAllAndFlush(savingExtensions);
        }

        Set<OrgExtension> result = new HashSet<>(savingExtensions);

        // Example: stored keys a and b, request a and c. With overwrite, a is updated, c is
        // inserted, b is deleted and the result holds a and c. Without overwrite, the previously
        // read a and b are added too, and whether a then appears once or twice depends on
        // OrgExtension's equality.
        if(isOverwrite) {
            existExtensions.stream()
                .filter(existExtension -> extensions.stream()
                    .noneMatch(extension -> extension != null && extension.getExtensionKey().equals(existExtension.getExtensionKey())))
                .forEach(extension -> {
                    logger.info("deleting OrgExtension record, {}", extension);
                    // Each deletion is separate and a failure is only logged, so one failed delete
                    // does not stop the others or the returned result.
                    try {
                        orgExtensionDao.deleteById(extension.getOrgExtensionId());
                    } catch (Exception e) {
                        logger.warn(e.getMessage(), e);
                    }
                });
        } else {
            result.addAll(existExtensions);
        }
        return result;
    }

    /**
     * Builds a query with only the org id set and reuses the shared specification, so this returns
     * all of that org's extensions in no particular order.
     */
    public List<OrgExtension> findByOrgId(Long orgStructId) {
        OrgExtensionModel.Request.Query query = new OrgExtensionModel.Request.Query();
        query.setOrgStructId(orgStructId);
        Specification<OrgExtension> specification = OrgExtensionQueryHelper.querySpecification(query);
        return this.orgExtensionDao.findAll(specification, Sort.unsorted());
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByOrgIdAndKey(long orgId, String extensionKey) {
        int result = this.orgExtensionDao.deleteByOrgIdAndKey(orgId, extensionKey);
        // A count of zero means no row matched, which is reported as IllegalArgumentException and
        // rolls back the transaction.
        if(result <= 0) {
            String message = "不存在orgId(" + orgId + "), key("+extensionKey+")的组织扩展信息";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByOrgId(long orgId) {
        // No existence check here: deleting an org with no extensions completes without error.
        this.orgExtensionDao.deleteByOrgId(orgId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long extensionId) {
        this.orgExtensionDao.deleteById(extensionId);
    }

    public List<OrgExtension> findByOrgIdAndKey(long orgId, String extensionKey) {
        return this.orgExtensionDao.findByOrgIdAndKey(orgId, extensionKey);
    }
}
