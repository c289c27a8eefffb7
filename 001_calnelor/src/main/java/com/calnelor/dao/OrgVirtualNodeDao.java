/*
 * Reads the nodes of virtual org trees and turns them into API models. Query methods load nodes by
 * tenant, node type, parent, parentIds prefix, id set, bound user or virtual org code. The default
 * methods pick one of these queries and map each node through toModel, which layers the linked
 * virtual org's fields over the node's. treeNodeList and listNodeRelAccount build flat rows by
 * joining nodes with their virtual org or with their user relations.
 */
package com.calnelor.dao;

import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.api.model.OrgVirtualNodeModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.domain.orgVirtual.OrgVirtualTreeNode;
import com.calnelor.entity.OrgVirtualNode;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import javax.persistence.Tuple;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Nodes of the virtual org trees. parentIds: root id followed by '#', then each id followed by '/'.
 */
public interface OrgVirtualNodeDao extends EntityGraphJpaRepository<OrgVirtualNode, Long> {

    /**
     * Not scoped to a tenant, unlike the overload below, which adds tenantId.
     */
    Optional<OrgVirtualNode> findByNodeTypeIdAndOrgVirtualId(Long nodeTypeId, Long orgVirtualId);

    @Query("select n from OrgVirtualNode n where n.tenantId = :tenantId and n.nodeTypeId = :nodeTypeId and n.orgVirtualId = :orgVirtualId")
    Optional<OrgVirtualNode> findByNodeTypeIdAndOrgVirtualIdAndTenantId(@Param("tenantId") Long tenantId, @Param("nodeTypeId") Long nodeTypeId, @Param("orgVirtualId") Long orgVirtualId);

    /**
     * The root node of a node type is the one with a null parentId.
     */
    Optional<OrgVirtualNode> findByTenantIdAndNodeTypeIdAndParentIdIsNull(Long tenantId, Long nodeTypeId);

    Optional<OrgVirtualNode> findByTenantIdAndOrgVirtualNodeId(Long tenantId, Long orgVirtualNodeId);

    List<OrgVirtualNode> findByTenantIdAndParentId(Long tenantId, Long parentId);

    List<OrgVirtualNode> findByTenantIdAndOrgVirtualId(Long tenantId, Long orgVirtualId);

    @Modifying
    @Query("delete from OrgVirtualNode n where n.tenantId = :tenantId and n.orgVirtualNodeId = :nodeId")
    int deleteByNodeId(@Param("tenantId") Long tenantId, @Param("nodeId") Long nodeId);

    /**
     * Constructor expression: OrgVirtualTreeNode needs a constructor that takes these nine values
     * in this order, with the node id in the first and third places and parentId in the second and
     * sixth. The inner join with OrgVirtual drops nodes whose virtual org row is absent.
     */
    @Query("select new com.calnelor.domain.orgVirtual.OrgVirtualTreeNode(n.orgVirtualNodeId, n.parentId, n.orgVirtualNodeId, n.orgVirtualId, n.nodeTypeId, n.parentId, n.parentIds, v.orgCode, v.orgName) from OrgVirtualNode n, OrgVirtual v where n.orgVirtualId = v.orgVirtualId and n.tenantId = :tenantId and n.nodeTypeId = :nodeTypeId")
    List<OrgVirtualTreeNode> findTreeNodes(@Param("tenantId") Long tenantId, @Param("nodeTypeId") Long nodeTypeId);

    default List<OrgVirtualTreeNode> treeNodeList(Long tenantId, Long nodeTypeId) {
        return this.findTreeNodes(tenantId, nodeTypeId);
    }

    @Query("select n from OrgVirtualNode n where n.tenantId = :tenantId and n.nodeTypeId = :nodeTypeId")
    List<OrgVirtualNode> findByTenantIdAndNodeTypeId(@Param("tenantId") Long tenantId, @Param("nodeTypeId") Long nodeTypeId);

