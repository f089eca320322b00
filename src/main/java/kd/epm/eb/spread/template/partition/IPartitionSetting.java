package kd.epm.eb.spread.template.partition;

import java.util.List;

public interface IPartitionSetting {

    List<RowColPartition> getColPartition();

    List<RowColPartition> getExtraColPartition();

    PartitionInfo getPartitionInfo();

    List<RowColPartition> getRowPartition();

    void setColPartition(List<RowColPartition> arg0);

    void setExtraColPartition(List<RowColPartition> arg0);

    void setPartitionInfo(PartitionInfo arg0);

    void setRowPartition(List<RowColPartition> arg0);
}
