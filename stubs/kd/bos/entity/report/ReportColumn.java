// Stand-in for the host platform: ReportColumn.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
}
