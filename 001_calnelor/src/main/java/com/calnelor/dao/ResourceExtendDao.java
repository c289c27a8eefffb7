/*
 * Builds the flat resource rows for export pages with hand-written JPQL and one native query.
 * pagingBy and pagingByServiceApi turn the query bo into a where clause with bound parameters
 * through where. They run it through page, which gives the same parameters to the select and count
 * queries, then map each row into a DTO with BeanUtils and the reflective put. pagingBy fetches
 * the codes of the page's parent resources in one extra query. findRouteAll and
 * getUserRoleResourceCode map routes and a user's role-granted resources into DTOs.
 */
package com.calnelor.dao;

import com.calnelor.bo.ResourceQueryBo;
import com.calnelor.dto.resource.ResourceDTO;
import com.calnelor.dto.resource.ResourceServiceApiDTO;
import com.calnelor.dto.resource.ServiceApiRouterDTO;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.Route;
import com.calnelor.entity.ServiceApi;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.stereotype.Repository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Flat resource rows for the Excel export: resources with the code of their parent, and the
 * resource / service API bindings. Filters are read from the query bo by name (appId, resourceCode,
 * resourceName, status, resourceIds, resourceSetIds) and apply when set.
 */
@Repository
public class ResourceExtendDao {

    @PersistenceContext
    private EntityManager entityManager;

    public Page<ResourceDTO> pagingBy(Pageable pageable, ResourceQueryBo queryBo) {
        Map<String, Object> params = new HashMap<>();
        String where = where(queryBo, params, "r");
        String select = "select r from Resource r where " + where;
        // The select and count queries share the where clause and the parameter map; sorting from
        // the Pageable is applied against alias r.
        Page<Resource> page = page(entityManager, select, "select count(r) from Resource r where " + where, "r", params, pageable, Resource.class);
        // Only positive, non-null parent ids count as parents, so a resource with parentId 0 gets
        // no parent code.
        Set<Long> parentIds = page.getContent().stream().map(Resource::getParentId).filter(id -> id != null && id > 0).collect(Collectors.toSet());
        Map<Long, String> parentCodes = new HashMap<>();
        if (!parentIds.isEmpty()) {
            // One batched query serves the whole page instead of one query per resource.
            entityManager.createQuery("select r.resourceId, r.resourceCode from Resource r where r.resourceId in :ids", Object[].class)
                    .setParameter("ids", parentIds).getResultList()
                    .forEach(row -> parentCodes.put((Long) row[0], (String) row[1]));
        }
        return page.map(resource -> {
            ResourceDTO dto = new ResourceDTO();
            BeanUtils.copyProperties(resource, dto);
            // Null when the resource has no parent or the parent was not found; put does nothing
            // if the DTO has no parentCode property.
            put(dto, "parentCode", parentCodes.get(resource.getParentId()));
            return dto;
        });
    }

    public Page<ResourceServiceApiDTO> pagingByServiceApi(Pageable pageable, ResourceQueryBo queryBo) {
        Map<String, Object> params = new HashMap<>();
        // Inner joins: a resource without bindings, or a binding whose service API row is gone,
        // produces no row.
        String from = " from ResourceApiRel rel, Resource r, ServiceApi a where rel.resourceId = r.resourceId and rel.serviceApiId = a.serviceApiId and " + where(queryBo, params, "r");
        // One row per binding, counted by rel. Sort properties are resolved against the service
        // API alias a, so they must name ServiceApi fields.
        Page<Object[]> page = page(entityManager, "select rel, r, a" + from, "select count(rel)" + from, "a", params, pageable, Object[].class);
        return page.map(row -> {
            ResourceServiceApiDTO dto = new ResourceServiceApiDTO();
            ServiceApi serviceApi = (ServiceApi) row[2];
            Resource resource = (Resource) row[1];
            // Copies the service API first, then overwrites id with the binding's id and adds the
            // resource's id, code and name on top.
            BeanUtils.copyProperties(serviceApi, dto);
            put(dto, "id", ((ResourceApiRel) row[0]).getId());
            putResource(dto, resource);
            // BeanUtils.copyProperties copies only between assignable types, so the enum is
            // written here as its name, or null.
            put(dto, "requestMethod", serviceApi.getRequestMethod() == null ? null : serviceApi.getRequestMethod().name());
            return dto;
        });
    }

