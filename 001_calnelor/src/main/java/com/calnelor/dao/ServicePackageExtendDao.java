/*
 * Builds JPQL text for the service package export. where() turns the query bo into "and"-joined
 * conditions and fills the shared params map with the named parameters those conditions reference.
 * ResourceExtendDao.page runs the matching select and count queries. The results are mapped to
 * DTOs with BeanUtils.copyProperties. Each public method creates its own params map, and where()
 * must run before page() so that the map is complete.
 */
package com.calnelor.dao;

import com.calnelor.bo.ServicePackageQueryBo;
import com.calnelor.dto.resource.ServicePackageDTO;
import com.calnelor.dto.resource.ServicePackageResourceSetDTO;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.*;

/**
 * Flat service package rows for the Excel export: the packages, and the package / resourceset
 * bindings. Filters are read from the query bo by name (appId, status, servicePackageIds,
 * servicePackageCode, servicePackageName) and apply when set.
 */
@Repository
public class ServicePackageExtendDao {

    /**
     * Container-injected EntityManager, handed to ResourceExtendDao.page for every query.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * One DTO per package.
     */
    public Page<ServicePackageDTO> pagingBy(Pageable pageable, ServicePackageQueryBo queryBo) {
        Map<String, Object> params = new HashMap<>();
        // The same condition text serves both the select and the count, so their totals agree.
        String where = where(queryBo, params, "p");
        Page<ServicePackage> page = ResourceExtendDao.page(entityManager, "select p from ServicePackage p where " + where,
                "select count(p) from ServicePackage p where " + where, "p", params, pageable, ServicePackage.class);
        // copyProperties copies every property that has a matching name and type onto the DTO.
        return page.map(servicePackage -> {
            ServicePackageDTO dto = new ServicePackageDTO();
            BeanUtils.copyProperties(servicePackage, dto);
            return dto;
        });
    }

    /**
     * One DTO per package and resourceset binding, so a package bound to three resourcesets yields
     * three rows.
     */
    public Page<ServicePackageResourceSetDTO> pagingByResourceSet(Pageable pageable, ServicePackageQueryBo queryBo) {
        Map<String, Object> params = new HashMap<>();
        // Theta-joins the relation to both entities by id. Only bindings whose package and
        // resourceset both exist are listed.
        String from = " from ServiceResourcesetRel rel, ServicePackage p, Resourceset s where rel.servicePackageId = p.servicePackageId and rel.resourcesetId = s.resourcesetId and "
                + where(queryBo, params, "p");
        // Counts relation rows, so the total matches the one-row-per-binding select.
        Page<Object[]> page = ResourceExtendDao.page(entityManager, "select p, s" + from, "select count(rel)" + from, "p", params, pageable, Object[].class);
        return page.map(row -> {
            ServicePackageResourceSetDTO dto = new ServicePackageResourceSetDTO();
            // Casts follow the select order "p, s": index 0 is the package, index 1 is the
            // resourceset.
            ServicePackage servicePackage = (ServicePackage) row[0];
            Resourceset resourceset = (Resourceset) row[1];
            BeanUtils.copyProperties(servicePackage, dto);
            // Runs after the package copy, so anything it sets on the DTO is not overwritten by
            // that copy.
            ResourceSetExtendDao.fillSet(dto, resourceset);
            return dto;
        });
    }

    /**
     * Reads the filters by property name from any bo. The alias prefixes every entity path, and
     * both callers pass "p".
     */
    private String where(Object queryBo, Map<String, Object> params, String alias) {
        List<String> conditions = new ArrayList<>();
        // Keeps the clause non-empty: with no filter set, the where text is just "1 = 1" and the
        // query is still valid.
        conditions.add("1 = 1");
        ResourceExtendDao.equal(conditions, params, queryBo, "appId", alias + ".appId");
        ResourceExtendDao.equal(conditions, params, queryBo, "status", alias + ".status");
        // Unlike equal and like, this call gets the whole condition text. The named parameter
        // :servicePackageIds in it must be bound in params for the query to run.
        ResourceExtendDao.in(conditions, params, queryBo, "servicePackageIds", alias + ".servicePackageId in :servicePackageIds");
        ResourceExtendDao.like(conditions, params, queryBo, "servicePackageCode", alias + ".servicePackageCode");
        ResourceExtendDao.like(conditions, params, queryBo, "servicePackageName", alias + ".servicePackageName");
        // For example, with only status set, the result is "1 = 1 and " followed by the status
        // condition.
        return String.join(" and ", conditions);
    }
}
