/*
 * Holds the state of one user-loading run: who to load (login id, tenant, user and account
 * identifiers, modules, password settings) and what has been loaded so far (user, tenant, several
 * resource-set and package id sets, final resources, companies), plus flags callers set as each
 * load stage finishes. Instances are made with the no-argument constructor plus setters, or with
 * builder(). Both paths start passwordEncrypted at true and caching at false unless these are set
 * explicitly. Collections are kept by reference, so a set handed in stays shared with the caller
 * and with later merges through addAdminResourcesetIds.
 */
package com.calnelor.business.user.context;

import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;

import java.util.HashSet;
import java.util.Set;

public class LoadUserContext {
    private String loginId;
    private Long tenantId;
    private String tenantCode;
    private Long userId;
    private String userCode;
    private String accountEmail;
    private String accountTelPhone;
    private String accountUsername;
    private String accountPassword;
    private String modules;

    /**
     * Starts true through defaultPasswordEncrypted() in the no-arg constructor and in build(). The
     * all-args constructor takes the value given and applies no default.
     */
    private boolean passwordEncrypted;
    /**
     * Starts false through defaultCaching() on the same two paths as passwordEncrypted.
     */
    private boolean caching;

    private User user;
    private Tenant tenant;
    /**
     * The id sets below start null and are stored as handed in, without copying. A set passed to a
     * setter or to the builder is the same object the caller holds.
     */
    private Set<Long> roleResourcesetIds;
    private Set<Long> adminResourcesetIds;
    private Set<Long> tenantResourcesetIds;
    private Set<Long> adminPackageIds;
    private Set<Long> tenantPackageIds;
    private Set<Resource> finalResources;
    private Set<OrgStruct> companies;
    /**
     * Plain int, so it is 0 unless set; no code shown here reads it.
     */
    private int extraInfoDimension;
    /**
     * Stage flags start false on every construction path except the all-args constructor, which
     * takes them as given. Only callers set them; this class never changes them on its own.
     */
    private boolean loadedCurrentOrgs;
    private boolean loadedCurrentRoles;
    private boolean loadedRoleResources;
    private boolean loadedPackageResources;
    private boolean loadedTenantResources;

    /**
     * Merges ids into adminResourcesetIds. A null or empty argument is ignored, so the field stays
     * null if nothing was ever added. The first non-empty call copies into a new HashSet, so the
     * argument itself is not kept. Later calls addAll into the existing set, which must then
     * accept additions, including a set stored earlier through setAdminResourcesetIds or the
     * builder. Example: adding {1,2} and then {2,3} leaves {1,2,3}, because duplicates collapse.
     */
    public void addAdminResourcesetIds(Set<Long> resourcesetIds){
        if(resourcesetIds == null || resourcesetIds.isEmpty()) {
            return;
        }
        if(adminResourcesetIds == null) {
            adminResourcesetIds = new HashSet<>(resourcesetIds);
        } else {
            adminResourcesetIds.addAll(resourcesetIds);
        }
    }

    /**
     * The defaults are kept in methods so that the constructor and the builder apply the same
     * values.
     */
    private static boolean defaultPasswordEncrypted() {
        return true;
    }

    private static boolean defaultCaching() {
        return false;
    }

    /**
     * Entry point for the builder. Its constructor is package-private, so code outside this
     * package has to start here.
     */
    public static LoadUserContextBuilder builder() {
        return new LoadUserContextBuilder();
    }