    public List<ServiceApiRouterDTO> findRouteAll() {
        return entityManager.createQuery("select r from Route r", Route.class).getResultList().stream().map(route -> {
            ServiceApiRouterDTO dto = new ServiceApiRouterDTO();
            BeanUtils.copyProperties(route, dto);
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * Enabled resources granted to the user through the resourcesets of the user's roles.
     */
    public List<ResourceDTO> getUserRoleResourceCode(Long userId) {
        // Native SQL over the role, resourceset and resource link tables. distinct collapses a
        // resource granted through several roles or resourcesets into one row, and only resources
        // with status 1 are kept.
        @SuppressWarnings("unchecked")
        List<Object[]> rows = entityManager.createNativeQuery("select distinct r.resource_id, r.resource_code, r.resource_name, r.app_id"
                        + " from sys_role_user_rel rur"
                        + " join sys_role_resourceset_rel rrr on rrr.role_id = rur.role_id"
                        + " join sys_resourceset_resource_rel rsr on rsr.resourceset_id = rrr.resourceset_id"
                        + " join sys_resource r on r.resource_id = rsr.resource_id"
                        + " where rur.user_id = :userId and r.status = 1")
                .setParameter("userId", userId).getResultList();
        return rows.stream().map(row -> {
            ResourceDTO dto = new ResourceDTO();
            // Native queries return driver-dependent numeric types, so ids go through
            // Number.longValue rather than a direct cast.
            put(dto, "resourceId", row[0] == null ? null : ((Number) row[0]).longValue());
            put(dto, "resourceCode", row[1]);
            put(dto, "resourceName", row[2]);
            put(dto, "appId", row[3] == null ? null : ((Number) row[3]).longValue());
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * Starts from "1 = 1" so the join with " and " stays valid when no filter is set. Example:
     * appId 3 and resourceName " abc " give "1 = 1 and r.appId = :appId and r.resourceName like
     * :resourceName", with appId=3 and resourceName="%abc%".
     */
    private String where(Object queryBo, Map<String, Object> params, String alias) {
        List<String> conditions = new ArrayList<>();
        conditions.add("1 = 1");
        equal(conditions, params, queryBo, "appId", alias + ".appId");
        equal(conditions, params, queryBo, "status", alias + ".status");
        like(conditions, params, queryBo, "resourceCode", alias + ".resourceCode");
        like(conditions, params, queryBo, "resourceName", alias + ".resourceName");
        in(conditions, params, queryBo, "resourceIds", alias + ".resourceId in :resourceIds");
        // The resource set filter keeps resources listed in ResourcesetResourceRel under any of
        // the given set ids.
        in(conditions, params, queryBo, "resourceSetIds", alias + ".resourceId in (select srr.resourceId from ResourcesetResourceRel srr where srr.resourcesetId in :resourceSetIds)");
        return String.join(" and ", conditions);
    }

    /**
     * Adds "path = :name" when the bo's property {@code name} is set.
     */
    static void equal(List<String> conditions, Map<String, Object> params, Object queryBo, String name, String path) {
        Object value = get(queryBo, name);
        if (value != null) {
            conditions.add(path + " = :" + name);
            params.put(name, value);
        }
    }

    /**
     * Adds "path like :name" (containing the trimmed text) when the bo's property {@code name} is a non-blank string.
     */
    static void like(List<String> conditions, Map<String, Object> params, Object queryBo, String name, String path) {
        Object value = get(queryBo, name);
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            conditions.add(path + " like :" + name);
            params.put(name, "%" + ((String) value).trim() + "%");
        }
    }

    /**
     * Adds {@code condition} (which names the parameter :name) when the bo's property {@code name} holds ids.
     */
    static void in(List<String> conditions, Map<String, Object> params, Object queryBo, String name, String condition) {
        // Nulls are dropped first, and an empty result adds no condition, so no empty IN list
        // reaches the query.
        Collection<?> ids = ids(get(queryBo, name));
        if (!ids.isEmpty()) {
            conditions.add(condition);
            params.put(name, ids);
        }
    }

    /**
     * Puts the resource's id, code and name on the dto (where it has them).
     */
    static void putResource(Object dto, Resource resource) {
        put(dto, "resourceId", resource.getResourceId());
        put(dto, "resourceCode", resource.getResourceCode());
        put(dto, "resourceName", resource.getResourceName());
    }

    static <T> Page<T> page(EntityManager entityManager, String select, String count, String alias, Map<String, Object> params, Pageable pageable, Class<T> type) {
        // applySorting appends the Pageable's order by to the select, qualified with the alias;
        // the count query stays unsorted.
        TypedQuery<T> query = entityManager.createQuery(QueryUtils.applySorting(select, pageable.getSort(), alias), type);
        TypedQuery<Long> countQuery = entityManager.createQuery(count, Long.class);
        // Both queries receive every parameter, because they share the same where clause.
        params.forEach((name, value) -> {
            query.setParameter(name, value);
            countQuery.setParameter(name, value);
        });
        // An unpaged Pageable returns all rows, and the total still comes from the count query.
        if (pageable.isPaged()) {
            query.setFirstResult((int) pageable.getOffset());
            query.setMaxResults(pageable.getPageSize());
        }
        return new PageImpl<>(query.getResultList(), pageable, countQuery.getSingleResult());
    }

    static Object get(Object bean, String name) {
        // A null bo reads as null for every property, so no filter is added.
        if (bean == null) {
            return null;
        }
        BeanWrapper wrapper = new BeanWrapperImpl(bean);
        // A property the bo does not have reads as null, which also skips the filter.
        return wrapper.isReadableProperty(name) ? wrapper.getPropertyValue(name) : null;
    }

    static void put(Object bean, String name, Object value) {
        BeanWrapper wrapper = new BeanWrapperImpl(bean);
        // A property the target lacks is ignored without error; BeanWrapper converts the value to
        // the property's type where it can.
        if (wrapper.isWritableProperty(name)) {
            wrapper.setPropertyValue(name, value);
        }
    }

    /**
     * Accepts a collection or an object array and drops nulls, so [4, null, 9] becomes [4, 9]. Any
     * other value, including a single id, gives an empty list and therefore no filter.
     */
    static Collection<?> ids(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().filter(Objects::nonNull).collect(Collectors.toList());
        }
        if (value instanceof Object[]) {
            return Arrays.stream((Object[]) value).filter(Objects::nonNull).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
