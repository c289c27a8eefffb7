/*
 * Carries the state shared by the steps that persist a tenant. This includes the save request, the
 * resolved tenant and company, their organization nodes, package ids, relation rows queued for
 * insert, admin users and two flags. Lombok generates accessors, toString, a no-args constructor,
 * an all-args constructor and a builder started with of(); @SuperBuilder also covers the parent
 * class's fields. Of this class's fields, only companyId is not @JsonIgnore, so it is the only one
 * here that Jackson writes.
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

/**
 * 持久化tenant信息
 */
@Getter
@Setter
@ToString
@SuperBuilder(builderMethodName = "of")
@NoArgsConstructor
@AllArgsConstructor
public class PersistenceTenantContext extends AbstractPersistenceContext {

    @JsonIgnore
    private TenantModel.Request.Save tenantRequest;// 租户保存信息

    /**
     * Protected rather than private, so subclasses can read it directly.
     */
    @JsonIgnore
    protected Long tenantId;// 租户id

    @JsonIgnore
    private Tenant tenant;// 租户对象

    @JsonIgnore
    private OrgStruct rootOrg;// 租户根组织节点

    private Long companyId;// 公司id

    @JsonIgnore
    private Company company;// 公司对象

    @JsonIgnore
    private OrgStruct companyOrg;// 租户关联的公司关联的组织节点

    @JsonIgnore
    private Set<Long> packageIds;// 服务包id

    @JsonIgnore
    private List<CompanyServiceRel> insertingCompanyServiceRels;// 公司-服务包 关联关系（需要保存的）

    @JsonIgnore
    private List<TenantServiceRel> insertingTenantServiceRels;// 租户-服务包 关联关系（需要保存的）

    @JsonIgnore
    private List<User> admins;// 租户管理员

    /**
     * For a boolean named with an is prefix, Lombok generates isMergeCompany() and
     * setMergeCompany().
     */
    @JsonIgnore
    protected boolean isMergeCompany;// 是否合并公司

    @JsonIgnore
    private boolean defaultRole;// 是否配置默认角色

    /**
     * 添加服务包id
     *
     * @param packageIds 包id
     */
    public void addPackageIds(Collection<Long> packageIds) {
        // Null or empty input is ignored. The set is created on first use, because the builder and
        // no-args constructor leave it null. Being a HashSet, it merges repeats across calls:
        // adding [1, 2] and then [2, 3] gives {1, 2, 3}.
        if (CollectionUtils.isEmpty(packageIds)) {
            return;
        }
        if (this.packageIds == null) {
            this.packageIds = new HashSet<>();

        }
        this.packageIds.addAll(packageIds);
    }
}
