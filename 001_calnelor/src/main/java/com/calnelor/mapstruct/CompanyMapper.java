/*
 * A MapStruct mapper for Company with two operations. copy creates a new instance, and
 * updateCompany writes a source's properties onto an existing target. Each operation has its own
 * ignore list, so the set of collections it transfers differs between them.
 */
package com.calnelor.mapstruct;

import com.calnelor.entity.Company;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface CompanyMapper {
    CompanyMapper INSTANCE = Mappers.getMapper(CompanyMapper.class);

    /**
     * copy skips companyNos, orgs, tags, tagRels, tenants and tenantRels, so a fresh copy starts
     * with those at the Company defaults.
     */
    @Mappings({
            @Mapping(target = "companyNos", ignore = true),
            @Mapping(target = "orgs", ignore = true),
            @Mapping(target = "tagRels", ignore = true),
            @Mapping(target = "tags", ignore = true),
            @Mapping(target = "tenantRels", ignore = true),
            @Mapping(target = "tenants", ignore = true)
    })
    public Company copy(Company source);

    /**
     * updateCompany skips orgs, companyNos, hostTenant and tenantRels, so the target keeps its own
     * values for those. Unlike copy, it does transfer tags, tagRels and tenants.
     */
    @Mappings({
            @Mapping(target = "orgs", ignore = true),
            @Mapping(target = "companyNos", ignore = true),
            @Mapping(target = "hostTenant", ignore = true),
            @Mapping(target = "tenantRels", ignore = true)
    })
    void updateCompany(Company source, @MappingTarget Company target);
}
