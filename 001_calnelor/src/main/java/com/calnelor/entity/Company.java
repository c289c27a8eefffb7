/*
 * JPA entity for companies, audited by Hibernate Envers into bss_company_aud, with the CompanyDto
 * columns taken in through AuditOverride. It keeps the name as loaded and fills a missing status
 * and creation time before insert. After each insert or update it publishes a CompanyChanged
 * event, plus a CompanyNameChanged event with the old and new names when the name differs. Both
 * after-save callbacks then call postLoad to reset the loaded name, so a second flush of the same
 * instance does not report the rename again.
 */
package com.calnelor.entity;

import com.calnelor.domain.company.CompanyDto;
import com.calnelor.event.dto.CompanyChanged;
import com.calnelor.event.dto.CompanyNameChanged;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.AuditTable;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.springframework.data.history.RevisionMetadata;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 公司
 */
@Getter
@Setter
@Entity
@Table(name = "bss_company")
@Audited
@AuditTable("bss_company_aud")
@AuditOverride(forClass = CompanyDto.class)
@NamedEntityGraph(name = "Company.graph", attributeNodes = {@NamedAttributeNode("hostTenant")})
public class Company extends CompanyDto<OrgStruct> {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long companyId;

    // Because insertable and updatable are false, setting this field does not change
    // host_tenant_id; the named graph Company.graph can fetch it together with the company.
    @JsonIgnore
    @NotAudited
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "host_tenant_id", insertable = false, updatable = false)
    private Tenant hostTenant;

    /**
     * Orgs of this company (in every tenant).
     */
    @JsonIgnore
    @NotAudited
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id", referencedColumnName = "company_id", insertable = false, updatable = false)
    private List<OrgStruct> orgs;

    @Transient
    private List<Tenant> tenants;

    @Transient
    private List<Tag> tags;

    @Transient
    private List<TagRel> tagRels;

    /**
     * Tenants related to this company; filled by the services, never replaced.
     */
    @Setter(lombok.AccessLevel.NONE)
    @Transient
    private Set<Tenant> relatedTenants = new HashSet<>();

    /**
     * Company numbers of the company's org, filled by the services.
     */
    @Transient
    private List<String> companyNos;

    /**
     * The name as loaded, to tell a renamed company on update.
     */
    @JsonIgnore
    @Transient
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private transient String loadedCompanyName;

    @PostLoad
    public void postLoad() {
        this.loadedCompanyName = this.getCompanyName();
    }

    /**
     * A new company without a status is enabled (the company reads take status 1), and gets its
     * creation time.
     */
    @PrePersist
    void prePersist() {
        if (this.getStatus() == null) {
            this.setStatus(1);
        }
        if (this.getCreateTime() == null) {
            this.setCreateTime(new java.util.Date());
        }
    }

    @PostPersist
    void publishPostInsert() {
        // Published after the row is written, so listeners see the generated companyId.
        EntityEventPublisher.publish(new EntityPostSaveEvent<>(RevisionMetadata.RevisionType.INSERT, new CompanyChanged(this)));
        // Starts rename tracking from the inserted name, so a later update of this instance
        // compares against it.
        this.postLoad();
    }

    @PostUpdate
    void publishPostUpdate() {
        // Example: loaded as "A" and renamed to "B", the event carries the id, "A" and "B";
        // renamed back to "A" before the flush, no rename event is sent.
        if (!Objects.equals(this.getCompanyName(), this.loadedCompanyName)) {
            EntityEventPublisher.publish(new EntityPostSaveEvent<>(RevisionMetadata.RevisionType.UPDATE,
                    new CompanyNameChanged(this.getCompanyId(), this.loadedCompanyName, this.getCompanyName())));
        }
        // Sent on every update, even when only other columns changed.
        EntityEventPublisher.publish(new EntityPostSaveEvent<>(RevisionMetadata.RevisionType.UPDATE, new CompanyChanged(this)));
        this.postLoad();
    }
}
