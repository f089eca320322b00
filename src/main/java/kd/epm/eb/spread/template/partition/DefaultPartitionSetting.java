package kd.epm.eb.spread.template.partition;

import java.util.List;

public class DefaultPartitionSetting implements IPartitionSetting {

    private Object colPartition;
    private Object extraColPartition;
    private Object partitionInfo;
    private Object rowPartition;

    public Object getColPartition() {
        return colPartition;
    }

    public Object getExtraColPartition() {
        return extraColPartition;
    }

    public Object getPartitionInfo() {
        return partitionInfo;
    }

    public Object getRowPartition() {
        return rowPartition;
    }

    public void setColPartition(List<RowColPartition> arg0) {
        this.colPartition = arg0;
    }

    public void setPartitionInfo(PartitionInfo arg0) {
        this.partitionInfo = arg0;
    }

    public void setRowPartition(List<RowColPartition> arg0) {
        this.rowPartition = arg0;
    }
}
