/*
 * Read-only view of the company a context is bound to, by id and entity.
 */
package com.calnelor.business.company.context;

import com.calnelor.entity.Company;

public interface CompanyContext {
  Long getCompanyId();

  Company getCompany();
}
