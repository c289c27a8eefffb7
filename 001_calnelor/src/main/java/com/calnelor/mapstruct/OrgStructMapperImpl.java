/*
 * Builds a shallow copy of an OrgStruct, property by property. Collection properties (children,
 * companyNos, extensions, parentOrgs, descendants, ancestors, orgUsers) get new ArrayList or
 * LinkedHashSet containers that hold the same element objects. Other values are passed through as
 * returned. The parent link is the one exception: it is copied by calling copy recursively, so the
 * whole ancestor chain is duplicated while children stay shared. Related switch map entries are
 * merged into whatever map the new object already exposes.
 */
package com.calnelor.mapstruct;

import com.calnelor.domain.company.Switch;
import com.calnelor.domain.org.OrgExtensionDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.OrgStruct;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrgStructMapperImpl implements OrgStructMapper {
  @Override
  public OrgStruct copy(OrgStruct source) {
    // A null source gives null; this is also what ends the parent recursion once the topmost node
    // is reached.
    if (source == null) {
      return null;
    }

    OrgStruct orgStruct = new OrgStruct();

    orgStruct.setId(source.getId());
    orgStruct.setParentIds(source.getParentIds());
    // Recursion walks up the parent chain: copying C whose parent is B whose parent is A creates
    // three new OrgStructs, the last call being copy(null) returning null.
    orgStruct.setParent(copy(source.getParent()));
    List<OrgStruct> list = source.getChildren();
    if (list != null) {
      // The new list has its own membership but holds the source's child objects, which are not
      // copied; their own parent links still point to the source's nodes.
      orgStruct.setChildren(new ArrayList<OrgStruct>(list));
    }
    orgStruct.setSign(source.getSign());
    orgStruct.setTransmission(source.getTransmission());
    orgStruct.setOrgCode(source.getOrgCode());
    orgStruct.setOrgName(source.getOrgName());
    orgStruct.setTenantId(source.getTenantId());
    orgStruct.setCompanyId(source.getCompanyId());
    orgStruct.setOrgType(source.getOrgType());
    orgStruct.setTaxNum(source.getTaxNum());
    orgStruct.setCompanyCode(source.getCompanyCode());
    orgStruct.setCompanyName(source.getCompanyName());
    orgStruct.setThisIsHost(source.getThisIsHost());
    orgStruct.setOrgDesc(source.getOrgDesc());
    orgStruct.setOrgBizType(source.getOrgBizType());
    orgStruct.setTenantName(source.getTenantName());
    orgStruct.setTenantCode(source.getTenantCode());
    orgStruct.setParentName(source.getParentName());
    orgStruct.setParentCode(source.getParentCode());
    // Passed through without building a new container, unlike the collections around it.
    orgStruct.setRelatedSwitches(source.getRelatedSwitches());
    orgStruct.setStatus(source.getStatus());
    orgStruct.setAuditStatus(source.getAuditStatus());
    orgStruct.setEnabledTime(source.getEnabledTime());
    orgStruct.setDisabledTime(source.getDisabledTime());
    orgStruct.setCreateTime(source.getCreateTime());
    orgStruct.setCreaterId(source.getCreaterId());
    orgStruct.setCreaterName(source.getCreaterName());
    orgStruct.setUpdaterId(source.getUpdaterId());
    orgStruct.setUpdaterName(source.getUpdaterName());
    orgStruct.setUpdateTime(source.getUpdateTime());
    orgStruct.setUserCount(source.getUserCount());
    orgStruct.setChildrenCount(source.getChildrenCount());
    orgStruct.setUserBound(source.getUserBound());
    // Null collections are skipped, so the copy keeps the new OrgStruct's default for that
    // property instead of receiving null.
    Set<String> set = source.getCompanyNos();
    if (set != null) {
      orgStruct.setCompanyNos(new LinkedHashSet<String>(set));
    }
    Set<OrgExtensionDto> set1 = source.getExtensions();
    if (set1 != null) {
      orgStruct.setExtensions(new LinkedHashSet<OrgExtensionDto>(set1));
    }
    List<OrgStruct> list1 = source.getParentOrgs();
    if (list1 != null) {
      orgStruct.setParentOrgs(new ArrayList<OrgStruct>(list1));
    }
    List<OrgStruct> list2 = source.getDescendants();
    if (list2 != null) {
      orgStruct.setDescendants(new ArrayList<OrgStruct>(list2));
    }
    List<OrgStruct> list3 = source.getAncestors();
    if (list3 != null) {
      orgStruct.setAncestors(new ArrayList<OrgStruct>(list3));
    }
    orgStruct.setOrgTypeCode(source.getOrgTypeCode());
    orgStruct.setOrgTypeName(source.getOrgTypeName());
    orgStruct.setIsOrgAdmin(source.getIsOrgAdmin());
    orgStruct.setChecked(source.getChecked());
    List<UserDto> list4 = source.getOrgUsers();
    if (list4 != null) {
      orgStruct.setOrgUsers(new ArrayList<UserDto>(list4));
    }
    orgStruct.setOrgId(source.getOrgId());
    orgStruct.setParentId(source.getParentId());
    orgStruct.setCompany(source.getCompany());
    orgStruct.setTenant(source.getTenant());
    orgStruct.setOrgStructType(source.getOrgStructType());
    // Entries are merged only when the freshly built OrgStruct already returns a non-null map; if
    // it returns null, the source's switch entries are not carried over at all.
    if (orgStruct.getRelatedSwitchesMap() != null) {
      Map<Switch, Boolean> map = source.getRelatedSwitchesMap();
      if (map != null) {
        orgStruct.getRelatedSwitchesMap().putAll(map);
      }
    }

    return orgStruct;
  }
}
