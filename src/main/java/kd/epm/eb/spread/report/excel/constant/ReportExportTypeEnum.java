/*
 * Names the three kinds of report export that ReportExportDataRequest carries.
 */
package kd.epm.eb.spread.report.excel.constant;

public enum ReportExportTypeEnum {

    EXPORT_TEMPLATE, EXPORT_DATA, EXPORT_BY_ORG;
}
