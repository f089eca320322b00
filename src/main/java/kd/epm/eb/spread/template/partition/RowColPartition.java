package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/** A partition of the rows (or columns) of a template: dimension entries whose members combine into its lines. */
public class RowColPartition {

    private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>();
    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>();
    private String rowColNumber;
    private boolean combine;

    public void addOneRowColDimensionEntry(IRowColDimensionEntry arg0) {
        if (arg0 != null) {
            rowColDimensionEntries.add(arg0);
        }
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return metricDimMmebers;
    }

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public String getRowColNumber() {
        return rowColNumber;
    }

    public boolean isCombine() {
        return combine;
    }

    public void setCombine(boolean arg0) {
        this.combine = arg0;
    }

    public void setMetricDimMmebers(List arg0) {
        this.metricDimMmebers = (List<IMetricDimMmeber>) arg0;
    }

    public void setRowColDimensionEntries(List<IRowColDimensionEntry> arg0) {
        this.rowColDimensionEntries = arg0;
    }

    public void setRowColNumber(String arg0) {
        this.rowColNumber = arg0;
    }
}
