/*
 * Stand-in for io.geewit's SignChildConsumer (outside code that no registry serves): signs a node
 * (childNode) from its requested sign and its parent (null for a root).
 */
package io.geewit.core.utils.tree;

@FunctionalInterface
public interface SignChildConsumer<T, ID> {

    void accept(T parentNode, T childNode, NodeSignParameter<ID> childNodeSign);
}
