/*
 * Maps one node of a virtual org tree to sys_org_virtual_node. A node points to its tree through
 * orgVirtualId, to its parent through parentId, and keeps its whole ancestry in parentIds. The
 * named entity graph lets a query fetch the tree and node type together with the node instead of
 * one lazy load each.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Node of a virtual org tree. parentIds: root id followed by '#', then each id followed by '/'.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_virtual_node")
@NamedEntityGraph(name = "OrgVirtualNode.graph", attributeNodes = {@NamedAttributeNode("orgVirtual"), @NamedAttributeNode("nodeType")})
public class OrgVirtualNode implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "org_virtual_node_id")
    private Long orgVirtualNodeId;
    private Long tenantId;
    private Long orgVirtualId;
    private Long nodeTypeId;
    private Long parentId;
    // The column holds at most 1000 characters, which bounds how long a stored path of ancestor
    // ids can be.
    @Column(length = 1000)
    private String parentIds;
    private String orgCode;
    private String orgName;
    private Integer status;
    private Date createTime;
    private String createrId;
    private String createrName;
    private Date updateTime;
    private String updaterId;
    private String updaterName;

    // Not a column and only set in memory, so saving a node never writes its children.
    @Transient
    private List<OrgVirtualNode> children;

    // Read-only view of orgVirtualId: insertable and updatable are false, so a change to this
    // field is not saved; set orgVirtualId instead.
    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_virtual_id", insertable = false, updatable = false)
    private OrgVirtual orgVirtual;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "node_type_id", insertable = false, updatable = false)
    private OrgVirtualNodeType nodeType;
}
