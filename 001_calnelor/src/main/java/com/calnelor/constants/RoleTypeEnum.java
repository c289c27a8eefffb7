package com.calnelor.constants;

/**
 * Role types as stored in a role's type: 0 global (tenant) role, 1 grading role, 2 org role,
 * 3 preset role.
 */
public enum RoleTypeEnum {
    GLOBAL(0),
    GRADING(1),
    ORG(2),
    PRE(3);

    private final int type;

    RoleTypeEnum(int type) {
        this.type = type;
    }

    public int value() {
        return type;
    }

    public int getType() {
        return type;
    }
}
