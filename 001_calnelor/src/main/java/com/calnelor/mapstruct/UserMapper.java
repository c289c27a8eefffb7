/*
 * Declares MapStruct copies of a User: copy maps properties straight across, while copyForPub
 * leaves out account, filterParentIdSet, tenant and the three relation lists named below.
 */
package com.calnelor.mapstruct;

import com.calnelor.entity.User;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface UserMapper {

  public UserMapper INSTANCE = Mappers.getMapper(UserMapper.class);

  User copy(User user);

  /**
   * Ignored targets are simply not set on the result, so they keep whatever a newly constructed
   * User holds.
   */
  @Mappings(value = {
      @Mapping(target = "account", ignore = true),
      @Mapping(target = "filterParentIdSet", ignore = true),
      @Mapping(target = "tenant", ignore = true),
      @Mapping(target = "roleUserRels", ignore = true),
      @Mapping(target = "orgUserRels", ignore = true),
      @Mapping(target = "orgVirtualNodeUserRels", ignore = true),
  })
  User copyForPub(User user);
}
