// Stand-in for the host platform: the state of a data entity: which properties the user changed, and
// the paging of its entries.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObject owner;
    private final TreeSet<Integer> changed = new TreeSet<>();
    private final Map<String, int[]> entryPaging = new HashMap<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean isBizChanged() {
        return !changed.isEmpty();
    }

    public void setBizChanged(int ordinal, boolean bizChanged) {
        if (bizChanged) {
            changed.add(ordinal);
        } else {
            changed.remove(ordinal);
        }
    }

    /** The properties changed since the data entity was loaded. */
    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        DataEntityPropertyCollection all = owner.getDataEntityType() == null ? null : owner.getDataEntityType().getProperties();
        for (int ordinal : changed) {
            if (all != null && ordinal >= 0 && ordinal < all.size()) {
                properties.add(all.get(ordinal));
            }
        }
        return properties;
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return getBizChangedProperties();
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        paging(entryKey)[0] = pageSize;
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
        paging(entryKey)[1] = rowCount;
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        paging(entryKey)[2] = startRowIndex;
    }

    private int[] paging(String entryKey) {
        return entryPaging.computeIfAbsent(entryKey, k -> new int[3]);
    }
}
