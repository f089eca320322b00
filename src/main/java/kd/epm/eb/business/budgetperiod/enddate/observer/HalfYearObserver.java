package kd.epm.eb.business.budgetperiod.enddate.observer;

import kd.epm.eb.business.budgetperiod.enddate.PeriodDateHelper;

/**
 * The half year that ends with the month (M06, M12).
 */
public class HalfYearObserver extends ParentEndObserver {
    @Override
    protected String periodNumber(String monthNumber) {
        return PeriodDateHelper.yearOf(monthNumber) + ".HF" + (PeriodDateHelper.monthOf(monthNumber) <= 6 ? 1 : 2);
    }
}
