package com.calnelor.constants;

/**
 * Steps of a virtual org compensation, in order: a step at or below the requested operation type is
 * run.
 */
public enum OperationType {
    VIRTUAL(1),
    NODE(2),
    NODE_USER_REL(3);

    private final int value;

    OperationType(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
