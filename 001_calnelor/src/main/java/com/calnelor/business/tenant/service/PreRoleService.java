/*
 * Platform-side management of preset roles, which are stored under tenant PRE_TENANT_ID with type
 * PRE and tied to product service packages through RoleServicePackage rows. Creation checks that
 * the chosen resource sets belong to the chosen packages, then writes the role and one package
 * link per package id. Visibility checks, admin paging and detail views read those links back to
 * decide what a tenant may see or to attach package data to each role. Deletion and status changes
 * go through RoleService, and deletion also removes the package links in the same transaction.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleServicePackageModel;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.business.tenant.dto.PreRoleDetailDTO;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleServicePackageDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.dao.TenantServiceRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.resource.ServicePackageDto;
import com.calnelor.domain.tenant.PreRoleDTO;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleServicePackage;
import com.calnelor.entity.ServicePackage;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Platform-side service for preset roles, which are stored with tenant id PRE_TENANT_ID (-1) and
 * type PRE.
 */
@Service
public class PreRoleService {

    private final RoleDao roleDao;

    private final UserDao userDao;

    private final RoleUserRelDao roleUserRelDao;

    private final ResourcesetService resourcesetService;

    private final RoleServicePackageDao roleServicePackageRelDao;

    private final ServiceResourcesetRelDao serviceResourcesetRelDao;

    private final RoleService roleService;

    private final TenantServiceRelDao tenantServiceRelDao;

    /**
     * tenantId = -1 表示预置角色
     */
    public static final Long PRE_TENANT_ID = -1L;


    public PreRoleService(RoleDao roleDao, UserDao userDao, RoleUserRelDao roleUserRelDao, ResourcesetService resourcesetService, RoleServicePackageDao roleServicePackageRelDao, ServiceResourcesetRelDao serviceResourcesetRelDao, RoleService roleService, TenantServiceRelDao tenantServiceRelDao) {
        this.roleDao = roleDao;
        this.userDao = userDao;
        this.roleUserRelDao = roleUserRelDao;
        this.resourcesetService = resourcesetService;
        this.roleServicePackageRelDao = roleServicePackageRelDao;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.roleService = roleService;
        this.tenantServiceRelDao = tenantServiceRelDao;
    }

    /**
     * 到租户能否看到 该角色
     * 1，判断租户是否有该角色包
     * 2，找到该角色包下所有产品服务包
     * 3，判断租户是否包含该产品服务包
     */
    public boolean isVisiable(Long tenantId, Long roleId){
        // Visibility is a subset test: every active package of the role must be among the tenant's
        // packages. For example, a tenant with packages [1,2,3] sees a role linked to {1,3} but
        // not one linked to {1,4}. A tenant with no packages, or a role with no active links,
        // raises an exception instead of returning false.
        List<Long> tenantPackageIds = this.tenantServiceRelDao.findPackageIdsByTenantId(tenantId);
        if(CollectionUtils.isEmpty(tenantPackageIds)){
            throw new IllegalArgumentException("该租户无产品服务包");
        }

        // Only active links (status 1) count, and only servicePackageId is loaded because the
        // check needs nothing else.
        List<RoleServicePackage> roleServicePackages = roleServicePackageRelDao.findAttributes(RoleServicePackageModel.Request.Query.builder().roleId(roleId).attributes(Stream.of("servicePackageId").collect(Collectors.toSet())).status(1).build(), Sort.unsorted());

        if(CollectionUtils.isEmpty(roleServicePackages)){
            throw new IllegalArgumentException("该角色下无产品服务包");
        }
        Set<Long> totalRolePackageIds = roleServicePackages.stream().map(RoleServicePackage::getServicePackageId).collect(Collectors.toSet());

        return CollectionUtils.containsAll(tenantPackageIds, totalRolePackageIds);
    }


    /**
     * 到租户能否看到 该角色
     */
    public boolean queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(Long tenantId, String roleCode){

            // Resolves the code among preset roles only, by looking it up under PRE_TENANT_ID, and
            // then applies the same package subset test as isVisiable.
            Long roleId = roleDao.findIdByTenantIdAndCode(PRE_TENANT_ID ,roleCode);
            return isVisiable(tenantId, roleId);
    }


