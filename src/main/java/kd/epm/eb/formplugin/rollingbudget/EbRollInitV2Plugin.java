package kd.epm.eb.formplugin.rollingbudget;

/** The rolling budget initialization form. */
public class EbRollInitV2Plugin {
    /** The dimensions that clearing the target data scopes by; DataType is the one assigned, so it is not here. */
    public static final String[] DIMARRAY = {"Entity", "Account", "Metric", "BudgetPeriod", "Version", "ChangeType",
            "AuditTrail", "Currency", "InternalCompany"};
}
