/*
 * Builds JPQL over Resourceset for paged export rows, either one row per set or one row per set
 * and bound resource. Both paging methods build the same filter text with where, which also fills
 * a shared parameter map. They hand the select, the count query, alias s and that map to
 * ResourceExtendDao.page, then map each entity into a DTO with BeanUtils followed by fillSet.
 */
package com.calnelor.dao;

import com.calnelor.bo.ResourceSetQueryBo;
import com.calnelor.dto.resource.ResourceSetDTO;
import com.calnelor.dto.resource.ResourceSetResourceDTO;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.*;

/**
 * Flat resourceset rows for the Excel export: the sets, and the set / resource bindings. Filters
 * are read from the query bo by name (appId, status, resourceSetIds, resourcesetCode,
 * resourcesetName) and apply when set.
 */
@Repository
public class ResourceSetExtendDao {

    /**
     * Container-managed EntityManager that both paging queries run against; it is handed to
     * ResourceExtendDao.page rather than queried here.
     */
    @PersistenceContext
    private EntityManager entityManager;

    public Page<ResourceSetDTO> pagingBy(Pageable pageable, ResourceSetQueryBo queryBo) {
        Map<String, Object> params = new HashMap<>();
        String where = where(queryBo, params, "s");
        // The select and the count share the same where text and parameters, so the page total
        // matches the rows that can be fetched.
        Page<Resourceset> page = ResourceExtendDao.page(entityManager, "select s from Resourceset s where " + where,
                "select count(s) from Resourceset s where " + where, "s", params, pageable, Resourceset.class);
        return page.map(resourceset -> {
            ResourceSetDTO dto = new ResourceSetDTO();
            // The entity's properties are named resourceset*, while fillSet writes resourceSet*;
            // copyProperties matches by exact name, so fillSet runs after it to set those
            // differently-cased names.
            BeanUtils.copyProperties(resourceset, dto);
            fillSet(dto, resourceset);
            return dto;
        });
    }

    public Page<ResourceSetResourceDTO> pagingByResource(Pageable pageable, ResourceSetQueryBo queryBo) {
        Map<String, Object> params = new HashMap<>();
        // Inner joins through the relation table: a set with no bound resource yields no row, and
        // a set with three resources yields three.
        String from = " from ResourcesetResourceRel rel, Resourceset s, Resource r where rel.resourcesetId = s.resourcesetId and rel.resourceId = r.resourceId and "
                + where(queryBo, params, "s");
        // Counting rel rows rather than sets keeps the total in step with the one-row-per-binding
        // select.
        Page<Object[]> page = ResourceExtendDao.page(entityManager, "select s, r" + from, "select count(rel)" + from, "s", params, pageable, Object[].class);
        return page.map(row -> {
            ResourceSetResourceDTO dto = new ResourceSetResourceDTO();
            // Element order follows the select list: index 0 is the set, index 1 the resource.
            Resourceset resourceset = (Resourceset) row[0];
            Resource resource = (Resource) row[1];
            BeanUtils.copyProperties(resourceset, dto);
            fillSet(dto, resourceset);
            ResourceExtendDao.putResource(dto, resource);
            return dto;
        });
    }

    /**
     * Puts the set's id, code, name and description on the dto (where it has them).
     */
    static void fillSet(Object dto, Resourceset resourceset) {
        ResourceExtendDao.put(dto, "resourceSetId", resourceset.getResourcesetId());
        ResourceExtendDao.put(dto, "resourceSetCode", resourceset.getResourcesetCode());
        ResourceExtendDao.put(dto, "resourceSetName", resourceset.getResourcesetName());
        ResourceExtendDao.put(dto, "resourceSetDesc", resourceset.getResourcesetDesc());
    }

    private String where(Object queryBo, Map<String, Object> params, String alias) {
        List<String> conditions = new ArrayList<>();
        // The constant seed keeps the clause valid when no filter is set, so "where " is never
        // followed by nothing.
        conditions.add("1 = 1");
        ResourceExtendDao.equal(conditions, params, queryBo, "appId", alias + ".appId");
        ResourceExtendDao.equal(conditions, params, queryBo, "status", alias + ".status");
        // The expression already names the :resourceSetIds parameter, which matches the property
        // name passed before it.
        ResourceExtendDao.in(conditions, params, queryBo, "resourceSetIds", alias + ".resourcesetId in :resourceSetIds");
        ResourceExtendDao.like(conditions, params, queryBo, "resourcesetCode", alias + ".resourcesetCode");
        ResourceExtendDao.like(conditions, params, queryBo, "resourcesetName", alias + ".resourcesetName");
        return String.join(" and ", conditions);
    }
}
