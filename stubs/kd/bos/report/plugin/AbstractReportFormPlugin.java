// Stand-in for the host platform: the base class of report form plug-ins: the report's events,
// which do nothing unless a plug-in overrides them.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CellStyleRule;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** Whether the report may query with these parameters; a plug-in may add to them. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** The keys of the columns whose equal neighbouring cells are merged; a plug-in adds to them. */
    public void setMergeColums(List<String> columns) {
    }

    /** A cell of the report being filled; a plug-in may change the shown value. */
    public void packageData(PackageDataEvent e) {
    }

    /** The style rules of the report's cells; a plug-in adds to them. */
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }

    /** A filter scheme (its record) was applied to the report's filter fields. */
    public void afterSetModelValue(DynamicObject scheme) {
    }
}
