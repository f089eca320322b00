package kd.epm.eb.business.budgetperiod.enddate.observer;

import java.util.Date;

/**
 * A period whose dates follow the end date of a month.
 */
public interface DateObserver {
    /** The month with this number in the model now ends on endDate. */
    void update(Long modelId, String monthNumber, Date endDate);
}
