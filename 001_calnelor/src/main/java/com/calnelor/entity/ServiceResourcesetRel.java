/*
 * Maps the link between a service package and a resourceset to bss_service_resourceset_rel. The
 * named entity graph lets a query load the package with each link. The package field reads the
 * servicePackageId column and is never written through.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@NamedEntityGraph(name = "ServiceResourcesetRel.graph", attributeNodes = @NamedAttributeNode("servicePackage"))
@Entity
@Table(name = "bss_service_resourceset_rel")
public class ServiceResourcesetRel implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;

    private Long servicePackageId;

    private Long resourcesetId;

    private Long createUserId;

    private String createUserName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    /**
     * NO_CONSTRAINT stops schema generation from adding a foreign key on service_package_id;
     * JsonIgnore keeps the lazy package out of serialized rows.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_package_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private ServicePackage servicePackage;

    /** same column as createUserName */
    public void setCreaterName(String createrName) {
        // Lets code that sets createrName, as other relations name the field, fill createUserName;
        // no getter exists under that name.
        this.createUserName = createrName;
    }
}
