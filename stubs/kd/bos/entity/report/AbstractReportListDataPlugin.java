// Stand-in for the host platform: the base class of the plug-ins that query a report list's data.
package kd.bos.entity.report;

public abstract class AbstractReportListDataPlugin {
}
