/*
 * Holds the state of moving one company to another tenant: the old and new tenant, flags for
 * whether service packages, users and roles move, whether to run the move now or only build the
 * SQL, the rows loaded for the move, and a log of (old, new) pairs. Instances come from the of()
 * builder, which defaults the three move flags to false, nowExecute to true, suffix to six random
 * digits and logList to an empty list. toString prints only the fields marked for inclusion plus
 * the parent's.
 */
package com.calnelor.business.company.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantCompanyRel;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.entity.User;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 公司迁移上下文: the company that moves to a new tenant, what moves with it (loaded by
 * PersistenceMoveCompanyService.preProcess), and the log of every changed row.
 */
@Getter
@Setter
@SuperBuilder(builderMethodName = "of")
@NoArgsConstructor
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class PersistenceMoveCompanyContext extends AbstractPersistenceCompanyContext implements MoveCompanyLogContext {

    /**
     * 迁移批次号
     */
    @ToString.Include
    private String batchId;

    /**
     * 目标租户
     */
    @ToString.Include
    private Long newTenantId;

    /**
     * Left out of JSON, so a serialized context carries newTenantId but not this loaded entity.
     */
    @JsonIgnore
    private Tenant newTenant;

    /**
     * 原租户
     */
    @ToString.Include
    private Long oldTenantId;

    /**
     * Left out of JSON, so a serialized context carries oldTenantId but not this loaded entity.
     */
    @JsonIgnore
    private Tenant oldTenant;

    /**
     * 是否迁移公司服务包
     */
    @ToString.Include
    @Builder.Default
    private Boolean isMoveCompanyServicePackage = Boolean.FALSE;

    /**
     * 是否迁移用户
     */
    @ToString.Include
    @Builder.Default
    private Boolean isMoveUser = Boolean.FALSE;

    /**
     * 是否迁移角色
     */
    @ToString.Include
    @Builder.Default
    private Boolean isMoveRole = Boolean.FALSE;

    /**
     * 是否立即执行迁移；否则只生成迁移脚本 (sqlContent)
     */
    @ToString.Include
    @Builder.Default
    private Boolean nowExecute = Boolean.TRUE;

    /**
     * 迁移角色名称、代码的后缀
     */
    @Builder.Default
    private String suffix = RandomStringUtils.randomNumeric(6);

    /**
     * 迁移脚本
     */
    private List<String> sqlContent;

    /**
     * 公司对应的组织
     */
    private OrgStruct orgStruct;

    /**
     * 目标租户根组织
     */
    private OrgStruct targetRootOrg;

    private List<OrgStruct> targetRootOrgs;

    /**
     * 公司关联的组织
     */
    private List<OrgStruct> companyOrgStructs;

    /**
     * 原租户下带公司的组织
     */
    private List<OrgStruct> tenantOrgStructs;

    private List<TenantCompanyRel> tenantCompanyRels;

    private List<CompanyServiceRel> companyServiceRels;

    private List<TenantServiceRel> tenantServiceRels;

    private List<TenantServiceRel> delTenantServiceRels;

    private List<User> users;

    private List<OrgUserRel> orgUserRels;

    /**
     * 目标租户根组织下的用户绑定到迁移组织的关系
     */
    private List<OrgUserRel> bindOrgByTargetRootUser;

    private List<Role> roles;

    private List<RoleUserRel> roleUserRels;

    private List<RoleUserRel> delRoleUserRels;

    /**
     * 迁移日志 (旧值, 新值)
     */
    @Builder.Default
    private List<Pair<?, ?>> logList = new ArrayList<>();

    /**
     * A null pair is ignored instead of being stored.
     */
    @Override
    public void addMoveLog(Pair<?, ?> log) {
        if (log == null) {
            return;
        }
        // Created on demand, because setLogList(null) can leave the list null even when the
        // builder set a default.
        if (this.logList == null) {
            this.logList = new ArrayList<>();
        }
        this.logList.add(log);
    }

    /**
     * A null or empty list is a no-op; otherwise the pairs are appended in their order.
     */
    @Override
    public void addMoveLogs(List<Pair<?, ?>> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        // Created on demand for the same reason as in addMoveLog.
        if (this.logList == null) {
            this.logList = new ArrayList<>();
        }
        this.logList.addAll(logs);
    }
}
