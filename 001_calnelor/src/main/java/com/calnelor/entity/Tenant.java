/*
 * Stores a tenant on top of the TenantDto fields, with its revisions audited by Envers, and
 * publishes events around saves that change its code or name. After each load or save it keeps the
 * code and name as stored; before an insert or update it compares the current values with them and
 * publishes a pre-save event when either differs, and after an update a changed name also yields a
 * post-save event. The transient fields are filled by callers for responses and are not stored.
 */
package com.calnelor.entity;

import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.tenant.TenantExtensionDto;
import com.calnelor.domain.tenant.TenantManagerDto;
import com.calnelor.domain.user.UserDto;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;

import com.calnelor.event.dto.TenantChangedValid;
import com.calnelor.event.dto.TenantNameChanged;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import com.fasterxml.jackson.annotation.JsonIgnore;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.history.RevisionMetadata;

import javax.persistence.Column;
import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.util.List;

/**
 * Tenant (table bss_tenant). Its revisions are kept by Envers.
 */
@Getter
@Setter
@Entity
@Audited
@AuditOverride(forClass = TenantDto.class)
@Table(name = "bss_tenant")
// a lazily loaded user or tenant is answered as the entity it stands for
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Tenant extends TenantDto {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "tenant_id")
    private Long tenantId;

    /**
     * Number of companies of the tenant (filled for lists).
     */
    @Transient
    private Long companyCount;

    @Transient
    private List<TenantExtensionDto> extensions;

    @Transient
    private TenantManagerDto tenantManager;

    @Transient
    private List<UserDto> admins;

    @Transient
    private List<Tag> tags;

    /**
     * Code and name as loaded, to tell what a save changes.
     */
    @JsonIgnore
    @Transient
    private transient String loadedTenantCode;

    @JsonIgnore
    @Transient
    private transient String loadedTenantName;

    // Called again after each insert and update, so the kept values match the stored row.
    @PostLoad
    void keepLoadedValues() {
        this.loadedTenantCode = this.tenantCode;
        this.loadedTenantName = this.tenantName;
    }

    @PrePersist
    void prePersist() {
        // A new tenant without a status is enabled, and gets its creation time.
        if (this.status == null) {
            this.status = 1;
        }
        if (this.createTime == null) {
            this.createTime = new java.util.Date();
        }
        // On an insert nothing was loaded, so both kept values are null and any non-null code or
        // name counts as changed: a new tenant with code "T1" gives the pair ("T1", null).
        this.publishValid(RevisionMetadata.RevisionType.INSERT);
    }

    @PreUpdate
    void preUpdate() {
        this.publishValid(RevisionMetadata.RevisionType.UPDATE);
    }

    // Each pair is (new, old) and null when unchanged, so a save that alters neither publishes
    // nothing; StringUtils.equals counts two nulls as equal.
    private void publishValid(RevisionMetadata.RevisionType revisionType) {
        Pair<String, String> codePair = StringUtils.equals(this.tenantCode, this.loadedTenantCode) ? null : Pair.of(this.tenantCode, this.loadedTenantCode);
        Pair<String, String> namePair = StringUtils.equals(this.tenantName, this.loadedTenantName) ? null : Pair.of(this.tenantName, this.loadedTenantName);
        if (codePair != null || namePair != null) {
            EntityEventPublisher.publish(new EntityPreSaveEvent<>(revisionType, new TenantChangedValid(this.tenantId, codePair, namePair)));
        }
    }

    @PostPersist
    void postPersist() {
        // Without this, a second save in the same session would compare against the values from
        // before the insert and report the same change again.
        this.keepLoadedValues();
    }

    @PostUpdate
    void postUpdate() {
        // Only a name change has a post-save event; a code change is reported only before the
        // save.
        if (!StringUtils.equals(this.tenantName, this.loadedTenantName)) {
            EntityEventPublisher.publish(new EntityPostSaveEvent<>(RevisionMetadata.RevisionType.UPDATE, new TenantNameChanged(this.tenantId, this.tenantName)));
        }
        // Runs after the check above, which still needs the old name.
        this.keepLoadedValues();
    }
}
