package kd.epm.eb.formplugin.bgadjust.budgetform;

public class BudgetFormDynamicReportProcess {
}
