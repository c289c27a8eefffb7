/*
 * Stand-in for io.geewit's PageableFactory (outside code that no registry serves): puts a default
 * sort on a page request that has none.
 */
package io.geewit.data.jpa.essential.domain;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public final class PageableFactory {

    private PageableFactory() {
    }

    public static Pageable ofDefaultSort(Pageable pageable, Sort defaultSort) {
        if (pageable == null) {
            return PageRequest.of(0, 20, defaultSort == null ? Sort.unsorted() : defaultSort);
        }
        if (pageable.isUnpaged() || pageable.getSort().isSorted() || defaultSort == null) {
            return pageable;
        }
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), defaultSort);
    }
}
