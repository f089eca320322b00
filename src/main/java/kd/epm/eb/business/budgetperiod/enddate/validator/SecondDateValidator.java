package kd.epm.eb.business.budgetperiod.enddate.validator;

public class SecondDateValidator {
}
