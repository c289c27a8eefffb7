package com.calnelor.entity;

import com.calnelor.domain.resource.ResourcesetDto;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.Set;

@Getter
@Setter
@NamedEntityGraph(name = "Resourceset.graph")
@Entity
@Table(name = "sys_resourceset")
public class Resourceset extends ResourcesetDto {

    /** resources of the set, filled by the service */
    @Transient
    private Set<Resource> resources;

    /** attribute selection: code of the joined resource */
    @Transient
    private String resourceCode;

    /** attribute selection: flag of the joined resource */
    @Transient
    private Boolean isServicePackage;

    /** attribute selection: service package the set was found through */
    @Transient
    private Long packageId;

    @PrePersist
    void prePersist() {
        if (this.createTime == null) {
            this.createTime = new java.util.Date();
        }
    }
}