    /**
     * The caller supplies the wildcard; listByNodeId passes a prefix ending in '%'.
     */
    @Query("select n from OrgVirtualNode n where n.tenantId = :tenantId and n.parentIds like :parentIds")
    List<OrgVirtualNode> findByTenantIdAndParentIdsLike(@Param("tenantId") Long tenantId, @Param("parentIds") String parentIds);

    @Query("select n from OrgVirtualNode n where n.tenantId = :tenantId and n.orgVirtualNodeId in :ids")
    List<OrgVirtualNode> findByTenantIdAndIds(@Param("tenantId") Long tenantId, @Param("ids") Collection<Long> ids);

    /**
     * Joins through the user relation, so a node appears once for each relation row the user has
     * on it.
     */
    @Query("select n from OrgVirtualNode n, OrgVirtualNodeUserRel r where r.orgVirtualNodeId = n.orgVirtualNodeId and n.nodeTypeId = :nodeTypeId and r.userId = :userId and n.tenantId = :tenantId")
    List<OrgVirtualNode> findByNodeTypeIdAndUserIdAndTenantId(@Param("nodeTypeId") Long nodeTypeId, @Param("userId") Long userId, @Param("tenantId") Long tenantId);

    /**
     * A null nodeTypeId disables the type filter, so matching nodes of every type are returned.
     */
    @Query("select n from OrgVirtualNode n, OrgVirtual v where n.orgVirtualId = v.orgVirtualId and n.tenantId = :tenantId and (:nodeTypeId is null or n.nodeTypeId = :nodeTypeId) and v.orgCode in :codes")
    List<OrgVirtualNode> findByTenantIdAndNodeTypeIdAndOrgCodes(@Param("tenantId") Long tenantId, @Param("nodeTypeId") Long nodeTypeId, @Param("codes") Collection<String> codes);

    /**
     * Copies a node and its virtual org's code and name into the API model.
     */
    static OrgVirtualModel.Response.Model toModel(OrgVirtualNode node) {
        // Copies the node's properties first, matched by name. It then layers on the virtual org's
        // code and name, skipping the org's id, tenant, timestamps and status so the node's own
        // values stay.
        OrgVirtualModel.Response.Model model = new OrgVirtualModel.Response.Model();
        BeanUtils.copyProperties(node, model);
        if (node.getOrgVirtual() != null) {
            BeanUtils.copyProperties(node.getOrgVirtual(), model, "orgVirtualId", "tenantId", "createTime", "updateTime", "status");
        }
        return model;
    }

    default List<OrgVirtualModel.Response.Model> listByUserId(Long nodeTypeId, Long userId, Long tenantId) {
        return this.findByNodeTypeIdAndUserIdAndTenantId(nodeTypeId, userId, tenantId).stream()
                .map(OrgVirtualNodeDao::toModel).collect(Collectors.toList());
    }

    /**
     * SELF: the node; PARENTS: the node and its ancestors (ids in its parentIds); CHILDREN: the node
     * and every node under it.
     */
    default List<OrgVirtualModel.Response.Model> listByNodeId(OrgVirtualNode node, TreeModel.Scope scope) {
        List<OrgVirtualNode> nodes;
        // A null scope falls back to SELF, and so does a node without parentIds, because neither
        // branch below can work without it.
        if (scope == null || TreeModel.Scope.SELF.equals(scope) || node.getParentIds() == null) {
            nodes = Collections.singletonList(node);
        } else if (TreeModel.Scope.PARENTS.equals(scope)) {
            // Splits the path on '#' and '/', drops empty tokens and parses the rest; for
            // parentIds "1#5/9/" the ids are {1, 5, 9}. A non-numeric token makes Long.valueOf
            // throw NumberFormatException.
            Set<Long> ids = Arrays.stream(node.getParentIds().split("[#/]"))
                    .filter(s -> !s.isEmpty())
                    .map(Long::valueOf)
                    .collect(Collectors.toSet());
            // An empty id set, as from a path made only of separators, falls back to the node
            // alone instead of running a query with an empty IN list.
            nodes = ids.isEmpty() ? Collections.singletonList(node) : this.findByTenantIdAndIds(node.getTenantId(), ids);
        } else {
            // CHILDREN covers every node of the tenant whose parentIds starts with this node's, so
            // "1#5/" matches "1#5/" and "1#5/9/" but not "1#6/".
            nodes = this.findByTenantIdAndParentIdsLike(node.getTenantId(), node.getParentIds() + "%");
        }
        return nodes.stream().map(OrgVirtualNodeDao::toModel).collect(Collectors.toList());
    }

