/*
 * Manages org roles on top of the general role service. Listing, creation, deletion and enabling
 * go through RoleService, while the extra org fields (description, source role and org) are
 * written straight through the role DAO. page, findByRoleId and updateByTenantId return copies
 * made by toDto without the orgs and resourcesetMap properties.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.domain.tenant.OrgRoleDTO;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 组织角色: roles of type 2 that a grading role (fromRoleId) hands down to an org.
 */
@Service
public class OrgRoleService {

    private final RoleService roleService;
    private final RoleDao roleDao;
    private final ResourcesetDao resourcesetDao;

    public OrgRoleService(RoleService roleService, RoleDao roleDao, ResourcesetDao resourcesetDao) {
        this.roleService = roleService;
        this.roleDao = roleDao;
        this.resourcesetDao = resourcesetDao;
    }

    /**
     * The org roles of the grading role query.fromRoleId in the tenant.
     */
    public Page<OrgRoleDTO> page(RoleModel.Request.Query query, Pageable pageable) {
        // A query with no type is narrowed to type 2; the caller's query object is changed in
        // place.
        if (query.getType() == null) {
            query.setType(2);
        }
        return roleService.page(query, pageable).map(OrgRoleService::toDto);
    }

    @Transactional(rollbackFor = Exception.class)
    public Role create(RoleModel.Request.OrgRoleCreate model) {
        RoleModel.Request.Save create = new RoleModel.Request.Save();
        create.setTenantId(model.getTenantId());
        create.setRoleCode(model.getRoleCode());
        create.setRoleName(model.getRoleName());
        create.setType(model.getType());
        // A missing status becomes 1.
        create.setStatus(model.getStatus() == null ? 1 : model.getStatus());
        Role role = roleService.create(create);
        // The Save model carries no description, source role or org, so these are set on the
        // created entity and saved a second time; both writes share this transaction and roll back
        // together.
        role.setRoleDesc(model.getRoleDesc());
        role.setFromRoleId(model.getFromRoleId());
        role.setOrgId(model.getOrgId());
        // Keeps a create time already set by RoleService and fills one in only when it is missing.
        if (role.getCreateTime() == null) {
            role.setCreateTime(new Date());
        }
        return roleDao.saveAndFlush(role);
    }

    public OrgRoleDTO findByRoleId(Long roleId) {
        return toDto(roleService.findById(roleId));
    }

    /**
     * Blank or null values leave the field as it is.
     */
    @Transactional(rollbackFor = Exception.class)
    public OrgRoleDTO updateByTenantId(long tenantId, long roleId, RoleModel.Request.OrgRoleUpdate model) {
        Role role = roleService.findByTenantId(tenantId, roleId);
        // The name is skipped when blank, but the other fields only when null, so an empty
        // description replaces the stored one.
        if (StringUtils.isNotBlank(model.getRoleName())) {
            role.setName(model.getRoleName());
        }
        if (model.getRoleDesc() != null) {
            role.setRoleDesc(model.getRoleDesc());
        }
        if (model.getStatus() != null) {
            role.setStatus(model.getStatus());
        }
        if (model.getOrgId() != null) {
            role.setOrgId(model.getOrgId());
        }
        // The update time is stamped even when no field changed.
        role.setUpdateTime(new Date());
        return toDto(roleDao.saveAndFlush(role));
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndId(long tenantId, long roleId) {
        roleService.deleteByTenantIdAndId(tenantId, roleId);
    }

    public List<Resourceset> findBindedResourcesetsByRoleId(Long roleId) {
        return resourcesetDao.findAllByRoleId(roleId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void enable(Long roleId) {
        roleService.enable(roleId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void disable(Long roleId) {
        roleService.disable(roleId);
    }

    private static OrgRoleDTO toDto(Role role) {
        OrgRoleDTO dto = new OrgRoleDTO();
        // copyProperties copies matching bean properties by name and leaves orgs and
        // resourcesetMap at the DTO's defaults.
        BeanUtils.copyProperties(role, dto, "orgs", "resourcesetMap");
        return dto;
    }
}
