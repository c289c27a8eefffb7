/*
 * Exports resource codes and their linked service APIs as row lists that point at each other by
 * 1-based row number. Imports such lists back by creating or updating resources and APIs, and
 * turns a resource list into a nested name map. Export builds resource rows with getExportData or
 * getExportDataByAppId, then getServiceApiData turns resource ids into row numbers. Import through
 * saveResourceData must save resources before APIs, because API rows find their resource id
 * through the row that saveResource fills in.
 */
package com.calnelor.business.resource.service;

import com.calnelor.dao.AppDao;
import com.calnelor.dao.ResourceApiRelDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.ServiceApiDao;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourceExtendDto;
import com.calnelor.domain.resource.ServiceApiExtendDto;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.Resource_;
import com.calnelor.entity.ServiceApi;
import com.calnelor.utils.ApiUtils;
import com.calnelor.utils.excel.QueryUtils;
import com.calnelor.utils.excel.ResourceWrapper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class ResourcePortService {

    private static final Logger log = LoggerFactory.getLogger(ResourcePortService.class);

    @Autowired
    private ResourceService resourceService;

    @Autowired
    private ResourceApiRelDao resourceApiRelDao;

    @Autowired
    private ServiceApiDao serviceApiDao;

    @Autowired
    private ServiceApiService serviceApiService;

    @Autowired
    private ResourceDao resourceDao;

    @Autowired
    private AppDao appDao;

    /**
     * Recorded as creator and updater name on every entity saved here, and passed as the operator
     * when an API is linked to a resource.
     */
    private String operateUserName = "手动导入";

    /**
     * Returns the selected resources plus the parents of any selected child, ordered as top-level
     * selections, then parents, then remaining children. Each child row gets parentResourceIndex,
     * the 1-based position of its parent in the result. Example: ids 5 (top-level) and 7 (parent
     * 3) give rows [5, 3, 7], and row 7 gets parentResourceIndex 2. Throws
     * IllegalArgumentException when none of the ids match.
     */
    public List<ResourceExtendDto> getExportData(List<Long> resourceIds) {
        Specification<Resource> specification = QueryUtils.getSpecification("resourceId", resourceIds);
        List<Resource> list = resourceService.list(specification, Sort.unsorted());
        if (list.isEmpty()) {
            throw new IllegalArgumentException("所选id记录不存在。");
        }
        List<Long> parentIds = list.stream().filter(p -> isSubResource(p.getParentId())).map(p -> p.getParentId()).collect(Collectors.toList());
        List<Resource> parentList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(parentIds)) {
            Specification<Resource> specification2 = QueryUtils.getSpecification("resourceId", parentIds);
            parentList = new ArrayList<>(resourceService.list(specification2, Sort.unsorted()));
            // Top-level parents first, so a parent that is itself a child follows its own parent.
            parentList.sort(Comparator.comparing((Resource p) -> isSubResource(p.getParentId())));
        }
        List<ResourceExtendDto> extendList = new ArrayList<>(list.size() + parentList.size());
        Map<Long, Integer> map = getParentMap(parentList);
        for (ResourceDto resourceDto : list) {
            if (!isSubResource(resourceDto.getParentId())) {
                // A top-level selection that is also a parent of another selection is skipped
                // here, so the parent loop below adds it only once.
                Integer resourceId = map.get(resourceDto.getResourceId());
                if (resourceId == null) {
                    ResourceExtendDto resourceExtendDto = new ResourceExtendDto();
                    BeanUtils.copyProperties(resourceDto, resourceExtendDto);
                    extendList.add(resourceExtendDto);
                }
            }
        }

        for (ResourceDto resourceDto : parentList) {
            ResourceExtendDto resourceExtendDto = new ResourceExtendDto();
            BeanUtils.copyProperties(resourceDto, resourceExtendDto);
            extendList.add(resourceExtendDto);
        }

        // Rebuilt over the combined rows so that indices refer to positions in extendList rather
        // than in parentList.
        map = getParentMap(extendList);


        for (Resource resource : list) {
            if (!isSubResource(resource.getParentId())) {
                continue;
            }
            // A selected child that was also loaded as a parent already has a row. That row is
            // refreshed and given its parent index instead of being added twice.
            Integer existingIndex = map.get(resource.getResourceId());
            ResourceExtendDto resourceExtendDto = existingIndex != null ? extendList.get(existingIndex) : new ResourceExtendDto();
            BeanUtils.copyProperties(resource, resourceExtendDto);
            Integer parentResourceIndex = map.get(resource.getParentId());
            if (parentResourceIndex != null) {
                // The +1 turns the 0-based list position into the 1-based row number that
                // saveResource reads back with get(index - 1).
                resourceExtendDto.setParentResourceIndex(parentResourceIndex + 1);
            }
            if (existingIndex == null) {
                extendList.add(resourceExtendDto);
            }
        }
        return extendList;
    }

    /**
     * Copies every resource of the app into export rows without parent indices, and throws
     * IllegalArgumentException when the app has none.
     */
    public List<ResourceExtendDto> getExportDataByAppId(Long appId) {
        List<Resource> list = resourceDao.findAll((Specification<Resource> & Serializable) (root, query, builder) -> {
            query.where(builder.equal(root.get(Resource_.appId), appId));
            return query.getRestriction();
        }, Sort.unsorted());

        if (list.isEmpty()) {
            throw new IllegalArgumentException("该appId下没有资源码。");
        }
        List<ResourceExtendDto> extendList = new ArrayList<>(list.size());
        for (Resource resource : list) {
            ResourceExtendDto resourceExtendDto = new ResourceExtendDto();
            BeanUtils.copyProperties(resource, resourceExtendDto);
            extendList.add(resourceExtendDto);
        }
        return extendList;
    }

    private boolean isSubResource(Long parentId) {
        // A positive parentId marks a child, while null, 0 and negative values mean top level.
        return parentId != null && parentId > 0;
    }

    /**
     * Maps resourceId to its 0-based position; when an id repeats, the last position wins.
     */
    private <T extends ResourceDto> Map<Long, Integer> getParentMap(List<T> list) {
        Map<Long, Integer> map = new HashMap<>(list.size());
        if (list.isEmpty()) {
            return map;
        }
        for (int i = 0; i < list.size(); i++) {
            T resource = list.get(i);
            map.put(resource.getResourceId(), i);
        }

        return map;
    }

    /**
     * Resources are saved first because saveResource writes each row's resourceId, and
     * saveServiceApi then reads it through relResourceIndex. The returned wrapper holds only the
     * rows reported back with a reason, not every saved row.
     */
    public ResourceWrapper saveResourceData(ResourceWrapper wrapper) {
        ResourceWrapper result = new ResourceWrapper();
        List<ResourceExtendDto> resource = saveResource(wrapper.getResources());
        List<ServiceApiExtendDto> serviceApi = saveServiceApi(wrapper.getResources(), wrapper.getServiceApis());
        result.setResources(resource);
        result.setServiceApis(serviceApi);
        return result;
    }

    /**
     * Looks up each API by the hash of URL, method and route id, reusing the first match or
     * inserting a new one. It then links the API to the resource at 1-based row relResourceIndex.
     * Only items whose link call returns false are returned, each tagged with a reason.
     */
    private List<ServiceApiExtendDto> saveServiceApi(List<ResourceExtendDto> resources, List<ServiceApiExtendDto> serviceApis) {
        List<ServiceApiExtendDto> exists = new ArrayList<>();
        for (ServiceApiExtendDto item : serviceApis) {
            String hash = ApiUtils.hash(item.getServiceApiUrl(), item.getRequestMethod().name(), item.getRouteId());
            List<ServiceApi> list = serviceApiDao.findByHash(hash);
            ServiceApi serviceApi;
            if (list.isEmpty()) {
                serviceApi = saveServiceApi(item);
            } else {
                serviceApi = list.get(0);
            }
            boolean result = serviceApiService.saveResourceApiRel(resources.get(item.getRelResourceIndex() - 1).getResourceId(), serviceApi.getServiceApiId(), operateUserName);
            if (!result) {
                item.setReason("该api已经存在并且跟资源码关联。");
                exists.add(item);
            }
        }
        return exists;
    }

    /**
     * Matches each row to a resource by code and appId. New rows are inserted, and existing ones
     * only get their parent updated when the row names one. Rows with an invalid app and rows that
     * already exist are returned with a reason. Every row with a valid app gets its resourceId
     * set, which later rows and saveServiceApi rely on.
     */
    public List<ResourceExtendDto> saveResource(List<ResourceExtendDto> resources) {
        List<ResourceExtendDto> outResources = new ArrayList<>();
        List<String> resourceCodes = resources.stream().map(ResourceDto::getResourceCode).collect(Collectors.toList());
        // The query matches codes across all apps, and the code_appId key below narrows a match to
        // the row's own app.
        List<Resource> existsResources = getResourceByCodes(resourceCodes);
        Map<String, Resource> existsMap = new HashMap<>(existsResources.size());
        for (Resource resource : existsResources) {
            existsMap.put(getResourceCodeKey(resource.getResourceCode(), resource.getAppId()), resource);
        }

        for (ResourceExtendDto item : resources) {
            if(null == item.getAppId() || ! appDao.existsById(item.getAppId())){
                item.setReason("无效的appId。");
                outResources.add(item);
                continue;
            }
            Resource resource = existsMap.get(getResourceCodeKey(item.getResourceCode(), item.getAppId()));
            // parentResourceIndex is 1-based into this same list, and a row's resourceId is set
            // only after that row is processed. A parent row must therefore come before its
            // children for the id to be present.
            if (item.getParentResourceIndex() != null) {
                item.setParentId(resources.get(item.getParentResourceIndex() - 1).getResourceId());
            } else {
                // A row without a parent index is stored as top-level with parentId 0.
                item.setParentId(0L);
            }
            if (resource == null) {
                resource = saveResource(item);
                // Registering the new entity makes a later row with the same code and app count as
                // existing instead of being inserted again.
                existsMap.put(getResourceCodeKey(item.getResourceCode(), item.getAppId()), resource);
            } else {
                // An existing resource keeps its current parent when the imported row is
                // top-level.
                if (isSubResource(item.getParentId())) {
                    resource.setParentId(item.getParentId());
                    saveResource(resource);
                }
                item.setReason("该资源码已经存在。");
                outResources.add(item);
            }
            item.setResourceId(resource.getResourceId());
        }
        return outResources;
    }

    /**
     * Code "ORDER" with appId 12 gives "ORDER_12", and a null appId gives "ORDER_".
     */
    private String getResourceCodeKey(String resourceCode, Long appId) {
        String appIdStr = appId == null ? "" : String.valueOf(appId);
        return resourceCode + "_" + appIdStr;
    }

    public List<Resource> getResourceByCodes(List<String> resourceCodes) {
        Specification<Resource> specification = QueryUtils.getSpecification("resourceCode", resourceCodes);
        return resourceService.list(specification, Sort.unsorted());
    }

    /**
     * Returns the APIs linked to the given export rows, each tagged with relResourceIndex, the
     * 1-based row of a resource it is linked to. An empty list comes back when there are no rows
     * or no links.
     */
    public List<ServiceApiExtendDto> getServiceApiData(List<ResourceExtendDto> extendList) {
        if (CollectionUtils.isEmpty(extendList)) {
            return new ArrayList<>();
        }
        List<Long> resourceIds = extendList.stream().map(ResourceDto::getResourceId).collect(Collectors.toList());
        Specification<ResourceApiRel> specification = QueryUtils.getSpecification("resourceId", resourceIds);
        List<ResourceApiRel> resourceApiRels = resourceApiRelDao.findAll(specification, Sort.unsorted());
        if (CollectionUtils.isEmpty(resourceApiRels)) {
            log.info("CollectionUtils.isEmpty(resourceApiRels)");
            return new ArrayList<>();
        }
        Map<Long, Integer> idAndIndexMap = getResourceIdAndIndexMap(extendList);
        // If an API is linked to several listed resources, the relation read last decides its row
        // index.
        Map<Long, Integer> serviceApiIdAndIndexId = getServiceApiIdAndIndexId(resourceApiRels, idAndIndexMap);
        List<Long> serviceApiId = resourceApiRels.stream().map(ResourceApiRel::getServiceApiId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(serviceApiId)) {
            log.info("CollectionUtils.isEmpty(serviceApiId)");
            return new ArrayList<>();
        }
        Specification<ServiceApi> specification2 = QueryUtils.getSpecification("serviceApiId", serviceApiId);
        List<ServiceApi> serviceApiList = serviceApiDao.findAll(specification2, Sort.unsorted());
        List<ServiceApiExtendDto> result = new ArrayList<>(serviceApiList.size());
        Set<String> keySets = new HashSet<>(serviceApiList.size());
        for (ServiceApi serviceApi : serviceApiList) {
            // APIs with the same URL, method and positive route id are exported once. A null or
            // non-positive route id is left out of the key, so such APIs match on URL and method
            // alone.
            String uniqueKey = serviceApi.getServiceApiUrl() + serviceApi.getRequestMethod();
            if (serviceApi.getRouteId() != null && serviceApi.getRouteId() > 0) {
                uniqueKey += String.valueOf(serviceApi.getRouteId());
            }
            if (keySets.contains(uniqueKey)) {
                log.info("continue uniqueKey=={}", uniqueKey);
                continue;
            }
            keySets.add(uniqueKey);
            ServiceApiExtendDto serviceApiExtendDto = new ServiceApiExtendDto();
            BeanUtils.copyProperties(serviceApi, serviceApiExtendDto);
            Integer resourceIndex = serviceApiIdAndIndexId.get(serviceApi.getServiceApiId());
            serviceApiExtendDto.setRelResourceIndex(resourceIndex);
            result.add(serviceApiExtendDto);
        }
        return result;
    }

    /**
     * Unlike getParentMap, positions here are 1-based, matching the row numbers that import reads.
     */
    private Map<Long, Integer> getResourceIdAndIndexMap(List<ResourceExtendDto> list) {
        Map<Long, Integer> map = new HashMap<>(list.size());
        if (list.isEmpty()) {
            return map;
        }
        for (int i = 0; i < list.size(); i++) {
            ResourceExtendDto resourceDto = list.get(i);
            map.put(resourceDto.getResourceId(), i + 1);
        }

        return map;
    }

    private Map<Long, Integer> getServiceApiIdAndIndexId(List<ResourceApiRel> list, Map<Long, Integer> resourceAndIndexMap) {
        Map<Long, Integer> map = new HashMap<>(list.size());
        if (list.isEmpty()) {
            return map;
        }
        for (ResourceApiRel item : list) {
            Integer index = resourceAndIndexMap.get(item.getResourceId());
            map.put(item.getServiceApiId(), index);
        }
        return map;
    }


    /**
     * Builds a new entity from the model, skipping its children property. Creator name and time
     * are stamped only when the copied resourceId is null, while updater fields are always
     * stamped. saveAndFlush writes at once, and callers read the resource id from the returned
     * entity.
     */
    public <T extends ResourceDto> Resource saveResource(T model) {
        Resource entity = new Resource();
        BeanUtils.copyProperties(model, entity, "children");
        Date now = Calendar.getInstance().getTime();
        if (entity.getResourceId() == null) {
            entity.setCreaterName(operateUserName);
            entity.setCreateTime(now);
        }
        entity.setUpdaterName(operateUserName);
        entity.setUpdateTime(now);
        return resourceDao.saveAndFlush(entity);
    }

    /**
     * Applies the same creator and updater stamping as saveResource, for ServiceApi entities.
     */
    private ServiceApi saveServiceApi(ServiceApiExtendDto item) {
        ServiceApi entity = new ServiceApi();
        BeanUtils.copyProperties(item, entity);
        Date now = Calendar.getInstance().getTime();
        if (entity.getServiceApiId() == null) {
            entity.setCreaterName(operateUserName);
            entity.setCreateTime(now);
        }
        entity.setUpdaterName(operateUserName);
        entity.setUpdateTime(now);
        return serviceApiDao.saveAndFlush(entity);
    }

    /**
     * Builds a map keyed by the code of each top-level resource. Each value holds "name" and, for
     * each direct child in the list, the child's code mapped to its own "name" entry. Maps built
     * for child rows are dropped, so grandchildren do not appear. Returns null for a null or empty
     * list. Example: top-level "a" named A with child "b" named B gives {a={name=A, b={name=B}}}.
     */
    public Map<String, Object> getYamlMapByResources(List<ResourceExtendDto> resourceList) {
        Map<Long, ResourceExtendDto> resourceIdAndItem = new HashMap<>();
        Map<Long, List<ResourceExtendDto>> parentIdAndItem = new HashMap<>();
        if (CollectionUtils.isEmpty(resourceList)) {
            return null;
        }
        for (ResourceExtendDto item : resourceList) {
            resourceIdAndItem.put(item.getResourceId(), item);
            if (item.getParentId() != null && item.getParentId() > 0) {
                List<ResourceExtendDto> children = parentIdAndItem.computeIfAbsent(item.getParentId(), k -> new ArrayList<>());
                children.add(item);
            }
        }
        Map<String, Object> rootMap = new HashMap<>(parentIdAndItem.size());
        for (ResourceExtendDto resourceExtendDto : resourceList) {
            Map<String, Object> resourceMap = new HashMap<>(parentIdAndItem.size());
            resourceMap.put("name", resourceExtendDto.getResourceName());
            List<ResourceExtendDto> children = parentIdAndItem.get(resourceExtendDto.getResourceId());
            if(CollectionUtils.isNotEmpty(children)) {
                for (Object item : children) {
                    ResourceExtendDto child = (ResourceExtendDto) item;
                    Map<String, Object> childNameMap = new HashMap<>();
                    childNameMap.put("name", child.getResourceName());
                    resourceMap.put(child.getResourceCode(), childNameMap);
                }
            }

            // The child's map was still built above, but only top-level entries are added to
            // rootMap.
            if (resourceExtendDto.getParentId() != null && resourceExtendDto.getParentId() > 0) {
                continue;
            }
            rootMap.put(resourceExtendDto.getResourceCode(), resourceMap);
        }
        return rootMap;
    }


}
