/*
 * Hooks for report data handling, both empty by default so implementers override only what they
 * need.
 */
package kd.epm.eb.formplugin.report.reportview.command.datahandle;

public interface IReportDataHandle {
    default void handleDataFix(ReportDataHandleContext handleContext) {
    }
    default void handleData(ReportDataHandleContext handleContext) {
    }
}
