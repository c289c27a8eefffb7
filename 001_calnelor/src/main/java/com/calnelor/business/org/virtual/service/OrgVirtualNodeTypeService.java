/*
 * Looks up an organisation node type by id through the DAO.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.dao.OrgVirtualNodeTypeDao;
import com.calnelor.entity.OrgVirtualNodeType;

import org.springframework.stereotype.Service;

@Service
public class OrgVirtualNodeTypeService {

    private final OrgVirtualNodeTypeDao orgVirtualNodeTypeDao;

    public OrgVirtualNodeTypeService(final OrgVirtualNodeTypeDao orgVirtualNodeTypeDao) {
        this.orgVirtualNodeTypeDao = orgVirtualNodeTypeDao;
    }

    /**
     * Returns the entity, or throws IllegalArgumentException with the id in its message when none
     * exists, so callers never receive null.
     */
    public OrgVirtualNodeType findByNodeTypeId(Long nodeTypeId) {
        return orgVirtualNodeTypeDao.findById(nodeTypeId)
            .orElseThrow(() -> new IllegalArgumentException("未找到业务组织类型（" + nodeTypeId + ")"));
    }

}
