/*
 * Stores greyscale configs through the DAO and serves reads by type from an in-memory Guava cache
 * built with no expiry or size limit, so a type stays cached until refresh clears it. At startup
 * types 1 and 2 are preloaded; any other type, or a preloaded type whose list was empty, is
 * fetched on its first read. Each write goes to the DAO and, only when something was actually
 * saved or deleted, publishes a message through the injected publisher instead of touching the
 * cache itself. New configs are created through buildEntity, which resolves a tenant or company,
 * checks the given id against the given code and drops duplicates.
 */
package com.calnelor.business.greyscale.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calnelor.api.model.GreyscaleModel;
import com.calnelor.business.greyscale.service.GreyscaleConfigService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.GreyscaleConfigDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.GreyscaleConfig;
import com.calnelor.entity.Tenant;
import com.calnelor.event.publisher.MessagePublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class GreyscaleConfigServiceImpl implements GreyscaleConfigService {

    /**
     * Maps a type to the configs of that type, filled by initCache or, on a miss, by the loader
     * calling findByType; it holds the DAO's lists as returned, so every caller of
     * loadConfigByType shares the same list instance.
     */
    private final LoadingCache<Integer, List<GreyscaleConfig>> cache;
    private final MessagePublisher messagePublisher;
    private final GreyscaleConfigDao greyscaleConfigDao;
    private final TenantDao tenantDao;
    private final CompanyDao companyDao;

    public GreyscaleConfigServiceImpl(@Qualifier("refreshingGreyscaleRedisPublisher") MessagePublisher messagePublisher,
                                      GreyscaleConfigDao greyscaleConfigDao,
                                      TenantDao tenantDao,
                                      CompanyDao companyDao) {
        this.messagePublisher = messagePublisher;
        this.greyscaleConfigDao = greyscaleConfigDao;
        this.tenantDao = tenantDao;
        this.companyDao = companyDao;
        // The loader runs only on a miss; getUnchecked wraps any exception it throws in an
        // unchecked exception.
        this.cache = CacheBuilder.newBuilder()
                .build(new CacheLoader<Integer, List<GreyscaleConfig>>() {
                    @Override
                    public List<GreyscaleConfig> load(Integer key) {
                        return findByType(key);
                    }
                });
    }

    @Override
    public List<GreyscaleConfig> loadConfigByType(Integer type) {
        // A null type throws NullPointerException, since a Guava cache rejects null keys.
        return cache.getUnchecked(type);
    }

    private List<GreyscaleConfig> findByType(Integer type) {
        return greyscaleConfigDao.findByType(type);
    }

    @PostConstruct
    public void init() {
        initCache();
    }

    // Preloads type 1 (tenant) and type 2 (company) configs
    private void initCache() {
        Stream.of(1, 2)
                .forEach(type -> {
                    List<GreyscaleConfig> configs = findByType(type);
                    // Empty results are not stored, so such a type is looked up again on first
                    // read, and that read then caches the empty list.
                    if (CollectionUtils.isNotEmpty(configs)) {
                        cache.put(type, configs);
                    }
                });
    }

    @Override
    public void refresh() {
        // Invalidating first also drops types other than 1 and 2, which are then reloaded lazily;
        // a read between the two calls may trigger a load of its own.
        cache.invalidateAll();
        initCache();
    }

    @Override
    public void pubRefresh() {
        // The message carries only a fresh random UUID and no config data.
        String uuid = UUID.randomUUID().toString();
        messagePublisher.publish(uuid);
    }

    @Override
    public void save(GreyscaleModel.Save save) {
        GreyscaleConfig entity = buildEntity(save.getType(), save.getIdentifierId(), save.getIdentifierCode());
        // A null entity means an unsupported type or an existing config with the same identifier
        // and type; then nothing is written or published. Invalid input throws instead.
        if (entity != null) {
            greyscaleConfigDao.saveAndFlush(entity);
            pubRefresh();
        }
    }

    @Override
    public void batchSave(GreyscaleModel.BatchSave batchSave) {
        List<GreyscaleConfig> list = new ArrayList<>();
        // Ids and codes become separate entities; a code resolving to an identifier id already
        // built in this batch is skipped, since the duplicate check in buildEntity reads only
        // the database.
        Set<Long> idSet = batchSave.getIdentifierIdSet();
        Set<String> codeSet = batchSave.getIdentifierCodeSet();
        // Every id and code is resolved before saveAll runs, so a single invalid entry throws
        // IllegalArgumentException and nothing in the batch is saved.
        if (CollectionUtils.isNotEmpty(idSet)) {
            idSet.forEach(id -> {
                GreyscaleConfig entity = buildEntity(batchSave.getType(), id, null);
                if (entity != null) {
                    list.add(entity);
                }
            });
        }

        if (CollectionUtils.isNotEmpty(codeSet)) {
            codeSet.forEach(code -> {
                GreyscaleConfig entity = buildEntity(batchSave.getType(), null, code);
                // The identifier id is never null here, because buildEntity throws when it cannot
                // resolve one. Example: id 7 is built first, then a code whose tenant id is 7
                // builds a second entity that this check drops.
                if (entity != null && list.stream()
                        .noneMatch(e -> e.getIdentifierId().equals(entity.getIdentifierId()))) {
                    list.add(entity);
                }
            });
        }

        if (CollectionUtils.isNotEmpty(list)) {
            // Publishes only when at least one entity was built, so a batch made up entirely of
            // duplicates changes nothing.
            greyscaleConfigDao.saveAll(list);
            pubRefresh();
        }
    }

    @Override
    public void deleteById(Long id) {
        // An unknown id is ignored silently and nothing is published.
        greyscaleConfigDao
                .findById(id)
                .ifPresent(config -> {
                    greyscaleConfigDao.delete(config);
                    pubRefresh();
                });

    }

    @Override
    public void batchDeleteByIds(List<Long> ids) {
        // Ids with no row are skipped; the refresh is published only if at least one row was found
        // and deleted.
        List<GreyscaleConfig> configs = greyscaleConfigDao.findAllById(ids);
        if (CollectionUtils.isNotEmpty(configs)) {
            greyscaleConfigDao.deleteAll(configs);
            pubRefresh();
        }
    }

    @Override
    public void enableById(Long id) {
        greyscaleConfigDao
                .findById(id)
                .ifPresent(config -> {
                    // The flag is written and a refresh published even when it already had this
                    // value.
                    config.setEnabled(true);
                    greyscaleConfigDao.saveAndFlush(config);
                    pubRefresh();
                });
    }

    @Override
    public void disableById(Long id) {
        greyscaleConfigDao
                .findById(id)
                .ifPresent(config -> {
                    // Mirrors enableById, with the flag set to false.
                    config.setEnabled(false);
                    greyscaleConfigDao.saveAndFlush(config);
                    pubRefresh();
                });
    }

    /**
     * Returns null for types other than 1 (tenant) and 2 (company), or when a config for the
     * resolved identifier id already exists with this type. A null type throws NullPointerException
     * when the switch unboxes it.
     */
    private GreyscaleConfig buildEntity(Integer type, Long identifierId, String identifierCode) {
        GreyscaleConfig config = new GreyscaleConfig();
        config.setIdentifierType(type);
        // Every new config starts enabled.
        config.setEnabled(true);
        switch (type) {
            case 1:
                // Having neither an id nor a code is rejected; otherwise the id takes precedence
                // and the code serves only as a cross-check.
                if (StringUtils.isBlank(identifierCode) && null == identifierId) {
                    throw new IllegalArgumentException("租户ID和租户编码不能同时为空");
                }

                if (identifierId != null) {
                    // If no tenant has this id, the identifier fields stay unset and it is
                    // rejected below.
                    tenantDao
                            .findById(identifierId)
                            .ifPresent(tenant -> {
                                // The code is compared only when it is given. The stored tenant
                                // code then replaces the given one, so the config holds the
                                // tenant's own code.
                                if (StringUtils.isNotBlank(identifierCode)
                                        && !tenant.getTenantCode().equals(identifierCode)) {
                                    throw new IllegalArgumentException("租户ID和租户编码不匹配");
                                }
                                config.setIdentifierId(tenant.getTenantId());
                                config.setIdentifierCode(tenant.getTenantCode());
                            });
                    if (config.getIdentifierId() == null) {
                        throw new IllegalArgumentException("租户" + identifierId + "不存在");
                    }
                } else {
                    // As in the id branch, an unknown tenant code is rejected.
                    Tenant tenant = tenantDao.findByTenantCode(identifierCode);
                    if (tenant == null) {
                        throw new IllegalArgumentException("租户" + identifierCode + "不存在");
                    }
                    config.setIdentifierId(tenant.getTenantId());
                    config.setIdentifierCode(tenant.getTenantCode());
                }
                break;
            case 2:
                // Companies follow the same rules as tenants, with the tax number used as the
                // code.
                if (StringUtils.isBlank(identifierCode) && null == identifierId) {
                    throw new IllegalArgumentException("公司ID和公司税号不能同时为空");
                }

                if (identifierId != null) {
                    companyDao
                            .findById(identifierId)
                            .ifPresent(company -> {
                                if (StringUtils.isNotBlank(identifierCode)
                                        && !company.getTaxNum().equals(identifierCode)) {
                                    throw new IllegalArgumentException("公司ID和公司税号不匹配");
                                }
                                config.setIdentifierId(company.getCompanyId());
                                config.setIdentifierCode(company.getTaxNum());
                            });
                } else {
                    // An unknown tax number leaves the identifier fields unset and is rejected
                    // below, as is an unknown company id.
                    companyDao
                            .findIdByTaxNum(identifierCode)
                            .ifPresent(companyId -> {
                                // The given code is stored as it is, because this lookup returns
                                // only the company id.
                                config.setIdentifierId(companyId);
                                config.setIdentifierCode(identifierCode);
                            });
                }
                // A single check covers both branches; the message names the id if one was given,
                // otherwise the code.
                if (config.getIdentifierId() == null) {
                    throw new IllegalArgumentException("公司" + (identifierId != null ? identifierId : identifierCode) + "不存在");
                }
                break;
            default:
                return null;
        }

        // Existence is checked by identifier id and type.
        Optional<GreyscaleConfig> optionalGreyscaleConfig
                = greyscaleConfigDao.findAllByIdentifierId(config.getIdentifierId()).stream()
                .filter(existing -> type.equals(existing.getIdentifierType())).findFirst();
        // A disabled existing config also counts, so re-adding it returns null rather than
        // re-enabling it. Example: for type 1 and tenant id 5, an existing row with identifier id
        // 5 and type 2 does not match, so a new type-1 config is returned.
        if (optionalGreyscaleConfig.isPresent()) {
            return null;
        }

        return config;
    }

    @Override
    public Page<GreyscaleConfig> page(Pageable pageable) {
        // Pages over the configs of all types straight from the DAO, bypassing the cache.
        return greyscaleConfigDao.findAll(pageable);
    }
}
