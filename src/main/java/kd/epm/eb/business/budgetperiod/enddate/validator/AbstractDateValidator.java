package kd.epm.eb.business.budgetperiod.enddate.validator;

import java.util.Date;

/**
 * A check of a new end date of a month; checks are chained and the first failure is returned.
 */
public abstract class AbstractDateValidator {
    private AbstractDateValidator next;

    public void setNext(AbstractDateValidator next) {
        this.next = next;
    }

    /** The message of the first check that fails; null when all pass. */
    public String validate(Date endDate, ValidateContext context) {
        String msg = check(endDate, context);
        if (msg != null && !msg.isEmpty()) {
            return msg;
        }
        return next == null ? null : next.validate(endDate, context);
    }

    protected abstract String check(Date endDate, ValidateContext context);
}
