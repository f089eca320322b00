/*
 * Names two kinds of report import: a single one and a batch.
 */
package kd.epm.eb.spread.report.excel.constant;

public enum ReportImportTypeEnum {

    IMPORT_SINGLE, IMPORT_BATCH;
}
