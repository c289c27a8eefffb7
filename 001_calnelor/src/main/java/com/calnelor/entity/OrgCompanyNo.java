/*
 * Links an org to a company number within a tenant and has each change of that number checked
 * before it is saved. loadedCompanyNo holds the number as last loaded or saved. Before an insert,
 * or an update that changes the number, an EntityPreSaveEvent carrying a CompanyNoChangedValid is
 * published so that listeners can validate it.
 */
package com.calnelor.entity;

import com.calnelor.event.dto.CompanyNoChangedValid;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import org.springframework.data.history.RevisionMetadata;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Company number (link to a company) attached to an org.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_company_no")
public class OrgCompanyNo implements Serializable {
    /**
     * Attribute names read when only the plain link fields of a row are wanted.
     */
    public static final Set<String> SIMPLE_ATTRIBUTES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("id", "orgStructId", "companyNo", "tenantId", "companyId")));

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;
    @Column(name = "org_struct_id")
    private Long orgStructId;
    private String companyNo;
    private Long tenantId;
    private Long companyId;
    private Integer status;
    private String remarks;
    private String operateReason;
    private Long servicePackageId;
    private Date createTime;
    private String createrId;
    private String createrName;
    private Date updateTime;
    private String updaterId;
    private String updaterName;

    /**
     * Transient and excluded from JSON, so it exists only on the in-memory instance and is reset
     * after every load, insert and update.
     */
    @Transient
    @com.fasterxml.jackson.annotation.JsonIgnore
    private transient String loadedCompanyNo;

    @PostLoad
    @PostPersist
    @PostUpdate
    public void rememberLoaded() {
        this.loadedCompanyNo = this.companyNo;
    }

    @PrePersist
    @PreUpdate
    public void preSave() {
        // An update that leaves companyNo unchanged publishes nothing. For example, loaded 'A' and
        // saved 'A' skips the check, while saved 'B' sends an UPDATE event with companyNo 'B'.
        if (this.id == null || !Objects.equals(this.loadedCompanyNo, this.companyNo)) {
            EntityEventPublisher.publish(new EntityPreSaveEvent<>(this.id == null ? RevisionMetadata.RevisionType.INSERT : RevisionMetadata.RevisionType.UPDATE,
                    CompanyNoChangedValid.builder().id(this.id).tenantId(this.tenantId).companyNo(this.companyNo).build()));
        }
    }
}
