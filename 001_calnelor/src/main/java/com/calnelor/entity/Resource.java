/*
 * Persists the resource DTO in sys_resource and reports code changes before each save. On load,
 * and after each insert or update, the current code is copied into loadedResourceCode. Before an
 * update the code is compared with that copy, so the published event carries a new and old pair
 * only when the code really changed.
 */
package com.calnelor.entity;

import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.event.dto.ResourceChangedValid;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.event.publisher.EntityEventPublisher;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.history.RevisionMetadata;

import javax.persistence.*;
import java.util.List;
import java.util.Objects;

@Getter
@Setter
@NamedEntityGraph(name = "Resource.graph")
@Entity
@Table(name = "sys_resource")
public class Resource extends ResourceDto {

    /** direct children, filled by the service */
    @Transient
    private List<Resource> children;

    /** resourceset the resource was loaded through, filled by the service */
    @Transient
    private Long resourcesetId;

    /** resource code as loaded, to tell a changed code on update */
    @JsonIgnore
    @Transient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient String loadedResourceCode;

    @PostLoad
    void keepLoadedValues() {
        this.loadedResourceCode = this.resourceCode;
    }

    @PrePersist
    void publishPreInsert() {
        if (this.createTime == null) {
            this.createTime = new java.util.Date();
        }
        // An insert always reports the new code paired with null, since nothing was loaded before;
        // the event is published from the pre-persist callback, before the row is written.
        EntityEventPublisher.publish(new EntityPreSaveEvent<>(RevisionMetadata.RevisionType.INSERT,
                new ResourceChangedValid(this.resourceId, this.appId, Pair.of(this.resourceCode, null))));
    }

    @PreUpdate
    void publishPreUpdate() {
        // Example: loaded as "a" and saved as "b" gives the pair ("b", "a"); saved unchanged gives
        // null, so the event reports no code change.
        Pair<String, String> codePair = Objects.equals(this.resourceCode, this.loadedResourceCode)
                ? null : Pair.of(this.resourceCode, this.loadedResourceCode);
        EntityEventPublisher.publish(new EntityPreSaveEvent<>(RevisionMetadata.RevisionType.UPDATE,
                new ResourceChangedValid(this.resourceId, this.appId, codePair)));
    }

    /**
     * Refreshing the copy after a save means a second update in the same session compares against
     * the saved code, not the one first loaded.
     */
    @PostPersist
    @PostUpdate
    void keepSavedValues() {
        this.loadedResourceCode = this.resourceCode;
    }
}
