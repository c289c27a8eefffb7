/*
 * Stand-in for io.geewit's SortFactory (outside code that no registry serves): the given sort, or
 * the default one when none is given.
 */
package io.geewit.data.jpa.essential.domain;

import org.springframework.data.domain.Sort;

public final class SortFactory {

    private SortFactory() {
    }

    public static Sort ofDefaultSort(Sort sort, Sort defaultSort) {
        if (sort == null || sort.isUnsorted()) {
            return defaultSort == null ? Sort.unsorted() : defaultSort;
        }
        return sort;
    }
}
