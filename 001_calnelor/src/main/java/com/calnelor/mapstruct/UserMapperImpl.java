/*
 * Makes two shallow copies of a User. copy sets every property it reads from the source.
 * copyForPub does the same except that account, filterParentIdSet, tenant and the role, org and
 * virtual-node relation lists are never set, matching the ignores declared on UserMapper.
 * Collections and maps are rebuilt as new LinkedHashSet, ArrayList or LinkedHashMap containers
 * holding the same element objects, so adding or removing entries in a copy leaves the source
 * alone while edits to the elements show in both. The two methods share no state.
 */
package com.calnelor.mapstruct;

import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.OrgVirtualNodeUserRel;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The two method bodies follow the same sequence; copyForPub is copy minus the six UserMapper
 * ignores. A property added to User needs a matching line in copy, and in copyForPub only if it is
 * not meant to be ignored.
 */
public class UserMapperImpl implements UserMapper {
  /**
   * Copies every property it reads; the result shares element objects with the source but owns its
   * collection and map containers.
   */
  @Override
  public User copy(User source) {
    // A null source gives null rather than an empty User, so callers must handle a null result.
    if (source == null) {
      return null;
    }

    User user = new User();

    // The pattern used for every set: a non-null source set becomes a new LinkedHashSet in the
    // source's iteration order. A null source set means the setter is not called. For example,
    // orgs {A, B} copied and then B removed from the copy still leaves both in the source, but
    // changing A's fields changes it in both.
    Set<OrgStruct> set = source.getOrgs();
    if (set != null) {
      user.setOrgs(new LinkedHashSet<OrgStruct>(set));
    }
    Set<OrgStruct> set1 = source.getHostCompanies();
    if (set1 != null) {
      user.setHostCompanies(new LinkedHashSet<OrgStruct>(set1));
    }
    Set<String> set2 = source.getFilteringOrgCodes();
    if (set2 != null) {
      user.setFilteringOrgCodes(new LinkedHashSet<String>(set2));
    }
    Set<String> set3 = source.getTaxNums();
    if (set3 != null) {
      user.setTaxNums(new LinkedHashSet<String>(set3));
    }
    user.setOperaterName(source.getOperaterName());
    // Only the outer map is new; each Set<Role> value is the source's own set, so adding a Role to
    // a set taken from the copy's map also adds it in the source.
    Map<Integer, Set<Role>> map = source.getRoleMaps();
    if (map != null) {
      user.setRoleMaps(new LinkedHashMap<Integer, Set<Role>>(map));
    }
    // Both the username and userName accessors are copied, each independently from its own getter.
    user.setUsername(source.getUsername());
    user.setUserName(source.getUserName());
    user.setId(source.getId());
    user.setLoginId(source.getLoginId());
    user.setTenantId(source.getTenantId());
    user.setTenantCode(source.getTenantCode());
    user.setTenantName(source.getTenantName());
    user.setAccountId(source.getAccountId());
    user.setMobile(source.getMobile());
    user.setEmail(source.getEmail());
    user.setUserCode(source.getUserCode());
    // The tenant ID set is duplicated the same way; the Long elements are immutable, so this copy
    // is fully independent of the source.
    Set<Long> set4 = source.getTenantIds();
    if (set4 != null) {
      user.setTenantIds(new LinkedHashSet<Long>(set4));
    }
    Set<Role> set5 = source.getRoles();
    if (set5 != null) {
      user.setRoles(new LinkedHashSet<Role>(set5));
    }
    Set<String> set6 = source.getResourceCodes();
    if (set6 != null) {
      user.setResourceCodes(new LinkedHashSet<String>(set6));
    }
    // Modules are passed through without a new container, so whatever modules holds is shared with
    // the source.
    user.setModules(source.getModules());
    user.setLoginName(source.getLoginName());
    user.setClientId(source.getClientId());
    user.setToken(source.getToken());
    Set<OrgStruct> set7 = source.getCompanies();
    if (set7 != null) {
      user.setCompanies(new LinkedHashSet<OrgStruct>(set7));
    }
    Set<OrgStruct> set8 = source.getParentOrgs();
    if (set8 != null) {
      user.setParentOrgs(new LinkedHashSet<OrgStruct>(set8));
    }
    Set<OrgStruct> set9 = source.getCurrentOrgs();
    if (set9 != null) {
      user.setCurrentOrgs(new LinkedHashSet<OrgStruct>(set9));
    }
    Set<OrgStruct> set10 = source.getParentCompanies();
    if (set10 != null) {
      user.setParentCompanies(new LinkedHashSet<OrgStruct>(set10));
    }
    Set<OrgStruct> set11 = source.getRelatedCompanies();
    if (set11 != null) {
      user.setRelatedCompanies(new LinkedHashSet<OrgStruct>(set11));
    }
    // The extension attribute object is passed through as returned, not copied.
    user.setBusinessExtensionAttribute(source.getBusinessExtensionAttribute());
    user.setInvoiceType(source.getInvoiceType());
    user.setPrintingEquipment(source.getPrintingEquipment());
    user.setTicketOpeningTerminal(source.getTicketOpeningTerminal());
    user.setUserNumber(source.getUserNumber());
    user.setUserPhone(source.getUserPhone());
    user.setUserSex(source.getUserSex());
    user.setUserEmailAddr(source.getUserEmailAddr());
    user.setUserIdCard(source.getUserIdCard());
    user.setUserPeriodTime(source.getUserPeriodTime());
    user.setUserWorkTel(source.getUserWorkTel());
    user.setActiveStatus(source.getActiveStatus());
    user.setStatus(source.getStatus());
    user.setCreateTime(source.getCreateTime());
    user.setCreaterId(source.getCreaterId());
    user.setCreaterName(source.getCreaterName());
    user.setUpdaterId(source.getUpdaterId());
    user.setUpdaterName(source.getUpdaterName());
    user.setUpdateTime(source.getUpdateTime());
    user.setExpiredDate(source.getExpiredDate());
    user.setContactAddr(source.getContactAddr());
    // Account here, filterParentIdSet next, and tenant and the three relation lists further down
    // are the properties that copyForPub does not set.
    user.setAccount(source.getAccount());
    Set<String> set12 = source.getFilterParentIdSet();
    if (set12 != null) {
      user.setFilterParentIdSet(new LinkedHashSet<String>(set12));
    }
    user.setSourceType(source.getSourceType());
    user.setOrgRelType(source.getOrgRelType());
    user.setIsOrgAdmin(source.getIsOrgAdmin());
    user.setHasFullOrgs(source.getHasFullOrgs());
    user.setIsLastTenantAdmin(source.getIsLastTenantAdmin());
    user.setIsTenantAdmin(source.getIsTenantAdmin());
    user.setAccountUserName(source.getAccountUserName());
    user.setAccountEmail(source.getAccountEmail());
    user.setAccountTelPhone(source.getAccountTelPhone());
    user.setTenant(source.getTenant());
    // Lists are rebuilt as ArrayList, keeping the source's order and any duplicates; the
    // RoleUserRel objects themselves are shared.
    List<RoleUserRel> list = source.getRoleUserRels();
    if (list != null) {
      user.setRoleUserRels(new ArrayList<RoleUserRel>(list));
    }
    List<OrgUserRel> list1 = source.getOrgUserRels();
    if (list1 != null) {
      user.setOrgUserRels(new ArrayList<OrgUserRel>(list1));
    }
    List<OrgVirtualNodeUserRel> list2 = source.getOrgVirtualNodeUserRels();
    if (list2 != null) {
      user.setOrgVirtualNodeUserRels(new ArrayList<OrgVirtualNodeUserRel>(list2));
    }
    // Service package and resource sets follow the same rebuild rule as the earlier sets: new
    // LinkedHashSet, same element objects, skipped when null.
    Set<ServicePackage> set13 = source.getAdminPackages();
    if (set13 != null) {
      user.setAdminPackages(new LinkedHashSet<ServicePackage>(set13));
    }
    Set<ServicePackage> set14 = source.getTenantPackages();
    if (set14 != null) {
      user.setTenantPackages(new LinkedHashSet<ServicePackage>(set14));
    }
    Set<Resource> set15 = source.getRoleResources();
    if (set15 != null) {
      user.setRoleResources(new LinkedHashSet<Resource>(set15));
    }
    Set<Resource> set16 = source.getAdminResources();
    if (set16 != null) {
      user.setAdminResources(new LinkedHashSet<Resource>(set16));
    }
    Set<Resource> set17 = source.getTenantResources();
    if (set17 != null) {
      user.setTenantResources(new LinkedHashSet<Resource>(set17));
    }
    Set<Resource> set18 = source.getFinalResources();
    if (set18 != null) {
      user.setFinalResources(new LinkedHashSet<Resource>(set18));
    }
    // The resource-set ID sets hold Long values, so as with tenantIds the copies do not share
    // mutable state with the source.
    Set<Long> set19 = source.getRoleResourcesetIds();
    if (set19 != null) {
      user.setRoleResourcesetIds(new LinkedHashSet<Long>(set19));
    }
    Set<Long> set20 = source.getAdminResourcesetIds();
    if (set20 != null) {
      user.setAdminResourcesetIds(new LinkedHashSet<Long>(set20));
    }
    List<UserTag> list3 = source.getUserTags();
    if (list3 != null) {
      user.setUserTags(new ArrayList<UserTag>(list3));
    }
    // orgRoles is passed through as returned, so both users refer to the same value.
    user.setOrgRoles(source.getOrgRoles());
    // As with roleMaps, only the outer map is new; each Set<String> value is shared with the
    // source.
    Map<Long, Set<String>> map1 = source.getAppResources();
    if (map1 != null) {
      user.setAppResources(new LinkedHashMap<Long, Set<String>>(map1));
    }
    // The cached dimension is passed through as returned, so the copy starts with the source's
    // cached value instead of an empty one.
    user.setCachedExtraInfoDimension(source.getCachedExtraInfoDimension());

    return user;
  }

