/*
 * Holds the tenant, organisation scope and option flags that user persistence code reads while
 * saving users. It extends a shared persistence context and implements OrgScopeContext, so common
 * code can fill in the root organisation and the permission scope through the two overriding
 * setters. Instances come from the Lombok super-builder or the no-args constructor and are then
 * adjusted through the explicit setters, while Lombok supplies the getters. Every field except
 * allowChangeAccount is marked @JsonIgnore, which keeps these settings out of Jackson
 * serialization and binding.
 */
package com.calnelor.business.user.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.context.AbstractPersistenceContext;
import com.calnelor.context.OrgScopeContext;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Getter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractPersistenceUserContext extends AbstractPersistenceContext implements OrgScopeContext {

    /**
     * 租户ID
     */
    @JsonIgnore
    protected Long tenantId;

    /**
     * 租户信息
     */
    @JsonIgnore
    protected Tenant tenant;

    /**
     * 调用方支持的模块
     */
    @JsonIgnore
    protected String modules;

    /**
     * 机构根节点
     */
    @JsonIgnore
    protected OrgStruct rootOrg;

    /**
     * 当前用户的权限组织范围
     */
    @JsonIgnore
    protected List<OrgStruct> orgScope;

    /**
     * 是否覆盖角色
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean isRoleOverwrite = Boolean.FALSE;

    /**
     * 是否覆盖所属组织
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean isOrgOverwrite = Boolean.FALSE;

    /**
     * 是否覆盖标签特性
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean isTagOverwrite = Boolean.FALSE;

    /**
     * 是否覆盖应用
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean isAppOverwrite = Boolean.FALSE;

    /**
     * 覆盖或合并用户账号
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean isMergeAccount = Boolean.FALSE;

    /**
     * 设置覆盖租户管理员
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean isTenantAdminOverwrite = Boolean.FALSE;

    /**
     * 级联修改组织
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean isOrgCascade = Boolean.TRUE;

    /**
     * 是否发送消息
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean enableSendMsg = Boolean.FALSE;

    /**
     * 是否生成随机密码
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean isRandomPassword = Boolean.FALSE;

    /**
     * 是否强制修改密码
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean changePasswordFlag = Boolean.FALSE;

    /**
     * 允许修改所属租户
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean allowChangeTenant = Boolean.FALSE;

    /**
     * 允许修改账号
     */
    @Getter
    @Setter
    @Builder.Default
    protected Boolean allowChangeAccount = Boolean.FALSE;

    /**
     * 更新时忽略的字段
     */
    @JsonIgnore
    protected Set<String> updateIgnoreProperties;

    /**
     * Has no builder default, so it stays null until set; it is printed by toString.
     */
    @JsonIgnore
    protected String emailTemplate;

    @JsonIgnore
    protected String smsTemplate;

    /**
     * The setter stores the caller's map reference as given, and toString leaves this field out.
     */
    @JsonIgnore
    protected Map<String, String> noticeParams;

    /**
     * This is a primitive boolean, so unlike the Boolean flags it can never be null. It starts
     * false from both the builder and the no-args constructor, and its getter is named
     * isReturnNow.
     */
    @JsonIgnore
    protected boolean returnNow;

    /**
     * 设置租户ID
     */
    @JsonIgnore
    public void setTenantId(Long tenantId) {
        // Plain assignment with no check. Nothing here keeps tenantId and tenant consistent, since
        // each is set on its own.
        this.tenantId = tenantId;
    }

    /**
     * 设置租户
     */
    @JsonIgnore
    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    /**
     * 设置当前用户操作API支持的模块
     */
    @JsonIgnore
    public void setModules(String modules) {
        // Stored as one raw string, with no parsing or validation.
        this.modules = modules;
    }

    /**
     * 设置机构根结点
     */
    @JsonIgnore
    @Override
    public void setRootOrg(OrgStruct rootOrg) {
        // Implements OrgScopeContext. The root node is whatever the caller resolved and is stored
        // without any check.
        this.rootOrg = rootOrg;
    }

    /**
     * 设置权限作用域
     */
    @JsonIgnore
    @Override
    public void setOrgScope(List<OrgStruct> orgScope) {
        // Stores the list reference itself, so later changes the caller makes to that same list
        // are visible through getOrgScope.
        this.orgScope = orgScope;
    }

    /**
     * 是否覆盖角色
     */
    @JsonIgnore
    public void setIsRoleOverwrite(Boolean isRoleOverwrite) {
        // Accepts null, which replaces the FALSE default the builder would otherwise supply; this
        // holds for each Boolean flag setter below.
        this.isRoleOverwrite = isRoleOverwrite;
    }

    /**
     * 是否覆盖所属组织
     */
    @JsonIgnore
    public void setIsOrgOverwrite(Boolean isOrgOverwrite) {
        this.isOrgOverwrite = isOrgOverwrite;
    }

    /**
     * 是否覆盖标签特性
     */
    @JsonIgnore
    public void setIsTagOverwrite(Boolean isTagOverwrite) {
        this.isTagOverwrite = isTagOverwrite;
    }

    /**
     * 是否覆盖应用
     */
    @JsonIgnore
    public void setIsAppOverwrite(Boolean isAppOverwrite) {
        this.isAppOverwrite = isAppOverwrite;
    }

    /**
     * 是否设置覆盖或合并用户账号
     */
    @JsonIgnore
    public void setIsMergeAccount(Boolean isMergeAccount) {
        this.isMergeAccount = isMergeAccount;
    }

    /**
     * 是否设置覆盖租户管理员
     */
    @JsonIgnore
    public void setIsTenantAdminOverwrite(Boolean isTenantAdminOverwrite) {
        this.isTenantAdminOverwrite = isTenantAdminOverwrite;
    }

    /**
     * 是否级联修改组织
     */
    @JsonIgnore
    public void setIsOrgCascade(Boolean isOrgCascade) {
        // isOrgCascade is the only flag whose builder default is TRUE. Passing FALSE here is
        // therefore how a caller switches cascading off.
        this.isOrgCascade = isOrgCascade;
    }

    /**
     * 是否发送消息
     */
    @JsonIgnore
    public void setEnableSendMsg(Boolean enableSendMsg) {
        this.enableSendMsg = enableSendMsg;
    }

    /**
     * 是否生成密码
     */
    @JsonIgnore
    public void setIsRandomPassword(Boolean isRandomPassword) {
        this.isRandomPassword = isRandomPassword;
    }

    /**
     * 设置是否强制修改密码
     */
    @JsonIgnore
    public void setChangePasswordFlag(Boolean changePasswordFlag) {
        this.changePasswordFlag = changePasswordFlag;
    }

    /**
     * 是否允许修改租户
     */
    @JsonIgnore
    public void setAllowChangeTenant(Boolean allowChangeTenant) {
        // Unlike allowChangeAccount, this flag has no Lombok setter and stays hidden from JSON
        // through @JsonIgnore.
        this.allowChangeTenant = allowChangeTenant;
    }

    @JsonIgnore
    public void setUpdateIgnoreProperties(Set<String> updateIgnoreProperties) {
        // Stores the set reference as passed; null means no ignored properties were given.
        this.updateIgnoreProperties = updateIgnoreProperties;
    }

    @JsonIgnore
    public void setEmailTemplate(String emailTemplate) {
        this.emailTemplate = emailTemplate;
    }

    @JsonIgnore
    public void setSmsTemplate(String smsTemplate) {
        this.smsTemplate = smsTemplate;
    }

    @JsonIgnore
    public void setNoticeParams(Map<String, String> noticeParams) {
        this.noticeParams = noticeParams;
    }

    @JsonIgnore
    public void setReturnNow(boolean returnNow) {
        // Because the field is primitive, there is no null case to handle here.
        this.returnNow = returnNow;
    }

    /**
     * Prints modules, every flag, both templates, returnNow and the inherited
     * transactionCommitted, preProcessed, strict and isOverwrite fields. It leaves out tenant,
     * rootOrg, orgScope, updateIgnoreProperties and noticeParams, and it does not call
     * super.toString.
     */
    @Override
    public String toString() {
        // The label is a fixed literal, so a subclass without its own override still prints
        // AbstractPersistenceUserContext.
        return "AbstractPersistenceUserContext{" +
                "tenantId=" + tenantId +
                ", modules=" + modules +
                ", isRoleOverwrite=" + isRoleOverwrite +
                ", isOrgOverwrite=" + isOrgOverwrite +
                ", isTagOverwrite=" + isTagOverwrite +
                ", isAppOverwrite=" + isAppOverwrite +
                ", isMergeAccount=" + isMergeAccount +
                ", isTenantAdminOverwrite=" + isTenantAdminOverwrite +
                ", isOrgCascade=" + isOrgCascade +
                ", enableSendMsg=" + enableSendMsg +
                ", isRandomPassword=" + isRandomPassword +
                ", changePasswordFlag=" + changePasswordFlag +
                ", allowChangeTenant=" + allowChangeTenant +
                ", allowChangeAccount=" + allowChangeAccount +
                ", emailTemplate=" + emailTemplate +
                ", smsTemplate=" + smsTemplate +
                ", returnNow=" + returnNow +
                ", transactionCommitted=" + transactionCommitted +
                ", preProcessed=" + preProcessed +
                ", strict=" + strict +
                ", isOverwrite=" + isOverwrite +
                '}';
    }
}
