/*
 * Holds the working state for saving a tenant, namely the save request, the tenant and company
 * entities, their org nodes, package ids, the service relations and admin users to insert, and the
 * merge-company and default-role flags. Every field declared here except companyId carries
 * @JsonIgnore, so only companyId is serialized from this class. Lombok generates the accessors,
 * toString, both constructors and a builder that starts with of().
 */
package com.calnelor.business.tenant.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.api.model.TenantModel;
import com.calnelor.context.AbstractPersistenceContext;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.entity.User;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.apache.commons.collections4.CollectionUtils;

@Setter
@Getter
@SuperBuilder(builderMethodName = "of")
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PersistenceTenantContext extends AbstractPersistenceContext {
    @JsonIgnore
    private TenantModel.Request.Save tenantRequest;
    @JsonIgnore
    protected Long tenantId;
    @JsonIgnore
    private Tenant tenant;
    @JsonIgnore
    private OrgStruct rootOrg;
    private Long companyId;
    @JsonIgnore
    private Company company;
    @JsonIgnore
    private OrgStruct companyOrg;
    @JsonIgnore
    private Set<Long> packageIds;
    @JsonIgnore
    private List<CompanyServiceRel> insertingCompanyServiceRels;
    @JsonIgnore
    private List<TenantServiceRel> insertingTenantServiceRels;
    @JsonIgnore
    private List<User> admins;
    @JsonIgnore
    protected boolean isMergeCompany;
    @JsonIgnore
    private boolean defaultRole;


    /**
     * Merges ids into packageIds and creates the HashSet only on first use. Null or empty input
     * returns early, so packageIds can stay null. Duplicates collapse: adding [1,2] and then [2,3]
     * leaves {1,2,3}.
     */
    public void addPackageIds(Collection<Long> packageIds){
        if(CollectionUtils.isEmpty(packageIds)){
            return;
        }
        if(this.packageIds==null){
            this.packageIds = new HashSet<>();
        }
        this.packageIds.addAll(packageIds);
    }
}
