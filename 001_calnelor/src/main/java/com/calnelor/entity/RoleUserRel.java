/*
 * Maps the binding of a user to a role in sys_role_user_rel, within a tenant and with an org id
 * and relation type. The role and user fields are lazy, read-only views of roleId and userId. The
 * pre-persist callback stamps the creation time when the caller left it empty.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Relation between a role and a user.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_role_user_rel")
public class RoleUserRel implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long tenantId;
    private Long roleId;
    private Long userId;
    private Integer relType;
    private Long orgId;
    @Column(name = "create_user_id")
    private String createrId;
    @Column(name = "create_user_name")
    private String createrName;
    private Date createTime;

    /**
     * Hidden from JSON so a relation serializes without loading its role or user.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", insertable = false, updatable = false)
    private Role role;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", insertable = false, updatable = false)
    private User user;

    /** The creation time of a relation is the date the role was bound to the user. */
    @PrePersist
    public void prePersist() {
        // Only fills a missing time, and only on insert; a later update leaves the field as it is.
        if (this.createTime == null) {
            this.createTime = new Date();
        }
    }
}
