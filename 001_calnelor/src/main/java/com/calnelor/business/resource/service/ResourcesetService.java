/*
 * Provides the service layer for resource sets: querying them, creating, updating and deleting
 * them with validation, and maintaining the link rows between a resource set and its resources.
 * Most queries turn a ResourcesetModel.Request.Query into a Specification through
 * ResourcesetQueryHelper and run it on ResourcesetDao, while list and findById also attach the
 * linked resources fetched through ResourceService. The create and update methods validate the app
 * id and the uniqueness of name and code, copy request fields onto the entity, save and flush it,
 * and then hand any BindResources request to bindResources. That method compares the request with
 * the existing link rows before inserting or deleting any. Methods marked transactional roll back
 * on any Exception, not only on unchecked ones.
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

import java.io.Serializable;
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

@SuppressWarnings({"unused", "UnusedReturnValue"})
@Service
public class ResourcesetService {


    private static final Logger log = LoggerFactory.getLogger(ResourcesetService.class);

    private final static Logger logger = LoggerFactory.getLogger(ResourcesetService.class);

    // Collaborators are constructor-injected and final; resourceService supplies the resource
    // lists attached in list and findById, and the two rel DAOs own the link tables touched by
    // binding and deletion.
    private final ResourcesetResourceRelDao resourcesetResourceRelDao;
    private final ResourcesetDao resourcesetDao;
    private final ResourceDao resourceDao;
    private final AppDao appDao;
    private final ResourceService resourceService;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final ResourceSetExtendDao resourceSetExtendDao;

    public ResourcesetService(ResourcesetDao resourcesetDao, ResourcesetResourceRelDao resourcesetResourceRelDao,
                              ResourceDao resourceDao, AppDao appDao, ResourceService resourceService,
                              ServiceResourcesetRelDao serviceResourcesetRelDao, ResourceSetExtendDao resourceSetExtendDao) {
        this.resourcesetDao = resourcesetDao;
        this.resourcesetResourceRelDao = resourcesetResourceRelDao;
        this.resourceDao = resourceDao;
        this.appDao = appDao;
        this.resourceService = resourceService;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.resourceSetExtendDao = resourceSetExtendDao;
    }

    // Loads the page with the fetch plan declared under the entity-graph name "Resourceset.graph"
    // rather than the entity's default fetching.
    public Page<Resourceset> page(ResourcesetModel.Request.Query query, Pageable pageable) {
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        return resourcesetDao.findAll(specification, pageable, EntityGraphs.named("Resourceset.graph"));
    }

    // Runs one extra lookup per returned set to replace its resources with those matching the
    // query's status, so a result of n sets costs n further calls.
    public List<Resourceset> list(ResourcesetModel.Request.Query query, Sort sort) {
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        List<Resourceset> list = resourcesetDao.findAll(specification, sort);
        for (Resourceset resourceset : list) {
            List<Resource> resources = this.resourceService.listByResourcesetId(resourceset.getResourcesetId(), query.getStatus());
            resourceset.setResources(new HashSet<>(resources));
        }
        return list;
    }

    public Page<Resourceset> page(Specification<Resourceset> specification, Pageable pageable) {
        if (pageable.isPaged()) {
            // For paged requests createTime ascending is appended as the last sort key, so rows
            // tied on the caller's sort keep a fixed order between pages; for example two sets
            // both named "A" under a name sort come out oldest first. Unpaged requests are passed
            // through unchanged.
            pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), pageable.getSort().and(Sort.by("createTime").ascending()));
        }
        return resourcesetDao.findAll(specification, pageable, EntityGraphs.named("Resourceset.graph"));
    }

    public long count(ResourcesetModel.Request.Query query) {
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        return this.resourcesetDao.count(specification);
    }

    // Uses queryOneSpecification instead of querySpecification; Spring Data's findOne fails rather
    // than picking a row if more than one matches.
    public Optional<Resourceset> findOne(ResourcesetModel.Request.Query query) {
        final Specification<Resourceset> specification = ResourcesetQueryHelper.queryOneSpecification(query);
        return this.resourcesetDao.findOne(specification);
    }

    public long countOne(ResourcesetModel.Request.Query query) {
        final Specification<Resourceset> specification = ResourcesetQueryHelper.queryOneSpecification(query);
        return this.resourcesetDao.count(specification);
    }

    @Transactional(rollbackFor = Exception.class)
    public Resourceset create(ResourcesetModel.Request.Create model) {
        // An explicit false in validatedAppId forces appId to 0 and skips the app checks; null or
        // true demands a positive appId that exists in AppDao.
        if (null != model.getValidatedAppId() && !model.getValidatedAppId()) {
            model.setAppId(0L);
        } else {
            if (model.getAppId() == null || model.getAppId() <= 0) {
                throw new IllegalArgumentException("无效的参数");
            }
            if (!this.appDao.existsById(model.getAppId())) {
                throw new IllegalArgumentException("无效的appId");
            }
        }

        // Name uniqueness is checked by exact name within the same appId and roleId, so equal
        // names under different apps pass.
        if (StringUtils.isNotBlank(model.getResourcesetName())) {
            ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
            query.setResourcesetNameEqual(model.getResourcesetName());
            query.setAppId(model.getAppId());
            query.setRoleId(model.getRoleId());
            final long count = this.count(query);
            if (count > 0) {
                String message = "已经存在该功能集名称(" + model.getResourcesetName() + ")";
                logger.warn(message);
                throw new IllegalArgumentException(message);
            }
        }

        // Code uniqueness is checked through the single-result specification with code and roleId
        // only, so it does not narrow the check by appId as the name check does.
        if (StringUtils.isNotBlank(model.getResourcesetCode())) {
            ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
            query.setResourcesetCode(model.getResourcesetCode());
            query.setRoleId(model.getRoleId());
            final long count = this.countOne(query);
            if (count > 0) {
                String message = "已经存在该功能集代码(" + model.getResourcesetCode() + ")";
                logger.warn(message);
                throw new IllegalArgumentException(message);
            }
        }
        Resourceset entity = new Resourceset();
        BeanUtils.copyProperties(model, entity);
        // Flushing here makes the generated resourcesetId available, which bindResources needs for
        // the link rows it creates.
        entity = this.resourcesetDao.saveAndFlush(entity);

        // Binding runs only when a BindResources object is present; passing one with no ids would
        // take the delete-all branch, which finds nothing to delete for a new set.
        if (model.getBindResources() != null) {
            this.bindResources(entity, model.getBindResources());
        }
        return entity;
    }

    // Copies the DTO onto a fresh entity while excluding the relationship collections and app, so
    // those associations are never filled from the DTO; no name, code or app validation is done
    // here.
    @Transactional(rollbackFor = Exception.class)
    public <T extends ResourcesetDto> Resourceset save(T model) {
        Resourceset entity = new Resourceset();
        BeanUtils.copyProperties(model, entity, Stream.of("roleResourcesetRels",
                "resourcesetResourceRels", "serviceResourcesetRels", "resources", "app").toArray(String[]::new));
        entity = this.resourcesetDao.saveAndFlush(entity);
        return entity;
    }

    @Transactional(rollbackFor = Exception.class)
    public Resourceset update(long resourcesetId, ResourcesetModel.Request.Save model) {
        // findById throws when the id is unknown, so the checks below always have the stored
        // values to compare against.
        Resourceset existEntity = this.findById(resourcesetId);
        // A missing or non-positive appId is nulled instead of rejected; a positive one passes if
        // it equals the current appId or exists in AppDao.
        if (model.getAppId() == null || model.getAppId() <= 0) {
            model.setAppId(null);
        } else if (!(model.getAppId().equals(existEntity.getAppId()) || this.appDao.existsById(model.getAppId()))) {
            throw new IllegalArgumentException("无效的参数");
        }
        // A blank code is nulled; a changed code is counted among other sets (excluding this id)
        // and rejected if taken, while an unchanged code skips the query. For example changing
        // code "X" to "Y" fails when another set already has "Y".
        if (StringUtils.isNotBlank(model.getResourcesetCode())) {
            if (!model.getResourcesetCode().equals(existEntity.getResourcesetCode())) {
                final long count = this.resourcesetDao.countByNotCurrentResourcesetIdAndCode(resourcesetId, model.getResourcesetCode());
                if (count > 0L) {
                    throw new IllegalArgumentException("已存在该功能集代码");
                }
            }
        } else {
            model.setResourcesetCode(null);
        }
        // Same rule for the name: blank becomes null, an unchanged name skips the query, and a new
        // name must not belong to any other set.
        if (StringUtils.isNotBlank(model.getResourcesetName())) {
            if (!model.getResourcesetName().equals(existEntity.getResourcesetName())) {
                final long count = this.resourcesetDao.countByNotCurrentResourcesetIdAndName(resourcesetId, model.getResourcesetName());
                if (count > 0L) {
                    throw new IllegalArgumentException("已存在该功能集名称");
                }
            }
        } else {
            model.setResourcesetName(null);
        }
        BeanUtils.copyProperties(model, existEntity);
        existEntity = this.resourcesetDao.saveAndFlush(existEntity);
        if (model.getBindResources() != null) {
            this.bindResources(existEntity, model.getBindResources());
        }
        return existEntity;

    }

    // Throws IllegalArgumentException with a not-found message instead of returning empty, then
    // attaches every linked resource regardless of status (null status filter), dropping null
    // entries.
    public Resourceset findById(Long resourcesetId) {
        final Resourceset resourceset = this.resourcesetDao.findById(resourcesetId).orElseThrow(() ->
                new IllegalArgumentException("未找到功能集"));
        List<Resource> resources = this.resourceService.listByResourcesetId(resourcesetId, null);
        resourceset.setResources(resources.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
        return resourceset;
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long resourcesetId) {
        final Resourceset resourceset = this.findById(resourcesetId);
        // Only status 1 blocks deletion; a set with status null or any other value may be deleted.
        if (resourceset.getStatus() != null && resourceset.getStatus() == 1) {
            throw new IllegalArgumentException("禁用的功能集才可以被删除");
        }
        // Any service-package link also blocks deletion, so the delete calls below only run once
        // both checks pass.
        long count = serviceResourcesetRelDao.countByResourcesetId(resourcesetId);
        if (count > 0) {
            throw new IllegalArgumentException("该功能集已经被服务包绑定过不能删除");
        }
        // The set row and its resource and service link rows are removed in one transaction, so an
        // exception in a later delete rolls back the earlier ones.
        this.resourcesetDao.deleteById(resourceset.getResourcesetId());
        this.resourcesetResourceRelDao.deleteByResourcesetId(resourcesetId);
        this.serviceResourcesetRelDao.deleteByResourcesetId(resourcesetId);
    }


    public List<Resourceset> list(Specification<Resourceset> specification, Sort sort) {
        return this.resourcesetDao.findAll(specification, sort);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindResources(Long resourceSetId, Long resourceId) {
        /**
         * 根据功能集id和资源id 从关联表内找数据
         */
        final List<ResourcesetResourceRel> rels = resourcesetResourceRelDao.findByResourcesetIdAndResourceId(resourceSetId, resourceId);
        // Rejects the call when the pair is not linked at all.
        if (CollectionUtils.isEmpty(rels)) {
            throw new IllegalArgumentException("功能集与资源资源码未绑定");
        }
        // Only the first matching link row is deleted, and a failure there is logged and
        // swallowed, so the method still returns normally.
        try {
            resourcesetResourceRelDao.deleteById(rels.get(0).getId());
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResources(Resourceset resourceset, ResourcesetModel.Request.BindResources bindResources) {
        // A null request or an empty or null id list removes every link of this set.
        if (bindResources == null || CollectionUtils.isEmpty(bindResources.getResourceIds())) {
            // delete all bindings when no resource ids are given
            resourcesetResourceRelDao.deleteByResourcesetId(resourceset.getResourcesetId());
        } else {
            List<Long> bindResourceIds = bindResources.getResourceIds();
            logger.info("bindResourceIds = " + bindResourceIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            final List<ResourcesetResourceRel> rels = this.resourcesetResourceRelDao.findByResourcesetId(resourceset.getResourcesetId());
            logger.info("exist resourceset-resource-rels.size = " + rels.size());
            // Builds the rows to insert: non-null ids not already linked to this set, each checked
            // against ResourceDao with one lookup per id; ids with no Resource row are dropped
            // without error.
            final Set<ResourcesetResourceRel> insertingRels = bindResourceIds.stream()
                    .filter(Objects::nonNull)
                    .filter(resourceId -> rels.stream().map(ResourcesetResourceRel::getResourceId).noneMatch(resourceDtoId -> resourceDtoId.equals(resourceId)))
                    .map(resourceId -> {
                        final Optional<Resource> resourceOptional = this.resourceDao.findById(resourceId);
                        if (resourceOptional.isPresent()) {
                            final ResourcesetResourceRel rel = new ResourcesetResourceRel();
                            rel.setResourcesetId(resourceset.getResourcesetId());
                            rel.setResourceId(resourceId);
                            return rel;
                        }
                        return null;
                    }).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // Inserts before any overwrite deletion; the overload skips the save when nothing is
            // new.
            bindResources(insertingRels);
            // With overwrite, existing links whose resourceId is absent from the request are
            // deleted, each failure logged and skipped. Example: links {1,2}, request [2,3]:
            // overwrite ends with {2,3}, otherwise with {1,2,3} (3 only if resource 3 exists).
            if (bindResources.isOverwrite()) {
                // if needed removing of non-declared entities
                rels.stream()
                        .filter(resource -> bindResourceIds.stream().noneMatch(resourceId -> Objects.equals(resourceId, resource.getResourceId())))
                        .forEach(rel -> {
                            logger.info("deleting Resourceset-Resource-Rel record, {}", rel);
                            try {
                                this.resourcesetResourceRelDao.deleteById(rel.getId());
                            } catch (Exception e) {
                                logger.warn(e.getMessage(), e);
                            }
                        });
            }
        }
    }

    // Saves and flushes the given link rows in one batch; null or empty input writes nothing.
    public void bindResources(Collection<ResourcesetResourceRel> rels) {
        if (!CollectionUtils.isEmpty(rels)) {
            this.resourcesetResourceRelDao.saveAllAndFlush(rels);
        }
    }

    // Returns true when the pair was already linked and false when it had to create the link,
    // recording operateUserName as creator.
    public boolean saveResourceRel(Long resourcesetId, Long resourceId, String operateUserName) {
        // 根据ResourcesetId和ResourceId查询绑定关系集合
        List<ResourcesetResourceRel> list = this.resourcesetResourceRelDao.findAll((Specification<ResourcesetResourceRel> & Serializable) (root, query, builder) -> {
            // Sets the where clause directly on the criteria query and returns its restriction,
            // matching both resourcesetId and resourceId; the intersection cast makes the lambda
            // Serializable.
            query.where(
                    builder.equal(root.get(ResourcesetResourceRel_.resourcesetId), resourcesetId),
                    builder.equal(root.get(ResourcesetResourceRel_.resourceId), resourceId)
            );
            return query.getRestriction();
        });

        if (list.isEmpty()) {
            // 如果List为空，表示功能点与功能集未绑定，需要新增一条绑定关系。
            final ResourcesetResourceRel resourcesetResourceRel = new ResourcesetResourceRel();
            resourcesetResourceRel.setResourcesetId(resourcesetId);
            resourcesetResourceRel.setResourceId(resourceId);
            resourcesetResourceRel.setCreateUserName(operateUserName);
            this.resourcesetResourceRelDao.saveAndFlush(resourcesetResourceRel);
            return false;
        }

        return true;
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long resourcesetId, int status) {
        // Goes through findById so an unknown id throws; the status value is stored without any
        // range check.
        final Resourceset existEntity = this.findById(resourcesetId);
        existEntity.setStatus(status);
        this.resourcesetDao.saveAndFlush(existEntity);
    }

    public List<Resourceset> listByRoleId(long roleId) {
        ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setRoleId(roleId);
        // Fixes status to 1, so only sets with that status are returned for the role.
        query.setStatus(1);
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        final List<Resourceset> resourcesets = this.resourcesetDao.findAll(specification);
        return resourcesets;
    }

    public List<Resourceset> listByServicePackageId(long servicePackageId, Integer status) {
        ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setServicePackageId(servicePackageId);
        query.setStatus(status);
        final Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        final List<Resourceset> resourcesets = this.resourcesetDao.findAll(specification);
        return resourcesets;
    }

    // Copying into a HashSet removes duplicate package ids and fails on a null collection.
    public List<Resourceset> listByServicePackageIds(Collection<Long> packageIds) {
        ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setPackageIds(new HashSet<>(packageIds));
        query.setStatus(1);

        // Asks findAttributes for the packageId attribute, with status fixed to 1 and no sorting.
        query.setAttributes(Stream.of("packageId").collect(Collectors.toSet()));
        final List<Resourceset> resourcesets = this.resourcesetDao.findAttributes(query, Sort.unsorted());
        return resourcesets;
    }

    /**
     * 根据查询条件进行查询的功能集分页数据
     */
    public Page<ResourceSetDTO> pagingBy(Pageable pageable, ResourceSetQueryBo queryBo) {
        // Delegates filtering and paging entirely to ResourceSetExtendDao.
        return this.resourceSetExtendDao.pagingBy(pageable, queryBo);
    }

    /**
     * 根据查询条件进行查询的功能集详情分页数据
     */
    public Page<ResourceSetResourceDTO> pagingByResource(Pageable pageable, ResourceSetQueryBo queryBo) {
        // Delegates to ResourceSetExtendDao, returning set-resource rows instead of plain resource
        // sets.
        return this.resourceSetExtendDao.pagingByResource(pageable, queryBo);
    }

    /**
     * 根据功能集Code查询功能集数据
     */
    public Optional<Resourceset> findByResourceSetCode(String resourceSetCode) {
        List<Resourceset> resourceSetList = this.resourcesetDao.findByCode(resourceSetCode);
        // No match gives an empty Optional, more than one match throws, and exactly one match is
        // returned.
        if (CollectionUtils.isEmpty(resourceSetList)) {
            return Optional.empty();
        }
        if (resourceSetList.size() > 1) {
            throw new IllegalArgumentException("【" + resourceSetCode + "】功能集数据存在不唯一记录");
        }
        return Optional.of(resourceSetList.get(0));
    }

}
