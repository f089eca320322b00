// Stand-in for the host platform: the list control of a report form, with its columns.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
