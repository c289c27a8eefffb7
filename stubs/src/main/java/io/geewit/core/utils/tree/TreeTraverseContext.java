/*
 * Stand-in for io.geewit's TreeTraverseContext (outside code that no registry serves): applies
 * requested signs to a tree of signed nodes. For each requested node: the node is signed
 * (signChildConsumer, with its parent; a parameter without its own transmission takes the
 * context's, so an unbinding under a marked parent passes when transmission is on), then its descendants are walked top-down with
 * transmissionChildConsumer when transmission is on, else with compressChildConsumer, then its
 * ancestors are walked bottom-up with signParentConsumer, given the OR of their children's signs.
 * With overwrite on and a sign to bind among the requested ones, the signs that the nodes carry in
 * are cleared first, so only the requested signs (and what they pass on) remain; a request that
 * only unbinds clears just what it names.
 */
package io.geewit.core.utils.tree;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TreeTraverseContext<T extends SignedTreeNode<T, ID>, ID> {

    private List<T> nodes;

    private Set<NodeSignParameter<ID>> signParameters;

    private Boolean overwrite;

    private Boolean transmission;

    private SignChildConsumer<T, ID> signChildConsumer;

    private SignParentConsumer<T, ID> signParentConsumer;

    private CompressChildConsumer<T, ID> compressChildConsumer;

    private TransmissionChildConsumer<T, ID> transmissionChildConsumer;

    private Predicate<T> rootPredicate;

    public void cascadeSign() {
        if (nodes == null || nodes.isEmpty() || signParameters == null || signParameters.isEmpty()) {
            return;
        }
        boolean dropOldSigns = Boolean.TRUE.equals(overwrite)
                && signParameters.stream().anyMatch(parameter -> parameter.getSign() != null && parameter.getSign() > 0);
        Map<ID, T> byId = new HashMap<>();
        for (T node : nodes) {
            // a node not signed yet has no relation (the consumers compare signs as ints); overwrite drops the old signs
            if (node.getSign() == null || dropOldSigns) {
                node.setSign(0);
            }
            byId.putIfAbsent(node.getId(), node);
        }
        Map<ID, List<T>> childrenById = new HashMap<>();
        for (T node : nodes) {
            if (isRoot(node, byId)) {
                continue;
            }
            childrenById.computeIfAbsent(node.getParentId(), k -> new ArrayList<>()).add(node);
        }
        for (NodeSignParameter<ID> parameter : signParameters) {
            T node = byId.get(parameter.getId());
            if (node == null) {
                continue;
            }
            T parent = isRoot(node, byId) ? null : byId.get(node.getParentId());
            if (signChildConsumer != null) {
                // a parameter that does not say whether its sign is passed down takes the context's transmission
                NodeSignParameter<ID> effective = parameter.getTransmission() != null ? parameter
                        : NodeSignParameter.<ID>builder().id(parameter.getId()).sign(parameter.getSign()).transmission(transmission).build();
                signChildConsumer.accept(parent, node, effective);
            }
            walkDown(node, childrenById, new HashSet<>());
            walkUp(node, byId, childrenById);
        }
    }

    private boolean isRoot(T node, Map<ID, T> byId) {
        if (rootPredicate != null && rootPredicate.test(node)) {
            return true;
        }
        return node.getParentId() == null || !byId.containsKey(node.getParentId());
    }

    private void walkDown(T parent, Map<ID, List<T>> childrenById, Set<ID> visited) {
        if (!visited.add(parent.getId())) {
            return;
        }
        for (T child : childrenById.getOrDefault(parent.getId(), Collections.emptyList())) {
            if (Boolean.TRUE.equals(transmission)) {
                if (transmissionChildConsumer != null) {
                    transmissionChildConsumer.accept(parent, child);
                }
            } else if (compressChildConsumer != null) {
                compressChildConsumer.accept(parent, child);
            }
            walkDown(child, childrenById, visited);
        }
    }

    private void walkUp(T node, Map<ID, T> byId, Map<ID, List<T>> childrenById) {
        Set<ID> visited = new HashSet<>();
        T current = node;
        while (!isRoot(current, byId) && visited.add(current.getId())) {
            T parent = byId.get(current.getParentId());
            int allChildrenSign = 0;
            for (T child : childrenById.getOrDefault(parent.getId(), Collections.emptyList())) {
                allChildrenSign |= child.getSign() == null ? 0 : child.getSign();
            }
            if (signParentConsumer != null) {
                signParentConsumer.accept(parent, allChildrenSign, Boolean.TRUE.equals(overwrite));
            }
            if (Objects.equals(parent.getId(), current.getId())) {
                break;
            }
            current = parent;
        }
    }
}
