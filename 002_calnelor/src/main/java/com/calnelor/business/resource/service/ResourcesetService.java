/*
 * Manages resource sets and their links to resources, as a Spring service over several DAOs. Read
 * methods turn a query model into a JPA Specification through ResourcesetQueryHelper and pass it
 * to ResourcesetDao; some also fill each set's resources through ResourceService. create and
 * update check the app id and the uniqueness of name and code, persist the entity, then reconcile
 * resource links through bindResources when the request carries them. deleteById allows removal
 * only when the status is not 1 and no service-package link exists, then clears the set's relation
 * rows.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.bo.ResourceSetQueryBo;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.ResourceSetExtendDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.ResourcesetResourceRelDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.dto.resource.ResourceSetDTO;
import com.calnelor.dto.resource.ResourceSetResourceDTO;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.ResourcesetResourceRel_;
import com.calnelor.query.ResourcesetQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ResourcesetService {
    private static final Logger log = LoggerFactory.getLogger(ResourcesetService.class);
    private final ResourcesetResourceRelDao resourcesetResourceRelDao;
    private final ResourcesetDao resourcesetDao;
    private final ResourceDao resourceDao;
    private final AppDao appDao;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final ResourceSetExtendDao resourceSetExtendDao;
    /**
     * Used to load a set's resources, optionally filtered by status; list, findById and, through
     * findById, update, deleteById and updateStatus all depend on it.
     */
    private final ResourceService resourceService;

    public ResourcesetService(ResourcesetDao resourcesetDao,
                              ResourcesetResourceRelDao resourcesetResourceRelDao,
                              ResourceDao resourceDao,
                              AppDao appDao,
                              ServiceResourcesetRelDao serviceResourcesetRelDao,
                              ResourceSetExtendDao resourceSetExtendDao,
                              ResourceService resourceService
    ) {
        this.resourcesetDao = resourcesetDao;
        this.resourcesetResourceRelDao = resourcesetResourceRelDao;
        this.resourceDao = resourceDao;
        this.appDao = appDao;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.resourceSetExtendDao = resourceSetExtendDao;
        this.resourceService = resourceService;
    }

    /**
     * Fetches the page with the entity graph named "Resourceset.graph", so related data comes from
     * that graph rather than from the per-set resource lookups that list performs.
     */
    public Page<Resourceset> page(final ResourcesetModel.Request.Query query, Pageable pageable) {
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        return this.resourcesetDao.findAll(specification, pageable, EntityGraphs.named("Resourceset.graph"));
    }

    public List<Resourceset> list(final ResourcesetModel.Request.Query query, final Sort sort) {
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        final List<Resourceset> list = this.resourcesetDao.findAll(specification, sort);
        // One extra ResourceService call per returned set, filtered by the same status as the
        // query, so a list of 20 sets costs 20 further lookups.
        for (Resourceset resourceset : list) {
            List<Resource> resources = resourceService.listByResourcesetId(resourceset.getResourcesetId(), query.getStatus());
            resourceset.setResources(new HashSet<>(resources));
        }
        return list;
    }


    /**
     * Takes a ready-made Specification instead of a query model, so callers can build criteria the
     * helper does not offer.
     */
    public Page<Resourceset> page(final Specification<Resourceset> specification, Pageable pageable) {
        if (pageable.isPaged()) {
            // createTime ascending is appended as the last sort key, after whatever sort the
            // caller gave: sorting by name becomes name, then createTime. Unpaged requests are
            // passed through unchanged.
            pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), pageable.getSort().and(Sort.by("createTime").ascending()));
        }
        return this.resourcesetDao.findAll(specification, pageable, EntityGraphs.named("Resourceset.graph"));
    }


    /**
     * Uses the same specification builder as page and list, so counts match their filters; create
     * relies on it for its duplicate checks.
     */
    public long count(final ResourcesetModel.Request.Query query) {
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        return this.resourcesetDao.count(specification);
    }

    public Optional<Resourceset> findOne(final ResourcesetModel.Request.Query query) {
        // Built with queryOneSpecification, a different builder from the one count and list use.
        final Specification<Resourceset> specification = ResourcesetQueryHelper.queryOneSpecification(query);
        return this.resourcesetDao.findOne(specification);
    }

    @Transactional(rollbackFor = Exception.class)
    public Resourceset create(final ResourcesetModel.Request.Save model) {
        // App validation is skipped only when validatedAppId is explicitly false; null or true
        // both require a positive appId that exists in AppDao.
        if(null == model.getValidatedAppId() || model.getValidatedAppId()) {
            if(model.getAppId() == null || model.getAppId() <= 0L) {
                throw new IllegalArgumentException("无效的参数");
            }

            if(!this.appDao.existsById(model.getAppId())) {
                throw new IllegalArgumentException("无效的appId");
            }
        }

        // Name uniqueness is checked within the model's appId and roleId, and only when a
        // non-blank name is given.
        if (StringUtils.isNotBlank(model.getResourcesetName())) {
            final ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
            query.setResourcesetNameEqual(model.getResourcesetName());
            query.setAppId(model.getAppId());
            query.setRoleId(model.getRoleId());

            final long count = this.count(query);
            if (count > 0) {
                final String message = "已经存在该功能集名称(" + model.getResourcesetName() + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
        }

        // Unlike the name check, the code check does not set appId, so a duplicate code under
        // another app still counts.
        if (StringUtils.isNotBlank(model.getResourcesetCode())) {
            final ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
            query.setResourcesetCodeEqual(model.getResourcesetCode());
            query.setRoleId(model.getRoleId());

            final long count = this.count(query);
            if (count > 0) {
                final String message = "已经存在该功能集代码(" + model.getResourcesetCode() + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
        }

        Resourceset entity = new Resourceset();
        // Every property with a matching name is copied from the request model onto the new
        // entity.
        BeanUtils.copyProperties(model, entity);

        // Flushed here so the generated resourcesetId exists before bindResources writes relation
        // rows that refer to it.
        entity = this.resourcesetDao.saveAndFlush(entity);

        // A null bindResources leaves links alone; a non-null one may add or, with overwrite,
        // remove them.
        if (model.getBindResources()!=null)
            bindResources(entity, model.getBindResources());

        return entity;
    }

    /**
     * Unlike create, this does no app or duplicate checks. The listed association properties are
     * excluded from the copy, so only the DTO's plain fields reach the new entity.
     */
    @Transactional(rollbackFor = Exception.class)
    public <T extends ResourcesetDto> Resourceset save(final T model) {
        Resourceset entity = new Resourceset();
        BeanUtils.copyProperties(model, entity, Stream.of(
                "roleResourcesetRels",
                "resourcesetResourceRels",
                "serviceResourcesetRels",
                "resources",
                "app"
        ).toArray(String[]::new));

        entity = this.resourcesetDao.saveAndFlush(entity);
        return entity;
    }

    @Transactional(rollbackFor = Exception.class)
    public Resourceset update(final long resourcesetId, final ResourcesetModel.Request.Save model) {
        // findById throws IllegalArgumentException when no set has this id, so updating a missing
        // set fails before any check.
        Resourceset existEntity = this.findById(resourcesetId);
        // The app is looked up only when a positive appId differs from the stored one; an
        // unchanged appId needs no lookup.
        if(model.getAppId() != null && model.getAppId() > 0L) {
            if(!model.getAppId().equals(existEntity.getAppId())) {
                boolean exists = this.appDao.existsById(model.getAppId());
                if(!exists) {
                    throw new IllegalArgumentException("无效的参数");
                }
            }
        }else{
            // A missing or non-positive appId is cleared to null before the property copy below.
            model.setAppId(null);
        }

        if (StringUtils.isNotBlank(model.getResourcesetCode())) {
            if (!model.getResourcesetCode().equals(existEntity.getResourcesetCode())) {
                // Runs only when the code changes, and excludes this set's own row, so keeping the
                // current code never counts as a duplicate.
                final long count = this.resourcesetDao.countByNotCurrentResourcesetIdAndCode(resourcesetId, model.getResourcesetCode());
                if (count > 0L) {
                    throw new IllegalArgumentException("已存在该功能集代码");
                }
            }
        } else {
            // A blank code is cleared to null before the copy, as with appId above.
            model.setResourcesetCode(null);
        }

        if (StringUtils.isNotBlank(model.getResourcesetName())) {
            if (!model.getResourcesetName().equals(existEntity.getResourcesetName())) {
                // This name check, unlike the one in create, is not limited to an app or role.
                final long count = this.resourcesetDao.countByNotCurrentResourcesetIdAndName(resourcesetId, model.getResourcesetName());
                if (count > 0L) {
                    throw new IllegalArgumentException("已存在该功能集名称");
                }
            }
        } else {
            model.setResourcesetName(null);
        }

        // The checked request model is copied onto the loaded entity, so the flush below writes
        // the changes to the existing row.
        BeanUtils.copyProperties(model, existEntity);
        existEntity = this.resourcesetDao.saveAndFlush(existEntity);

        if (model.getBindResources()!=null)
            bindResources(existEntity, model.getBindResources());
        return existEntity;
    }

    /**
     * Throws IllegalArgumentException rather than returning empty when no set has the id.
     * Resources are loaded with a null status argument and null entries are dropped before they
     * are stored on the set.
     */
    public Resourceset findById(final Long resourcesetId) {
        Resourceset resourceset = this.resourcesetDao.findById(resourcesetId).orElseThrow(() -> new IllegalArgumentException("未找到功能集"));
        List<Resource> resources = resourceService.listByResourcesetId(resourcesetId, null);
        resourceset.setResources(resources.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
        return resourceset;
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long resourcesetId) {
        final Resourceset resourceset = this.findById(resourcesetId);
        // only disabled resourcesets (status != 1) may be deleted
        if (resourceset.getStatus() !=null && resourceset.getStatus() == 1)  {
            throw new IllegalArgumentException("禁用的功能集才可以被删除");
        }
        else {
            // A set linked to any service package cannot be deleted, even when its status allows
            // it.
            long count = this.serviceResourcesetRelDao.countByResourcesetId(resourcesetId);
            if (count > 0) {
                throw new IllegalArgumentException("该功能集已经被服务包绑定过不能删除");
            } else {
                // The set row and its resource and service-package relation rows are removed in
                // one transaction that rolls back on any exception.
                this.resourcesetDao.deleteById(resourceset.getResourcesetId());
                this.resourcesetResourceRelDao.deleteByResourcesetId(resourcesetId);
                this.serviceResourcesetRelDao.deleteByResourcesetId(resourcesetId);
            }
        }
    }

    /**
     * Plain lookup: unlike the query-model list, resources are not loaded for each set.
     */
    public List<Resourceset> list(final Specification<Resourceset> specification, final Sort sort) {
        return resourcesetDao.findAll(specification, sort);
    }


    @Transactional(rollbackFor = Exception.class)
    public void unbindResources(Long resourceSetId, Long resourceId) {
        // Throws when no link exists; if several rows link the same pair, only the first returned
        // is deleted.
        final List<ResourcesetResourceRel> rels = this.resourcesetResourceRelDao.findByResourcesetIdAndResourceId(resourceSetId, resourceId);
        if (CollectionUtils.isEmpty(rels)) {
            throw new IllegalArgumentException("功能集与资源资源码未绑定");
        }
        try {
            // A failed delete is logged and not rethrown, so the caller is not told the link may
            // remain.
            resourcesetResourceRelDao.deleteById(rels.get(0).getId());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResources(Resourceset resourceset, ResourcesetModel.Request.BindResources bindResources) {

        // Overwrite with no ids means "bind nothing", so every link of the set is removed and
        // nothing is added.
        if (bindResources.isOverwrite() && CollectionUtils.isEmpty(bindResources.getResourceIds())) {
			resourcesetResourceRelDao.deleteByResourcesetId(resourceset.getResourcesetId());
		} else {
            final List<Long> bindResourceIds = bindResources.getResourceIds();
            if (log.isInfoEnabled()) {
                log.info("bindResourceIds = " + bindResourceIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            }
            // Existing links are read once, before inserts, so rows added below are never
            // candidates for the overwrite removal.
            final List<ResourcesetResourceRel> rels = resourcesetResourceRelDao.findByResourcesetId(resourceset.getResourcesetId());
            if (log.isInfoEnabled()) {
                log.info("exist resourceset-resource-rels.size = " + rels.size());
            }

            // Keeps non-null ids that are not yet linked and whose Resource exists; unknown ids
            // are dropped without error. Example: existing links {1,2}, request {2,3,4}, resource
            // 4 missing, so only 3 is inserted.
            final Set<ResourcesetResourceRel> insertingRels = bindResourceIds.stream().filter(Objects::nonNull)
                    .filter((resourceId) -> rels.stream().map(ResourcesetResourceRel::getResourceId).noneMatch((resourceDtoId) -> resourceDtoId.equals(resourceId)))
                    .map((resourceId) -> {
                        final Optional<Resource> resourceOptional = this.resourceDao.findById(resourceId);
                        if (resourceOptional.isPresent()) {
                            final ResourcesetResourceRel rel = new ResourcesetResourceRel();
                            rel.setResourcesetId(resourceset.getResourcesetId());
                            rel.setResourceId(resourceId);
                            return rel;
                        }
                        return null;
                    }).filter(Objects::nonNull).collect(Collectors.toSet());

            if (!CollectionUtils.isEmpty(insertingRels)) {
                this.resourcesetResourceRelDao.saveAllAndFlush(insertingRels);
            }

            // With overwrite, links whose resource id is absent from the request are deleted;
            // continuing the example, 1 is removed, leaving {2,3}. Each failed delete is logged
            // and the loop moves on.
            if (bindResources.isOverwrite()) {
                rels.stream().filter((resource) -> bindResourceIds.stream().noneMatch((resourceId) -> Objects.equals(resourceId, resource.getResourceId()))).forEach((rel) -> {
                    log.info("deleting Resourceset-Resource-Rel record, {}", rel);
                    try {
						resourcesetResourceRelDao.deleteById(rel.getId());
					} catch (Exception e) {
                        log.warn(e.getMessage(), e);
					}
                });
            }

        }
    }

    /**
     * Returns true when the pair is already linked and nothing is written, false after inserting a
     * new link that records the operator name.
     */
    public boolean saveResourceRel(Long resourcesetId, Long resourceId, String operateUserName) {
        // The criteria are applied with query.where and then read back as the restriction the
        // Specification returns.
        final List<ResourcesetResourceRel> list = this.resourcesetResourceRelDao.findAll((Specification<ResourcesetResourceRel>) (root, query, builder) -> {
            query.where(
                    builder.equal(root.get(ResourcesetResourceRel_.resourcesetId), resourcesetId),
                    builder.equal(root.get(ResourcesetResourceRel_.resourceId), resourceId));
            return query.getRestriction();
        });
        if (list.isEmpty()) {
            final ResourcesetResourceRel resourcesetResourceRel = new ResourcesetResourceRel();
            resourcesetResourceRel.setResourcesetId(resourcesetId);
            resourcesetResourceRel.setResourceId(resourceId);
            resourcesetResourceRel.setCreaterName(operateUserName);

            this.resourcesetResourceRelDao.saveAndFlush(resourcesetResourceRel);
        } else {
            return true;
        }
        return false;
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long resourcesetId, int status) {
        // Goes through findById, so a missing id throws and the set's resources are also loaded
        // before the status is saved.
        final Resourceset existEntity = this.findById(resourcesetId);
        existEntity.setStatus(status);
        this.resourcesetDao.saveAndFlush(existEntity);
    }


    public List<Resourceset> listByRoleId(long roleId) {
        final ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setRoleId(roleId);
        // Only sets with status 1 are returned for the role.
        query.setStatus(1);
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        final List<Resourceset> resourcesets = this.resourcesetDao.findAll(specification);
        return resourcesets;
    }


    /**
     * Unlike listByRoleId, the status filter is the caller's value rather than a fixed 1.
     */
    public List<Resourceset> listByServicePackageId(long servicePackageId, Integer status) {
        final ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setServicePackageId(servicePackageId);
        query.setStatus(status);
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        final List<Resourceset> resourcesets = this.resourcesetDao.findAll(specification);
        return resourcesets;
    }

    public List<Resourceset> listByServicePackageIds(Collection<Long> packageIds) {
        final ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        // Package ids are copied into a HashSet, so a null collection throws before any query
        // runs.
        query.setPackageIds(new HashSet<>(packageIds));
        query.setStatus(1);
        // Only the "root" and "packageId" attributes of status-1 sets are requested through
        // findAttributes, unsorted.
        query.setAttributes(Stream.of("root", "packageId").collect(Collectors.toSet()));
        final List<Resourceset> resourcesets = this.resourcesetDao.findAttributes(query, Sort.unsorted());
        return resourcesets;
    }

    /**
     * Paging of set DTOs is delegated to ResourceSetExtendDao as is, with no checks here.
     */
    public Page<ResourceSetDTO> pagingBy(Pageable pageable, ResourceSetQueryBo queryBo) {
        return  resourceSetExtendDao.pagingBy(pageable, queryBo);
    }

    /**
     * Also delegated to ResourceSetExtendDao, returning set-resource rows instead of sets.
     */
    public Page<ResourceSetResourceDTO> pagingByResource(Pageable pageable, ResourceSetQueryBo queryBo) {
        return  resourceSetExtendDao.pagingByResource(pageable, queryBo);
    }

    public Optional<Resourceset> findByResourceSetCode(String resourceSetCode) {
        List<Resourceset> resourceSetList = resourcesetDao.findByCode(resourceSetCode);

        if (CollectionUtils.isEmpty(resourceSetList)) {
            return Optional.empty();
        }

        // More than one set with this code is treated as an error instead of picking one; no match
        // gives an empty Optional.
        if (resourceSetList.size() > 1) {
            throw new IllegalArgumentException("【"+resourceSetCode+"】功能集数据存在不唯一记录");
        }

        return Optional.of(resourceSetList.get(0));
    }

}
