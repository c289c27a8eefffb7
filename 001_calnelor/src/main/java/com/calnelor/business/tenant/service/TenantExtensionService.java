/*
 * Reads and writes per-tenant key/value extension records through TenantExtensionDao. Every lookup
 * goes through querySpecification, which turns the filled fields of a query into equality
 * predicates. save upserts a single record by tenant and key. batchSave upserts many records and
 * then either deletes stored keys missing from the input or merges the stored records into its
 * result.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.TenantExtensionModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.constants.ExtensionStatus;
import com.calnelor.dao.TenantExtensionDao;
import com.calnelor.domain.tenant.TenantExtensionDto;
import com.calnelor.entity.TenantExtension;
import com.calnelor.entity.TenantExtension_;

import io.geewit.core.utils.reflection.BeanUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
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

@Validated
@Service
public class TenantExtensionService {

    private static final Logger log = LoggerFactory.getLogger(TenantExtensionService.class);
    private final static Logger logger = LoggerFactory.getLogger(TenantExtensionService.class);


    /**
     * Builds a serializable JPA specification that ANDs one equality predicate per usable field:
     * tenantId only when above 0, key and value only when not blank, status only when non-null and
     * above 0. With nothing usable no where clause is set and the returned restriction is null, so
     * all rows match.
     */
    private Specification<TenantExtension> querySpecification(
            TenantExtensionModel.Request.Query query,
            Integer status) {
        return (Specification<TenantExtension> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getTenantId() != null && query.getTenantId() > 0) {
                predicates.add(builder.equal(root.get(TenantExtension_.tenantId), query.getTenantId()));
            }
            if (StringUtils.isNotBlank(query.getExtensionKey())) {
                predicates.add(builder.equal(root.get(TenantExtension_.extensionKey), query.getExtensionKey()));
            }
            if (StringUtils.isNotBlank(query.getExtensionValue())) {
                predicates.add(builder.equal(root.get(TenantExtension_.extensionValue), query.getExtensionValue()));
            }
            if (status != null && status > 0) {
                predicates.add(builder.equal(root.get(TenantExtension_.status), status));
            }
            if (!predicates.isEmpty()) {
                criteriaQuery.where(predicates.toArray(new Predicate[0]));
            }
            return criteriaQuery.getRestriction();
        };
    }

    @Resource
    private TenantExtensionDao tenantExtensionDao;

    /**
     * Both page and list pass ExtensionStatus.ENABLE as the status filter, while the tenant-id
     * lookups further down pass null and see records of any status.
     */
    public Page<TenantExtension> page(TenantExtensionModel.Request.Query query, Pageable pageable) {
        Specification<TenantExtension> specification = this.querySpecification(query, ExtensionStatus.ENABLE);
        return tenantExtensionDao.findAll(specification, pageable);
    }

    public List<TenantExtension> list(TenantExtensionModel.Request.Query query, Sort sort) {
        Specification<TenantExtension> specification = this.querySpecification(query, ExtensionStatus.ENABLE);
        return tenantExtensionDao.findAll(specification, sort);
    }

    /**
     * 新建或更新
     * @param tenantExtensionDto 参数
     * @return result
     */
    @Transactional(rollbackFor=Exception.class)
    public TenantExtension save(TenantExtensionDto tenantExtensionDto) {
        // Matches on tenant id and key with no status filter, so a disabled record is found and
        // re-enabled rather than inserted again; if several match, only the first is updated, and
        // a blank key drops that predicate so any record of the tenant matches.
        var list = getList(tenantExtensionDto);
        if (CollectionUtils.isEmpty(list)) {
            // New record: same-named properties are copied from the DTO, then status and both
            // timestamps are set here, overriding anything copied.
            var entity = new TenantExtension();
            BeanUtils.copyProperties(tenantExtensionDto, entity);
            entity.setStatus(ExtensionStatus.ENABLE);
            entity.setCreateTime(new Date());
            entity.setUpdateTime(new Date());
            return tenantExtensionDao.saveAndFlush(entity);
        } else {
            // Only value, status and update time change; the stored tenant, key and create time
            // are kept.
            var entity = list.get(0);
            entity.setExtensionValue(tenantExtensionDto.getExtensionValue());
            entity.setStatus(ExtensionStatus.ENABLE);
            entity.setUpdateTime(new Date());
            return tenantExtensionDao.saveAndFlush(entity);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public Set<TenantExtension> batchSave(long tenantId, List<TenantModel.Request.Extension> extensions, boolean isOverwrite) {
        // Returns null, not an empty set, for a non-positive tenant id or a null or empty list,
        // and writes nothing.
        if (tenantId <= 0 || CollectionUtils.isEmpty(extensions))  {
            return null;
        }

        // 已存在的租户拓展字段
        List<TenantExtension> existExtensions = findByTenantId(tenantId);

        Set<TenantExtension> savingExtensions = extensions.stream()
                .filter(Objects::nonNull)
                .map(extension -> {
                    // One lookup per extension by tenant and key; the first match is reused with
                    // its value overwritten, otherwise a new record gets only tenant id, key and
                    // value here.
                    List<TenantExtension> exists = tenantExtensionDao.findByTenantIdAndKey(tenantId, extension.getExtensionKey());
                    TenantExtension savingExtension;
                    if (CollectionUtils.isEmpty(exists)) {
                        savingExtension = new TenantExtension();
                        savingExtension.setTenantId(tenantId);
                        savingExtension.setExtensionKey(extension.getExtensionKey());
                    } else {
                        savingExtension = exists.get(0);
                    }

                    // 扩展字段的值
                    savingExtension.setExtensionValue(extension.getExtensionValue());
                    return savingExtension;
                }).collect(Collectors.toSet());

        // saveAll is skipped only when every input element was null.
        if (!savingExtensions.isEmpty()) {
            tenantExtensionDao.saveAll(savingExtensions);
        }

        // 将要保存的租户拓展字段
        Set<TenantExtension> result = new HashSet<>(savingExtensions);

        // Example with stored keys a and b and input keys a and c: overwrite updates a, creates c,
        // deletes b and returns the saved a and c; without overwrite nothing is deleted and the
        // pre-call records for a and b are added to the saved ones.
        if (isOverwrite) {
            // 过滤出要删除的值
            existExtensions.stream()
                    .filter(existExtension -> extensions.stream().noneMatch(extension -> extension.getExtensionKey().equals(existExtension.getExtensionKey())))
                    .forEach(extension -> {
                        logger.info("deleting CompanyExtension record, {}", extension);
                        // A failed delete is only logged, so the remaining deletions still run.
                        try {
                            tenantExtensionDao.deleteById(extension.getTenantExtensionId());
                        } catch (Exception e) {
                            logger.warn(e.getMessage(),e);
                        }
                    });
        } else {
            // 不覆盖，返回已存在的数据
            result.addAll(existExtensions);
        }
        return result;
    }

    /**
     * Returns every record of the tenant regardless of status, unsorted; a tenant id of 0 or below
     * drops the tenant filter and matches all records.
     */
    public List<TenantExtension> findByTenantId(long tenantId) {
        TenantExtensionModel.Request.Query query = new TenantExtensionModel.Request.Query();
        query.setTenantId(tenantId);
        Specification<TenantExtension> specification = this.querySpecification(query, null);
        return tenantExtensionDao.findAll(specification, Sort.unsorted());
    }

    private List<TenantExtension> getList(TenantExtensionDto tenantExtensionWithIdDto) {
        TenantExtensionModel.Request.Query query = new TenantExtensionModel.Request.Query();
        query.setTenantId(tenantExtensionWithIdDto.getTenantId());
        query.setExtensionKey(tenantExtensionWithIdDto.getExtensionKey());
        Specification<TenantExtension> specification = this.querySpecification(query, null);
        return tenantExtensionDao.findAll(specification, Sort.unsorted());
    }

    /**
     * Same query as findByTenantId but takes a boxed id; null, like 0 or below, drops the tenant
     * filter.
     */
    public List<TenantExtension> getListByTenantId(Long tenantId) {
        TenantExtensionModel.Request.Query query = new TenantExtensionModel.Request.Query();
        query.setTenantId(tenantId);
        Specification<TenantExtension> specification = this.querySpecification(query, null);
        return tenantExtensionDao.findAll(specification, Sort.unsorted());
    }
}
