/*
 * Stand-in for io.geewit's search Operator (outside code that no registry serves): the comparison
 * that a search filter applies, named by the token in a "search_OP_field" request parameter.
 */
package io.geewit.data.jpa.essential.search;

public enum Operator {
    EQ, NE, LIKE, GT, LT, GTE, LTE, IN
}
