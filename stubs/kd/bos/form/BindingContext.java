// Stand-in for the host platform: what a field binds to: the data entity and the row.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

public class BindingContext {
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public BindingContext(DynamicObject dataEntity) {
        this(dataEntity, 0);
    }

    public BindingContext(DynamicObject dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
