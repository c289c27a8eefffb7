package com.calnelor.entity;

import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import org.springframework.data.history.RevisionMetadata;
import com.calnelor.event.dto.RoleChangedValid;

import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.domain.tenant.RoleDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.ForeignKey;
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
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Role of a tenant (table sys_role).
 */
@Getter
@Setter
@Entity
@Table(name = "sys_role")
// a lazily loaded role (as an update may return it) is answered as the entity it stands for
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@NamedEntityGraphs({
        @NamedEntityGraph(name = "Role.graph"),
        @NamedEntityGraph(name = "Role.graph.tenant", attributeNodes = {@NamedAttributeNode("tenant")})
})
public class Role extends RoleDto {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "role_id")
    private Long id;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    // No foreign key: preset roles carry tenant id -1 (PreRoleService.PRE_TENANT_ID), which is no tenant.
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private Tenant tenant;

    /** Resourcesets bound to the role, filled by the services from sys_role_resourceset_rel. */
    @Transient
    private Set<? extends com.calnelor.domain.resource.ResourcesetDto> resourcesets;

    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private List<RoleResourcesetRel> roleResourcesetRels;

    @Transient
    private Set<? extends com.calnelor.domain.resource.ResourceDto> resources;

    /** Number of users bound to the role, filled by the services. */
    @Transient
    private Long userCnt;

    /** Date the role was bound to a user, filled by the services. */
    @Transient
    private Date bindDate;

    public Long getRoleId() {
        return id;
    }

    public void setRoleId(Long roleId) {
        this.id = roleId;
    }

    @Transient
    @com.fasterxml.jackson.annotation.JsonIgnore
    private transient String loadedCode;
    @Transient
    @com.fasterxml.jackson.annotation.JsonIgnore
    private transient String loadedName;

    @javax.persistence.PostLoad
    @javax.persistence.PostPersist
    @javax.persistence.PostUpdate
    public void rememberLoaded() {
        this.loadedCode = this.code;
        this.loadedName = this.name;
    }

    @javax.persistence.PrePersist
    public void prePersist() {
        // A new role without a type is a global (tenant) role, without a status an enabled one (as
        // OrgRoleService creates them), and gets its creation time.
        if (this.type == null) {
            this.type = RoleTypeEnum.GLOBAL.value();
        }
        if (this.status == null) {
            this.status = 1;
        }
        if (this.createTime == null) {
            this.createTime = new Date();
        }
        this.publishValid(RevisionMetadata.RevisionType.INSERT, true);
    }

    @javax.persistence.PreUpdate
    public void preUpdate() {
        this.publishValid(RevisionMetadata.RevisionType.UPDATE, false);
    }

    private void publishValid(RevisionMetadata.RevisionType type, boolean insert) {
        EntityEventPublisher.publish(new EntityPreSaveEvent<>(type, RoleChangedValid.builder()
                .id(this.id)
                .tenantId(this.tenantId)
                .codePair(ChangedPairs.changed(insert, this.code, this.loadedCode))
                .namePair(ChangedPairs.changed(insert, this.name, this.loadedName))
                .build()));
    }
}
