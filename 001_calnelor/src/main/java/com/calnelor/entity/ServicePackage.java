package com.calnelor.entity;

import com.calnelor.domain.resource.ServicePackageDto;
import com.calnelor.event.dto.ServicePackageChangedValid;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.history.RevisionMetadata;

import javax.persistence.*;
import java.util.Objects;
import java.util.Set;

@Getter
@Setter
@Entity
@Table(name = "bss_service_package")
// a lazily loaded package (as a tenant's package relation holds it) is answered as the entity it stands for
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ServicePackage extends ServicePackageDto {

    /** resourcesets of the package, filled by the service */
    @Transient
    private Set<Resourceset> resourcesets;

    /** code and name as loaded, to tell changed values on update */
    @JsonIgnore
    @Transient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient String loadedServicePackageCode;

    @JsonIgnore
    @Transient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient String loadedServicePackageName;

    @PostLoad
    @PostPersist
    @PostUpdate
    void keepLoadedValues() {
        this.loadedServicePackageCode = this.servicePackageCode;
        this.loadedServicePackageName = this.servicePackageName;
    }

    /** a package without a code (as the migration package is made) has no code to check */
    @PrePersist
    void publishPreInsert() {
        if (this.createTime == null) {
            this.createTime = new java.util.Date();
        }
        EntityEventPublisher.publish(new EntityPreSaveEvent<>(RevisionMetadata.RevisionType.INSERT,
                new ServicePackageChangedValid(this.servicePackageId, this.appId,
                        this.servicePackageCode == null ? null : Pair.of(this.servicePackageCode, null),
                        Pair.of(this.servicePackageName, null))));
    }

    @PreUpdate
    void publishPreUpdate() {
        Pair<String, String> codePair = Objects.equals(this.servicePackageCode, this.loadedServicePackageCode)
                ? null : Pair.of(this.servicePackageCode, this.loadedServicePackageCode);
        Pair<String, String> namePair = Objects.equals(this.servicePackageName, this.loadedServicePackageName)
                ? null : Pair.of(this.servicePackageName, this.loadedServicePackageName);
        EntityEventPublisher.publish(new EntityPreSaveEvent<>(RevisionMetadata.RevisionType.UPDATE,
                new ServicePackageChangedValid(this.servicePackageId, this.appId, codePair, namePair)));
    }
}