    /**
     * Nodes of the node type matched by node id (byId) or by virtual org code.
     */
    default List<OrgVirtualModel.Response.Model> listByKeys(Long tenantId, Integer nodeTypeId, boolean byId, Set<String> keySet) {
        // With no keys, no query runs and the result is an empty list.
        if (keySet == null || keySet.isEmpty()) {
            return Collections.emptyList();
        }
        // Widens the Integer type id to Long; null means no node-type filter.
        Long typeId = nodeTypeId == null ? null : nodeTypeId.longValue();
        List<OrgVirtualNode> nodes;
        if (byId) {
            // Keys are parsed as ids, so a non-numeric key throws NumberFormatException.
            Set<Long> ids = keySet.stream().map(Long::valueOf).collect(Collectors.toSet());
            // The id query has no type condition, so the node type is filtered here in memory
            // after loading.
            nodes = this.findByTenantIdAndIds(tenantId, ids).stream()
                    .filter(n -> typeId == null || typeId.equals(n.getNodeTypeId()))
                    .collect(Collectors.toList());
        } else {
            // The code query applies the type filter itself, through its null check on nodeTypeId.
            nodes = this.findByTenantIdAndNodeTypeIdAndOrgCodes(tenantId, typeId, keySet);
        }
        return nodes.stream().map(OrgVirtualNodeDao::toModel).collect(Collectors.toList());
    }

    /**
     * Each row is an Object[] holding the node at index 0 and its user relation at index 1, one
     * row per relation.
     */
    @Query("select n, r from OrgVirtualNode n, OrgVirtualNodeUserRel r where r.orgVirtualNodeId = n.orgVirtualNodeId and n.tenantId = :tenantId and n.nodeTypeId = :nodeTypeId")
    List<Object[]> findNodeUserRels(@Param("tenantId") Long tenantId, @Param("nodeTypeId") Long nodeTypeId);

    /**
     * One row per user bound to a node of the node type.
     */
    default List<OrgVirtualNodeModel.Response.ExcelExportModel> listNodeRelAccount(Long tenantId, Long nodeTypeId) {
        return this.findNodeUserRels(tenantId, nodeTypeId).stream().map(row -> {
            OrgVirtualNodeModel.Response.ExcelExportModel model = new OrgVirtualNodeModel.Response.ExcelExportModel();
            OrgVirtualNode node = (OrgVirtualNode) row[0];
            com.calnelor.entity.OrgVirtualNodeUserRel rel = (com.calnelor.entity.OrgVirtualNodeUserRel) row[1];
            // The copy order sets precedence: node, then virtual org, then relation, then user.
            // Each later copy overwrites same-named properties from the earlier ones, except the
            // names it excludes. For example, the relation's status and updateTime, where it has
            // them, replace the node's.
            BeanUtils.copyProperties(node, model);
            if (node.getOrgVirtual() != null) {
                BeanUtils.copyProperties(node.getOrgVirtual(), model, "orgVirtualId", "tenantId", "createTime", "updateTime", "status");
            }
            BeanUtils.copyProperties(rel, model, "id", "tenantId", "createTime", "orgVirtualNodeId");
            if (rel.getUser() != null) {
                BeanUtils.copyProperties(rel.getUser(), model, "tenantId", "createTime", "updateTime", "status");
            }
            return model;
        }).collect(Collectors.toList());
    }
}
