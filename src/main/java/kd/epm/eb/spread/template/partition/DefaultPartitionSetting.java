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

    public void setColPartition(List<RowColPartition> arg0) {
        this.colPartition = arg0;
    }

    public void setExtraColPartition(List<RowColPartition> arg0) {
        this.extraColPartition = arg0;
    }

    public void setPartitionInfo(PartitionInfo arg0) {
        this.partitionInfo = arg0;
    }

    public void setRowPartition(List<RowColPartition> arg0) {
        this.rowPartition = arg0;
    }
}
