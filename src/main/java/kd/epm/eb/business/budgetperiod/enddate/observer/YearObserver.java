package kd.epm.eb.business.budgetperiod.enddate.observer;

import kd.epm.eb.business.budgetperiod.enddate.PeriodDateHelper;

/**
 * The year that ends with its twelfth month.
 */
public class YearObserver extends ParentEndObserver {
    @Override
    protected String periodNumber(String monthNumber) {
        return PeriodDateHelper.yearOf(monthNumber);
    }
}
