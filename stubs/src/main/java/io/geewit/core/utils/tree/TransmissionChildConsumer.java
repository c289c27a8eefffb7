/*
 * Stand-in for io.geewit's TransmissionChildConsumer (outside code that no registry serves):
 * passes a signed parent's relation down to a child.
 */
package io.geewit.core.utils.tree;

@FunctionalInterface
public interface TransmissionChildConsumer<T, ID> {

    void accept(T parentNode, T childNode);
}
