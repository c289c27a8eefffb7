/*
 * Serves resource records: querying them with filters, paging or sorting, creating, updating and
 * deleting them, and binding service APIs to them. Every query that goes through the
 * attribute-aware page or list path first turns an optional tax number into a company id on the
 * query object, then runs the database query, then fills in child resources, parent names and app
 * names on the returned entities. Lookups by resourceset, role or package resolve those ids to
 * resourceset ids and reuse the same list path with only active resources (status 1). The only
 * state the class holds is its injected DAOs.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.bo.ResourceQueryBo;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.ResourceApiRelDao;
import com.calnelor.dao.ResourceCustomizedDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.ResourceExtendDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.ResourcesetResourceRelDao;
import com.calnelor.dao.ServiceApiDao;
import com.calnelor.dto.resource.ResourceDTO;
import com.calnelor.dto.resource.ResourceServiceApiDTO;
import com.calnelor.dto.resource.ServiceApiRouterDTO;
import com.calnelor.entity.App;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServiceApi;
import com.calnelor.query.ResourceQueryHelper;
import com.calnelor.query.ResourcesetQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean with no mutable state of its own; every method works only through the DAO references
 * set in the constructor.
 */
@Service
public class ResourceService {
    //日志记录
    private static final Logger log = LoggerFactory.getLogger(ResourceService.class);

    /**
     * Constructor injection; each of the nine DAOs is stored in a final field and nothing else
     * happens here.
     */
    public ResourceService(
            ResourceDao resourceDao,
            ResourcesetDao resourcesetDao,
            ResourcesetResourceRelDao resourcesetResourceRelDao,
            ResourceApiRelDao resourceApiRelDao,
            ServiceApiDao serviceApiDao,
            CompanyDao companyDao,
            ResourceExtendDao resourceExtendDao,
            ResourceCustomizedDao resourceCustomizedDao,
            AppDao appDao) {
        this.resourceDao = resourceDao;
        this.resourcesetDao = resourcesetDao;
        this.resourcesetResourceRelDao = resourcesetResourceRelDao;
        this.resourceApiRelDao = resourceApiRelDao;
        this.serviceApiDao = serviceApiDao;
        this.companyDao = companyDao;
        this.resourceExtendDao = resourceExtendDao;
        this.resourceCustomizedDao = resourceCustomizedDao;
        this.appDao = appDao;
    }

    private final ResourceDao resourceDao;
    private final ResourcesetDao resourcesetDao;
    private final ResourcesetResourceRelDao resourcesetResourceRelDao;
    private final ResourceApiRelDao resourceApiRelDao;
    private final ServiceApiDao serviceApiDao;
    private final CompanyDao companyDao;
    private final ResourceExtendDao resourceExtendDao;
    private final ResourceCustomizedDao resourceCustomizedDao;
    private final AppDao appDao;

    /**
     * A tuple selection reads through resourceCustomizedDao.findAttributes; otherwise a
     * specification is built and loaded with the "Resource.graph" entity graph. Either way the
     * page content is then changed in place by fillResourceExtensions.
     */
    public Page<Resource> page(ResourceModel.Request.Query query, Pageable pageable) {
        // checkTaxNum may write companyId into the query, so it must run before the specification
        // is built from that query.
        if (!checkTaxNum(query)) {
            return Page.empty(pageable);
        }
        Page<Resource> page;
        if (query.isTupleSelection()) {
            page = resourceCustomizedDao.findAttributes(query, pageable);
        } else {
            Specification<Resource> specification = ResourceQueryHelper.querySpecification(query);
            page = resourceDao.findAll(specification, pageable, EntityGraphs.named("Resource.graph"));
        }

        fillResourceExtensions(query, page);

        return page;
    }

    /**
     * 校验税号是否存在
     */
    private boolean checkTaxNum(ResourceModel.Request.Query query) {
        // 将税号转为companyId
        if (StringUtils.isNotBlank(query.getTaxNum())) {
            // A non-blank tax number that matches no company makes the caller return an empty
            // result, instead of running the query without a company filter.
            Optional<Long> companyIdOptional = companyDao.findIdByTaxNum(query.getTaxNum());
            if (!companyIdOptional.isPresent()) {
                return false;
            }
            // Any companyId already on the query is overwritten; a query with companyId 5 whose
            // tax number maps to 7 ends up filtering on 7.
            query.setCompanyId(companyIdOptional.get());
        }
        // A null or blank tax number leaves the query untouched.
        return true;
    }


