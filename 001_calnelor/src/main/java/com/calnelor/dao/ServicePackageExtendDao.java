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

    @PersistenceContext
    private EntityManager entityManager;

    public Page<ServicePackageDTO> pagingBy(Pageable pageable, ServicePackageQueryBo queryBo) {
        Map<String, Object> params = new HashMap<>();
        String where = where(queryBo, params, "p");
        Page<ServicePackage> page = ResourceExtendDao.page(entityManager, "select p from ServicePackage p where " + where,
                "select count(p) from ServicePackage p where " + where, "p", params, pageable, ServicePackage.class);
        return page.map(servicePackage -> {
            ServicePackageDTO dto = new ServicePackageDTO();
            BeanUtils.copyProperties(servicePackage, dto);
            return dto;
        });
    }

    public Page<ServicePackageResourceSetDTO> pagingByResourceSet(Pageable pageable, ServicePackageQueryBo queryBo) {
        Map<String, Object> params = new HashMap<>();
        String from = " from ServiceResourcesetRel rel, ServicePackage p, Resourceset s where rel.servicePackageId = p.servicePackageId and rel.resourcesetId = s.resourcesetId and "
                + where(queryBo, params, "p");
        Page<Object[]> page = ResourceExtendDao.page(entityManager, "select p, s" + from, "select count(rel)" + from, "p", params, pageable, Object[].class);
        return page.map(row -> {
            ServicePackageResourceSetDTO dto = new ServicePackageResourceSetDTO();
            ServicePackage servicePackage = (ServicePackage) row[0];
            Resourceset resourceset = (Resourceset) row[1];
            BeanUtils.copyProperties(servicePackage, dto);
            ResourceExtendDao.put(dto, "resourceSetId", resourceset.getResourcesetId());
            ResourceExtendDao.put(dto, "resourceSetCode", resourceset.getResourcesetCode());
            ResourceExtendDao.put(dto, "resourceSetName", resourceset.getResourcesetName());
            return dto;
        });
    }

    private String where(Object queryBo, Map<String, Object> params, String alias) {
        List<String> conditions = new ArrayList<>();
        conditions.add("1 = 1");
        Object appId = ResourceExtendDao.get(queryBo, "appId");
        if (appId != null) {
            conditions.add(alias + ".appId = :appId");
            params.put("appId", appId);
        }
        Object status = ResourceExtendDao.get(queryBo, "status");
        if (status != null) {
            conditions.add(alias + ".status = :status");
            params.put("status", status);
        }
        Collection<?> servicePackageIds = ResourceExtendDao.ids(ResourceExtendDao.get(queryBo, "servicePackageIds"));
        if (!servicePackageIds.isEmpty()) {
            conditions.add(alias + ".servicePackageId in :servicePackageIds");
            params.put("servicePackageIds", servicePackageIds);
        }
        Object servicePackageCode = ResourceExtendDao.get(queryBo, "servicePackageCode");
        if (servicePackageCode instanceof String && !((String) servicePackageCode).trim().isEmpty()) {
            conditions.add(alias + ".servicePackageCode like :servicePackageCode");
            params.put("servicePackageCode", "%" + ((String) servicePackageCode).trim() + "%");
        }
        Object servicePackageName = ResourceExtendDao.get(queryBo, "servicePackageName");
        if (servicePackageName instanceof String && !((String) servicePackageName).trim().isEmpty()) {
            conditions.add(alias + ".servicePackageName like :servicePackageName");
            params.put("servicePackageName", "%" + ((String) servicePackageName).trim() + "%");
        }
        return String.join(" and ", conditions);
    }
}
