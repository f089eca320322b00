// Stand-in for the host platform: a row of an entry with its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {
    private int rowIndex;
    private DynamicObject dataEntity;

    public RowDataEntity() {
    }

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
