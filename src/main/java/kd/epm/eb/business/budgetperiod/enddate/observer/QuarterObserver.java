package kd.epm.eb.business.budgetperiod.enddate.observer;

import kd.epm.eb.business.budgetperiod.enddate.PeriodDateHelper;

/**
 * The quarter that ends with the month (M03, M06, M09, M12).
 */
public class QuarterObserver extends ParentEndObserver {
    @Override
    protected String periodNumber(String monthNumber) {
        return PeriodDateHelper.yearOf(monthNumber) + ".Q" + ((PeriodDateHelper.monthOf(monthNumber) + 2) / 3);
    }
}
