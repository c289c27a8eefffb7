/*
 * Checked exception that carries a row's validation messages both as a list and joined with
 * semicolons into its message, so ["a", "b"] gives "a;b".
 */
package com.calnelor.utils.excel.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * An imported row that cannot be taken, with the reasons.
 */
public class ImportException extends Exception {
    private static final long serialVersionUID = 1L;

    private final List<String> msgError;

    public ImportException(List<String> msgError) {
        super(msgError == null ? null : String.join(";", msgError));
        // A null list is stored as an empty one, so getMsgError never returns null, while the
        // message stays null.
        this.msgError = msgError == null ? new ArrayList<>() : msgError;
    }

    public List<String> getMsgError() {
        return msgError;
    }
}
