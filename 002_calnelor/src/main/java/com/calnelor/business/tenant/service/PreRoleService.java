/*
 * Lists, checks, creates and deletes preset roles and their service-package links, using
 * RoleService for the role rows and the DAOs for the links. createPreRole checks the requested
 * resource sets against the chosen packages before anything is written, then saves the role and
 * one active link per package in a single transaction. isVisiable, and the role-code lookup built
 * on it, compares a tenant's package ids with a role's active links. The list and detail queries
 * fetch roles, links and resource sets in batches and join them in memory by role id and package
 * id.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleServicePackageModel;
import com.calnelor.api.model.RoleUserRelModel;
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
import com.calnelor.entity.RoleUserRel;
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
 * Manages preset roles: roles of type PRE stored under tenant PRE_TENANT_ID and linked to service
 * packages through RoleServicePackage rows.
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
   * Tenant id that createPreRole writes onto every new role, and under which
   * queryCountPreRoleByTenantIdAndRoleIdOrRoleCode resolves a role code.
   */
  public static final Long PRE_TENANT_ID = -1L;

  public PreRoleService(RoleDao roleDao, UserDao userDao,
                        RoleUserRelDao roleUserRelDao,
                        ResourcesetService resourcesetService,
                        RoleServicePackageDao roleServicePackageRelDao,
                        ServiceResourcesetRelDao serviceResourcesetRelDao,
                        RoleService roleService, TenantServiceRelDao tenantServiceRelDao) {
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
   * Returns true only when every package the role links to with status 1 is also one of the
   * tenant's packages. For example, tenant packages {1,2,3} with role packages {2,3} give true,
   * while role packages {2,4} give false. A tenant with no packages, or a role with no active
   * links, throws instead of returning false.
   */
  public boolean isVisiable(Long tenantId, Long roleId) {
    List<Long> tenantPackageIds = tenantServiceRelDao.findPackageIdsByTenantId(tenantId);
    if (CollectionUtils.isEmpty(tenantPackageIds)) {
      throw new IllegalArgumentException("该租户无产品服务包");
    }
    List<RoleServicePackage> roleServicePackages = roleServicePackageRelDao.findAttributes(
        RoleServicePackageModel.Request.Query.builder()
            .roleId(roleId).attributes(Stream.of("servicePackageId").collect(Collectors.toSet()))
            .status(1)
            .build(), Sort.unsorted());
    if (CollectionUtils.isEmpty(roleServicePackages)) {
      throw new IllegalArgumentException("该角色下无产品服务包");
    }
    // Collecting into a set makes several link rows for the same package count once in the
    // containment check.
    Set<Long> totalRolePackageIds = roleServicePackages.stream()
        .map(RoleServicePackage::getServicePackageId).collect(Collectors.toSet());
    return CollectionUtils.containsAll(tenantPackageIds, totalRolePackageIds);
  }

  /**
   * Looks the code up among roles under PRE_TENANT_ID, then returns the boolean visibility result
   * of isVisiable, not a count.
   */
  public boolean queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(Long tenantId, String roleCode) {
    Long roleId = roleDao.findIdByTenantIdAndCode(PRE_TENANT_ID, roleCode);
    return isVisiable(tenantId, roleId);
  }

  /**
   * Pages the roles first and then loads the package links for every role on the page in one
   * batched query. The links are grouped by role id, so each DTO gets only its own role's
   * packages. The returned page keeps the role query's total, so paging counts roles rather than
   * link rows.
   */
  public Page<PreRoleDTO> queryPreRoleListByAdmin(RoleModel.Request.Query query, Pageable pageable) {
    if (Objects.isNull(query)) {
      throw new IllegalArgumentException("无效查询参数");
    }
    // These setters change the caller's query object, so any type the caller passed is replaced by
    // PRE.
    query.setType(RoleTypeEnum.PRE.value());
    query.setGroupByRole(Boolean.TRUE);
    Page<Role> roles = roleDao.findAttributes(query, pageable);

    // An empty page throws IllegalArgumentException rather than being returned as an empty result.
    if (roles == null || roles.isEmpty()) {
      throw new IllegalArgumentException("未查询到预置角色");
    }

    Set<Long> roleIds = roles.stream().map(Role::getId).filter(Objects::nonNull)
        .collect(Collectors.toSet());
    if (roleIds.isEmpty()) {
      throw new IllegalArgumentException("未查询到预置角色");
    }

    List<RoleServicePackage> roleServicePackages = roleServicePackageRelDao.findAttributes(
        RoleServicePackageModel.Request.Query.builder().roleIds(roleIds)
            .attributes(
                Stream.of("roleId", "servicePackage", "appName").collect(Collectors.toSet()))
            .build(), Sort.unsorted());
    List<ServicePackage> servicePackages = roleServicePackages.stream()
        .map(RoleServicePackage::getServicePackage).collect(Collectors.toList());

    // This throws only when the page's roles have no link rows at all. When some roles do have
    // links, the roles without any fall through to an empty package list below.
    if (CollectionUtils.isEmpty(servicePackages)) {
      throw new IllegalArgumentException("该角色下无产品服务包");
    }

    Map<Long, List<RoleServicePackage>> roleServiceMap = roleServicePackages.stream()
        .collect(Collectors.groupingBy(RoleServicePackage::getRoleId));

    List<PreRoleDTO> preRoleList = roles.stream().map(role -> {
      PreRoleDTO preRoleDTO = new PreRoleDTO();
      BeanUtils.copyProperties(role, preRoleDTO);

      List<RoleServicePackage> specificRoleServicePackages = roleServiceMap.get(role.getId());
      List<ServicePackageDto> servicePackageDtos;

      if (specificRoleServicePackages != null && !specificRoleServicePackages.isEmpty()) {
        servicePackageDtos = specificRoleServicePackages.stream()
            .map(RoleServicePackage::getServicePackage)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
      } else {
        servicePackageDtos = Collections.emptyList();
      }
      // appName is the first non-blank app name among the role's packages, in link order, or null.
      // For example, packages with app names "", null and "crm" give "crm".
      preRoleDTO.setAppName(servicePackageDtos.stream()
          .map(ServicePackageDto::getAppName)
          .filter(StringUtils::isNotBlank)
          .findFirst()
          .orElse(null));
      preRoleDTO.setServicePackageDtos(servicePackageDtos);

      return preRoleDTO;
    }).collect(Collectors.toList());
    return new PageImpl<>(preRoleList, pageable, roles.getTotalElements());
  }

  /**
   * Validation runs before any write: the bound resource sets must be non-empty, and each must
   * belong to one of the selected packages. The role is then saved through RoleService, and one
   * status-1 link per package id is saved with the caller as creator. Any exception rolls back the
   * whole transaction, so a failure on a later link also undoes the role. A package id listed
   * twice gets two link rows.
   */
  @Transactional(rollbackFor = Exception.class)
  public Role createPreRole(RoleModel.Request.Save model, Long userId) {
    if (!Objects.isNull(model.getBindResourceSets()) && !CollectionUtils
        .isEmpty(model.getBindResourceSets().getResourcesetIds())) {
      if (!checkServicePackageAndSetId(model.getServicePackageIds(),
          model.getBindResourceSets().getResourcesetIds())) {
        throw new IllegalArgumentException("所选择的功能集不属于所选产品服务包");
      }
    } else {
      throw new IllegalArgumentException("所选择的功能集不能为空");
    }
    // Type and tenant are forced onto the model just before create, so values sent by the caller
    // are ignored.
    model.setType(RoleTypeEnum.PRE.value());
    model.setTenantId(PRE_TENANT_ID);
    Role role = roleService.create(model);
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
   * Loads every resource set attached to the given packages and returns whether the requested ids
   * form a subset of them. For example, packages exposing {10,11,12} accept [10,12] but reject
   * [10,13]. Empty package ids, packages with no resource sets, or empty requested ids throw
   * instead of returning false.
   */
  private boolean checkServicePackageAndSetId(List<Long> packageIds, List<Long> resourcesetIds) {
    if (CollectionUtils.isEmpty(packageIds)) {
      throw new IllegalArgumentException("产品服务包不能为空");
    }
    List<Long> existResourcesetIds = serviceResourcesetRelDao
        .findResourcesetIdsByServicePackageIds(packageIds);
    if(CollectionUtils.isEmpty(existResourcesetIds)) {
      throw new IllegalArgumentException("该资源包下功能集为空");
    }
    if(CollectionUtils.isEmpty(resourcesetIds)) {
      throw new IllegalArgumentException("功能集不能为空");
    }
    return new HashSet<>(existResourcesetIds).containsAll(resourcesetIds);
  }

  /**
   * Accepts only an existing role of type PRE with no bound users. It then deletes the role
   * through RoleService and afterwards its package links, all in one transaction, so a failure in
   * either step undoes both.
   */
  @Transactional(rollbackFor = Exception.class)
  public void delete(Long roleId) {
    Role role = roleService.findById(roleId);
    if (role == null || !Objects.equals(RoleTypeEnum.PRE.value(), role.getType())) {
      throw new IllegalArgumentException("只能删除预置角色");
    }
    long userCount = roleUserRelDao.countByRoleId(roleId);
    if (userCount > 0) {
      throw new IllegalArgumentException(
          "已经关联用户的角色" + "(" + roleId + ")" + "不能删除");
    }
    roleService.commonDeleteRole(roleId);
    roleServicePackageRelDao.deleteByRoleId(roleId);
  }

  public List<Long> checkUser(List<Long> userId, Long tenantId) {
    return userDao.checkUser(userId, tenantId);
  }

  /**
   * The caller supplies both the acceptance test and the error. The loaded role is passed to
   * function, and when that returns false the caller's throwable is thrown and the status stays
   * unchanged.
   */
  public void updatePreRoleStatus(Long roleId, Integer status,
                                   Function<Role,Boolean> function,
                                   Throwable throwable) throws Throwable {
      Role role = roleService.findById(roleId);
      Boolean res = function.apply(role);
      if(!res) {
          throw throwable;
      }
      roleService.updateStatus(roleId, status);
  }

  /**
   * Uses the role the caller already loaded and adds, for each linked package, the package entity
   * with its resource sets. A role with no links returns a DTO holding only the role info.
   */
  public PreRoleDetailDTO queryPreRoleInfo(Long roleId, Role role) {

    PreRoleDetailDTO preRoleDetailDTO = new PreRoleDetailDTO();
    preRoleDetailDTO.setRoleInfo(role);
    // 查询roleServicePackage
    List<RoleServicePackage> roleServicePackages = roleServicePackageRelDao.findAttributes(
        RoleServicePackageModel.Request.Query.builder()
            .roleId(roleId)
            .attributes(Stream.of("servicePackageId", "servicePackage").collect(Collectors.toSet()))
            .build(), Sort.unsorted());
    if (CollectionUtils.isEmpty(roleServicePackages)) {
      return preRoleDetailDTO;
    }
    // toMap throws IllegalStateException if the role links the same package id twice.
    Map<Long, ServicePackage> servicePackageDtoMap = roleServicePackages.stream()
        .collect(Collectors.toMap(RoleServicePackage::getServicePackageId,
            RoleServicePackage::getServicePackage));

    // 根据ServicePackageIds查询resourceset
    List<Resourceset> resourcesets = resourcesetService.listByServicePackageIds(
        servicePackageDtoMap.keySet());
    // Entries are built from the grouped resource sets, not from the package map, so a package
    // with no resource sets is left out. Order follows the grouping map's keys, not link order.
    Map<Long, List<Resourceset>> map = resourcesets.stream()
        .collect(Collectors.groupingBy(Resourceset::getPackageId));
    List<PreRoleDetailDTO.ServicePackageInfo> servicePackageInfos = map.keySet().stream()
        .map(key -> new PreRoleDetailDTO.ServicePackageInfo(servicePackageDtoMap.get(key),
            map.get(key)))
        .collect(Collectors.toList());
    preRoleDetailDTO.setServicePackageInfo(servicePackageInfos);
    return preRoleDetailDTO;

  }

  /**
   * 获取用户预置角色
   *
   * @param tenantId 租户id
   * @param userId   用户id
   * @param binded   true：获取已绑定预置角色， false：获取未绑定预置角色 null：按false处理
   * @return 预置角色id列表，tenantId或userId为空时返回空列表
   */
  public List<Long> queryUserPreRole(Long tenantId, Long userId, Boolean binded) {

    //binded为空默认为false
    binded = Objects.isNull(binded) ? Boolean.FALSE : binded;

    if (Objects.isNull(userId) || Objects.isNull(tenantId)) {
      return Collections.emptyList();
    }

    // Fetches only the roleId of every role the user holds, whatever the tenant; tenantId and
    // binded are just passed on to roleDao.queryUserPreRole together with these ids.
    List<RoleUserRel> roleUserRels = roleUserRelDao
        .findAttributes(RoleUserRelModel.Request.Query.builder()
                .userId(userId).attributes(Stream.of("roleId").collect(Collectors.toSet())).build(),
            Sort.unsorted());

    List<Long> roleIds;
    if (CollectionUtils.isNotEmpty(roleUserRels)) {
      roleIds = roleUserRels.stream().map(RoleUserRel::getRoleId)
          .collect(Collectors.toList());
    } else {
      // When the user holds no roles, an empty list rather than null is passed to the DAO.
      roleIds = Collections.emptyList();
    }

    return roleDao.queryUserPreRole(tenantId, binded, roleIds);

  }

  /**
   * Replaces any attribute selection on the caller's query with just "root" before paging. Unlike
   * queryPreRoleListByAdmin, it leaves the role type filter as given.
   */
  public Page<Role> currentPage(RoleModel.Request.Query query, Pageable pageable) {
    query.setAttributes(Stream.of("root").collect(Collectors.toSet()));
    Page<Role> page = roleDao.findAttributes(query, pageable);
    return page;
  }
}
