/*
 * Carries the data for saving one user: the user and account entities, the role, org and app id
 * sets to attach, the tenant, org structure and modules string, plus six boolean flags. Callers
 * fill it through the builder constructor, the setters or the add methods, which grow the three id
 * sets in place, and read it back through the getters. The entity and id-set fields and their
 * setters belong to the shared JSON view, while the six flags are kept out of JSON.
 */
package com.calnelor.business.user.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.User;

import io.geewit.core.jackson.view.View;
import lombok.Builder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SaveUserContext {
    @JsonView(View.class)
    private User user;
    @JsonView(View.class)
    private Account account;
    @JsonView(View.class)
    private Set<Long> roleIds;
    @JsonView(View.class)
    private Set<Long> orgIds;
    @JsonView(View.class)
    private Set<Long> appIds;
    /**
     * Unlike the five fields above, tenantId, orgStruct and modules carry no view annotation;
     * tenantId is 0 after the no-arg constructor.
     */
    private long tenantId;
    private OrgStruct orgStruct;
    private String modules;

    /**
     * The set is created on the first call even when roleId is not positive, so addRoleId(0) on a
     * fresh context leaves roleIds empty rather than null; only ids above 0 are stored, and a
     * repeated id is kept once.
     */
    public void addRoleId(final long roleId) {
        if (this.roleIds == null) {
            this.roleIds = new HashSet<>();
        }
        if (roleId > 0) {
            this.roleIds.add(roleId);
        }
    }

    /**
     * A null argument returns before the set is created, so roleIds can stay null, while an empty
     * collection still creates it. Elements skip the positive-id check of addRoleId, so adding [0,
     * 5] stores both values, and a null element is stored too.
     */
    public void addRoleIds(final Collection<Long> roleIds) {
        if (roleIds == null) {
            return;
        }
        if (this.roleIds == null) {
            this.roleIds = new HashSet<>();
        }
        if (!roleIds.isEmpty()) {
            this.roleIds.addAll(roleIds);
        }
    }

    /**
     * Same rules as addRoleId, applied to orgIds.
     */
    public void addOrgId(final long orgId) {
        if (this.orgIds == null) {
            this.orgIds = new HashSet<>();
        }
        if (orgId > 0) {
            this.orgIds.add(orgId);
        }
    }

    /**
     * Same null, empty and unchecked-element behaviour as addRoleIds, applied to orgIds.
     */
    public void addOrgIds(final Collection<Long> orgIds) {
        if (orgIds == null) {
            return;
        }
        if (this.orgIds == null) {
            this.orgIds = new HashSet<>();
        }
        if (!orgIds.isEmpty()) {
            this.orgIds.addAll(orgIds);
        }
    }

    /**
     * Same rules as addRoleId, applied to appIds.
     */
    public void addAppId(final long appId) {
        if (this.appIds == null) {
            this.appIds = new HashSet<>();
        }
        if (appId > 0) {
            this.appIds.add(appId);
        }
    }

    /**
     * Same behaviour as addRoleIds, applied to appIds.
     */
    public void addAppIds(final Collection<Long> appIds) {
        if (appIds == null) {
            return;
        }
        if (this.appIds == null) {
            this.appIds = new HashSet<>();
        }
        if (!appIds.isEmpty()) {
            this.appIds.addAll(appIds);
        }
    }

    @Override
    public String toString() {
        // Leaves out user, account and orgStruct; an id set prints as null or as its contents, for
        // example roleIds=[3, 7].
        return "SaveUserContext{" +
                "roleIds=" + roleIds +
                ", orgIds=" + orgIds +
                ", appIds=" + appIds +
                ", tenantId=" + tenantId +
                ", modules=" + modules +
                ", isRoleOverwrite=" + isRoleOverwrite +
                ", isOrgOverwrite=" + isOrgOverwrite +
                ", isTagOverwrite=" + isTagOverwrite +
                ", isAppOverwrite=" + isAppOverwrite +
                ", isMergeAccount=" + isMergeAccount +
                ", isStrict=" + isStrict +
                '}';
    }

    /**
     * Lombok builds a builder from this constructor, so each builder method is named after a
     * parameter, such as isStrict(...), and any value not given arrives as null, 0 or false.
     */
    @Builder
    public SaveUserContext(final User user,
                           final Account account,
                           final Set<Long> roleIds,
                           final Set<Long> orgIds,
                           final Set<Long> appIds,
                           final long tenantId,
                           final OrgStruct orgStruct,
                           final String modules,
                           final boolean isRoleOverwrite,
                           final boolean isOrgOverwrite,
                           final boolean isTagOverwrite,
                           final boolean isAppOverwrite,
                           final boolean isMergeAccount,
                           final boolean isStrict) {
        this.user = user;
        this.account = account;
        // The sets are kept by reference, so later add calls change the set the caller passed in,
        // and an unmodifiable set there makes those calls throw.
        this.roleIds = roleIds;
        this.orgIds = orgIds;
        this.appIds = appIds;
        this.tenantId = tenantId;
        this.orgStruct = orgStruct;
        this.modules = modules;
        this.isRoleOverwrite = isRoleOverwrite;
        this.isOrgOverwrite = isOrgOverwrite;
        this.isTagOverwrite = isTagOverwrite;
        this.isAppOverwrite = isAppOverwrite;
        this.isMergeAccount = isMergeAccount;
        this.isStrict = isStrict;
    }


    /**
     * Leaves every field at its default, so the id sets start null until an add method or setter
     * fills them.
     */
    public SaveUserContext() {
    }

    @JsonView(View.class)
    public void setUser(final User user) {
        this.user = user;
    }

    @JsonView(View.class)
    public void setAccount(final Account account) {
        this.account = account;
    }

    @JsonView(View.class)
    public void setRoleIds(final Set<Long> roleIds) {
        this.roleIds = roleIds;
    }

    @JsonView(View.class)
    public void setOrgIds(final Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    @JsonView(View.class)
    public void setAppIds(final Set<Long> appIds) {
        this.appIds = appIds;
    }

    public void setTenantId(final long tenantId) {
        this.tenantId = tenantId;
    }

    public void setOrgStruct(final OrgStruct orgStruct) {
        this.orgStruct = orgStruct;
    }

    public void setModules(final String modules) {
        this.modules = modules;
    }

    /**
     * These flags are declared after the methods that use them, which Java allows for fields; all
     * six are hidden from JSON, so they can be set only in code.
     */
    @JsonIgnore
    private boolean isRoleOverwrite;
    @JsonIgnore
    private boolean isOrgOverwrite;
    @JsonIgnore
    private boolean isTagOverwrite;
    @JsonIgnore
    private boolean isAppOverwrite;
    @JsonIgnore
    private boolean isMergeAccount;
    @JsonIgnore
    private boolean isStrict;

    /**
     * The setters drop the is prefix of their fields and are also marked ignored, so JSON binding
     * neither reads nor writes any of the six flags.
     */
    @JsonIgnore
    public void setRoleOverwrite(final boolean roleOverwrite) {
        isRoleOverwrite = roleOverwrite;
    }

    @JsonIgnore
    public void setOrgOverwrite(final boolean orgOverwrite) {
        isOrgOverwrite = orgOverwrite;
    }

    @JsonIgnore
    public void setTagOverwrite(final boolean tagOverwrite) {
        isTagOverwrite = tagOverwrite;
    }

    @JsonIgnore
    public void setAppOverwrite(final boolean appOverwrite) {
        isAppOverwrite = appOverwrite;
    }

    @JsonIgnore
    public void setMergeAccount(final boolean mergeAccount) {
        isMergeAccount = mergeAccount;
    }

    @JsonIgnore
    public void setStrict(final boolean strict) {
        isStrict = strict;
    }

    public User getUser() {
        return user;
    }

    public Account getAccount() {
        return account;
    }

    public Set<Long> getRoleIds() {
        return roleIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Set<Long> getAppIds() {
        return appIds;
    }

    public long getTenantId() {
        return tenantId;
    }

    public OrgStruct getOrgStruct() {
        return orgStruct;
    }

    public String getModules() {
        return modules;
    }

    public boolean isRoleOverwrite() {
        return isRoleOverwrite;
    }

    public boolean isOrgOverwrite() {
        return isOrgOverwrite;
    }

    public boolean isTagOverwrite() {
        return isTagOverwrite;
    }

    public boolean isAppOverwrite() {
        return isAppOverwrite;
    }

    public boolean isMergeAccount() {
        return isMergeAccount;
    }

    public boolean isStrict() {
        return isStrict;
    }

}
