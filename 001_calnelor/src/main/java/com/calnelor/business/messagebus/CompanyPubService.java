/*
 * Declares publishing of a Company alone, and of a Company-Tenant relation message tagged by a
 * code.
 */
package com.calnelor.business.messagebus;

import com.calnelor.entity.Company;
import com.calnelor.entity.Tenant;

public interface CompanyPubService {
    void pub(Company entity);

    void sendTenantCompanyRelMsg(String code, Company entity, Tenant tenant);
}
