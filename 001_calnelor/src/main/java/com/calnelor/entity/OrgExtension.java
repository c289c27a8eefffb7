/*
 * Stores one key/value extension of an org, with its fields inherited from OrgExtensionDto and a
 * snowflake id.
 */
package com.calnelor.entity;

import com.calnelor.domain.org.OrgExtensionDto;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Key/value extension of an org.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_extension")
@NamedEntityGraph(name = "OrgExtension.graph")
public class OrgExtension extends OrgExtensionDto {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "org_extension_id")
    private Long orgExtensionId;

    /**
     * Read-only over org_struct_id and hidden from JSON; the link is written through that column,
     * not through this association.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_struct_id", insertable = false, updatable = false)
    private OrgStruct org;
}
