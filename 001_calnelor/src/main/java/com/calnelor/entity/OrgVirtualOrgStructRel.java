/*
 * Maps a link from a virtual org node to an org of the tenant's org structure, stored in
 * sys_org_virtual_org_struct_rel. The two ids are the written columns; the node and org fields
 * read the same columns and are never written through.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Relation between a virtual org node and an org of the org tree.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_virtual_org_struct_rel")
public class OrgVirtualOrgStructRel implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long tenantId;
    private Long orgVirtualNodeId;
    private Long orgStructId;
    private Date createTime;
    private String createrId;
    private String createrName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_virtual_node_id", insertable = false, updatable = false)
    @com.fasterxml.jackson.annotation.JsonIgnore
    private OrgVirtualNode orgVirtualNode;

    /**
     * Loaded only when accessed, and skipped by JSON so serializing a relation does not trigger
     * that load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_struct_id", insertable = false, updatable = false)
    @com.fasterxml.jackson.annotation.JsonIgnore
    private OrgStruct orgStruct;
}
