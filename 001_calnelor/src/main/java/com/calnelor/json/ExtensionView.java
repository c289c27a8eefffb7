package com.calnelor.json;

/**
 * Jackson views of entities: {@link Extension} selects the fields written when an entity is
 * published with its extensions.
 */
public interface ExtensionView {

    interface Extension {
    }
}
