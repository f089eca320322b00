/*
 * Rejects a missing end date first, so the comparison below never meets null, and then one earlier
 * than the month's start. Either failure returns a localised message, which stops the chain.
 */
package kd.epm.eb.business.budgetperiod.enddate.validator;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * The end date must not be before the month's start date.
 */
public class FirstDateValidator extends AbstractDateValidator {
    @Override
    protected String check(Date endDate, ValidateContext context) {
        if (endDate == null) {
            return ResManager.loadKDString("请填写结束日期。", "FirstDateValidator_0", "epm-eb-business");
        }
        // Without a start date, only the presence of the end date is checked.
        if (context.getStartDate() != null && endDate.before(context.getStartDate())) {
            return ResManager.loadKDString("结束日期不能早于开始日期。", "FirstDateValidator_1", "epm-eb-business");
        }
        return null;
    }
}
