package com.calnelor.enums;

/**
 * Kind of change written to a system log: insert, update or delete.
 */
public enum ActionCodeEnum {
    I,
    U,
    D
}
