/*
 * Stand-in for io.geewit's TreeNode (outside code that no registry serves): a node that knows its
 * id, its parent's id and its children, as TreeUtils builds trees from flat lists.
 */
package io.geewit.core.utils.tree;

import java.util.List;

public interface TreeNode<T extends TreeNode<T, ID>, ID> {

    ID getId();

    ID getParentId();

    List<T> getChildren();

    void setChildren(List<T> children);
}
