/*
 * Exports resource sets, together with their module resources and the child resources linked to
 * them, into a wrapper whose rows refer to each other by 1-based list positions instead of
 * database ids. Import reads such a wrapper back and resolves each resource row against stored
 * resources by resource code plus appId. saveResourcesetData must run saveResourceset before
 * saveResourceRel, because the second step reads the resourcesetId values that the first step
 * writes onto the same row objects. Both import steps change the wrapper's rows in place and
 * return only the rows that were rejected or already present, each with a reason.
 */
package com.calnelor.business.resource.service;

import com.google.common.collect.Lists;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.ResourcesetResourceRelDao;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourceExtendDto;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.domain.resource.ResourcesetExtendDto;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.Resourceset_;
import com.calnelor.utils.excel.QueryUtils;
import com.calnelor.utils.excel.ResourcesetWrapper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class ResourcesetPortService {

	private static final Logger log = LoggerFactory.getLogger(ResourcesetPortService.class);

	@Autowired
	private ResourceService resourceService;
	@Autowired
	private ResourcesetResourceRelDao resourcesetResourceRelDao;
	@Autowired
	private ResourcesetService resourcesetService;
	@Autowired
	private ResourcePortService resourcePortService;
	@Autowired
	private AppDao appDao;

	/**
	 * Operator name passed to resourcesetService.saveResourceRel for every set-to-resource link
	 * created during import.
	 */
	private String operateUserName = "手动导入";

	/**
	 * Throws IllegalArgumentException when none of the ids match, rather than returning an empty
	 * wrapper.
	 */
	public ResourcesetWrapper getExportData(List<Long> resourcesetIds) {

		Specification<Resourceset> specification = QueryUtils.getSpecification("resourcesetId", resourcesetIds);
		List<Resourceset> list = resourcesetService.list(specification, Sort.unsorted());
		if (CollectionUtils.isEmpty(list)) {
			throw new IllegalArgumentException("所选id记录不存在。");
		}
		//功能集关联的模块资源id
		Set<Long> resourceIds = list.stream()
				.filter(p -> p.getResourceId() != null && p.getResourceId() > 0).map(ResourcesetDto::getResourceId)
				.collect(Collectors.toSet());

		// Module resources go first, so a module resource's 0-based index in moduleResources is
		// also its position in the combined list that the relResourceIndex values point into.
		List<ResourceExtendDto> resourceDtos = new ArrayList<>(list.size());
		List<ResourceExtendDto> moduleResources = getModuleResource(resourceIds);
		if (CollectionUtils.isNotEmpty(moduleResources)) {
			resourceDtos.addAll(moduleResources);
		}

		List<ResourceExtendDto> childResources = getChildrenResource(list);
		if (CollectionUtils.isNotEmpty(childResources)) {
			resourceDtos.addAll(childResources);
		}

		List<ResourcesetExtendDto> extendList = new ArrayList<>(list.size());
		// Indexes here are 0-based and get +1 below. Example: moduleResources [r10, r20] and a set
		// with resourceId 20 give index 1, so relResourceIndex is 2, and import reads
		// resources.get(1).
		Map<Long, Integer> moduleResourceIdAndIndex = getModuleResourceIdAndIndex(moduleResources);
		for (ResourcesetDto resourcesetDto : list) {
			ResourcesetExtendDto resourcesetExtendDto = new ResourcesetExtendDto();
			// Copies the set's stored fields first; the only export field added afterwards is
			// relResourceIndex.
			BeanUtils.copyProperties(resourcesetDto, resourcesetExtendDto);

			Integer relResourceIndex = moduleResourceIdAndIndex.get(resourcesetDto.getResourceId());
			// A set with no module resource (id null or not positive), or whose resource row was
			// not found, keeps relResourceIndex null, which import treats as no module resource.
			if (relResourceIndex != null) {
				//模块资源序号从1开始
				resourcesetExtendDto.setRelResourceIndex(relResourceIndex + 1);
			}

			extendList.add(resourcesetExtendDto);
		}
		ResourcesetWrapper result = new ResourcesetWrapper();
		result.setResourcesets(extendList);
		result.setResources(resourceDtos);
		return result;
	}

	/**
	 * Maps each resourceId to its 0-based position and skips ids that are null or not positive; if
	 * an id appears twice, the later position wins.
	 */
	private Map<Long, Integer> getModuleResourceIdAndIndex(List<ResourceExtendDto> list) {
		Map<Long, Integer> map = new HashMap<>(list.size());
		if (list.isEmpty()) {
			return map;
		}
		for (int i = 0; i < list.size(); i++) {
			ResourceDto resourceDto = list.get(i);
			if (resourceDto.getResourceId() != null && resourceDto.getResourceId() > 0) {

				map.put(resourceDto.getResourceId(), i);
			}
		}
		return map;
	}

	/**
	 * Builds the same combined list as getExportData: module resources first, then one child row
	 * per relation.
	 */
	private List<ResourceExtendDto> getResource(Set<Long> resourceIds, List<Resourceset> list) {
		List<ResourceExtendDto> resourceList = new ArrayList<>(list.size());

		List<ResourceExtendDto> moduleResources = getModuleResource(resourceIds);
		if (CollectionUtils.isNotEmpty(moduleResources)) {
			resourceList.addAll(moduleResources);
		}
		List<ResourceExtendDto> childResources = getChildrenResource(list);
		if (CollectionUtils.isNotEmpty(childResources)) {
			resourceList.addAll(childResources);
		}
		return  resourceList;
	}

	/**
	 * Returns one row per relation row, so a resource linked to two sets appears twice, each copy
	 * carrying its own relSetIndex.
	 */
	private List<ResourceExtendDto> getChildrenResource(List<Resourceset> list) {
		List<ResourceExtendDto> resourceList = new ArrayList<>();

		List<Long> resourcesetIds = list.stream()
				.map(ResourcesetDto::getResourcesetId).collect(Collectors.toList());
		Specification<ResourcesetResourceRel> specification = QueryUtils.getSpecification("resourcesetId", resourcesetIds);
		List<ResourcesetResourceRel> rels = resourcesetResourceRelDao.findAll(specification, Sort.unsorted());
		// No relations means no resource query is made.
		if (CollectionUtils.isEmpty(rels)) {
			return new ArrayList<>();
		}

		List<Long> relIds = rels.stream().map(ResourcesetResourceRel::getResourceId).collect(Collectors.toList());
		final Specification<Resource> finalSpecification = QueryUtils.getSpecification("resourceId", relIds);
		List<Resource> resources = resourceService.list(finalSpecification, Sort.unsorted());
		if (CollectionUtils.isEmpty(resources)) {
			return new ArrayList<>();
		}

		// Both maps hold 1-based positions. relSetIndex is the set's position in list, which is
		// also the order of the exported resourcesets. Example: list [s5, s9] and relation (s9,
		// r3) give relSetIndex 2.
		Map<Long, Integer> resourcesetIdAndSetIndex = getResourcesetIdAndSetIndex(list);
		Map<Long, Integer> resourceIdAndResourceIndex = getResourceIdAndResourceIndex(resources);
		for (ResourcesetResourceRel resourcesetResourceRel : rels) {
			//序号从1开始
			int resourceIndex = resourceIdAndResourceIndex.get(resourcesetResourceRel.getResourceId());
			//从0 获取
			Resource resource = resources.get(resourceIndex-1);
			ResourceExtendDto resourceExtendDto = new ResourceExtendDto();
			BeanUtils.copyProperties(resource, resourceExtendDto);

			Integer relSetIndex = resourcesetIdAndSetIndex.get(resourcesetResourceRel.getResourcesetId());
			if (relSetIndex != null) {
				//功能集从1开始
				resourceExtendDto.setRelSetIndex(relSetIndex);
			}
			resourceList.add(resourceExtendDto);
		}
		return resourceList;
	}

	/**
	 * Empty or null ids return an empty list without querying. The result follows the unsorted
	 * query order.
	 */
	private List<ResourceExtendDto> getModuleResource(Set<Long> resourceIds) {
		if (CollectionUtils.isEmpty(resourceIds)) {
			return new ArrayList<>();
		}
		List<ResourceExtendDto> resourceList = new ArrayList<ResourceExtendDto>(resourceIds.size());
		Specification<Resource> specification = QueryUtils.getSpecification("resourceId", Lists.newArrayList(resourceIds));
		List<Resource> resources = resourceService.list(specification, Sort.unsorted());

		for (Resource resource : resources) {
			ResourceExtendDto resourceExtendDto = new ResourceExtendDto();
			BeanUtils.copyProperties(resource, resourceExtendDto);
			resourceList.add(resourceExtendDto);
		}
		return resourceList;
	}

	/**
	 * Maps each relation's resourceId to its set's index. A resource in several sets keeps the
	 * index of the last relation, and a set missing from resourcesetIdAndIndex puts a null value.
	 */
	private Map<Long, Integer> getResourceIdAndSetIndex(List<ResourcesetResourceRel> rels,
	                                                    Map<Long, Integer> resourcesetIdAndIndex) {
		Map<Long, Integer> map = new HashMap<>(rels.size());
		if (rels.isEmpty()) {
			return map;
		}
		for (ResourcesetResourceRel resourcesetResourceRel : rels) {
			//功能集index从1开始
			Integer index = resourcesetIdAndIndex.get(resourcesetResourceRel.getResourcesetId());
			map.put(resourcesetResourceRel.getResourceId(), index);
		}
		return map;
	}

	/**
	 * Gives each set its 1-based position in list, matching the relSetIndex values written on
	 * exported resource rows.
	 */
	private Map<Long, Integer> getResourcesetIdAndSetIndex(List<Resourceset> list) {
		Map<Long, Integer> map = new HashMap<>(list.size());
		if (list.isEmpty()) {
			return map;
		}
		for (int i = 0; i < list.size(); i++) {
			ResourcesetDto resourcesetDto = list.get(i);
			//下标从1开始
			map.put(resourcesetDto.getResourcesetId(), i + 1);
		}
		return map;
	}

	/**
	 * Gives each resource its 1-based position in list. getChildrenResource subtracts 1 to read
	 * the entity back.
	 */
	private Map<Long, Integer> getResourceIdAndResourceIndex(List<Resource> list) {
		Map<Long, Integer> map = new HashMap<>(list.size());
		if (list.isEmpty()) {
			return map;
		}
		for (int i = 0; i < list.size(); i++) {
			Resource resource = list.get(i);
			//resource index从1开始
			map.put(resource.getResourceId(), i + 1);
		}
		return map;
	}

	/**
	 * The result holds only rows that were skipped, already present or rejected, each with a
	 * reason. Rows saved cleanly are not returned.
	 */
	public ResourcesetWrapper saveResourcesetData(ResourcesetWrapper wrapper) {
		ResourcesetWrapper result = new ResourcesetWrapper();

		List<ResourceExtendDto> resourceExtendDtoList = wrapper.getResources();
		List<String> resourceCodes = resourceExtendDtoList.stream().map(ResourceDto::getResourceCode)
				.collect(Collectors.toList());
		// Looks up stored resources by code alone. Matching on appId as well happens through the
		// code-plus-appId keys built next.
		List<Resource> resources = resourcePortService.getResourceByCodes(resourceCodes);

		//保存
		//组装resource map
		Map<String, Resource> codeAndResourceMap = getCodeAndResourceMap(resources);
		List<ResourcesetExtendDto> resourcesets = saveResourceset(wrapper.getResourcesets(), wrapper.getResources(), codeAndResourceMap);
		List<ResourceExtendDto> resourceExtends = saveResourceRel(wrapper.getResourcesets(), wrapper.getResources(), codeAndResourceMap);

		result.setResourcesets(resourcesets);
		result.setResources(resourceExtends);

		return result;
	}

	/**
	 * A resource row with a valid appId but no positive relSetIndex is neither linked nor
	 * reported. Rows with a null or unknown appId are reported as invalid.
	 */
	private List<ResourceExtendDto> saveResourceRel(List<ResourcesetExtendDto> resourcesets, List<ResourceExtendDto> resources, Map<String, Resource> codeAndResourceMap) {
		List<ResourceExtendDto> existList = new ArrayList<>();
		for (ResourceExtendDto item : resources) {
			if (null!=item.getAppId() && appDao.existsById(item.getAppId())){
				if (item.getRelSetIndex()!=null && item.getRelSetIndex()>0){
					// relSetIndex is 1-based as written by export. The set row it selects carries
					// the resourcesetId that saveResourceset wrote onto it, either newly saved or
					// copied from a stored match.
					ResourcesetExtendDto resourcesetExtendDto = resourcesets.get(item.getRelSetIndex() - 1);
					//通过resource的code和appid再去查询
					ResourceDto resourceDto = codeAndResourceMap.get(getResourceCodeKey(item.getResourceCode(), item.getAppId()));
					if (resourceDto==null){
						item.setReason("数据库没有对应资源码，请先导入改资源码。");
						existList.add(item);
						log.info("没有找到资源码id=={}", item.getResourceCode());
						continue;
					}

					// A true return means the link already existed. Such rows are reported, and
					// new links are not added to the result.
					boolean exists = resourcesetService.saveResourceRel(resourcesetExtendDto.getResourcesetId(), resourceDto.getResourceId(), operateUserName);

					if (exists){
						item.setReason("该功能集已经和该资源码关联,。");
						existList.add(item);
					}

				}
			}else{
				item.setReason("无效的appId。");
				existList.add(item);
			}
		}
		return existList;
	}

	/**
	 * When two resources share the same code and appId, the later one replaces the earlier in the
	 * map.
	 */
	private Map<String, Resource> getCodeAndResourceMap(List<Resource> resources) {
		Map<String, Resource> map = new HashMap<>(resources.size());

		if (resources.isEmpty()) {
			return map;
		}
		for (Resource resource : resources) {
			map.put(getResourceCodeKey(resource.getResourceCode(), resource.getAppId()), resource);
		}
		return map;
	}

	/**
	 * Example: code "A01" with appId 7 gives "A01_7", and with a null appId gives "A01_". Both
	 * sides of every lookup build their keys here.
	 */
	private String getResourceCodeKey(String resourceCode, Long appId) {
		String appIdStr = appId==null ? "" : String.valueOf(appId);
		return resourceCode + "_" + appIdStr;
	}

	/**
	 * Rows with a null or unknown appId are reported and never saved. Every other row either
	 * matches a stored set or is saved as a new one.
	 */
	private List<ResourcesetExtendDto> saveResourceset(List<ResourcesetExtendDto> resourcesets, List<ResourceExtendDto> resources, Map<String, Resource> codeAndResourceMap) {
		List<ResourcesetExtendDto> existLists = new ArrayList<>();
		for (ResourcesetExtendDto item : resourcesets) {

			if (null!=item.getAppId() && appDao.existsById(item.getAppId())){
				// Discards any resourceId carried in the imported row. It is replaced only by an
				// id resolved through the code-plus-appId key, and otherwise stays 0, meaning no
				// module resource.
				item.setResourceId(0L);
				if (item.getRelResourceIndex()!=null && item.getRelResourceIndex()>0){
					//下标从0 开始
					ResourceExtendDto resourceExtendDto = resources.get(item.getRelResourceIndex() - 1);
					ResourceDto resourceDto = codeAndResourceMap.get(getResourceCodeKey(resourceExtendDto.getResourceCode(), resourceExtendDto.getAppId()));
					if(resourceDto!=null){
						item.setResourceId(resourceDto.getResourceId());
					}else{
						log.info("没有找到模块资源码id=={}", resourceExtendDto.getResourceCode());
					}
				}
				// On a match, copyProperties overwrites the row with the stored values, including
				// its id. Later relation rows then attach to the stored set.
				ResourcesetDto resourcesetDto = isResourcesetExists(item);
				if (resourcesetDto != null){
					BeanUtils.copyProperties(resourcesetDto,item);
					item.setReason("该功能集已经存在。id=="+resourcesetDto.getResourcesetId());
					existLists.add(item);
				}else{
					// Writes the new id back onto the row so that saveResourceRel can link
					// resources to it.
					resourcesetDto = resourcesetService.save(item);
					item.setResourcesetId(resourcesetDto.getResourcesetId());
				}
			}else{
				item.setReason("无效的appId。");
				existLists.add(item);
			}
		}

		return existLists;
	}

	/**
	 * Matches on name, and on appId only when appId is positive. resourceId must be non-null but
	 * is not part of the match. A blank name returns null, so the row is saved as new. When
	 * several sets match, the first one in unsorted order is returned.
	 */
	private ResourcesetDto isResourcesetExists(ResourcesetExtendDto item) {
		if (StringUtils.isBlank(item.getResourcesetName()) || item.getResourceId()== null){
			return null;
		}

		// The intersection cast makes the lambda Serializable as well as a Specification.
		List<Resourceset> list = resourcesetService.list((Specification<Resourceset> & Serializable) (root, query, builder) -> {

			List<Predicate> predicates = new ArrayList<Predicate>();
			predicates.add(builder.equal(root.get(Resourceset_.resourcesetName), item.getResourcesetName()));

			if (item.getAppId()!= null && item.getAppId()>0) {
				predicates.add(builder.equal(root.get(Resourceset_.appId), item.getAppId()));
			}

			query.where(predicates.toArray(new Predicate[0]));
			return query.getRestriction();
		}, Sort.unsorted());

		if (CollectionUtils.isEmpty(list)) {
			return null;
		}

		return list.get(0);
	}
}
