/*
 * Stand-in for the shared sign-in library's OrgType (outside code): the built-in kinds of org, with
 * the numeric value stored as an org's type and the character that ends an org's id in a
 * parentIds path (e.g. "10#25/": group 10, company 25).
 */
package com.calnelor.tenant.security.core.domain;

public enum OrgType {
    GROUP(0, "#"),
    COMPANY(1, "/"),
    NORMAL(2, "-");

    private final int value;
    private final String separator;

    OrgType(int value, String separator) {
        this.value = value;
        this.separator = separator;
    }

    public int value() {
        return value;
    }

    public String getValueStr() {
        return String.valueOf(value);
    }

    public String separator() {
        return separator;
    }

    /**
     * Whether type (a number, its text, or this constant's name) stands for this org type.
     */
    public boolean equalsType(Object type) {
        if (type == null) {
            return false;
        }
        if (type == this) {
            return true;
        }
        if (type instanceof Number) {
            return ((Number) type).intValue() == value;
        }
        String text = type.toString().trim();
        return getValueStr().equals(text) || name().equalsIgnoreCase(text);
    }
}
