/*
 * Sits between callers and SsoConfDao. Filtered pages and lists go through a Specification built
 * here, reads copy each entity into a row by matching property names, and writes build or patch an
 * entity and flush it at once. Tenant lookups load every configuration of the tenant and filter in
 * memory. save also reads TenantDao, to stamp the tenant code onto the new configuration.
 */
package com.calnelor.repository;

import com.calnelor.api.model.sso.SsoConfModel;
import com.calnelor.dao.SsoConfDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dto.sso.SsoConfDto;
import com.calnelor.jooq.tables.pojos.SsoConf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;

/**
 * The SSO configurations (sys_sso_conf), read and written through the SsoConf entity and handed
 * out as SsoConf rows.
 */
@Repository
public class SSOConfRepository {

    /**
     * The status value that marks a configuration as enabled.
     */
    private static final int ENABLED = 1;

    private final SsoConfDao ssoConfDao;
    private final TenantDao tenantDao;

    public SSOConfRepository(SsoConfDao ssoConfDao, TenantDao tenantDao) {
        this.ssoConfDao = ssoConfDao;
        this.tenantDao = tenantDao;
    }

    /**
     * The enabled configuration of the tenant (at most one is enabled), as an SsoConf row.
     */
    public Optional<SsoConfDto> getEnabledByTenantId(Long tenantId) {
        // Loads every configuration of the tenant and keeps the first with status 1. If several
        // are enabled, the one that findByTenantId returns first wins; if none is, the Optional is
        // empty. The null check comes first, because unboxing a null status would throw.
        return ssoConfDao.findByTenantId(tenantId).stream()
                .filter(entity -> entity.getStatus() != null && entity.getStatus() == ENABLED)
                .findFirst()
                .map(entity -> (SsoConfDto) toRow(entity));
    }

    public Page<SsoConf> page(SsoConfModel.Request.Query query, Pageable pageable) {
        // The page keeps its paging data while each entity is mapped to a row.
        return ssoConfDao.findAll(specification(query), pageable).map(SSOConfRepository::toRow);
    }

    public List<SsoConf> list(SsoConfModel.Request.Query query) {
        // Newest first: the list is sorted by createTime descending.
        return ssoConfDao.findAll(specification(query), Sort.by(Sort.Direction.DESC, "createTime")).stream()
                .map(SSOConfRepository::toRow)
                .collect(Collectors.toList());
    }

    public void save(SsoConfModel.Request.Save save) {
        com.calnelor.entity.SsoConf entity = new com.calnelor.entity.SsoConf();
        // protocolType is left out of the copy because the request holds an enum while the entity
        // stores the constant's name as text.
        BeanUtils.copyProperties(save, entity, "protocolType");
        if (save.getProtocolType() != null) {
            entity.setProtocolType(save.getProtocolType().name());
        }
        // the configuration is also found by the code of its tenant
        tenantDao.findById(save.getTenantId()).ifPresent(tenant -> entity.setTenantCode(tenant.getTenantCode()));
        Date now = new Date();
        // Both timestamps share one Date, so a new configuration's create and update times are
        // equal.
        entity.setCreateTime(now);
        entity.setUpdateTime(now);
        // saveAndFlush writes at once, so database constraint errors surface within this call.
        ssoConfDao.saveAndFlush(entity);
    }

    public Optional<SsoConf> findByTenantIdAndName(Long tenantId, String name) {
        // StringUtils.equals is null-safe: a null name matches a configuration whose name is null.
        return ssoConfDao.findByTenantId(tenantId).stream()
                .filter(entity -> StringUtils.equals(entity.getName(), name))
                .findFirst()
                .map(SSOConfRepository::toRow);
    }

    public Optional<SsoConf> findById(Long id) {
        return ssoConfDao.findById(id).map(SSOConfRepository::toRow);
    }

    /**
     * Null values of the update leave the field as it is.
     */
    public void update(Long id, SsoConfModel.Request.Update update) {
        // An unknown id raises IllegalArgumentException before anything is changed.
        com.calnelor.entity.SsoConf entity = ssoConfDao.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Unknown configuration,id：" + id));
        if (update.getName() != null) {
            entity.setName(update.getName());
        }
        if (update.getStatus() != null) {
            entity.setStatus(update.getStatus());
        }
        if (update.getAuthorizeUrl() != null) {
            entity.setAuthorizeUrl(update.getAuthorizeUrl());
        }
        if (update.getUserInfoUrl() != null) {
            entity.setUserInfoUrl(update.getUserInfoUrl());
        }
        if (update.getLoginOffUrl() != null) {
            entity.setLoginOffUrl(update.getLoginOffUrl());
        }
        // The update time is refreshed even when every field of the update is null.
        entity.setUpdateTime(new Date());
        ssoConfDao.saveAndFlush(entity);
    }

    public void changeStatus(Long id, Integer status) {
        com.calnelor.entity.SsoConf entity = ssoConfDao.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Unknown configuration,id：" + id));
        // Unlike update, this sets the status exactly as given, null included.
        entity.setStatus(status);
        entity.setUpdateTime(new Date());
        ssoConfDao.saveAndFlush(entity);
    }

    public void delete(Long id) {
        ssoConfDao.deleteById(id);
    }

    private static SsoConf toRow(com.calnelor.entity.SsoConf entity) {
        SsoConf row = new SsoConf();
        // Copies the properties with matching names and compatible types; any other property of
        // the row keeps its default.
        BeanUtils.copyProperties(entity, row);
        return row;
    }

    private static Specification<com.calnelor.entity.SsoConf> specification(SsoConfModel.Request.Query query) {
        // Uses the same filters as SsoConfHelper, but a null query is allowed and the tenant code
        // is compared untrimmed. With no filter, the always-true conjunction returns all
        // configurations.
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                if (query.getTenantId() != null) {
                    predicates.add(builder.equal(root.<Long>get("tenantId"), query.getTenantId()));
                }
                if (StringUtils.isNotBlank(query.getTenantCode())) {
                    predicates.add(builder.equal(root.get("tenantCode"), query.getTenantCode()));
                }
                if (query.getStatus() != null) {
                    predicates.add(builder.equal(root.<Integer>get("status"), query.getStatus()));
                }
            }
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
