/*
 * Stand-in for io.geewit's Jackson views (outside code that no registry serves): marker interfaces
 * for @JsonView. Page, Info and Tree extend List, which extends the base view, so a detailed view
 * also shows the fields marked for the less detailed ones.
 */
package io.geewit.core.jackson.view;

public interface View {

    interface List extends View {
    }

    interface Page extends List {
    }

    interface Info extends List {
    }

    interface Tree extends List {
    }
}