    public Page<PreRoleDTO> queryPreRoleListByAdmin(RoleModel.Request.Query query, Pageable pageable) {
        if(Objects.isNull(query)){
            throw new IllegalArgumentException("无效查询参数");
        }
            // Type PRE and group-by-role are forced onto the caller's query object, so any values
            // the caller set for them are replaced.
            query.setType(RoleTypeEnum.PRE.value());
            query.setGroupByRole(Boolean.TRUE);
            Page<Role> roles = roleDao.findAttributes(query,pageable);
            if(roles == null || roles.isEmpty()){
                throw new IllegalArgumentException("未查询到预置角色");
            }
            Set<Long> roleIds = roles.stream().map(Role::getId).filter(Objects::nonNull).collect(Collectors.toSet());
            if(roleIds.isEmpty()){
                throw new IllegalArgumentException("未查询到预置角色");
            }
            // Loads the package links for all roles on the page in one query instead of one query
            // per role.
            List<RoleServicePackage> roleServicePackages = roleServicePackageRelDao.findAttributes(RoleServicePackageModel.Request.Query.builder().roleIds(roleIds).attributes(Stream.of("roleId", "servicePackage", "appName").collect(Collectors.toSet())).build(), Sort.unsorted());

            List<ServicePackage> servicePackages = roleServicePackages.stream().map(RoleServicePackage::getServicePackage).collect(Collectors.toList());
            // This check is on the combined list for the whole page, so it throws only when no
            // role on the page has any link. A single role with no links still gets an empty
            // package list below.
            if (CollectionUtils.isEmpty(servicePackages)) {
                throw new IllegalArgumentException("该角色下无产品服务包");
            }
            // 角色：服务包集合
            Map<Long, List<RoleServicePackage>> roleServiceMap = roleServicePackages.stream().collect(Collectors.groupingBy(RoleServicePackage::getRoleId));
            List<PreRoleDTO> preRoleList = roles.stream().map(role -> {
                PreRoleDTO preRoleDTO = new PreRoleDTO();
                BeanUtils.copyProperties(role, preRoleDTO);
                List<RoleServicePackage> specificRoleServicePackages = roleServiceMap.get(role.getId());
                List<ServicePackageDto> servicePackageDtos;
                if (specificRoleServicePackages == null || specificRoleServicePackages.isEmpty()) {
                    servicePackageDtos = Collections.emptyList();
                } else {
                    servicePackageDtos = specificRoleServicePackages.stream().map(RoleServicePackage::getServicePackage).filter(Objects::nonNull).collect(Collectors.toList());
                }
                // appName is the first non-blank app name among the role's packages, in link
                // order. With packages whose app names are [null, "crm", "erp"] it is "crm", and
                // with no packages it is null.
                preRoleDTO.setAppName(servicePackageDtos.stream().map(ServicePackageDto::getAppName).filter(StringUtils::isNotBlank).findFirst().orElse(null));
                preRoleDTO.setServicePackageDtos(servicePackageDtos);
                return preRoleDTO;
            }).collect(Collectors.toList());
            // The total comes from the role query, so the page metadata matches the role paging
            // and not the number of links.
            Page<PreRoleDTO> page = new PageImpl<>(preRoleList, pageable, roles.getTotalElements());

        return page;
    }


    /**
     * 平台创建预置角色
     * todo:校验产品服务包与权限包功能集的合法性
     */
    @Transactional(rollbackFor = Exception.class)
    public Role createPreRole(RoleModel.Request.Save model,Long userId){

            // Resource sets are checked first, so a request with no resource sets fails before any
            // package lookup.
            if(Objects.isNull(model.getBindResourceSets()) || CollectionUtils.isEmpty(model.getBindResourceSets().getResourcesetIds())) {
                throw new IllegalArgumentException("所选择的功能集不能为空");

            }
            //创建角色-服务包绑定关系
            //相关数据合法性检查
            if (!checkServicePackageAndSetId(model.getServicePackageIds(), model.getBindResourceSets().getResourcesetIds())) {
                throw new IllegalArgumentException("所选功能集不属于所选产品服务包");
            }
            // Type and tenant are set on the model before roleService.create, so the stored role
            // is always a preset role whatever the caller sent.
            model.setType(RoleTypeEnum.PRE.value());
            model.setTenantId(PreRoleService.PRE_TENANT_ID);
            Role role = roleService.create(model);
            // Writes one active link per package id in the list, in order, including repeated ids.
            // Because the method is transactional and rolls back on any exception, a failed save
            // also undoes the role created above.
            model.getServicePackageIds().forEach(id -> {
                RoleServicePackage roleServicePackage = new RoleServicePackage();
                roleServicePackage.setServicePackageId(id);
                roleServicePackage.setRoleId(role.getId());
                roleServicePackage.setCreateTime(new Date());
                roleServicePackage.setStatus(1);
                roleServicePackage.setCreaterId(userId);
                roleServicePackageRelDao.save(roleServicePackage);
            });

        return role;
    }

