/*
 * Stand-in for io.geewit's SignParentConsumer (outside code that no registry serves): updates a
 * parent's sign from the combined (OR-ed) signs of its children.
 */
package io.geewit.core.utils.tree;

@FunctionalInterface
public interface SignParentConsumer<T, ID> {

    void accept(T parentNode, int allChildrenSign, boolean overwrite);
}
