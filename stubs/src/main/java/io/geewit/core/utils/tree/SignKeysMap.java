/*
 * Stand-in for io.geewit's SignKeysMap (outside code that no registry serves): the ids of the nodes
 * to sign, grouped by sign.
 */
package io.geewit.core.utils.tree;

import java.util.LinkedHashMap;
import java.util.Set;

public class SignKeysMap<ID> extends LinkedHashMap<Integer, Set<ID>> {
}
