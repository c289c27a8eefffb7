/*
 * Maps the link between a role and an org to sys_role_org_rel, with a flag marking whether the
 * role is bound by default to the org's users. Lifecycle callbacks default the flag to false on
 * insert and remember it on load. After each save they publish a post-save event when its value
 * differs from the remembered one.
 */
package com.calnelor.entity;

import com.calnelor.event.dto.RoleOrgDefaultBindUserChanged;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import org.springframework.data.history.RevisionMetadata;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Relation between a (grading) role and an org.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_role_org_rel")
public class RoleOrgRel implements Serializable {
    /**
     * Unmodifiable, insertion-ordered set of the two id attribute names, relId then roleId.
     */
    public static final Set<String> ROLE_ID_ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("relId", "roleId")));

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long relId;
    private Long tenantId;
    private Long roleId;
    /**
     * The attribute is called orgId but maps the org_struct_id column, which the lazy org relation
     * also reads.
     */
    @Column(name = "org_struct_id")
    private Long orgId;
    private Boolean defaultBindUser;
    @Column(name = "create_user_id")
    private String createrId;
    @Column(name = "create_user_name")
    private String createrName;
    private Date createTime;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", insertable = false, updatable = false)
    private Role role;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_struct_id", insertable = false, updatable = false)
    private OrgStruct org;

    @Transient
    @com.fasterxml.jackson.annotation.JsonIgnore
    private transient Boolean loadedDefaultBindUser;
    @Transient
    @com.fasterxml.jackson.annotation.JsonIgnore
    private transient boolean loaded;

    /** A new relation is not the org's default role unless it says so. */
    @PrePersist
    public void prePersist() {
        // A null flag becomes false before the insert, so a stored relation never holds null here.
        if (this.defaultBindUser == null) {
            this.defaultBindUser = false;
        }
    }

    /**
     * Sets loaded so postSave can tell an update of a loaded row from a fresh insert.
     */
    @PostLoad
    public void rememberLoaded() {
        this.loaded = true;
        this.loadedDefaultBindUser = this.defaultBindUser;
    }

    @PostPersist
    @PostUpdate
    public void postSave() {
        boolean now = Boolean.TRUE.equals(this.defaultBindUser);
        // An entity never loaded counts as false before, so an insert with true publishes and an
        // insert with false does not.
        boolean before = this.loaded && Boolean.TRUE.equals(this.loadedDefaultBindUser);
        // Example: loaded with true and saved with false gives now false and before true, so an
        // UPDATE event carrying false is published; the event is skipped when either id is
        // missing.
        if (now != before && this.orgId != null && this.roleId != null) {
            EntityEventPublisher.publish(new EntityPostSaveEvent<>(this.loaded ? RevisionMetadata.RevisionType.UPDATE : RevisionMetadata.RevisionType.INSERT,
                    RoleOrgDefaultBindUserChanged.builder().orgId(this.orgId).roleId(this.roleId).defaultBindUser(now).build()));
        }
        // Makes the saved value the new baseline, so saving the same entity again without a change
        // publishes nothing and later saves count as updates.
        this.rememberLoaded();
    }
}
