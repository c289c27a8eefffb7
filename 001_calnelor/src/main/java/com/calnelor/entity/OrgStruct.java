/*
 * Maps an org node of a tenant's tree and keeps its stored path, parentIds, in step with its
 * parent and org type. On load and after each save, the current code, status, parent, path and
 * type are copied into transient loaded fields. Before insert, a missing id, status or createTime
 * is filled; then an OrgChangedValid event and an OrgParentIdsBuild event are published, and any
 * path set on the build event is applied. Before update the same happens, but the path is rebuilt
 * only when the org moved or has no path. After an update that changed the path, an
 * OrgParentIdsRebuild event carries the old and new paths.
 */
package com.calnelor.entity;

import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import org.springframework.data.history.RevisionMetadata;
import com.calnelor.event.dto.OrgChangedValid;
import com.calnelor.event.dto.OrgParentIdsBuild;
import com.calnelor.event.dto.OrgParentIdsRebuild;

import com.calnelor.domain.org.OrgDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.tenant.security.core.domain.OrgType;
import io.geewit.core.utils.tree.SignedTreeNode;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.NamedEntityGraphs;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Org of a tenant's org tree (table sys_org_struct). parentIds holds the path of ids from the root
 * down to this org, each id followed by the separator of its org type.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_struct")
@NamedEntityGraphs({
        // Org.graph names no attribute nodes; the others fetch company, tenant or both together
        // with the org.
        @NamedEntityGraph(name = "Org.graph"),
        @NamedEntityGraph(name = "Org.graph.company", attributeNodes = {@NamedAttributeNode("company")}),
        @NamedEntityGraph(name = "Org.graph.tenant", attributeNodes = {@NamedAttributeNode("tenant")}),
        @NamedEntityGraph(name = "Org.graph.full", attributeNodes = {@NamedAttributeNode("tenant"), @NamedAttributeNode("company")})
})
public class OrgStruct extends OrgDto<OrgStruct> implements SignedTreeNode<OrgStruct, Long>, com.calnelor.tenant.security.core.domain.Org<OrgStruct> {

