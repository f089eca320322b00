// Stand-in for the host platform: a form's data model over one data entity. A field of an entry is
// named by its key with the row; the entry a field belongs to is the one that holds it (or the first one).
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;

    protected AbstractFormDataModel(String entityName) {
        this.dataEntity = new DynamicObject(new DynamicObjectType(entityName));
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject entryRow = rowOf(key, row);
        return entryRow == null ? null : entryRow.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        dataChanged = true;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject entryRow = rowOf(key, row);
        if (entryRow == null) {
            setValue(key, value);
            return;
        }
        entryRow.set(key, value);
        dataChanged = true;
    }

    /** The row of the entry that holds the field, or of the only entry there is; null for a header field. */
    private DynamicObject rowOf(String key, int row) {
        DynamicObjectCollection only = null;
        int entries = 0;
        for (String name : currentRows.keySet()) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(name);
            entries++;
            only = rows;
            if (row >= 0 && row < rows.size() && rows.get(row).containsProperty(key)) {
                return rows.get(row);
            }
        }
        return entries == 1 && row >= 0 && row < only.size() ? only.get(row) : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        currentRows.putIfAbsent(entryKey, 0);
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        getEntryEntity(entryKey);
        return currentRows.get(entryKey);
    }

    /** Makes a row of the entry the current one, as the user's focus does. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        getEntryEntity(entryKey);
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        dataChanged = true;
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void updateCache() {
    }
}
