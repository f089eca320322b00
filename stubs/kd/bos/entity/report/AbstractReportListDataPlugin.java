// Stand-in for the host platform: the base class of the plug-ins that query a report list's data.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    /** The report's rows for the query's parameters. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
