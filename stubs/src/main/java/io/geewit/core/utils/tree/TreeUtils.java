/*
 * Stand-in for io.geewit's TreeUtils (outside code that no registry serves): builds trees from flat
 * node lists by parent id, and signs the nodes under requested ones.
 */
package io.geewit.core.utils.tree;

import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public final class TreeUtils {

    private TreeUtils() {
    }

    /**
     * Links every node to its parent's children (in list order) and returns the roots: the nodes
     * that rootPredicate accepts.
     */
    public static <T extends TreeNode<T, ID>, ID> List<T> buildTree(List<T> nodes, Predicate<T> rootPredicate) {
        return buildTree(nodes, rootPredicate, null);
    }

    /**
     * As {@link #buildTree(List, Predicate)}; the node with id rootId is a root too when its parent
     * is not in the list.
     */
    public static <T extends TreeNode<T, ID>, ID> List<T> buildTree(List<T> nodes, Predicate<T> rootPredicate, ID rootId) {
        List<T> roots = new ArrayList<>();
        if (nodes == null || nodes.isEmpty()) {
            return roots;
        }
        Map<ID, T> byId = new LinkedHashMap<>();
        for (T node : nodes) {
            byId.putIfAbsent(node.getId(), node);
        }
        Map<ID, List<T>> childrenById = new HashMap<>();
        Set<T> seen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (T node : nodes) {
            if (!seen.add(node)) {
                continue;
            }
            boolean root = rootPredicate != null && rootPredicate.test(node);
            if (!root && rootId != null && Objects.equals(node.getId(), rootId) && !byId.containsKey(node.getParentId())) {
                root = true;
            }
            if (root) {
                roots.add(node);
                continue;
            }
            if (node.getParentId() != null && byId.containsKey(node.getParentId()) && !Objects.equals(node.getParentId(), node.getId())) {
                childrenById.computeIfAbsent(node.getParentId(), k -> new ArrayList<>()).add(node);
            }
        }
        for (Map.Entry<ID, List<T>> entry : childrenById.entrySet()) {
            byId.get(entry.getKey()).setChildren(new ArrayList<>(entry.getValue()));
        }
        return roots;
    }

    /**
     * Builds the tree, then gives every node the OR of the signs under which it or one of its
     * ancestors is listed in signKeysMap. Returns the roots and the nodes with a sign above 0.
     */
    public static <T extends TreeNode<T, ID>, ID> Pair<List<T>, Set<SimpleNodeSign<ID>>> buildTreeAndCascadeSignNodes(List<T> nodes, SignKeysMap<ID> signKeysMap) {
        if (nodes == null || nodes.isEmpty()) {
            return Pair.of(new ArrayList<>(), new LinkedHashSet<>());
        }
        Map<ID, T> byId = new LinkedHashMap<>();
        for (T node : nodes) {
            byId.putIfAbsent(node.getId(), node);
        }
        List<T> roots = buildTree(nodes, node -> node.getParentId() == null || !byId.containsKey(node.getParentId()));
        Map<ID, Integer> ownSigns = new HashMap<>();
        if (signKeysMap != null) {
            for (Map.Entry<Integer, Set<ID>> entry : signKeysMap.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                for (ID id : entry.getValue()) {
                    ownSigns.merge(id, entry.getKey(), (a, b) -> a | b);
                }
            }
        }
        Set<SimpleNodeSign<ID>> signs = new LinkedHashSet<>();
        Set<ID> visited = new HashSet<>();
        for (T root : roots) {
            cascade(root, 0, ownSigns, signs, visited);
        }
        return Pair.of(roots, signs);
    }

    private static <T extends TreeNode<T, ID>, ID> void cascade(T node, int inherited, Map<ID, Integer> ownSigns, Set<SimpleNodeSign<ID>> signs, Set<ID> visited) {
        if (!visited.add(node.getId())) {
            return;
        }
        int sign = inherited | ownSigns.getOrDefault(node.getId(), 0);
        if (sign > 0) {
            signs.add(SimpleNodeSign.<ID>builder().id(node.getId()).sign(sign).build());
        }
        if (node.getChildren() != null) {
            for (T child : node.getChildren()) {
                cascade(child, sign, ownSigns, signs, visited);
            }
        }
    }
}
