package kd.epm.eb.business.budgetperiod.enddate.observer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A month whose end date changed; the periods that follow it are told.
 */
public class CurrentMonthSubject {
    private final Long modelId;
    private final String number;
    private final List<DateObserver> observers = new ArrayList<>(4);

    public CurrentMonthSubject(Long modelId, String number) {
        this.modelId = modelId;
        this.number = number;
    }

    public void addObserver(DateObserver observer) {
        observers.add(observer);
    }

    /** Sets the new end date and updates every observer. */
    public void setEndDate(Date endDate) {
        for (DateObserver observer : observers) {
            observer.update(modelId, number, endDate);
        }
    }
}
