/*
 * Holds the tenant and company, each as an id plus an entity, for a persistence context, and
 * serves the company pair through CompanyContext. Ids and entities are set separately, so nothing
 * here keeps them in step. Lombok adds the builder, constructors, toString and field-name
 * constants.
 */
package com.calnelor.business.company.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.context.AbstractPersistenceContext;
import com.calnelor.entity.Company;
import com.calnelor.entity.Tenant;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@FieldNameConstants(asEnum = false)
public abstract class AbstractPersistenceCompanyContext extends AbstractPersistenceContext implements CompanyContext {

  /**
   * 租户
   */
  @JsonIgnore
  protected Long tenantId;

  /**
   * 租户信息
   */
  @JsonIgnore
  protected Tenant tenant;

  /**
   * Private, unlike the tenant fields, so subclasses reach the company only through these
   * accessors.
   */
  @JsonIgnore
  private Long companyId;

  @JsonIgnore
  private Company company;

  /**
   * Marking the setters as well as the fields keeps Jackson from filling these values from JSON.
   */
  @JsonIgnore
  public void setTenantId(Long tenantId) {
    this.tenantId = tenantId;
  }

  @JsonIgnore
  public void setTenant(Tenant tenant) {
    this.tenant = tenant;
  }

  @JsonIgnore
  public void setCompanyId(Long companyId) {
    this.companyId = companyId;
  }

  @JsonIgnore
  public void setCompany(Company company) {
    this.company = company;
  }

  public Long getTenantId() {
    return tenantId;
  }

  public Tenant getTenant() {
    return tenant;
  }

  @Override
  public Long getCompanyId() {
    return this.companyId;
  }

  @Override
  public Company getCompany() {
    return this.company;
  }
}
