/*
 * Works out, for each user, which organizations in a tree they end up related to after binding to
 * one organization. It does this by marking nodes with integer signs and letting the tree library
 * cascade them. The four consumer fields wrap private rules that the library calls per
 * parent-child pair, and rootPredicate tells it which nodes start the tree. Per the existing
 * comments, sign 0 means no relation, 1 an indirect one and larger values a direct relation type.
 * bindUsers reuses one traversal context and resets every node's sign before each user, because
 * the signs live on the shared OrgStruct objects.
 */
package com.calnelor.business.org.utils;

import com.calnelor.entity.OrgStruct;

import io.geewit.core.utils.tree.CompressChildConsumer;
import io.geewit.core.utils.tree.NodeSignParameter;
import io.geewit.core.utils.tree.SignChildConsumer;
import io.geewit.core.utils.tree.SignParentConsumer;
import io.geewit.core.utils.tree.SignedTreeNode;
import io.geewit.core.utils.tree.TransmissionChildConsumer;
import io.geewit.core.utils.tree.TreeTraverseContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OrgStructUtils {

    public static final SignChildConsumer<OrgStruct, Long> signChildConsumer = (parentNode, childNode, childNodeSign) -> signChildNode(parentNode, childNode, childNodeSign);

    public static final SignParentConsumer<OrgStruct, Long> signParentConsumer = (parentNode, allChildrenSign, overwrite) -> signParentNode(parentNode, allChildrenSign, overwrite);

    public static final CompressChildConsumer<OrgStruct, Long> compressChildConsumer = (parentNode, childNode) -> compressChildNode(parentNode, childNode);

    public static final TransmissionChildConsumer<OrgStruct, Long> transmissionChildConsumer = (parentNode, childNode) -> transmissionChildNode(parentNode, childNode);

    /**
     * A node counts as a root when its parentId is null or 0, so both forms of "no parent" are
     * accepted.
     */
    public static final Predicate<OrgStruct> rootPredicate = org -> org != null && (org.getParentId() == null || org.getParentId() == 0L);

    private OrgStructUtils() {
    }


    /**
     * 绑定用户到组织
     *
     * @param orgs
     * @param existUserOrgRelTypes 用户现存不同关系类型的组织id
     * @param orgId                绑定到组织的id
     * @param userIdRelTypeMap     要绑定组织的用户id和关系类型
     * @return
     */
    public static Map<Long, Map<Long, Integer>> bindUsers(List<OrgStruct> orgs,
                                                          Map<Long, Map<Long, Integer>> existUserOrgRelTypes,
                                                          long orgId,
                                                          Map<Long, Integer> userIdRelTypeMap) {
        // Fails before any sign is changed when orgId is not among the given orgs.
        orgs.stream()
                .filter(o -> Objects.equals(o.getId(), orgId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("未在权限范围内找到指定组织(id:" + orgId + ")"));

        // Each user becomes a one-element set asking for that user's relation type on orgId. The
        // keys come from a map, so the merge function never fires.
        Map<Long, Set<NodeSignParameter<Long>>> userNodeSignParametersMap = userIdRelTypeMap.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> Stream.of(
                                NodeSignParameter.<Long>builder()
                                        .id(orgId)
                                        .sign(e.getValue())
                                        .build()
                        ).collect(Collectors.toSet()),
                        (oldKey, newKey) -> oldKey));

        Map<Long, Map<Long, Integer>> result = new HashMap<>();

        // Built once with overwrite off and transmission on; only its sign parameters change from
        // user to user.
        TreeTraverseContext<OrgStruct, Long> orgTreeTraverseContext = TreeTraverseContext.<OrgStruct, Long>builder()
                .nodes(orgs)
                .overwrite(Boolean.FALSE)
                .transmission(Boolean.TRUE)
                .signChildConsumer(signChildConsumer)
                .signParentConsumer(signParentConsumer)
                .compressChildConsumer(compressChildConsumer)
                .transmissionChildConsumer(transmissionChildConsumer)
                .rootPredicate(rootPredicate)
                .build();
        for (Map.Entry<Long, Set<NodeSignParameter<Long>>> nodeSignParametersEntry : userNodeSignParametersMap.entrySet()) {
            Long userId = nodeSignParametersEntry.getKey();
            Map<Long, Integer> existOrgRelTypes = existUserOrgRelTypes.get(userId);
            // Signs start from the user's existing relations, with 0 for orgs not listed, so the
            // cascade edits the current state rather than a blank tree. This also means no sign is
            // null when the rules below unbox it.
            if (existOrgRelTypes == null) {
                orgs.forEach(o -> o.setSign(0));
            } else {
                orgs.forEach(o -> o.setSign(existOrgRelTypes.getOrDefault(o.getId(), 0)));
            }

            orgTreeTraverseContext.setSignParameters(nodeSignParametersEntry.getValue());
            // 处理节点变化
            orgTreeTraverseContext.cascadeSign();

            // Only orgs with a positive sign are kept, keyed by getOrgId, so a user left with no
            // relation maps to an empty map. After the loop the OrgStruct objects still carry the
            // last user's signs.
            Map<Long, Integer> finalOrgIdAndRelTypes = orgs.stream()
                    .filter(o -> o.getSign() != null && o.getSign() > 0)
                    .collect(Collectors.toMap(
                            OrgStruct::getOrgId,
                            SignedTreeNode::getSign,
                            (oldKey, newKey) -> oldKey
                    ));
            result.put(userId, finalOrgIdAndRelTypes);
        }

        return result;
    }

    /**
     * 给父节点的下游节点传递关系
     *
     * @param parentNode
     * @param childNode
     */
    private static void transmissionChildNode(OrgStruct parentNode, OrgStruct childNode) {
        // 如果父节点在关系内
        if (parentNode != null && parentNode.getSign() > 0
                // 下游节点不在关系内, 则给下游节点打上间接的标识
                && childNode.getSign() < 1) {
            // For example, parent sign 2 and child sign 0 give the child 1, while a child already
            // at 1 or more keeps its value. A null parent changes nothing.
            childNode.setSign(1);
        }
    }

    /**
     * 给子节点释放关系
     *
     * @param parentNode
     * @param childNode
     */
    private static void compressChildNode(OrgStruct parentNode, OrgStruct childNode) {
        // 如果父节点在关系内
        if (parentNode != null && parentNode.getSign() > 0
                // 下层节点没有标识或只有间接标识(0 or 1), 则去除下游节点的标识
                && childNode.getSign() <= 1) {
            // For example, parent sign 2 with child sign 1 resets the child to 0, while a child at
            // 2 keeps its direct relation.
            childNode.setSign(0);
        }
    }

    /**
     * 根据子节点的标记更新父节点的标记
     *
     * @param parentNode
     * @param allChildrenSign
     * @param overwrite
     */
    private static void signParentNode(OrgStruct parentNode, int allChildrenSign, boolean overwrite) {
        // In the first case a parent already above 0 keeps its sign, so a direct type is never
        // lowered to 1. The reset to 0 needs overwrite, and parentNode must not be null here.
        if (allChildrenSign > 0
                // 上层节点没有打标记
                && parentNode.getSign() == 0) {
            // 给上层节点打上间接的标记
            parentNode.setSign(1);
        } else if (allChildrenSign == 0
                && parentNode.getSign() > 0
                && overwrite) {
            // 如果要覆盖, 则给上游标记去除
            parentNode.setSign(0);
        }
    }

    /**
     * With no parent, or with a parent whose sign is not positive, the requested sign is used as
     * is. Under a signed parent a sign above 1 is kept, and a sign of 0 or 1 becomes 1 unless
     * transmissionDown is true. For example, parent 2, requested 0 and transmissionDown null give
     * the child 1, so it stays indirectly related through its parent.
     */
    private static void signChildNode(OrgStruct parentNode, OrgStruct childNode, NodeSignParameter childNodeSign) {
        Integer sign = childNodeSign.getSign();
        Boolean transmissionDown = childNodeSign.getTransmissionDown();
        // 没有父节点, 则直接给子节点打上标记
        if (parentNode == null) {
            childNode.setSign(sign);
            return;
        }
        // 父节点在关系内
        if (parentNode.getSign() != null && parentNode.getSign() > 0) {
            if (sign > 1) {
                childNode.setSign(sign);
            } else {
                if (transmissionDown != null && transmissionDown) {
                    childNode.setSign(sign);
                } else {
                    childNode.setSign(1);
                }
            }
        } else {
            childNode.setSign(sign);
        }
    }

}
