/*
 * Spring service for service-API records and their links to resources. The query methods either
 * build a Specification from a query model through ServiceApiQueryHelper or take one directly,
 * then hand it to the DAO. save and update copy a request model onto an entity, write it, and pass
 * the model's bind-resources part to bindResources. That method adds missing resource links and,
 * in overwrite mode, removes links that are no longer listed. Write methods run in transactions
 * that roll back on any exception.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.dao.ResourceApiRelDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.ServiceApiDao;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.ResourceApiRel_;
import com.calnelor.entity.ServiceApi;
import com.calnelor.query.ServiceApiQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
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

    private final ServiceApiDao serviceApiDao;
    private final ResourceApiRelDao resourceApiRelDao;
    private final ResourceDao resourceDao;

    public ServiceApiService(ServiceApiDao serviceApiDao, ResourceApiRelDao resourceApiRelDao, ResourceDao resourceDao) {
        this.serviceApiDao = serviceApiDao;
        this.resourceApiRelDao = resourceApiRelDao;
        this.resourceDao = resourceDao;
    }

    /**
     * This overload loads the named entity graph "ServiceApi.graph" with each page, while the
     * Specification overload below does not.
     */
    public Page<ServiceApi> page(ServiceApiModel.Request.Query query, Pageable pageable) {
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        return serviceApiDao.findAll(specification, pageable, EntityGraphs.named("ServiceApi.graph"));
    }

    public Page<ServiceApi> page(Specification<ServiceApi> specification, Pageable pageable) {
        return serviceApiDao.findAll(specification, pageable);
    }

    public List<ServiceApi> list(ServiceApiModel.Request.Query query, Sort sort) {
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        List<ServiceApi> list = serviceApiDao.findAll(specification, sort);
        return list;
    }

    public List<ServiceApi> list(Specification<ServiceApi> specification, Sort sort) {
        return serviceApiDao.findAll(specification, sort);
    }

    public long count(ServiceApiModel.Request.Query query) {
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        return serviceApiDao.count(specification);
    }

    /**
     * The entity returned by saveAndFlush is the one handed to bindResources, so the links are
     * built from the serviceApiId of the row just written, inside the same transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public ServiceApi save(ServiceApiModel.Request.Save model) {
        ServiceApi entity = new ServiceApi();
        BeanUtils.copyProperties(model, entity);
        entity = serviceApiDao.saveAndFlush(entity);
        bindResources(entity, model.getBindResources());
        return entity;
    }

    @Transactional(rollbackFor = Exception.class)
    public ServiceApi update(long id, ServiceApiModel.Request.Save model) {
        // findById throws IllegalArgumentException before any field is touched if the id has no
        // row.
        ServiceApi existEntity = findById(id);
        // Blank name, path and URL values, such as "" or "   ", are all turned into null before
        // copying, so whitespace-only input is never copied as text.
        if (StringUtils.isBlank(model.getServiceApiName())) {
            model.setServiceApiName(null);
        }
        if (StringUtils.isBlank(model.getServiceApiPath())) {
            model.setServiceApiPath(null);
        }
        if (StringUtils.isBlank(model.getServiceApiUrl())) {
            model.setServiceApiUrl(null);
        }
        BeanUtils.copyProperties(model, existEntity);
        existEntity = serviceApiDao.saveAndFlush(existEntity);
        bindResources(existEntity, model.getBindResources());
        return existEntity;
    }

    /**
     * Shared by update; a missing row becomes an IllegalArgumentException instead of an empty
     * Optional.
     */
    public ServiceApi findById(Long id) {
        return serviceApiDao.findById(id).orElseThrow(() -> new IllegalArgumentException("未找到实体"));
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long id) {
        // Two checks run in order: the API must exist, and it must have no resource links at all.
        // A single link blocks deletion.
        Optional<ServiceApi> optionalServiceApi = serviceApiDao.findById(id);
        if (!optionalServiceApi.isPresent()) {
            String message = "不存在id:" + id + "的服务接口";
            throw new IllegalArgumentException(message);
        }
        long countRel = resourceApiRelDao.countByServiceApiId(id);
        if (countRel > 0) {
            throw new IllegalArgumentException("该服务接口(" + id + ")已经关联资源码不能删除");
        }
        serviceApiDao.deleteById(id);
        resourceApiRelDao.deleteByServiceApiId(id);
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean saveResourceApiRel(Long resourceId, Long serviceApiId, String operateUserName) {
        // The intersection cast makes the lambda a serializable Specification. The predicate
        // matches both ids at once.
        List<ResourceApiRel> rels = resourceApiRelDao.findAll((Specification<ResourceApiRel> & Serializable) (root, query, builder) -> {
            query.where(
                    builder.equal(root.get(ResourceApiRel_.serviceApiId), serviceApiId),
                    builder.equal(root.get(ResourceApiRel_.resourceId), resourceId)
            );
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

    @Transactional(rollbackFor = Exception.class)
    public void bindResources(ServiceApi serviceApi, ServiceApiModel.Request.BindResources bindResources) {
        // A null bindResources or a null id list leaves existing links untouched. An empty list is
        // handled differently: nothing is added, and in overwrite mode every existing link is
        // deleted, because noneMatch on an empty list is true.
        if (bindResources == null) {
            return;
        }
        List<Long> resourceIds = bindResources.getResourceIds();
        if (resourceIds == null) {
            return;
        }
        logger.info("resourceIds = " + resourceIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        List<ResourceApiRel> existRels = resourceApiRelDao.findByServiceApiId(serviceApi.getServiceApiId());
        logger.info("exist api-resource-rels.size = " + existRels.size());
        // Ids that already have a link are skipped, and ids with no matching Resource row are
        // dropped silently. Example: existing links {1,2}, request [2,3,9] with no resource 9. The
        // only new link is for 3. In overwrite mode, the link for 1 is then deleted.
        Set<ResourceApiRel> insertingRels =
                resourceIds.stream()
                        .filter(resourceId -> existRels.stream().map(ResourceApiRel::getResourceId).noneMatch(existId -> existId.equals(resourceId)))
                        .map(resourceId -> {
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
        // New links are inserted before any stale links are deleted. Overwrite mode therefore
        // compares against existRels as they were read before these inserts.
        bindResources(insertingRels);
        // in overwrite mode, drop existing relations whose resource is no longer listed
        if (bindResources.isOverwrite()) {
            existRels.stream()
                    .filter(rel -> resourceIds.stream().noneMatch(resourceId -> resourceId.equals(rel.getResourceId())))
                    .forEach(rel -> {
                        logger.info("deleting Resource-Api-Rel record, {}", rel);
                        resourceApiRelDao.deleteById(rel.getId());
                    });
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResources(Collection<ResourceApiRel> rels) {
        if (!rels.isEmpty()) {
            rels.forEach(resourceApiRelDao::saveAndFlush);
        }
    }

}
