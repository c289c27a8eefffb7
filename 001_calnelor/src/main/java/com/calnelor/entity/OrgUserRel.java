/*
 * Links a user to an org within a tenant with a relation type, 1 member or 2 admin, and reports
 * changes of that type after saves. The type as last loaded or saved is kept in a transient field.
 * After an insert, or an update that changes relType, an EntityPostSaveEvent with a
 * RootOrgAdminChanged carries the org, the user, and the old and new types.
 */
package com.calnelor.entity;

import com.calnelor.event.dto.RootOrgAdminChanged;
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
 * Relation between a user and an org. relType: 1 member, 2 admin.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_user_rel")
public class OrgUserRel implements Serializable {
    public static final Set<String> SIMPLE_ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("id", "tenantId", "orgStructId", "userId", "relType")));
    /**
     * The simple set plus the user association.
     */
    public static final Set<String> WITH_USER_ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("id", "tenantId", "orgStructId", "userId", "relType", "user")));

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long tenantId;
    @Column(name = "org_struct_id")
    private Long orgStructId;
    private Long userId;
    private Integer relType;
    private Boolean fullSelectedFlag;
    /**
     * createrId and createrName map to the create_user_id and create_user_name columns.
     */
    @Column(name = "create_user_id")
    private String createrId;
    @Column(name = "create_user_name")
    private String createrName;
    private Date createTime;
    private Date updateTime;

    /**
     * user and org are lazy, read-only mirrors of userId and orgStructId and are hidden from JSON.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", insertable = false, updatable = false)
    private User user;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_struct_id", insertable = false, updatable = false)
    private OrgStruct org;

    @Transient
    @com.fasterxml.jackson.annotation.JsonIgnore
    private transient Integer loadedRelType;
    @Transient
    @com.fasterxml.jackson.annotation.JsonIgnore
    private transient boolean loaded;

    @PostLoad
    public void rememberLoaded() {
        this.loaded = true;
        this.loadedRelType = this.relType;
    }

    @PostPersist
    @PostUpdate
    public void postSave() {
        // A relation never loaded or saved has no previous type, so preRelType is null. For
        // example, an update from 1 to 2 sends pre 1 and post 2 as UPDATE, while saving 2 again
        // sends nothing.
        Integer preRelType = this.loaded ? this.loadedRelType : null;
        if (!this.loaded || !Objects.equals(preRelType, this.relType)) {
            EntityEventPublisher.publish(new EntityPostSaveEvent<>(this.loaded ? RevisionMetadata.RevisionType.UPDATE : RevisionMetadata.RevisionType.INSERT,
                    RootOrgAdminChanged.builder().orgId(this.orgStructId).userId(this.userId).preRelType(preRelType).postRelType(this.relType).build()));
        }
        // Marks the entity loaded with the saved type, so a second save compares against it and
        // the insert is not reported again.
        this.rememberLoaded();
    }
}
