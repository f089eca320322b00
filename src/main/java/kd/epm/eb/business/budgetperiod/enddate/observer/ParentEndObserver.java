package kd.epm.eb.business.budgetperiod.enddate.observer;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.budgetperiod.enddate.PeriodDateHelper;

/**
 * A period that ends with the month: its end date becomes the month's.
 */
abstract class ParentEndObserver implements DateObserver {
    /** The number of the period that ends with the month. */
    protected abstract String periodNumber(String monthNumber);

    @Override
    public void update(Long modelId, String monthNumber, Date endDate) {
        DynamicObject period = PeriodDateHelper.loadPeriod(modelId, periodNumber(monthNumber));
        if (period != null) {
            period.set("enddate", PeriodDateHelper.getEndDate(endDate));
            SaveServiceHelper.save(new DynamicObject[]{period});
        }
    }
}
