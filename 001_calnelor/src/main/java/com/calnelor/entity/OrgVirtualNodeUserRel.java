/*
 * Maps one link between a user and a virtual org node to sys_org_virtual_node_user_rel, with admin
 * and control flags. The two ids are the written columns; the user and node fields are lazy,
 * read-only views of them that the named entity graph can fetch in the same query.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Relation between a user and a virtual org node.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_virtual_node_user_rel")
@NamedEntityGraph(name = "OrgVirtualNodeUserRel.graph", attributeNodes = {@NamedAttributeNode("user"), @NamedAttributeNode("orgVirtualNode")})
public class OrgVirtualNodeUserRel implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long tenantId;
    private Long orgVirtualNodeId;
    private Long userId;
    private Integer adminFlag;
    private Integer controlFlag;
    private Date createTime;
    private String createrId;
    private String createrName;

    // Hidden from JSON so serializing a relation does not pull in the lazy user; writes go through
    // userId.
    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", insertable = false, updatable = false)
    private User user;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_virtual_node_id", insertable = false, updatable = false)
    private OrgVirtualNode orgVirtualNode;
}
