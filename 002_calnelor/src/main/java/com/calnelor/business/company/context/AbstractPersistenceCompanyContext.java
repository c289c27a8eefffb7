/*
 * Abstract persisted context that adds a tenant id and entity and a company id and entity to the
 * shared persistence context. Jackson skips all four fields, and Lombok generates the accessors,
 * the constructors and a builder that subclasses can extend.
 */
package com.calnelor.business.company.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.context.AbstractPersistenceContext;
import com.calnelor.entity.Company;
import com.calnelor.entity.Tenant;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 持久化公司上下文对象
 * @see Tenant
 * @see Company
 */
@NoArgsConstructor
@Getter
@Setter
@SuperBuilder
@ToString(callSuper = false)
@AllArgsConstructor
public abstract class AbstractPersistenceCompanyContext extends AbstractPersistenceContext implements CompanyContext {
    @JsonIgnore
    protected Long tenantId;
    @JsonIgnore
    protected Tenant tenant;

    @JsonIgnore
    private Long companyId;
    @JsonIgnore
    private Company company;
}
