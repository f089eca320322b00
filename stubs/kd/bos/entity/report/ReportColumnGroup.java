// Stand-in for the host platform: ReportColumnGroup.
package kd.bos.entity.report;

public class ReportColumnGroup extends AbstractReportColumn {
}
