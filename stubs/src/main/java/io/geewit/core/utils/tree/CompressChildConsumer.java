/*
 * Stand-in for io.geewit's CompressChildConsumer (outside code that no registry serves): releases
 * a child's sign that its signed parent already covers.
 */
package io.geewit.core.utils.tree;

@FunctionalInterface
public interface CompressChildConsumer<T, ID> {

    void accept(T parentNode, T childNode);
}
