/*
 * The contract for a partition layout: three lists of row or column partitions and one
 * PartitionInfo, each read and replaced whole through a getter and setter pair.
 */
package kd.epm.eb.spread.template.partition;

import java.util.List;

public interface IPartitionSetting {

    List<RowColPartition> getColPartition();

    List<RowColPartition> getExtraColPartition();

    PartitionInfo getPartitionInfo();

    List<RowColPartition> getRowPartition();

    void setColPartition(List<RowColPartition> colPartition);

    void setExtraColPartition(List<RowColPartition> extraColPartition);

    void setPartitionInfo(PartitionInfo partitionInfo);

    void setRowPartition(List<RowColPartition> rowPartition);
}
