package com.calnelor.domain.company;

import java.util.Collection;

/**
 * Switches granted on a company-tenant relation, stored as a bit mask (bit n = ordinal n).
 */
public enum Switch {
    /**
     * 发票
     */
    INVOICE,
    /**
     * 对账单
     */
    STATEMENT;

    public int value() {
        return 1 << this.ordinal();
    }

    /**
     * Bit mask of the given switches; null or empty gives 0.
     */
    public static int toValue(Collection<Switch> switches) {
        int value = 0;
        if (switches == null) {
            return value;
        }
        for (Switch s : switches) {
            if (s != null) {
                value |= s.value();
            }
        }
        return value;
    }
}
