package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;

import kd.epm.eb.control.face.IBudgetBalance;

/**
 * How much an adjustment may take from a budget cell: no more than its balance, and no more
 * than its budget.
 */
public class LimitBalance {
    /** The amount that may be taken from the cell; null when nothing is known of it. */
    public BigDecimal getLimitBalance(IBudgetBalance balance) {
        return balance == null ? null : getMinValue(balance.getBalance(), balance.getBudget());
    }

    /** The limit left once the adjustment value (added to the cell) is applied. */
    public BigDecimal calc(IBudgetBalance balance, Object adjustValue) {
        BigDecimal limit = getLimitBalance(balance);
        if (limit == null) {
            return null;
        }
        BigDecimal value = adjustValue == null ? BigDecimal.ZERO
                : adjustValue instanceof BigDecimal ? (BigDecimal) adjustValue : new BigDecimal(adjustValue.toString());
        return limit.add(value);
    }

    /** The smaller of two amounts; the other one when one is null. */
    public static BigDecimal getMinValue(BigDecimal a, BigDecimal b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.min(b);
    }
}
