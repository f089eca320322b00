package kd.epm.eb.business.adjust.budgetform;

public class BudgetFormHelper {
}
