/*
 * Holds one node of a virtual org tree for display: its ids, parent, path, code, name and level.
 * The children set nests further nodes, so a whole tree can be returned from its root.
 */
package com.calnelor.domain.orgVirtual;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Node of a virtual org tree as listed for display.
 */
@lombok.Getter
@lombok.Setter
@NoArgsConstructor
public class OrgVirtualTreeNode implements Serializable {
    private Long key;
    private Long pid;
    private Long orgVirtualNodeId;
    private Long orgVirtualId;
    private Long nodeTypeId;
    private Long parentId;
    private String parentIds;
    private String orgCode;
    private String orgName;
    private Integer level;
    /**
     * The class defines no equals or hashCode, so this set tells nodes apart by object identity.
     */
    private Set<OrgVirtualTreeNode> children;

    /**
     * Sets every field except level and children, which stay null until their setters are called.
     */
    public OrgVirtualTreeNode(Long key, Long pid, Long orgVirtualNodeId, Long orgVirtualId, Long nodeTypeId,
                              Long parentId, String parentIds, String orgCode, String orgName) {
        this.key = key;
        this.pid = pid;
        this.orgVirtualNodeId = orgVirtualNodeId;
        this.orgVirtualId = orgVirtualId;
        this.nodeTypeId = nodeTypeId;
        this.parentId = parentId;
        this.parentIds = parentIds;
        this.orgCode = orgCode;
        this.orgName = orgName;
    }
}
