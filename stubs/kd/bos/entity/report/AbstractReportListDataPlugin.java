// Stand-in for the host platform: AbstractReportListDataPlugin.
package kd.bos.entity.report;

public abstract class AbstractReportListDataPlugin {
}
