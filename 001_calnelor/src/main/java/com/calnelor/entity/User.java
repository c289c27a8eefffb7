package com.calnelor.entity;

import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.config.SpringContextHolder;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.domain.user.UserDto;
import com.calnelor.event.dto.UserChangedValid;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import org.springframework.data.history.RevisionMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.NamedEntityGraphs;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * User of a tenant (table sys_user), bound to a login account.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_user")
// a lazily loaded user or tenant is answered as the entity it stands for
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@NamedEntityGraphs({
        @NamedEntityGraph(name = "User.graph", attributeNodes = {@NamedAttributeNode("account"), @NamedAttributeNode("tenant")}),
        @NamedEntityGraph(name = "User.graph.account", attributeNodes = {@NamedAttributeNode("account")}),
        @NamedEntityGraph(name = "User.graph.tenant", attributeNodes = {@NamedAttributeNode("tenant")})
})
public class User extends UserDto<OrgStruct, Role, Account> {

    /**
     * Id of the tenant admin role (bound through sys_role_user_rel).
     */
    private static final long TENANT_ADMIN_ROLE_ID = 1L;

    /**
     * Attributes read by default when users are listed by attributes ("root" is the user itself).
     */
    public static final Set<String> ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("root", "account")));

    /**
     * Attributes read for a page of users.
     */
    public static final Set<String> PAGE_ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("root", "account", "tenant")));

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "account_id", insertable = false, updatable = false)
    private Account account;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false)
    private Tenant tenant;

    @JsonIgnore
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
    private List<RoleUserRel> roleUserRels;

    @JsonIgnore
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
    private List<OrgUserRel> orgUserRels;

    @JsonIgnore
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
    private List<OrgVirtualNodeUserRel> orgVirtualNodeUserRels;

    // Not serialized, as the other lazy relations: the tag values are shown as the user's own
    // fields (invoiceType, printingEquipment, ...).
    @JsonIgnore
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
    private List<UserTag> userTags;

    /**
     * parentIds of the orgs the user's view is limited to.
     */
    @JsonIgnore
    @Transient
    private Set<String> filterParentIdSet;

    @Transient
    private Set<ServicePackage> adminPackages;

    @Transient
    private Set<ServicePackage> tenantPackages;

    @Transient
    private Set<Resource> roleResources;

    @Transient
    private Set<Resource> adminResources;

    @Transient
    private Set<Resource> tenantResources;

    @Transient
    private Set<Resource> finalResources;

    @Transient
    private Set<Long> roleResourcesetIds;

    @Transient
    private Set<Long> adminResourcesetIds;

    /**
     * Resource codes of the user by app id.
     */
    @Transient
    private Map<Long, Set<String>> appResources;

    /**
     * ExtraInfo bits this (cached) user was loaded with.
     */
    @JsonIgnore
    @Transient
    private int cachedExtraInfoDimension;

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public String getTenantCode() {
        this.fillTenantValues();
        return this.tenantCode;
    }

    @Override
    public String getTenantName() {
        this.fillTenantValues();
        return this.tenantName;
    }

    /**
     * A user that postLoad has not filled (read back from the cache, or read other than through
     * UserDao's query methods) takes its tenant's code and name from its tenant.
     */
    private void fillTenantValues() {
        if (this.tenantCode == null && this.tenantId != null) {
            Tenant loaded = this.tenant != null && org.hibernate.Hibernate.isInitialized(this.tenant) ? this.tenant
                    : SpringContextHolder.getBean(TenantDao.class).findById(this.tenantId).orElse(null);
            if (loaded != null) {
                this.tenantCode = loaded.getTenantCode();
                this.tenantName = loaded.getTenantName();
            }
        }
    }

    public void addAdminResourcesetIds(Set<Long> resourcesetIds) {
        if (resourcesetIds == null) {
            return;
        }
        if (this.adminResourcesetIds == null) {
            this.adminResourcesetIds = new HashSet<>();
        }
        this.adminResourcesetIds.addAll(resourcesetIds);
    }

    /**
     * Whether the user is a tenant admin: marked so, or bound to the tenant admin role.
     */
    @JsonIgnore
    public boolean isAdmin() {
        if (Boolean.TRUE.equals(this.isTenantAdmin)) {
            return true;
        }
        if (this.roleUserRels == null) {
            // a user read back from the cache holds no relations: its admin relation is read by its id
            return this.id != null && !SpringContextHolder.getBean(RoleUserRelDao.class).findAttributes(RoleUserRelModel.Request.Query.builder()
                    .userId(this.id).roleId(TENANT_ADMIN_ROLE_ID).build(), Sort.unsorted()).isEmpty();
        }
        // loaded relations, or ones that can be loaded (open session)
        try {
            org.hibernate.Hibernate.initialize(this.roleUserRels);
        } catch (org.hibernate.HibernateException e) {
            // a detached user whose relations cannot be loaded: its admin relation is read by its id
            return this.id != null && !SpringContextHolder.getBean(RoleUserRelDao.class).findAttributes(RoleUserRelModel.Request.Query.builder()
                    .userId(this.id).roleId(TENANT_ADMIN_ROLE_ID).build(), Sort.unsorted()).isEmpty();
        }
        return this.roleUserRels.stream()
                .anyMatch(rel -> rel != null && Objects.equals(TENANT_ADMIN_ROLE_ID, rel.getRoleId()));
    }

    /**
     * Gives every view collection that is still null an empty one, but the roles: LoadUserService.loadUserRoles
     * loads them while they are null.
     */
    public void initCollections() {
        if (this.orgs == null) {
            this.orgs = new HashSet<>();
        }
        if (this.currentOrgs == null) {
            this.currentOrgs = new HashSet<>();
        }
        if (this.parentOrgs == null) {
            this.parentOrgs = new HashSet<>();
        }
        if (this.companies == null) {
            this.companies = new HashSet<>();
        }
        if (this.hostCompanies == null) {
            this.hostCompanies = new HashSet<>();
        }
        if (this.parentCompanies == null) {
            this.parentCompanies = new HashSet<>();
        }
        if (this.relatedCompanies == null) {
            this.relatedCompanies = new HashSet<>();
        }
        if (this.roleMaps == null) {
            this.roleMaps = new HashMap<>();
        }
        if (this.resourceCodes == null) {
            this.resourceCodes = new HashSet<>();
        }
        if (this.taxNums == null) {
            this.taxNums = new HashSet<>();
        }
        if (this.tenantIds == null) {
            this.tenantIds = new HashSet<>();
        }
        if (this.adminPackages == null) {
            this.adminPackages = new HashSet<>();
        }
        if (this.tenantPackages == null) {
            this.tenantPackages = new HashSet<>();
        }
        if (this.roleResources == null) {
            this.roleResources = new HashSet<>();
        }
        if (this.adminResources == null) {
            this.adminResources = new HashSet<>();
        }
        if (this.tenantResources == null) {
            this.tenantResources = new HashSet<>();
        }
        if (this.finalResources == null) {
            this.finalResources = new HashSet<>();
        }
        if (this.roleResourcesetIds == null) {
            this.roleResourcesetIds = new HashSet<>();
        }
        if (this.adminResourcesetIds == null) {
            this.adminResourcesetIds = new HashSet<>();
        }
        if (this.appResources == null) {
            this.appResources = new HashMap<>();
        }
    }

    /**
     * Fills the values shown with the user from its account and its tenant.
     */
    public void postLoad() {
        if (this.account == null && this.accountId != null) {
            // a user read back from the cache has no account (it is left out of the JSON): read it again
            this.account = SpringContextHolder.getBean(AccountDao.class).findById(this.accountId).orElse(null);
        }
        if (this.account != null && org.hibernate.Hibernate.isInitialized(this.account)) {
            this.accountUserName = this.account.getUsername();
            this.accountEmail = this.account.getEmail();
            this.accountTelPhone = this.account.getTelPhone();
            if (StringUtils.isBlank(this.email)) {
                this.email = this.account.getEmail();
            }
            if (StringUtils.isBlank(this.mobile)) {
                this.mobile = this.account.getTelPhone();
            }
            if (StringUtils.isBlank(this.username)) {
                this.username = this.account.getUsername();
            }
        }
        if (this.tenant != null) {
            this.tenantCode = this.tenant.getTenantCode();
            this.tenantName = this.tenant.getTenantName();
        }
        if (this.tenantId != null) {
            if (this.tenantIds == null) {
                this.tenantIds = new HashSet<>();
            }
            this.tenantIds.add(this.tenantId);
        }
    }

    /**
     * The user code as loaded, to tell whether a save changes it.
     */
    @JsonIgnore
    @Transient
    private transient String loadedUserCode;

    @javax.persistence.PostLoad
    @javax.persistence.PostPersist
    @javax.persistence.PostUpdate
    void keepLoadedUserCode() {
        this.loadedUserCode = this.userCode;
    }

    @javax.persistence.PrePersist
    void prePersistValid() {
        // A new user without a status is enabled, and gets its creation time.
        if (this.status == null) {
            this.status = 1;
        }
        if (this.createTime == null) {
            this.createTime = new java.util.Date();
        }
        this.publishValid(RevisionMetadata.RevisionType.INSERT);
    }

    @javax.persistence.PreUpdate
    void preUpdateValid() {
        this.publishValid(RevisionMetadata.RevisionType.UPDATE);
    }

    private void publishValid(RevisionMetadata.RevisionType revisionType) {
        if (org.apache.commons.lang3.StringUtils.isNotBlank(this.userCode) && !this.userCode.equals(this.loadedUserCode)) {
            EntityEventPublisher.publish(new EntityPreSaveEvent<>(revisionType,
                    new UserChangedValid(this.id, this.tenantId, org.apache.commons.lang3.tuple.Pair.of(this.userCode, this.loadedUserCode))));
        }
    }
}
