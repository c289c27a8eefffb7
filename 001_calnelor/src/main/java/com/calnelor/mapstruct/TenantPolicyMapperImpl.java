/*
 * Copies a TenantPolicy field by field: a null source gives null, otherwise a new TenantPolicy
 * receives each value exactly as the source's getter returns it.
 */
package com.calnelor.mapstruct;

import com.calnelor.entity.TenantPolicy;

public class TenantPolicyMapperImpl implements TenantPolicyMapper {
  @Override
  public TenantPolicy copy(TenantPolicy source) {
    if (source == null) {
      return null;
    }

    TenantPolicy tenantPolicy = new TenantPolicy();

    tenantPolicy.setId(source.getId());
    tenantPolicy.setTenantId(source.getTenantId());
    tenantPolicy.setName(source.getName());
    tenantPolicy.setPolicy(source.getPolicy());
    tenantPolicy.setCreaterId(source.getCreaterId());
    tenantPolicy.setCreaterName(source.getCreaterName());
    tenantPolicy.setCreateTime(source.getCreateTime());
    tenantPolicy.setUpdaterId(source.getUpdaterId());
    tenantPolicy.setUpdaterName(source.getUpdaterName());
    tenantPolicy.setUpdateTime(source.getUpdateTime());
    tenantPolicy.setTenantName(source.getTenantName());
    tenantPolicy.setTenantCode(source.getTenantCode());
    // The tenant is set from the getter's result directly, with no new instance built here, so the
    // copy and the source refer to the same tenant value.
    tenantPolicy.setTenant(source.getTenant());

    return tenantPolicy;
  }
}
