/*
 * Holds one row or column partition: its number, its dimension entries in order, its metric
 * members and a combine flag. EbSpreadManager.layout crosses the members of these entries, in list
 * order, into the partition's lines and tags each member with getRowColNumber.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/** A partition of the rows (or columns) of a template: dimension entries whose members combine into its lines. */
public class RowColPartition implements Serializable {

    private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>();
    /**
     * The order of entries sets the order of the cross product: the first entry's members vary
     * slowest.
     */
    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>();
    private String rowColNumber;
    private boolean combine;

    public void addOneRowColDimensionEntry(IRowColDimensionEntry entry) {
        // A null entry is ignored.
        if (entry != null) {
            rowColDimensionEntries.add(entry);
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

    public void setCombine(boolean combine) {
        this.combine = combine;
    }

    public void setMetricDimMmebers(List<IMetricDimMmeber> metricDimMmebers) {
        this.metricDimMmebers = metricDimMmebers;
    }

    public void setRowColDimensionEntries(List<IRowColDimensionEntry> rowColDimensionEntries) {
        this.rowColDimensionEntries = rowColDimensionEntries;
    }

    public void setRowColNumber(String rowColNumber) {
        this.rowColNumber = rowColNumber;
    }
}
