/*
 * Holds the shared options and state for persisting organisation data under a tenant: tenant and
 * parent references, the organisation scope, and flags named for overwriting, merging and reusing
 * role, user, company and admin data. Values are set through the Lombok superbuilder or the
 * generated setters. addOrgIntoOrgScope grows the scope without duplicates. toString reports the
 * flags together with state inherited from AbstractPersistenceContext.
 */
package com.calnelor.business.org.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.context.AbstractPersistenceContext;
import com.calnelor.context.OrgScopeContext;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldNameConstants;
import lombok.experimental.SuperBuilder;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@lombok.Setter
@lombok.Getter
@FieldNameConstants
public abstract class AbstractPersistenceOrgContext extends AbstractPersistenceContext implements OrgScopeContext {

    /**
     * 租户id
     */
    @JsonIgnore
    protected Long tenantId;
    /**
     * 租户信息
     */
    @JsonIgnore
    protected Tenant tenant;
    /**
     * 父级ID
     */
    @JsonIgnore
    protected Long parentId;
    /**
     * 模块
     */
    protected String modules;
    /**
     * 组织范围
     */
    @JsonIgnore
    protected List<OrgStruct> orgScope;
    /**
     * 是否覆盖角色数据
     */
    @Builder.Default
    @JsonIgnore
    protected Boolean isRoleOverwrite = false;
    /**
     * 是否覆盖用户数据
     */
    @Builder.Default
    @JsonIgnore
    protected Boolean isUserOverwrite = false;
    /**
     * 是否合并企业数据
     */
    @Builder.Default
    @JsonIgnore
    protected boolean isMergeCompany = false;
    /**
     * 是否级联更新
     */
    @Builder.Default
    @JsonIgnore
    protected boolean isOrgCascade = false;
    /**
     * 是否附带应用
     */
    @Builder.Default
    protected Boolean withApplication = false;
    /**
     * 允许复用企业数据
     */
    @Builder.Default
    protected boolean allowUseExistCompany = false;
    /**
     * 允许更改租户信息
     */
    @Builder.Default
    protected boolean allowChangeTenant = false;

    /**
     * 企业命名是否唯一
     */
    @Builder.Default
    @JsonIgnore
    protected boolean uniqueCompany = true;
    /**
     * 是否覆盖租户管理数据
     */
    @Builder.Default
    @JsonIgnore
    protected boolean isTenantAdminOverwrite = false;
    /**
     * 是否覆盖企业管理用户
     */
    @Builder.Default
    @JsonIgnore
    protected Boolean isOrgAdminOverwrite = false;
    /**
     * 企业管理用户限制
     */
    @Builder.Default
    @JsonIgnore
    protected int orgAdminLimit = 1;
    /**
     * 不更新的关系字段
     */
    @JsonIgnore
    protected Set<String> updateIgnoreProperties;

    /**
     * 增加一个组织进入组织范围（去重）
     */
    public void addOrgIntoOrgScope(OrgStruct org) {
        // A null scope is replaced by a new one-element list, so callers need not initialise
        // orgScope before the first add.
        if (orgScope == null) {
            orgScope = Stream.of(org).collect(Collectors.toList());
        } else {
            // Appending before deduplicating keeps the existing order and drops the new org when
            // equals matches one already present; e.g. [A, B] plus A gives [A, B, A], then [A, B].
            orgScope.add(org);
            // The field is reassigned to a fresh list, so any reference to the previous list still
            // holds the appended element.
            orgScope = orgScope.stream().distinct().collect(Collectors.toList());
        }
    }

    /**
     * Lists the flags and the admin limit but leaves out tenant, orgScope and
     * updateIgnoreProperties; the label is fixed, so subclasses print under this class name unless
     * they override it.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AbstractPersistenceOrgContext{");
        sb.append("tenantId=").append(tenantId);
        sb.append(", parentId=").append(parentId);
        sb.append(", modules=").append(modules);
        sb.append(", isRoleOverwrite=").append(isRoleOverwrite);
        sb.append(", isUserOverwrite=").append(isUserOverwrite);
        sb.append(", isMergeCompany=").append(isMergeCompany);
        sb.append(", isOrgCascade=").append(isOrgCascade);
        sb.append(", withApplication=").append(withApplication);
        sb.append(", allowUseExistCompany=").append(allowUseExistCompany);
        sb.append(", allowChangeTenant=").append(allowChangeTenant);
        sb.append(", uniqueCompany=").append(uniqueCompany);
        sb.append(", isTenantAdminOverwrite=").append(isTenantAdminOverwrite);
        sb.append(", isOrgAdminOverwrite=").append(isOrgAdminOverwrite);
        sb.append(", orgAdminLimit=").append(orgAdminLimit);
        // These four fields are inherited from AbstractPersistenceContext and read directly.
        sb.append(", transactionCommitted=").append(transactionCommitted);
        sb.append(", preProcessed=").append(preProcessed);
        sb.append(", strict=").append(strict);
        sb.append(", isOverwrite=").append(isOverwrite);
        sb.append('}');
        return sb.toString();
    }
}
