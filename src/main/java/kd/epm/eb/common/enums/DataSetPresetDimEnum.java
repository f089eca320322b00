/*
 * Preset dimensions of a data set, each with a capitalized code and a lower-case name.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum DataSetPresetDimEnum {
    Account("Account", "account"),
    Entity("Entity", "entity"),
    BudgetPeriod("BudgetPeriod", "budgetperiod"),
    Currency("Currency", "currency"),
    Version("Version", "version"),
    DataType("DataType", "datatype"),
    ChangeType("ChangeType", "changetype"),
    AuditTrail("AuditTrail", "audittrail"),
    Metric("Metric", "metric");

    private final String code;
    private final String name;

    DataSetPresetDimEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The numbers of the preset dimensions of a data set but the account. */
    public static List<String> getNumberExcludeAccount() {
        // Builds a new list in declaration order with eight codes, Entity through Metric; it
        // returns codes such as "BudgetPeriod", not the lower-case names.
        List<String> list = new ArrayList<>();
        for (DataSetPresetDimEnum e : values()) {
            if (e != Account) {
                list.add(e.code);
            }
        }
        return list;
    }
}