    /**
     * Same flow as page, but sorted and unpaged; an unknown tax number yields an immutable empty
     * list.
     */
    public List<Resource> list(ResourceModel.Request.Query query, Sort sort) {
        if (!checkTaxNum(query)) {
            return Collections.emptyList();
        }

        List<Resource> list;
        if (query.isTupleSelection()) {
            list = resourceCustomizedDao.findAttributes(query, sort);
        } else {
            Specification<Resource> specification = ResourceQueryHelper.querySpecification(query);
            list = resourceDao.findAll(specification, sort, EntityGraphs.named("Resource.graph"));
        }
        fillResourceExtensions(query, list);

        return list;
    }

    /**
     * fill resource & app names
     */
    private void fillResourceExtensions(ResourceModel.Request.Query query, Iterable<Resource> resources) {
        // A Page is also an Iterable, so both page and list results come through here; an empty
        // result costs no further queries.
        if (resources == null || !resources.iterator().hasNext()) {
            return;
        }
        // Attribute names are matched case-insensitively, so {"APPNAME", "parentname"} sets both
        // flags; the loop stops once both are found.
        final boolean isFlat = query.isFlat();
        boolean needParentName = false, needAppName = false;
        if (CollectionUtils.isNotEmpty(query.getAttributes())) {
            for (String attribute : query.getAttributes()) {
                if (needParentName && needAppName) {
                    break;
                }

                if ("parentName".equalsIgnoreCase(attribute)) {
                    needParentName = true;
                    continue;
                }
                if ("appName".equalsIgnoreCase(attribute)) {
                    needAppName = true;
                }
            }
        }
        // Only a flat query with neither name requested skips all work; a non-flat query still
        // loads children even when no names are wanted.
        if (isFlat && !needParentName && !needAppName) {
            return;
        }

        //构建返回的应用和资源的名称对象
        Map<Long, String> resourceNameMap = null;
        // The map is created only when parent names are requested, so it being null also serves as
        // the "not needed" flag in the passes below.
        if (needParentName) {
            resourceNameMap = new HashMap<>();
        }
        Map<Long, String> appNameMap = null;
        final Set<Long> appIds = new HashSet<>();

        // First pass: records each fetched resource's name by id so a parent inside the same
        // result needs no extra lookup. For non-flat queries it runs one child query per resource,
        // one level deep, and gathers the app ids of resources and children.
        for (Resource resource : resources) {
            if (resourceNameMap != null) {
                resourceNameMap.put(resource.getResourceId(), resource.getResourceName());
            }
            // 设置子资源
            if (!isFlat) {
                List<Resource> children = resourceDao.findByParentId(resource.getResourceId());
                if (CollectionUtils.isEmpty(children)) {
                    // A resource with no children gets null, not an empty list.
                    resource.setChildren(null);
                } else {
                    resource.setChildren(children);
                    appIds.addAll(children.stream().map(Resource::getAppId).collect(Collectors.toSet()));
                }
            }
            // The app id is added even when null; the set is only read when app names are
            // requested.
            appIds.add(resource.getAppId());
        }
        // Collectors.toMap needs distinct app ids in the returned apps; a duplicate id throws
        // IllegalStateException.
        if (needAppName) {
            final List<App> apps = appDao.findAppsByAppIds(appIds);
            appNameMap = apps.stream().collect(Collectors.toMap(App::getAppId, App::getAppName));
        }

        if (resourceNameMap != null || appNameMap != null) {
            // selectingResourceIds is non-null exactly when resourceNameMap is, which is why the
            // later uses of it need no null check.
            Set<Long> selectingResourceIds = null;
            if (resourceNameMap != null) {
                selectingResourceIds = new HashSet<>();
            }
            for (Resource resource : resources) {
                if (appNameMap != null) {
                    // A resource whose app was not found gets a null app name here.
                    resource.setAppName(appNameMap.get(resource.getAppId()));
                }
                if (resourceNameMap != null) {
                    // Parent names are filled only when not already set and the parent id is
                    // positive; a parent id of null, 0 or below counts as having no parent.
                    if (resource.getParentName() == null && resource.getParentId() != null && resource.getParentId() > 0) {
                        if (resourceNameMap.containsKey(resource.getParentId())) {
                            resource.setParentName(resourceNameMap.get(resource.getParentId()));
                        } else {
                            // A parent outside the fetched result is queued so all missing names
                            // come back in one batch query.
                            selectingResourceIds.add(resource.getParentId());
                        }
                    }
                }
            }
            // One query fetches the names of every queued parent and merges them into the same
            // map.
            if (resourceNameMap != null && !selectingResourceIds.isEmpty()) {
                final List<Pair<Long, String>> resourceNamePairs = resourceDao.findResourceNamePairsByResourceIds(selectingResourceIds);
                for (Pair<Long, String> pair : resourceNamePairs) {
                    resourceNameMap.put(pair.getLeft(), pair.getRight());
                }
            }

            // Third pass: retries parent names now that the map is complete, and fills names on
            // children as well.
            for (Resource resource : resources) {
                if (resourceNameMap != null) {
                    if (resource.getParentName() == null && resource.getParentId() != null && resource.getParentId() > 0) {
                        if (resourceNameMap.containsKey(resource.getParentId())) {
                            resource.setParentName(resourceNameMap.get(resource.getParentId()));
                        }
                    }
                }

                // App names are written only where still null and the app id is positive, so
                // values already present are kept.
                if (appNameMap != null && resource.getAppId() != null && resource.getAppId() > 0 && resource.getAppName() == null) {
                    resource.setAppName(appNameMap.get(resource.getAppId()));
                }
                // A child's parent id is the id of the resource it was loaded under, which the
                // first pass put in the map, so its parent name resolves without a query.
                List<Resource> children = resource.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    for (Resource child : children) {
                        if (resourceNameMap != null) {
                            if (child.getParentName() == null && child.getParentId() != null && child.getParentId() > 0) {
                                if (resourceNameMap.containsKey(child.getParentId())) {
                                    child.setParentName(resourceNameMap.get(child.getParentId()));
                                }
                            }
                        }

                        // The children's app ids were collected in the first pass, so the same
                        // appNameMap covers them.
                        if (appNameMap != null && child.getAppId() != null && child.getAppId() > 0 && child.getAppName() == null) {
                            child.setAppName(appNameMap.get(child.getAppId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the given specification directly, with no tax number translation and no name or child
     * filling.
     */
    public List<Resource> list(Specification<Resource> specification, Sort sort) {
        return resourceDao.findAll(specification, sort, EntityGraphs.named("Resource.graph"));
    }

    /**
     * Spring Data's findOne throws IncorrectResultSizeDataAccessException when the specification
     * matches more than one row.
     */
    public Optional<Resource> findOne(ResourceModel.Request.Query query) {
        Specification<Resource> specification = ResourceQueryHelper.querySpecification(query);
        return resourceDao.findOne(specification);
    }

    /**
     * Builds the specification straight from the query, so a tax number on it is not turned into a
     * company id here.
     */
    public long count(ResourceModel.Request.Query query) {
        Specification<Resource> specification = ResourceQueryHelper.querySpecification(query);
        return resourceDao.count(specification);
    }

    /**
     * rollbackFor Exception also rolls back on checked exceptions. Resource type is set after the
     * copy, so a value in the model can never override the forced type 1.
     */
    @Transactional(rollbackFor = Exception.class)
    public Resource save(ResourceModel.Request.Save model) {
        // isServicePackage为空时默认为true
        if (null == model.getIsServicePackage()) {
            model.setIsServicePackage(true);
        }
        Resource entity = new Resource();
        BeanUtils.copyProperties(model, entity);
        entity.setResourceType(1);
        // saveAndFlush returns the persisted entity, which is what the caller receives.
        entity = resourceDao.saveAndFlush(entity);

        return entity;
    }

    @Transactional(rollbackFor = Exception.class)
    public Resource update(Resource resource) {
        // The instance passed in is returned, not the value that saveAndFlush returns.
        resourceDao.saveAndFlush(resource);
        return resource;
    }

    @Transactional(rollbackFor = Exception.class)
    public Resource update(long resourceId, ResourceModel.Request.Save model) {
        // findById throws IllegalArgumentException for an unknown id, so this method never creates
        // a new resource.
        Resource existEntity = findById(resourceId);
        // A blank name or code such as "  " is turned into null before it is copied onto the
        // entity.
        if (StringUtils.isBlank(model.getResourceName())) {
            model.setResourceName(null);
        }
        if (StringUtils.isBlank(model.getResourceCode())) {
            model.setResourceCode(null);
        }
        BeanUtils.copyProperties(model, existEntity);

        existEntity = resourceDao.saveAndFlush(existEntity);
        return existEntity;
    }

    /**
     * Builds a query with only the resource id set and fails with IllegalArgumentException when no
     * row matches.
     */
    public Resource findById(long resourceId) {
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setResourceId(resourceId);
        Optional<Resource> one = findOne(query);
        return one.orElseThrow(() -> new IllegalArgumentException("未找到资源码(" + resourceId + ")"));
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long resourceId) {
        // Checks run in order: the resource must exist, no resourceset may reference it, and it
        // must have no child resources; any failure throws before anything is deleted.
        Resource resource = findById(resourceId);

        // 要删除的资源码是否已经关联功能集合

        ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setResourceId(resourceId);
        Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        // Counts resourcesets whose specification matches this resource id; one is enough to block
        // the delete.
        long resourcesets = resourcesetDao.count(specification);

        if (resourcesets > 0) {
            throw new IllegalArgumentException("该资源码(" + resourceId + ")已经关联功能集合不能删除");
        }
        // 判断资源是否有子节点
        ResourceModel.Request.Query resourceQuery = new ResourceModel.Request.Query();
        resourceQuery.setParentId(resourceId);
        Specification<Resource> resourceSspecification = ResourceQueryHelper.querySpecification(resourceQuery);
        long resourceChildrenCount = resourceDao.count(resourceSspecification);
        if (resourceChildrenCount > 0) {
            throw new IllegalArgumentException("已经创建子资源码");
        }
        // 删除
        resourceDao.deleteById(resource.getResourceId());
        resourcesetResourceRelDao.deleteByResourceId(resourceId);
    }

    @Transactional(rollbackFor = Exception.class)
    public Resource append(long parentId, ResourceModel.Request.Save model) {
        // The parent must exist; the child always takes the parent's app id, whatever app id the
        // model carried.
        Resource parent = findById(parentId);
        if (null == model.getIsServicePackage()) {
            model.setIsServicePackage(true);
        }
        model.setAppId(parent.getAppId());
        Resource entity = new Resource();
        BeanUtils.copyProperties(model, entity);
        // Set after the copy, so a parent id in the model is replaced by the path argument.
        entity.setParentId(parentId);
        entity = resourceDao.saveAndFlush(entity);

        return entity;
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long id, int status) {
        // The DAO returns the number of rows changed; 0 means no resource has that id, and the
        // exception rolls the transaction back.
        int result = resourceDao.updateStatus(id, status);
        if (result <= 0) {
            throw new IllegalArgumentException("找不到资源码(" + id + ")实体");
        }

    }

    /**
     * 根据接口ID查找关联的资源码
     */
    public List<Resource> listByServiceApiId(long serviceApiId) {
        // Only active resources (status 1) linked to the API are returned, through the same list
        // path and name filling as other queries.
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setServiceApiId(serviceApiId);
        query.setStatus(1);
        return list(query, Sort.unsorted());
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindApis(long resourceId, ResourceModel.Request.BindApis bindApis) {
        // Loads the resource first so an unknown id fails with IllegalArgumentException before any
        // relation is written.
        Resource resource = findById(resourceId);
        bindApis(resource, bindApis);
    }

    public void bindApis(Resource resource, ResourceModel.Request.BindApis bindApis) {
        // A null request or an empty id list does nothing, even with overwrite set, so existing
        // bindings are never cleared by an empty list.
        if (bindApis == null) {
            return;
        }

        List<Long> apiIds = bindApis.getApiIds();
        if (CollectionUtils.isEmpty(apiIds)) {
            return;
        }
        // Null ids are filtered only for this log line; the id list itself is left as it is.
        log.info("apiIds :{}", apiIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        final List<ResourceApiRel> existRels = resourceApiRelDao.findByResourceId(resource.getResourceId());
        log.info("exist api-resource-rels.size:{} ", existRels.size());

        // New relations cover only ids not already bound and only ids whose ServiceApi exists;
        // unknown ids are dropped silently. Example: bound {1,2}, request [2,3,9], API 9 missing,
        // gives one insert, for 3.
        Set<ResourceApiRel> insertingRels = apiIds.stream()
                .filter(serviceApiId -> existRels.stream().map(ResourceApiRel::getServiceApiId)
                        .noneMatch(existId -> existId.equals(serviceApiId)))
                .map(serviceApiId -> {
                    final Optional<ServiceApi> serviceApiOptional = serviceApiDao.findById(serviceApiId);
                    if (serviceApiOptional.isPresent()) {
                        ResourceApiRel rel = new ResourceApiRel();
                        rel.setResourceId(resource.getResourceId());
                        rel.setServiceApiId(serviceApiId);
                        return rel;
                    }
                    return null;
                }).filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // This is a call on the same instance, so it does not pass through the Spring proxy and
        // runs in whatever transaction the caller has.
        bindApis(insertingRels);

        // With overwrite, existing relations whose API id is missing from the request are deleted;
        // in the example above relation 1 goes. Each failed delete is logged and skipped so the
        // rest still run.
        if (bindApis.isOverwrite()) {
            existRels.stream()
                    .filter(rel -> apiIds.stream().noneMatch(apiId -> apiId.equals(rel.getServiceApiId())))
                    .forEach(rel -> {
                        log.info("deleting Resource-Api-Rel record, {}", rel);
                        try {
                            resourceApiRelDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                        }
                    });
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindApis(Collection<ResourceApiRel> rels) {
        // Each relation is saved and flushed on its own; an empty collection writes nothing.
        if (!rels.isEmpty()) {
            for (ResourceApiRel rel : rels) {
                resourceApiRelDao.saveAndFlush(rel);
            }
        }
    }

    /**
     * The given status is passed to the query as it is, alongside the resourceset filter.
     */
    public List<Resource> listByResourcesetId(long resourcesetId, Integer status) {
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setResourcesetId(resourcesetId);
        query.setStatus(status);
        return list(query, Sort.unsorted());
    }

    /**
     * Hands the paging straight to resourceExtendDao, with no tax number translation and no name
     * filling.
     */
    public Page<ResourceDTO> pagingBy(Pageable pageable, ResourceQueryBo queryBo) {
        return resourceExtendDao.pagingBy(pageable, queryBo);
    }

    /**
     * Same direct hand-off, for the API-joined page of resources.
     */
    public Page<ResourceServiceApiDTO> pagingByServiceApi(Pageable pageable, ResourceQueryBo queryBo) {
        return resourceExtendDao.pagingByServiceApi(pageable, queryBo);
    }

    /**
     * 查询路由列表
     */
    public List<ServiceApiRouterDTO> findRouteList() {
        // Returns the route rows exactly as resourceExtendDao builds them.
        return resourceExtendDao.findRouteAll();
    }

    /**
     * Returns at most one resource: none gives empty, and more than one match for the app id and
     * code throws IllegalArgumentException.
     */
    public Optional<Resource> findByAppIdResourceCode(Long appId, String resourceCode) {
        final List<Resource> resourceList = resourceDao.findByAppIdAndResourceCode(appId, resourceCode);
        if (resourceList.isEmpty()) {
            return Optional.empty();
        }
        if (resourceList.size() > 1) {
            throw new IllegalArgumentException("【" + appId + "】,【" + resourceCode + "】资源码数据存在不唯一记录");
        }
        return Optional.of(resourceList.get(0));
    }

    public List<Resource> listByResourcesetIds(Collection<Long> resourcesetIds) {
        // A null or empty id set returns at once, so no query runs with an empty filter.
        if (resourcesetIds == null || resourcesetIds.isEmpty()) {
            return Collections.emptyList();
        }
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setResourcesetIds(resourcesetIds);
        // Only active resources (status 1) are returned.
        query.setStatus(1);
        return list(query, Sort.unsorted());
    }

    public List<Resource> listByResourcesetIds(Collection<Long> resourcesetIds, Set<String> attributes) {
        if (resourcesetIds == null || resourcesetIds.isEmpty()) {
            return Collections.emptyList();
        }
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setResourcesetIds(resourcesetIds);
        // The attributes decide, through fillResourceExtensions, whether parent and app names are
        // filled in.
        query.setAttributes(attributes);
        query.setStatus(1);
        return list(query, Sort.unsorted());
    }

    public List<ResourceDTO> getUserRoleResourceCode(Long userId) {
        // Passes the user id straight to resourceExtendDao and returns its rows unchanged.
        return resourceExtendDao.getUserRoleResourceCode(userId);
    }


    public List<Resource> listByRoleIds(Collection<Long> roleIds, Set<String> attributes) {
        if (roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Role ids are turned into resourceset ids first; if none come back, the next call returns
        // an empty list without querying resources.
        List<Long> resourcesetIds = this.resourcesetDao.findResourcesetIdsByRoleIds(roleIds);
        return listByResourcesetIds(resourcesetIds, attributes);
    }

    /**
     * 通过功能包集合列表查询资源列表
     */
    public List<Resource> listByPackageIds(Collection<Long> packageIds, Set<String> attributes) {
        if (packageIds == null || packageIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Package ids go through resourceset ids in the same way, giving active resources with
        // names filled per the requested attributes.
        List<Long> resourcesetIds = this.resourcesetDao.findResourcesetIdsByPackageIds(packageIds);
        List<Resource> resources = listByResourcesetIds(resourcesetIds, attributes);
        return resources;
    }

}
