/*
 * Holds the tenant, organisation scope and per-operation switches that user persistence code reads
 * while saving or deleting users. Lombok generates the getters, a builder that subclasses extend,
 * both constructors and toString, while the setters are written out by hand. Every field and
 * setter is marked @JsonIgnore except allowChangeAccount, so Jackson reads and writes only that
 * property of this class. The rootOrg and orgScope setters implement OrgScopeContext, which lets
 * scope-aware code fill them in.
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
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Getter @SuperBuilder @NoArgsConstructor @AllArgsConstructor @ToString
public abstract class AbstractPersistenceUserContext extends AbstractPersistenceContext implements OrgScopeContext {

    /**
     * tenantId and tenant are set independently, and nothing here keeps the id equal to the
     * entity's own id.
     */
    @JsonIgnore protected Long tenantId;

    @JsonIgnore protected Tenant tenant;

    @JsonIgnore protected String modules;

    @JsonIgnore protected OrgStruct rootOrg;
    /**
     * The list reference is stored as passed in, so later changes made by the caller to that list
     * show through this context.
     */
    @JsonIgnore protected List<OrgStruct> orgScope;

    @JsonIgnore @Builder.Default protected Boolean isRoleOverwrite = Boolean.FALSE;
    @JsonIgnore @Builder.Default protected Boolean isOrgOverwrite = Boolean.FALSE;
    @JsonIgnore @Builder.Default protected Boolean isTagOverwrite = Boolean.FALSE;

    @JsonIgnore @Builder.Default protected Boolean isAppOverwrite = Boolean.FALSE;
    @JsonIgnore @Builder.Default protected Boolean isMergeAccount = Boolean.FALSE;
    @JsonIgnore @Builder.Default protected Boolean isTenantAdminOverwrite = Boolean.FALSE;

    //是否删除部门下所有用户
    @JsonIgnore @Builder.Default protected Boolean isOrgCascade = Boolean.TRUE;

    @JsonIgnore@Builder.Default protected Boolean enableSendMsg = Boolean.FALSE;
    @JsonIgnore@Builder.Default protected Boolean isRandomPassword = Boolean.FALSE;

    @JsonIgnore @Builder.Default protected Boolean changePasswordFlag = Boolean.FALSE;

    @JsonIgnore @Builder.Default protected Boolean allowChangeTenant = Boolean.FALSE;

    @Builder.Default protected Boolean allowChangeAccount = Boolean.FALSE;

    @JsonIgnore protected Set<String> updateIgnoreProperties;

    @JsonIgnore protected String emailTemplate;
    @JsonIgnore protected String smsTemplate;

    @JsonIgnore protected Map<String, String> noticeParams;

    /**
     * As a primitive it starts as false without a builder default and can never be null.
     */
    @JsonIgnore protected boolean returnNow;

    @JsonIgnore
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    @JsonIgnore
    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    @JsonIgnore
    public void setModules(String modules) {
        this.modules = modules;
    }

    @Override
    @JsonIgnore
    public void setRootOrg(OrgStruct rootOrg) {
        this.rootOrg = rootOrg;
    }

    @Override
    @JsonIgnore
    public void setOrgScope(List<OrgStruct> orgScope) {
        this.orgScope = orgScope;
    }

    @JsonIgnore
    public void setIsRoleOverwrite(Boolean roleOverwrite) {
        isRoleOverwrite = roleOverwrite;
    }

    @JsonIgnore
    public void setIsOrgOverwrite(Boolean orgOverwrite) {
        isOrgOverwrite = orgOverwrite;
    }

    @JsonIgnore
    public void setIsTagOverwrite(Boolean tagOverwrite) {
        isTagOverwrite = tagOverwrite;
    }

    @JsonIgnore
    public void setIsAppOverwrite(Boolean appOverwrite) {
        isAppOverwrite = appOverwrite;
    }

    @JsonIgnore
    public void setIsMergeAccount(Boolean isMergeAccount) {
        this.isMergeAccount = isMergeAccount;
    }

    @JsonIgnore
    public void setIsTenantAdminOverwrite(Boolean isTenantAdminOverwrite) {
        this.isTenantAdminOverwrite = isTenantAdminOverwrite;
    }

    /**
     * The parameter is named orgDelete but sets isOrgCascade.
     */
    @JsonIgnore
    public void setIsOrgCascade(Boolean orgDelete) {
        isOrgCascade = orgDelete;
    }

    @JsonIgnore
    public void setEnableSendMsg(Boolean enableSendMsg) {
        this.enableSendMsg = enableSendMsg;
    }

    @JsonIgnore
    public void setIsRandomPassword(final Boolean isRandomPassword) {
        this.isRandomPassword = isRandomPassword;
    }

    @JsonIgnore
    public void setChangePasswordFlag(final Boolean changePasswordFlag) {
        this.changePasswordFlag = changePasswordFlag;
    }

    @JsonIgnore
    public void setAllowChangeTenant(final Boolean allowChangeTenant) {
        this.allowChangeTenant = allowChangeTenant;
    }

    public void setAllowChangeAccount(Boolean allowChangeAccount) {
        this.allowChangeAccount = allowChangeAccount;
    }

    @JsonIgnore
    public void setUpdateIgnoreProperties(final Set<String> updateIgnoreProperties) {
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
        this.returnNow = returnNow;
    }
}
