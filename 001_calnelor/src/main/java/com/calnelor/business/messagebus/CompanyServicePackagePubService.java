/*
 * Declares two steps of company service-package messaging: building message models from lookup
 * maps and relations, then sending them with a tenant model under a code.
 */
package com.calnelor.business.messagebus;

import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ServicePackage;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CompanyServicePackagePubService {

    void sendMessage(String code, CompanyServiceRelModel.Response.TenantModel tenantModel, List<CompanyServiceRelModel.Response.CompanyServiceModel> companyServiceModels);

    /**
     * The returned list has the element type that sendMessage accepts, so this output can be
     * passed straight to it.
     */
    List<CompanyServiceRelModel.Response.CompanyServiceModel> buildCompanyServiceMessage(Map<Long, ServicePackage> servicePackages, Map<Long, Company> companyMap,
                                                                                         Set<CompanyServiceRel> cRels, String reCode);
}