    /**
     * 数据合法性检查
     * 1,检查产品服务包与权限包功能集的合法性
     */
    private boolean checkServicePackageAndSetId(List<Long> packageIds, List<Long> resourcesetIds){
        if(CollectionUtils.isEmpty(packageIds)){
            throw new IllegalArgumentException("产品服务包不能为空");
        }
        // Computes the union of resource sets exposed by all given packages and requires every
        // requested set to be in it. For example, if packages [10] expose sets {1,2,3}, a request
        // for [1,4] returns false and createPreRole throws.
        List<Long> existResourcesetIds = serviceResourcesetRelDao.findResourcesetIdsByServicePackageIds(packageIds);
        if(CollectionUtils.isEmpty(existResourcesetIds)){
            throw new IllegalArgumentException("该资源包下功能集为空");
        }

        if(CollectionUtils.isEmpty(resourcesetIds)){
            throw new IllegalArgumentException("功能集不能为空");
        }

        return new HashSet<>(existResourcesetIds).containsAll(resourcesetIds);

    }



    /**
     * 平台删除预置角色
     */
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long roleId){
        Role role = roleService.findById(roleId);
        // Only roles of type PRE are deleted. A missing role and a non-preset role both end in the
        // same exception.
        if(role != null && Objects.equals(RoleTypeEnum.PRE.value(), role.getType())){
            // Refuses deletion while any user is still bound to the role. The role is removed
            // first and then its package links, and both run in one transaction.
            long userCount = roleUserRelDao.countByRoleId(roleId);
            if (userCount > 0) {
                throw new IllegalArgumentException("已经关联用户的角色(" + roleId + ")不能删除");
            }
            roleService.commonDeleteRole(roleId);
            roleServicePackageRelDao.deleteByRoleId(roleId);
        } else {
            throw new IllegalArgumentException("只能删除预置角色");
        }

    }


    /**
     * 检查用户能够绑定
     */
    public List<Long> checkUser(List<Long> userId, Long tenantId){
        return this.userDao.checkUser(userId, tenantId);
    }

    /**
     * 停用/启用预置角色
     */
    public void updatePreRoleStatus(Long roleId, Integer status, Function<Role, Boolean> function, Throwable throwable) throws Throwable {
        // The caller supplies both the rule and the exception to throw. The role passed to the
        // predicate may be whatever findById returns for an unknown id, so the predicate must cope
        // with that before the status is written.
        Role role = roleService.findById(roleId);
        Boolean res = function.apply(role);
        if(!res){
            throw throwable;
        }
        roleService.updateStatus(roleId, status);
    }
    /**
     * 查看预置角色详情
     */
    public PreRoleDetailDTO queryPreRoleInfo(Long roleId, Role role){
        PreRoleDetailDTO preRoleDetailDTO = new PreRoleDetailDTO();
        preRoleDetailDTO.setRoleInfo(role);
        // Links are looked up by roleId, while the role object shown in the details is the one
        // passed in.
        List<RoleServicePackage> roleServicePackages = roleServicePackageRelDao.findAttributes(RoleServicePackageModel.Request.Query.builder().roleId(roleId).attributes(Stream.of("servicePackageId", "servicePackage").collect(Collectors.toSet())).build(), Sort.unsorted());
        if(CollectionUtils.isEmpty(roleServicePackages)){
            return preRoleDetailDTO;
        }
        //去除重复的服务包

        Map<Long, ServicePackage> servicePackageDtoMap = roleServicePackages.stream().collect(Collectors.toMap(RoleServicePackage::getServicePackageId, RoleServicePackage::getServicePackage, (oldKey, newKey)->oldKey));
        List<Resourceset> resourcesets = resourcesetService.listByServicePackageIds(servicePackageDtoMap.keySet());
        // Output is built from the resource-set groups, so a linked package that has no resource
        // sets is left out of servicePackageInfo. With links to packages 5 and 6 and resource sets
        // only under 5, one entry is returned.
        Map<Long, List<Resourceset>> map = resourcesets.stream().collect(Collectors.groupingBy(Resourceset::getPackageId));
        List<PreRoleDetailDTO.ServicePackageInfo> servicePackageInfos = map.keySet().stream().map(key-> new PreRoleDetailDTO.ServicePackageInfo(servicePackageDtoMap.get(key), map.get(key))).collect(Collectors.toList());
        preRoleDetailDTO.setServicePackageInfo(servicePackageInfos);
        return preRoleDetailDTO;
    }

    /**
     * 平台分页查询当前租户下角色
     */
    public Page<Role> currentPage(RoleModel.Request.Query query, Pageable pageable) {
        // Replaces any attributes the caller set on the query with the single attribute "root"
        // before paging.
        query.setAttributes(Stream.of("root").collect(Collectors.toSet()));
        Page<Role> page = roleDao.findAttributes(query, pageable);
        return page;
    }
}
