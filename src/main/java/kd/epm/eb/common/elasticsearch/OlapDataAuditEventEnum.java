/*
 * Lists three data audit events, each with a lowercase code kept in a private field.
 */
package kd.epm.eb.common.elasticsearch;

public enum OlapDataAuditEventEnum {
    RollBudget("rollbudget"),
    ReportImport("reportimport"),
    VersionCopy("versioncopy");

    private final String number;

    OlapDataAuditEventEnum(String number) {
        this.number = number;
    }
}
