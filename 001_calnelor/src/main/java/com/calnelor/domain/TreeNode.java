package com.calnelor.domain;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the service package / resourceset / resource permission tree.
 * id and parentKey are the node keys as strings; key is the numeric id of the underlying record.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class TreeNode implements Serializable {
    private String id;
    private Long key;
    private String parentKey;
    private String name;
    private String code;
    private String type;
    private String path;
    private boolean hasPermission;
    private List<TreeNode> children;

    /**
     * Flat node as read from the database: type is SERVICE_PACKAGE, RESOURCESET or RESOURCE.
     */
    public TreeNode(String id, Long key, String parentKey, String name, String code, String type) {
        this.id = id;
        this.key = key;
        this.parentKey = parentKey;
        this.name = name;
        this.code = code;
        this.type = type;
    }
}
