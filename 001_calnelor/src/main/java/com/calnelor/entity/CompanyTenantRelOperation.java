/*
 * Persists an invitation to relate a company to another tenant, with its columns inherited from
 * CompanyTenantRelOperationDto and a lazy, read-only company association hidden from JSON.
 */
package com.calnelor.entity;

import com.calnelor.domain.company.CompanyTenantRelOperationDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

/**
 * 公司-租户关联操作: an invitation to relate a company to another tenant.
 */
@Getter
@Setter
@Entity
@Table(name = "bss_company_tenant_rel_operation")
public class CompanyTenantRelOperation extends CompanyTenantRelOperationDto {
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id", insertable = false, updatable = false)
    private Company company;
}
