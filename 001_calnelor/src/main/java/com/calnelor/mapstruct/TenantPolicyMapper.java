/*
 * Declares a MapStruct mapper that copies a TenantPolicy, with a shared instance obtained from
 * MapStruct's factory.
 */
package com.calnelor.mapstruct;

import com.calnelor.entity.TenantPolicy;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TenantPolicyMapper {

  public TenantPolicyMapper INSTANCE = Mappers.getMapper(TenantPolicyMapper.class);

  TenantPolicy copy(TenantPolicy tenantPolicy);
}
