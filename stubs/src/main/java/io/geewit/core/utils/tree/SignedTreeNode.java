/*
 * Stand-in for io.geewit's SignedTreeNode (outside code that no registry serves): a tree node that
 * carries an integer sign (e.g. a relation type), set by TreeTraverseContext.
 */
package io.geewit.core.utils.tree;

public interface SignedTreeNode<T extends SignedTreeNode<T, ID>, ID> extends TreeNode<T, ID> {

    Integer getSign();

    void setSign(Integer sign);
}
