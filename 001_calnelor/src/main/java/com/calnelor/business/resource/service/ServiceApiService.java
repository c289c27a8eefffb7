/*
 * Stores service API records and reconciles their links to resource codes. Queries turn a request
 * model into a JPA Specification through ServiceApiQueryHelper and pass it to ServiceApiDao. Save
 * and update copy the request model onto an entity and flush it. Only then does bindResources
 * compare the requested resource ids with the existing ResourceApiRel rows. Deletion is refused
 * while any relation row exists. The route-level map pairs each API's URL and method with the
 * resource codes and skip flags used for authorization.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.dao.ResourceApiRelDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.ServiceApiDao;
import com.calnelor.domain.resource.RequestUri;
import com.calnelor.domain.resource.RequestUriAuthz;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.ResourceApiRel_;
import com.calnelor.entity.ServiceApi;
import com.calnelor.query.ServiceApiQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ServiceApiService {

    private static final Logger logger = LoggerFactory.getLogger(ServiceApiService.class);
    /**
     * All four collaborators are injected through the constructor and never reassigned.
     */
    private final ServiceApiDao serviceApiDao;
    private final ResourceApiRelDao resourceApiRelDao;
    private final ResourceService resourceService;
    private final ResourceDao resourceDao;

    public ServiceApiService(ServiceApiDao serviceApiDao, ResourceApiRelDao resourceApiRelDao, ResourceService resourceService, ResourceDao resourceDao) {
        this.serviceApiDao = serviceApiDao;
        this.resourceApiRelDao = resourceApiRelDao;
        this.resourceService = resourceService;
        this.resourceDao = resourceDao;
    }

    /**
     * 分页, 查询条件
     * @param query 查询条件
     * @param pageable 分页
     * @return 记录分页集合
     */
    public Page<ServiceApi> page(ServiceApiModel.Request.Query query, Pageable pageable) {
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        // Only this query overload asks the DAO to fetch with the named entity graph
        // "ServiceApi.graph".
        return serviceApiDao.findAll(specification, pageable, EntityGraphs.named("ServiceApi.graph"));
    }

    /**
     * 分页, 查询条件
     *
     * @param specification 查询条件
     * @param pageable 分页
     * @return 记录分页集合
     */
    public Page<ServiceApi> page(Specification<ServiceApi> specification, Pageable pageable) {
        // Unlike the query overload, this one passes no entity graph, so it uses the DAO's default
        // fetching.
        return serviceApiDao.findAll(specification, pageable);
    }

    /**
     * 查询条件列表
     *
     * @param query 查询条件
     * @param sort 排序
     * @return 记录列表
     */
    public List<ServiceApi> list(ServiceApiModel.Request.Query query, Sort sort) {
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        // Returns every match in the given sort order with no paging limit, so a broad query loads
        // all rows.
        List<ServiceApi> list = serviceApiDao.findAll(specification, sort);
        return list;
    }

    /**
     * 查询条件列表
     *
     * @param specification 查询条件
     * @return 记录列表
     */
    public List<ServiceApi> list(Specification<ServiceApi> specification, Sort sort) {
        return serviceApiDao.findAll(specification, sort);
    }

    /**
     * 查询数量
     *
     * @param query 查询条件
     * @return 记录数量
     */
    public long count(ServiceApiModel.Request.Query query) {
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        return serviceApiDao.count(specification);
    }

    /**
     * 插入保存一条记录
     *
     * @param model 参数
     * @return ServiceApi
     */
    @Transactional(rollbackFor = Exception.class)
    public ServiceApi save(ServiceApiModel.Request.Save model) {
        ServiceApi entity = new ServiceApi();
        BeanUtils.copyProperties(model, entity);
        // The entity is saved and flushed first, and the managed entity that comes back replaces
        // the local one. That way bindResources reads its serviceApiId from the persisted record.
        entity = serviceApiDao.saveAndFlush(entity);
        // 绑定资源
        bindResources(entity, model.getBindResources());
        return entity;
    }

    /**
     * 更新一条记录
     *
     * @param id 参数
     * @param model 参数
     * @return ServiceApi
     */
    @Transactional(rollbackFor = Exception.class)
    public ServiceApi update(long id, ServiceApiModel.Request.Update model) {
        // Fails with IllegalArgumentException before any copying if the id is unknown.
        ServiceApi existEntity = findById(id);
        // Blank name, path and URL values are set to null rather than copied as empty or
        // whitespace text. Any other field goes through the copy exactly as sent.
        if (StringUtils.isBlank(model.getServiceApiName())) {
            model.setServiceApiName(null);
        }
        if (StringUtils.isBlank(model.getServiceApiPath())) {
            model.setServiceApiPath(null);
        }
        // 修改不覆盖请求路径
        if (StringUtils.isBlank(model.getServiceApiUrl())) {
            model.setServiceApiUrl(null);
        }
        BeanUtils.copyProperties(model, existEntity);
        existEntity = serviceApiDao.saveAndFlush(existEntity);
        // 绑定资源
        bindResources(existEntity, model.getBindResources());
        return existEntity;
    }

    /**
     * 通过ID查找
     *
     * @param id ID
     * @return 实体类
     */
    public ServiceApi findById(Long id) {
        // Callers get either an entity or an IllegalArgumentException, never an empty result.
        return serviceApiDao.findById(id).orElseThrow(() -> new IllegalArgumentException("未找到实体"));
    }

    /**
     * 通过ID删除
     *
     * @param id ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long id) {
        // 检测服务接口是否存在
        Optional<ServiceApi> optionalServiceApi = serviceApiDao.findById(id);
        // Existence is checked before counting relations, so an unknown id reports "not found"
        // rather than a relation error.
        if (!optionalServiceApi.isPresent()) {
            String message = "不存在id:" + id + "的服务接口";
            throw new IllegalArgumentException(message);
        }
        // Any relation row at all blocks the delete. For example, one linked resource gives a
        // countRel of 1, which throws.
        long countRel = resourceApiRelDao.countByServiceApiId(id);
        if (countRel > 0) {
            throw new IllegalArgumentException("该服务接口(" + id + ")已经关联资源码不能删除");
        }
        // 删除服务接口
        serviceApiDao.deleteById(id);
        // 删除关联关系
        resourceApiRelDao.deleteByServiceApiId(id);
    }

    /**
     * 服务接口与资源码关联
     *
     * @param resourceId    资源码ID
     * @param serviceApiId  服务接口ID
     * @param operateUserName 当前操作用户
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean saveResourceApiRel(Long resourceId, Long serviceApiId, String operateUserName) {
        // Looks up the single pair (resourceId, serviceApiId). The method returns true only when
        // it creates a new row; an existing pair leaves the data unchanged and returns false.
        List<ResourceApiRel> rels =
                resourceApiRelDao.findAll((Specification<ResourceApiRel>) (root, query, builder) -> {
                    query.where(
                            builder.equal(root.get(ResourceApiRel_.serviceApiId), serviceApiId),
                            builder.equal(root.get(ResourceApiRel_.resourceId), resourceId)
                    );
                    // The predicates are registered on the query and then returned as its
                    // restriction, so findAll filters by both ids.
                    return query.getRestriction();
                });
        if (rels.isEmpty()) {
            ResourceApiRel resourceApiRel = new ResourceApiRel();
            resourceApiRel.setResourceId(resourceId);
            resourceApiRel.setServiceApiId(serviceApiId);
            resourceApiRel.setCreateUserName(operateUserName);
            resourceApiRelDao.saveAndFlush(resourceApiRel);
            return true;
        }
        return false;
    }

    /**
     * 绑定资源
     *
     * @param serviceApi 服务接口
     * @param bindResources 绑定资源
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResources(ServiceApi serviceApi, ServiceApiModel.Request.BindResources bindResources) {
        // A missing bind model or a null id list changes nothing, even with overwrite set. An
        // empty list with overwrite, by contrast, removes every existing relation.
        if (bindResources == null) {
            return;
        }
        List<Long> resourceIds = bindResources.getResourceIds();
        if (resourceIds == null) {
            return;
        }
        // Null ids are dropped only from this log text, not from the processing below.
        logger.info("resourceIds = " + resourceIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        // 获取存在的绑定关系
        List<ResourceApiRel> existRels = resourceApiRelDao.findByServiceApiId(serviceApi.getServiceApiId());
        logger.info("exist api-resource-rels.size = " + existRels.size());
        // 找到待插入的资源-API关系
        Set<ResourceApiRel> insertingRels = resourceIds.stream().filter(resourceId -> existRels.stream()
                .map(ResourceApiRel::getResourceId)
                .noneMatch(existId -> existId.equals(resourceId)))
                .map(resourceId -> {
                    // Ids with no matching Resource row are skipped without error. Example:
                    // existing rows for resources {1,2}, request [2,3,99] with overwrite, and no
                    // resource 99. The call inserts 3, deletes 1, keeps 2 and ignores 99.
                    Optional<Resource> resourceOptional = resourceDao.findById(resourceId);
                    if (resourceOptional.isPresent()) {
                        ResourceApiRel rel = new ResourceApiRel();
                        rel.setResourceId(resourceId);
                        rel.setServiceApiId(serviceApi.getServiceApiId());
                        return rel;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Delegates to the collection overload, which persists each new relation.
        bindResources(insertingRels);
        // 判断是否删除不同的关系
        if (bindResources.isOverwrite()) {
            // 删除不同的
            existRels.stream()
                    .filter(rel -> resourceIds.stream().noneMatch(resourceId -> resourceId.equals(rel.getResourceId())))
                    .forEach(rel -> {
                        logger.info("deleting Resource-Api-Rel record, {}", rel);
                        // Deletes by the relation row's own id, not by the resource id.
                        resourceApiRelDao.deleteById(rel.getId());
                    });
        }
    }

    /**
     * 绑定资源-API关系
     *
     * @param rels 关系
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResources(Collection<ResourceApiRel> rels) {
        if (!rels.isEmpty()) {
            // Each relation is saved and flushed one at a time, so a failure surfaces at that row.
            // Rollback of the whole call then relies on the surrounding transaction.
            rels.forEach(resourceApiRelDao::saveAndFlush);
        }
    }


    /**
     * 根据服务路由ID获取服务接口列表
     */
    public List<ServiceApi> findByRouteId(long routeId) {
        ServiceApiModel.Request.Query query = new ServiceApiModel.Request.Query();
        // Only routeId is set on an otherwise default query, so the result is whatever the helper
        // builds for a route-only filter, with no sort or paging.
        query.setRouteId(routeId);
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        return serviceApiDao.findAll(specification);
    }

    /**
     * 获得服务路由指定的请求Uri与资源码映射
     */
    public Map<RequestUri, RequestUriAuthz> getRequestUriAndResourceCodesMapByRouteId(long routeId) {
        List<ServiceApi> serviceApis = findByRouteId(routeId);
        Map<RequestUri, RequestUriAuthz> map = new HashMap<>();
        for (ServiceApi serviceApi : serviceApis) {
            // The key is built from the API's URL and request method. If two APIs give equal
            // RequestUri keys, the later put replaces the earlier entry.
            RequestUri requestUri = new RequestUri(serviceApi.getServiceApiUrl(), serviceApi.getRequestMethod());
            List<Resource> resources = resourceService.listByServiceApiId(serviceApi.getServiceApiId());
            // Null resource codes are dropped. An API with no linked resources gets an empty code
            // set but still appears in the map with its skip flags.
            Set<String> resourceCodes = resources.stream().map(Resource::getResourceCode).filter(Objects::nonNull).collect(Collectors.toSet());
            // The skipAuthentication and skipAuthorization values are passed through from the
            // entity unchanged.
            RequestUriAuthz requestUriAuthz = new RequestUriAuthz(resourceCodes, serviceApi.getSkipAuthentication(), serviceApi.getSkipAuthorization());
            map.put(requestUri, requestUriAuthz);
        }
        return map;
    }
}
