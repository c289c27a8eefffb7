/*
 * Maps a type that virtual org nodes can carry to sys_org_virtual_node_type, scoped by tenant id;
 * nodes refer to it through their nodeTypeId column. It has no relations and no callbacks, so
 * callers set the create and update times.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Type of a virtual org node.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_virtual_node_type")
public class OrgVirtualNodeType implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "node_type_id")
    private Long nodeTypeId;
    private Long tenantId;
    private String nodeTypeCode;
    private String nodeTypeName;
    private Integer status;
    private Date createTime;
    private Date updateTime;
}
