package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Relation between a role and a resourceset.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_role_resourceset_rel")
public class RoleResourcesetRel implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long tenantId;
    private Long roleId;
    @Column(name = "resourceset_id")
    private Long resousesetId;
    /** Whether the resourceset is the role's own customized resourceset. */
    private Boolean customized;
    @Column(name = "create_user_id")
    private String createrId;
    @Column(name = "create_user_name")
    private String createrName;
    private Date createTime;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    // No foreign key: a role is deleted before its relations in the same transaction
    // (GradingRoleService.deleteByTenantIdAndId).
    @JoinColumn(name = "role_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private Role role;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "resourceset_id", insertable = false, updatable = false)
    private Resourceset resourceset;
}