  /**
   * Same as copy except that six properties are never set, so on the result they keep a new User's
   * defaults. For example, a source with an account and tenant yields a copy whose getAccount and
   * getTenant return whatever a freshly constructed User holds.
   */
  @Override
  public User copyForPub(User source) {
    // Null in gives null out, just as in copy.
    if (source == null) {
      return null;
    }

    User user = new User();

    // Up to contactAddr the steps match copy line for line, with the same rebuild-or-skip handling
    // of collections.
    Set<OrgStruct> set = source.getOrgs();
    if (set != null) {
      user.setOrgs(new LinkedHashSet<OrgStruct>(set));
    }
    Set<OrgStruct> set1 = source.getHostCompanies();
    if (set1 != null) {
      user.setHostCompanies(new LinkedHashSet<OrgStruct>(set1));
    }
    Set<String> set2 = source.getFilteringOrgCodes();
    if (set2 != null) {
      user.setFilteringOrgCodes(new LinkedHashSet<String>(set2));
    }
    Set<String> set3 = source.getTaxNums();
    if (set3 != null) {
      user.setTaxNums(new LinkedHashSet<String>(set3));
    }
    user.setOperaterName(source.getOperaterName());
    // The Set<Role> values inside roleMaps are shared with the source here too.
    Map<Integer, Set<Role>> map = source.getRoleMaps();
    if (map != null) {
      user.setRoleMaps(new LinkedHashMap<Integer, Set<Role>>(map));
    }
    user.setUsername(source.getUsername());
    user.setUserName(source.getUserName());
    user.setId(source.getId());
    user.setLoginId(source.getLoginId());
    user.setTenantId(source.getTenantId());
    user.setTenantCode(source.getTenantCode());
    user.setTenantName(source.getTenantName());
    user.setAccountId(source.getAccountId());
    user.setMobile(source.getMobile());
    user.setEmail(source.getEmail());
    user.setUserCode(source.getUserCode());
    Set<Long> set4 = source.getTenantIds();
    if (set4 != null) {
      user.setTenantIds(new LinkedHashSet<Long>(set4));
    }
    Set<Role> set5 = source.getRoles();
    if (set5 != null) {
      user.setRoles(new LinkedHashSet<Role>(set5));
    }
    Set<String> set6 = source.getResourceCodes();
    if (set6 != null) {
      user.setResourceCodes(new LinkedHashSet<String>(set6));
    }
    user.setModules(source.getModules());
    user.setLoginName(source.getLoginName());
    user.setClientId(source.getClientId());
    user.setToken(source.getToken());
    Set<OrgStruct> set7 = source.getCompanies();
    if (set7 != null) {
      user.setCompanies(new LinkedHashSet<OrgStruct>(set7));
    }
    Set<OrgStruct> set8 = source.getParentOrgs();
    if (set8 != null) {
      user.setParentOrgs(new LinkedHashSet<OrgStruct>(set8));
    }
    Set<OrgStruct> set9 = source.getCurrentOrgs();
    if (set9 != null) {
      user.setCurrentOrgs(new LinkedHashSet<OrgStruct>(set9));
    }
    Set<OrgStruct> set10 = source.getParentCompanies();
    if (set10 != null) {
      user.setParentCompanies(new LinkedHashSet<OrgStruct>(set10));
    }
    Set<OrgStruct> set11 = source.getRelatedCompanies();
    if (set11 != null) {
      user.setRelatedCompanies(new LinkedHashSet<OrgStruct>(set11));
    }
    user.setBusinessExtensionAttribute(source.getBusinessExtensionAttribute());
    user.setInvoiceType(source.getInvoiceType());
    user.setPrintingEquipment(source.getPrintingEquipment());
    user.setTicketOpeningTerminal(source.getTicketOpeningTerminal());
    user.setUserNumber(source.getUserNumber());
    user.setUserPhone(source.getUserPhone());
    user.setUserSex(source.getUserSex());
    user.setUserEmailAddr(source.getUserEmailAddr());
    user.setUserIdCard(source.getUserIdCard());
    user.setUserPeriodTime(source.getUserPeriodTime());
    user.setUserWorkTel(source.getUserWorkTel());
    user.setActiveStatus(source.getActiveStatus());
    user.setStatus(source.getStatus());
    user.setCreateTime(source.getCreateTime());
    user.setCreaterId(source.getCreaterId());
    user.setCreaterName(source.getCreaterName());
    user.setUpdaterId(source.getUpdaterId());
    user.setUpdaterName(source.getUpdaterName());
    user.setUpdateTime(source.getUpdateTime());
    user.setExpiredDate(source.getExpiredDate());
    // Account and filterParentIdSet are deliberately absent between contactAddr and sourceType.
    user.setContactAddr(source.getContactAddr());
    user.setSourceType(source.getSourceType());
    user.setOrgRelType(source.getOrgRelType());
    user.setIsOrgAdmin(source.getIsOrgAdmin());
    user.setHasFullOrgs(source.getHasFullOrgs());
    user.setIsLastTenantAdmin(source.getIsLastTenantAdmin());
    user.setIsTenantAdmin(source.getIsTenantAdmin());
    user.setAccountUserName(source.getAccountUserName());
    user.setAccountEmail(source.getAccountEmail());
    // Tenant and the role, org and virtual-node relation lists are absent here. Because of that,
    // set12 in this method holds adminPackages, whereas in copy it holds filterParentIdSet.
    user.setAccountTelPhone(source.getAccountTelPhone());
    Set<ServicePackage> set12 = source.getAdminPackages();
    if (set12 != null) {
      user.setAdminPackages(new LinkedHashSet<ServicePackage>(set12));
    }
    Set<ServicePackage> set13 = source.getTenantPackages();
    if (set13 != null) {
      user.setTenantPackages(new LinkedHashSet<ServicePackage>(set13));
    }
    Set<Resource> set14 = source.getRoleResources();
    if (set14 != null) {
      user.setRoleResources(new LinkedHashSet<Resource>(set14));
    }
    Set<Resource> set15 = source.getAdminResources();
    if (set15 != null) {
      user.setAdminResources(new LinkedHashSet<Resource>(set15));
    }
    Set<Resource> set16 = source.getTenantResources();
    if (set16 != null) {
      user.setTenantResources(new LinkedHashSet<Resource>(set16));
    }
    Set<Resource> set17 = source.getFinalResources();
    if (set17 != null) {
      user.setFinalResources(new LinkedHashSet<Resource>(set17));
    }
    Set<Long> set18 = source.getRoleResourcesetIds();
    if (set18 != null) {
      user.setRoleResourcesetIds(new LinkedHashSet<Long>(set18));
    }
    Set<Long> set19 = source.getAdminResourcesetIds();
    if (set19 != null) {
      user.setAdminResourcesetIds(new LinkedHashSet<Long>(set19));
    }
    // Here list is the user tags; in copy the same name holds roleUserRels, since the relation
    // lists are not copied in this method.
    List<UserTag> list = source.getUserTags();
    if (list != null) {
      user.setUserTags(new ArrayList<UserTag>(list));
    }
    user.setOrgRoles(source.getOrgRoles());
    // Only the outer map is new; the Set<String> values are shared with the source, as in copy.
    Map<Long, Set<String>> map1 = source.getAppResources();
    if (map1 != null) {
      user.setAppResources(new LinkedHashMap<Long, Set<String>>(map1));
    }
    // The cached dimension is carried over unchanged, as in copy.
    user.setCachedExtraInfoDimension(source.getCachedExtraInfoDimension());

    return user;
  }
}
