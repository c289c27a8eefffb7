/*
 * Maps an org type defined by a tenant and has its code and name checked before each save. The
 * code and name as last loaded or saved are kept in transient fields. Before every insert and
 * every update, an EntityPreSaveEvent with an OrgTypeChangedValid is published, carrying the id as
 * a Long, the tenant, and the code and name pairs.
 */
package com.calnelor.entity;

import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import org.springframework.data.history.RevisionMetadata;
import com.calnelor.event.dto.OrgTypeChangedValid;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Org type defined by a tenant.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_type")
public class OrgType implements Serializable {
    /**
     * Identity column: the database assigns the id on insert, so the insert event published by
     * prePersist carries a null id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "org_type_id")
    private Integer orgTypeId;
    private Long tenantId;
    private String code;
    private String name;
    private String description;
    private Integer status;
    private Date createTime;
    private String createrId;
    private String createrName;
    private Date updateTime;
    private String updaterId;
    private String updaterName;

    /**
     * Transient baselines reset after each load, insert and update, so the pairs compare against
     * the last stored values.
     */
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
        if (this.createTime == null) {
            this.createTime = new Date();
        }
        this.publishValid(RevisionMetadata.RevisionType.INSERT, true);
    }

    @javax.persistence.PreUpdate
    public void preUpdate() {
        // Published on every update, even when code and name are unchanged; the pairs show
        // listeners what changed.
        this.publishValid(RevisionMetadata.RevisionType.UPDATE, false);
    }

    private void publishValid(RevisionMetadata.RevisionType type, boolean insert) {
        EntityEventPublisher.publish(new EntityPreSaveEvent<>(type, OrgTypeChangedValid.builder()
                .id(this.orgTypeId == null ? null : this.orgTypeId.longValue())
                .tenantId(this.tenantId)
                .codePair(ChangedPairs.changed(insert, this.code, this.loadedCode))
                .namePair(ChangedPairs.changed(insert, this.name, this.loadedName))
                .build()));
    }
}
