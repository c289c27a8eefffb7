/*
 * A MapStruct mapper whose copy builds a new OrgStruct from a source. It leaves orgCompanyNos,
 * orgUserRels, packages and roleOrgRels unset and transfers the other mapped properties. INSTANCE
 * holds the generated implementation.
 */
package com.calnelor.mapstruct;

import com.calnelor.entity.OrgStruct;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface OrgStructMapper {
    OrgStructMapper INSTANCE = Mappers.getMapper(OrgStructMapper.class);

    @Mappings({
            @Mapping(target = "orgCompanyNos", ignore = true),
            @Mapping(target = "orgUserRels", ignore = true),
            @Mapping(target = "packages", ignore = true),
            @Mapping(target = "roleOrgRels", ignore = true)
    })
    OrgStruct copy(OrgStruct source);
}