    /** Attributes read by default when orgs are listed by attributes. */
    public static final Set<String> ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "orgId", "tenantId", "companyId", "parentId", "parentIds", "orgCode", "orgName", "orgType", "orgDesc",
            "orgBizType", "status", "auditStatus", "enabledTime", "disabledTime", "defaultOrgRoleId", "gradingRoleId",
            "createTime", "createrId", "createrName", "updateTime", "updaterId", "updaterName")));

    /** Attributes of an org tree node. */
    public static final Set<String> SIMPLE_ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "orgId", "tenantId", "companyId", "parentId", "parentIds", "orgName", "orgType", "status")));

    // Same as SIMPLE_ATTRIBUTES plus orgCode.
    public static final Set<String> SIMPLE_ATTRIBUTES_WITH_ORG_CODE = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "orgId", "tenantId", "companyId", "parentId", "parentIds", "orgCode", "orgName", "orgType", "status")));

    // Like SIMPLE_ATTRIBUTES_WITH_ORG_CODE but without companyId.
    public static final Set<String> SIMPLE_TREE_ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "orgId", "tenantId", "parentId", "parentIds", "orgCode", "orgName", "orgType", "status")));

    // The simple set plus orgDesc, orgBizType and auditStatus, but without the time and user
    // fields of ATTRIBUTES.
    public static final Set<String> TREE_ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "orgId", "tenantId", "companyId", "parentId", "parentIds", "orgCode", "orgName", "orgType", "orgDesc",
            "orgBizType", "status", "auditStatus")));

    // prePersist also assigns a snowflake id when none is set, so the id is present when the
    // validation and path events are published.
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "org_struct_id")
    private Long orgId;

    // parent, company and tenant are read-only mirrors of parentId, companyId and tenantId;
    // setting parent does not move the org, so set parentId instead.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id", insertable = false, updatable = false)
    private OrgStruct parent;

    // Filled only through addChild when a tree is built in memory; never loaded from the database.
    @Transient
    private List<OrgStruct> children;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id", insertable = false, updatable = false)
    private Company company;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false)
    private Tenant tenant;

    // Rows of the child tables joined on their org_struct_id, loaded lazily and never written from
    // this side.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_struct_id", insertable = false, updatable = false)
    private List<OrgCompanyNo> orgCompanyNos;

    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_struct_id", insertable = false, updatable = false)
    private List<OrgUserRel> orgUserRels;

    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_struct_id", insertable = false, updatable = false)
    private List<RoleOrgRel> roleOrgRels;

    // Transient list, not persisted with the org.
    @Transient
    private List<ServicePackage> packages;

    @Override
    public Long getId() {
        // Tree id for SignedTreeNode, the same value as orgId.
        return orgId;
    }

    /**
     * Relation type of the user to this org (1 member, 2 admin): the sign that the user's orgs carry.
     */
    public Integer getUserOrgType() {
        return this.sign;
    }

    public void setId(Long id) {
        this.orgId = id;
    }

    public void setCompany(Company company) {
        this.company = company;
        // A company without an id leaves companyId unchanged, and passing null clears only the
        // association, never companyId.
        if (company != null && company.getCompanyId() != null) {
            this.companyId = company.getCompanyId();
        }
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
        // Same rule as setCompany: a null tenant or one without an id leaves tenantId as it was.
        if (tenant != null && tenant.getTenantId() != null) {
            this.tenantId = tenant.getTenantId();
        }
    }

    public void addChild(OrgStruct child) {
        // The list is created on first use, so children stays null for a node that never receives
        // a child.
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        this.children.add(child);
    }

    /**
     * Separator written after this org's id in parentIds: the one of its built-in org type, NORMAL's
     * for any other type.
     */
    public String separator() {
        // OrgType here is the enum imported from the security package, not the OrgType entity of
        // this package. The first constant whose equalsType accepts orgType wins; when none does,
        // NORMAL's separator is used.
        OrgType type = Arrays.stream(OrgType.values())
                .filter(t -> t.equalsType(this.orgType))
                .findFirst()
                .orElse(OrgType.NORMAL);
        return type.separator();
    }

    /**
     * Copies tenant, company and company numbers that are already loaded into the view fields.
     */
    public void postLoad() {
        // A null association leaves the matching view fields unchanged; a lazy one that is set is
        // initialized by reading it.
        if (this.tenant != null) {
            this.postLoadTenant(this.tenant);
        }
        if (this.company != null) {
            this.companyName = this.company.getCompanyName();
            this.companyCode = this.company.getCompanyCode();
            this.taxNum = this.company.getTaxNum();
        }
        if (this.orgCompanyNos != null) {
            // Null rows and blank numbers are dropped, and duplicates collapse in the HashSet; for
            // example, rows 'A', null, ' ', 'A' give {'A'}. An empty list gives an empty set, and
            // a null list leaves companyNos as it was.
            this.companyNos = this.orgCompanyNos.stream()
                    .filter(Objects::nonNull)
                    .map(OrgCompanyNo::getCompanyNo)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toCollection(HashSet::new));
        }
    }

    /**
     * Copies the tenant's name and code into the view fields.
     */
    public void postLoadTenant(Tenant tenant) {
        if (tenant == null) {
            return;
        }
        this.tenantName = tenant.getTenantName();
        this.tenantCode = tenant.getTenantCode();
    }

    /** Values as loaded, to tell what a save changes. */
    @Transient
    @JsonIgnore
    private transient String loadedOrgCode;
    @Transient
    @JsonIgnore
    private transient Integer loadedStatus;
    @Transient
    @JsonIgnore
    private transient Long loadedParentId;
    @Transient
    @JsonIgnore
    private transient String loadedParentIds;
    @Transient
    @JsonIgnore
    private transient String loadedOrgType;
    // Tells an entity read or saved through JPA from one built in memory; it stays false until the
    // first load or save.
    @Transient
    @JsonIgnore
    private transient boolean loaded;

    @javax.persistence.PostLoad
    public void rememberLoaded() {
        this.loaded = true;
        this.loadedOrgCode = this.orgCode;
        this.loadedStatus = this.status;
        this.loadedParentId = this.parentId;
        this.loadedParentIds = this.parentIds;
        this.loadedOrgType = this.orgType;
    }

    @javax.persistence.PrePersist
    public void prePersist() {
        if (this.orgId == null) {
            // A caller-set id is kept; only a missing one is generated here, before the events
            // read it.
            this.orgId = io.geewit.data.jpa.essential.id.SnowflakeGenerator.id(OrgStruct.class);
        }
        // A new org without a status is enabled (the parent lookups only take enabled orgs).
        if (this.status == null) {
            this.status = 1;
        }
        if (this.createTime == null) {
            this.createTime = new Date();
        }
        // An insert always builds the path.
        this.validAndBuildParentIds(RevisionMetadata.RevisionType.INSERT, true);
    }

    @javax.persistence.PreUpdate
    public void preUpdate() {
        // The path is rebuilt when there is no loaded baseline to compare, when the parent or org
        // type changed, or when no path is stored. A rename or a status change alone keeps the
        // path.
        boolean moved = !this.loaded || !Objects.equals(this.loadedParentId, this.parentId)
                || !Objects.equals(this.loadedOrgType, this.orgType) || this.parentIds == null;
        this.validAndBuildParentIds(RevisionMetadata.RevisionType.UPDATE, moved);
    }

    private void validAndBuildParentIds(RevisionMetadata.RevisionType type, boolean buildParentIds) {
        boolean insert = RevisionMetadata.RevisionType.INSERT.equals(type);
        // Code and status are sent as pairs built from the current value, the loaded value and the
        // insert flag, so listeners can see what this save changes.
        OrgChangedValid valid = OrgChangedValid.builder()
                .id(this.orgId)
                .tenantId(this.tenantId)
                .parentId(this.parentId)
                .orgName(this.orgName)
                .orgCodePair(ChangedPairs.changed(insert, this.orgCode, this.loadedOrgCode))
                .statusPair(ChangedPairs.changed(insert, this.status, this.loadedStatus))
                .build();
        // Validation is published before the path is built, so it runs first in every save.
        EntityEventPublisher.publish(new EntityPreSaveEvent<>(type, valid));
        if (buildParentIds) {
            OrgParentIdsBuild build = OrgParentIdsBuild.builder()
                    .orgId(this.orgId)
                    .parentId(this.parentId)
                    .orgType(this.orgType)
                    .build();
            // The path is read back from the build object after publishing, so it comes from a
            // listener; if it is still null, the current parentIds is kept.
            EntityEventPublisher.publish(new EntityPreSaveEvent<>(type, build));
            if (build.getParentIds() != null) {
                this.parentIds = build.getParentIds();
            }
        }
    }

    @javax.persistence.PostUpdate
    public void postUpdate() {
        // Fires only for an org loaded or saved before whose old and new paths are both known and
        // differ; a first save or an unchanged path sends nothing.
        if (this.loaded && this.loadedParentIds != null && this.parentIds != null && !this.loadedParentIds.equals(this.parentIds)) {
            EntityEventPublisher.publish(new EntityPostSaveEvent<>(RevisionMetadata.RevisionType.UPDATE,
                    OrgParentIdsRebuild.builder().previousParentIds(this.loadedParentIds).nextParentIds(this.parentIds).build()));
        }
        // The baseline is reset only after publishing; doing it first would make the old and new
        // paths equal, and the next update compares against the values just saved.
        this.rememberLoaded();
    }

    @javax.persistence.PostPersist
    public void postPersist() {
        // After insert, the saved values become the baseline and loaded turns true, so a later
        // update compares against them.
        this.rememberLoaded();
    }
}
