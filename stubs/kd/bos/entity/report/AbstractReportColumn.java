// Stand-in for the host platform: AbstractReportColumn.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
