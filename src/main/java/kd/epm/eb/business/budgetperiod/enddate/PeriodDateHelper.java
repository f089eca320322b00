package kd.epm.eb.business.budgetperiod.enddate;

public class PeriodDateHelper {
}
