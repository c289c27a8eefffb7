package com.calnelor.business.tenant.service;

import com.calnelor.bo.user.TenantUserBo;
import com.calnelor.dto.user.TenantAdminUserDTO;
import com.calnelor.dto.user.TenantUserDTO;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 人员相关接口.
 *
 **/
public interface TenantUserService {

    /**
     * 查询租户管理员用户.
     *
     * @param tenantId        租户id
     * @param currentTenantId 当前租户id
     * @return 管理员用户列表
     */
    List<TenantAdminUserDTO> findTenantAdminUserByTenantId(Long tenantId, Long currentTenantId);

    /**
     * 批量查询租户管理员用户.
     *
     * @param tenantIds       租户id集合
     * @param currentTenantId 当前租户id
     * @return 管理员用户列表
     */
    List<TenantAdminUserDTO> findTenantAdminUserByTenantIds(Set<Long> tenantIds, Long currentTenantId);

    /**
     * 查询某个租户下的用户，不包括管理员.
     *
     * @param pageable     分页信息
     * @param tenantUserBo 条件信息
     * @return 分页用户
     */
    Page<TenantUserDTO> findTenantUsersByTenantId(Pageable pageable, TenantUserBo tenantUserBo);

    /**
     * 查询租户(不包括当前租户下的).
     *
     * @param pageable     分页信息
     * @param tenantUserBo 搜索条件信息
     * @return 分页用户信息
     */
    Page<TenantUserDTO> findTenantUsersByCondition(Pageable pageable, TenantUserBo tenantUserBo);
}
