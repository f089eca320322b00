package kd.epm.eb.business.budgetperiod.enddate.observer;

public class YearObserver {
}
