/*
 * Immutable holder of the month being edited, handed unchanged to each validator of the chain: the
 * model id for lookups, the period number (which must contain ".M" for the next-month check) and
 * the start date.
 */
package kd.epm.eb.business.budgetperiod.enddate.validator;

import java.util.Date;

/**
 * The month whose end date is being changed.
 */
public class ValidateContext {
    private final Long modelId;
    private final String number;
    private final Date startDate;

    public ValidateContext(Long modelId, String number, Date startDate) {
        this.modelId = modelId;
        this.number = number;
        this.startDate = startDate;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getNumber() {
        return number;
    }

    public Date getStartDate() {
        return startDate;
    }
}