    public String getLoginId() {
        return loginId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public String getAccountTelPhone() {
        return accountTelPhone;
    }

    public String getAccountUsername() {
        return accountUsername;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public String getModules() {
        return modules;
    }

    public boolean isPasswordEncrypted() {
        return passwordEncrypted;
    }

    public boolean isCaching() {
        return caching;
    }

    public User getUser() {
        return user;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public Set<Long> getRoleResourcesetIds() {
        return roleResourcesetIds;
    }

    public Set<Long> getAdminResourcesetIds() {
        return adminResourcesetIds;
    }

    public Set<Long> getTenantResourcesetIds() {
        return tenantResourcesetIds;
    }

    public Set<Long> getAdminPackageIds() {
        return adminPackageIds;
    }

    public Set<Long> getTenantPackageIds() {
        return tenantPackageIds;
    }

    public Set<Resource> getFinalResources() {
        return finalResources;
    }

    public Set<OrgStruct> getCompanies() {
        return companies;
    }

    public int getExtraInfoDimension() {
        return extraInfoDimension;
    }

    public boolean isLoadedCurrentOrgs() {
        return loadedCurrentOrgs;
    }

    public boolean isLoadedCurrentRoles() {
        return loadedCurrentRoles;
    }

    public boolean isLoadedRoleResources() {
        return loadedRoleResources;
    }

    public boolean isLoadedPackageResources() {
        return loadedPackageResources;
    }

    public boolean isLoadedTenantResources() {
        return loadedTenantResources;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setAccountEmail(String accountEmail) {
        this.accountEmail = accountEmail;
    }

    public void setAccountTelPhone(String accountTelPhone) {
        this.accountTelPhone = accountTelPhone;
    }

    public void setAccountUsername(String accountUsername) {
        this.accountUsername = accountUsername;
    }

    public void setAccountPassword(String accountPassword) {
        this.accountPassword = accountPassword;
    }

    public void setModules(String modules) {
        this.modules = modules;
    }

    public void setPasswordEncrypted(boolean passwordEncrypted) {
        this.passwordEncrypted = passwordEncrypted;
    }

    public void setCaching(boolean caching) {
        this.caching = caching;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public void setRoleResourcesetIds(Set<Long> roleResourcesetIds) {
        this.roleResourcesetIds = roleResourcesetIds;
    }

    public void setAdminResourcesetIds(Set<Long> adminResourcesetIds) {
        this.adminResourcesetIds = adminResourcesetIds;
    }

    public void setTenantResourcesetIds(Set<Long> tenantResourcesetIds) {
        this.tenantResourcesetIds = tenantResourcesetIds;
    }

    public void setAdminPackageIds(Set<Long> adminPackageIds) {
        this.adminPackageIds = adminPackageIds;
    }

    public void setTenantPackageIds(Set<Long> tenantPackageIds) {
        this.tenantPackageIds = tenantPackageIds;
    }

    public void setFinalResources(Set<Resource> finalResources) {
        this.finalResources = finalResources;
    }

    public void setCompanies(Set<OrgStruct> companies) {
        this.companies = companies;
    }

    public void setExtraInfoDimension(int extraInfoDimension) {
        this.extraInfoDimension = extraInfoDimension;
    }

    public void setLoadedCurrentOrgs(boolean loadedCurrentOrgs) {
        this.loadedCurrentOrgs = loadedCurrentOrgs;
    }

    public void setLoadedCurrentRoles(boolean loadedCurrentRoles) {
        this.loadedCurrentRoles = loadedCurrentRoles;
    }

    public void setLoadedRoleResources(boolean loadedRoleResources) {
        this.loadedRoleResources = loadedRoleResources;
    }

    public void setLoadedPackageResources(boolean loadedPackageResources) {
        this.loadedPackageResources = loadedPackageResources;
    }

    public void setLoadedTenantResources(boolean loadedTenantResources) {
        this.loadedTenantResources = loadedTenantResources;
    }

    /**
     * Applies the two defaults. Every other field stays null, 0 or false until it is set.
     */
    public LoadUserContext() {
        this.passwordEncrypted = defaultPasswordEncrypted();
        this.caching = defaultCaching();
    }

    /**
     * Copies each argument into its field as is: the booleans get no default substitution, and the
     * collections are not copied.
     */
    public LoadUserContext(String loginId, Long tenantId, String tenantCode, Long userId, String userCode, String accountEmail, String accountTelPhone, String accountUsername, String accountPassword, String modules, boolean passwordEncrypted, boolean caching, User user, Tenant tenant, Set<Long> roleResourcesetIds, Set<Long> adminResourcesetIds, Set<Long> tenantResourcesetIds, Set<Long> adminPackageIds, Set<Long> tenantPackageIds, Set<Resource> finalResources, Set<OrgStruct> companies, int extraInfoDimension, boolean loadedCurrentOrgs, boolean loadedCurrentRoles, boolean loadedRoleResources, boolean loadedPackageResources, boolean loadedTenantResources) {
        this.loginId = loginId;
        this.tenantId = tenantId;
        this.tenantCode = tenantCode;
        this.userId = userId;
        this.userCode = userCode;
        this.accountEmail = accountEmail;
        this.accountTelPhone = accountTelPhone;
        this.accountUsername = accountUsername;
        this.accountPassword = accountPassword;
        this.modules = modules;
        this.passwordEncrypted = passwordEncrypted;
        this.caching = caching;
        this.user = user;
        this.tenant = tenant;
        this.roleResourcesetIds = roleResourcesetIds;
        this.adminResourcesetIds = adminResourcesetIds;
        this.tenantResourcesetIds = tenantResourcesetIds;
        this.adminPackageIds = adminPackageIds;
        this.tenantPackageIds = tenantPackageIds;
        this.finalResources = finalResources;
        this.companies = companies;
        this.extraInfoDimension = extraInfoDimension;
        this.loadedCurrentOrgs = loadedCurrentOrgs;
        this.loadedCurrentRoles = loadedCurrentRoles;
        this.loadedRoleResources = loadedRoleResources;
        this.loadedPackageResources = loadedPackageResources;
        this.loadedTenantResources = loadedTenantResources;
    }

    /**
     * Collects values and then creates a context in build(). For the two fields that have
     * defaults, it tracks whether a value was ever given, so that an explicit false can be told
     * apart from "not called".
     */
    public static class LoadUserContextBuilder {
        private String loginId;
        private Long tenantId;
        private String tenantCode;
        private Long userId;
        private String userCode;
        private String accountEmail;
        private String accountTelPhone;
        private String accountUsername;
        private String accountPassword;
        private String modules;
        /**
         * True once passwordEncrypted(..) has been called. Without it, the primitive false in
         * passwordEncryptedValue could not tell an explicit false from an unset value, which
         * should become true.
         */
        private boolean passwordEncryptedSet;
        private boolean passwordEncryptedValue;
        /**
         * Same role for caching. Here the default is false, so either reading gives the same
         * result.
         */
        private boolean cachingSet;
        private boolean cachingValue;
        private User user;
        private Tenant tenant;
        private Set<Long> roleResourcesetIds;
        private Set<Long> adminResourcesetIds;
        private Set<Long> tenantResourcesetIds;
        private Set<Long> adminPackageIds;
        private Set<Long> tenantPackageIds;
        private Set<Resource> finalResources;
        private Set<OrgStruct> companies;
        private int extraInfoDimension;
        private boolean loadedCurrentOrgs;
        private boolean loadedCurrentRoles;
        private boolean loadedRoleResources;
        private boolean loadedPackageResources;
        private boolean loadedTenantResources;

        LoadUserContextBuilder() {
        }

        public LoadUserContextBuilder loginId(String loginId) {
            this.loginId = loginId;
            return this;
        }

        public LoadUserContextBuilder tenantId(Long tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public LoadUserContextBuilder tenantCode(String tenantCode) {
            this.tenantCode = tenantCode;
            return this;
        }

        public LoadUserContextBuilder userId(Long userId) {
            this.userId = userId;
            return this;
        }

        public LoadUserContextBuilder userCode(String userCode) {
            this.userCode = userCode;
            return this;
        }

        public LoadUserContextBuilder accountEmail(String accountEmail) {
            this.accountEmail = accountEmail;
            return this;
        }

        public LoadUserContextBuilder accountTelPhone(String accountTelPhone) {
            this.accountTelPhone = accountTelPhone;
            return this;
        }

        public LoadUserContextBuilder accountUsername(String accountUsername) {
            this.accountUsername = accountUsername;
            return this;
        }

        public LoadUserContextBuilder accountPassword(String accountPassword) {
            this.accountPassword = accountPassword;
            return this;
        }

        public LoadUserContextBuilder modules(String modules) {
            this.modules = modules;
            return this;
        }

        /**
         * Stores the value and marks it as set, so passwordEncrypted(false) followed by build()
         * yields false rather than the default true.
         */
        public LoadUserContextBuilder passwordEncrypted(boolean passwordEncrypted) {
            this.passwordEncryptedValue = passwordEncrypted;
            passwordEncryptedSet = true;
            return this;
        }

        /**
         * Marks caching as explicitly chosen, so build() uses this value instead of
         * defaultCaching().
         */
        public LoadUserContextBuilder caching(boolean caching) {
            this.cachingValue = caching;
            cachingSet = true;
            return this;
        }

        public LoadUserContextBuilder user(User user) {
            this.user = user;
            return this;
        }

        public LoadUserContextBuilder tenant(Tenant tenant) {
            this.tenant = tenant;
            return this;
        }

        public LoadUserContextBuilder roleResourcesetIds(Set<Long> roleResourcesetIds) {
            this.roleResourcesetIds = roleResourcesetIds;
            return this;
        }

        public LoadUserContextBuilder adminResourcesetIds(Set<Long> adminResourcesetIds) {
            this.adminResourcesetIds = adminResourcesetIds;
            return this;
        }

        public LoadUserContextBuilder tenantResourcesetIds(Set<Long> tenantResourcesetIds) {
            this.tenantResourcesetIds = tenantResourcesetIds;
            return this;
        }

        public LoadUserContextBuilder adminPackageIds(Set<Long> adminPackageIds) {
            this.adminPackageIds = adminPackageIds;
            return this;
        }

        public LoadUserContextBuilder tenantPackageIds(Set<Long> tenantPackageIds) {
            this.tenantPackageIds = tenantPackageIds;
            return this;
        }

        public LoadUserContextBuilder finalResources(Set<Resource> finalResources) {
            this.finalResources = finalResources;
            return this;
        }

        public LoadUserContextBuilder companies(Set<OrgStruct> companies) {
            this.companies = companies;
            return this;
        }

        public LoadUserContextBuilder extraInfoDimension(int extraInfoDimension) {
            this.extraInfoDimension = extraInfoDimension;
            return this;
        }

        public LoadUserContextBuilder loadedCurrentOrgs(boolean loadedCurrentOrgs) {
            this.loadedCurrentOrgs = loadedCurrentOrgs;
            return this;
        }

        public LoadUserContextBuilder loadedCurrentRoles(boolean loadedCurrentRoles) {
            this.loadedCurrentRoles = loadedCurrentRoles;
            return this;
        }

        public LoadUserContextBuilder loadedRoleResources(boolean loadedRoleResources) {
            this.loadedRoleResources = loadedRoleResources;
            return this;
        }

        public LoadUserContextBuilder loadedPackageResources(boolean loadedPackageResources) {
            this.loadedPackageResources = loadedPackageResources;
            return this;
        }

        public LoadUserContextBuilder loadedTenantResources(boolean loadedTenantResources) {
            this.loadedTenantResources = loadedTenantResources;
            return this;
        }

        /**
         * Resolves the two defaulted booleans and then calls the all-args constructor. Example:
         * builder().build() gives passwordEncrypted=true and caching=false, while
         * builder().passwordEncrypted(false).caching(true).build() gives false and true. Each call
         * returns a new context, but the collections held by the builder are passed along
         * uncopied, so contexts built from one builder share them.
         */
        public LoadUserContext build() {
            boolean passwordEncryptedValue = this.passwordEncryptedValue;
            if(!this.passwordEncryptedSet){
                passwordEncryptedValue = LoadUserContext.defaultPasswordEncrypted();
            }
            boolean cachingValue = this.cachingValue;
            if(!this.cachingSet){
                cachingValue = LoadUserContext.defaultCaching();
            }
            return new LoadUserContext(loginId, tenantId, tenantCode, userId, userCode, accountEmail, accountTelPhone, accountUsername, accountPassword, modules, passwordEncryptedValue, cachingValue, user, tenant, roleResourcesetIds, adminResourcesetIds, tenantResourcesetIds, adminPackageIds, tenantPackageIds, finalResources, companies, extraInfoDimension, loadedCurrentOrgs, loadedCurrentRoles, loadedRoleResources, loadedPackageResources, loadedTenantResources);
        }

        /**
         * Prints the raw stored fields: passwordEncrypted$value shows false before
         * passwordEncrypted(..) is called, even though build() would then produce true.
         */
        public String toString() {
            return "LoadUserContext.LoadUserContextBuilder(loginId=" + this.loginId + ", tenantId=" + this.tenantId + ", tenantCode=" + this.tenantCode + ", userId=" + this.userId + ", userCode=" + this.userCode + ", accountEmail=" + this.accountEmail + ", accountTelPhone=" + this.accountTelPhone + ", accountUsername=" + this.accountUsername + ", accountPassword=" + this.accountPassword + ", modules=" + this.modules + ", passwordEncrypted$value=" + this.passwordEncryptedValue + ", caching$value=" + this.cachingValue + ", user=" + this.user + ", tenant=" + this.tenant + ", roleResourcesetIds=" + this.roleResourcesetIds + ", adminResourcesetIds=" + this.adminResourcesetIds + ", tenantResourcesetIds=" + this.tenantResourcesetIds + ", adminPackageIds=" + this.adminPackageIds + ", tenantPackageIds=" + this.tenantPackageIds + ", finalResources=" + this.finalResources + ", companies=" + this.companies + ", extraInfoDimension=" + this.extraInfoDimension + ", loadedCurrentOrgs=" + this.loadedCurrentOrgs + ", loadedCurrentRoles=" + this.loadedCurrentRoles + ", loadedRoleResources=" + this.loadedRoleResources + ", loadedPackageResources=" + this.loadedPackageResources + ", loadedTenantResources=" + this.loadedTenantResources + ")";
        }
    }
}
