package kd.epm.eb.business.budgetperiod.enddate.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.budgetperiod.enddate.PeriodDateHelper;

/**
 * The end date must leave the next month at least one day: it must be before the next month's
 * end date.
 */
public class SecondDateValidator extends AbstractDateValidator {
    @Override
    protected String check(Date endDate, ValidateContext context) {
        String number = context.getNumber();
        if (number == null || !number.contains(".M")) {
            return null;
        }
        DynamicObject next = PeriodDateHelper.loadPeriod(context.getModelId(), PeriodDateHelper.nextMonthNumber(number));
        Date nextEnd = next == null ? null : next.getDate("enddate");
        if (nextEnd != null && !PeriodDateHelper.getEndDate(endDate).before(nextEnd)) {
            return ResManager.loadKDString("结束日期须早于下一期间的结束日期。", "SecondDateValidator_0", "epm-eb-business");
        }
        return null;
    }
}
