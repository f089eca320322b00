/*
 * Mirrors ten preset dimensions by name and reads each number from the constant of the same name
 * in the common enum.
 */
package kd.epm.eb.common.ebcommon.common.enums.dimension;

/**
 * 预置维度与其编码（即 kd.epm.eb.common.enums.SysDimensionEnum 的同名项）
 */
public enum SysDimensionEnum {
    Entity,
    Account,
    Metric,
    BudgetPeriod,
    DataType,
    Version,
    ChangeType,
    AuditTrail,
    Currency,
    InternalCompany;

    public String getNumber() {
        return kd.epm.eb.common.enums.SysDimensionEnum.valueOf(name()).getNumber();
    }
}
