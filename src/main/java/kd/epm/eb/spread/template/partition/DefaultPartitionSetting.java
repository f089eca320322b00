/*
 * Plain holder for a template's partition layout: row, column and extra column partition lists,
 * plus the start position and time offset in PartitionInfo. The lists start empty, so a fresh
 * setting can be laid out without null checks. Each setter stores the caller's list itself, null
 * included, and the getters hand back that same list. EbSpreadManager lays out the row and column
 * lists.
 */
package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;

public class DefaultPartitionSetting implements IPartitionSetting {

    private List<RowColPartition> colPartition = new ArrayList<>();
    private List<RowColPartition> extraColPartition = new ArrayList<>();
    private PartitionInfo partitionInfo;
    private List<RowColPartition> rowPartition = new ArrayList<>();

    public List<RowColPartition> getColPartition() {
        return colPartition;
    }

    public List<RowColPartition> getExtraColPartition() {
        return extraColPartition;
    }

    public PartitionInfo getPartitionInfo() {
        return partitionInfo;
    }

    public List<RowColPartition> getRowPartition() {
        return rowPartition;
    }

    public void setColPartition(List<RowColPartition> colPartition) {
        this.colPartition = colPartition;
    }

    public void setExtraColPartition(List<RowColPartition> extraColPartition) {
        this.extraColPartition = extraColPartition;
    }

    public void setPartitionInfo(PartitionInfo partitionInfo) {
        this.partitionInfo = partitionInfo;
    }

    public void setRowPartition(List<RowColPartition> rowPartition) {
        this.rowPartition = rowPartition;
    }
}
