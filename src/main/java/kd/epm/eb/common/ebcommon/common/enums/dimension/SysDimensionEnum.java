package kd.epm.eb.common.ebcommon.common.enums.dimension;

/**
 * 预置维度与其编码
 */
public enum SysDimensionEnum {
    Entity("Entity"),
    Account("Account"),
    Metric("Metric"),
    BudgetPeriod("BudgetPeriod"),
    DataType("DataType"),
    Version("Version"),
    ChangeType("ChangeType"),
    AuditTrail("AuditTrail"),
    Currency("Currency"),
    InternalCompany("InternalCompany");

    private final String number;

    SysDimensionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
