// Stand-in for the host platform: the data model of an open form: header fields and entry rows.
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** Sets a field of a row of a sub-entry, under the given row of its parent entry. */
    void setValue(String key, Object value, int row, int parentRow);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    /** The data entity of the type with this primary key, from the store. */
    DynamicObject loadReferenceData(MainEntityType type, Object pk);

    Map<Object, DynamicObject> loadReferenceDataBatch(MainEntityType type, Object[] pks);

    /** Makes this data entity the form's data. */
    void createNewData(DynamicObject dataEntity);

    void createNewData(DynamicObject dataEntity, Object parameter);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int createNewEntryRow(String entryKey, int row, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    int[] batchInsertEntryRow(String entryKey, int row, int count);

    int[] batchInsertEntryRow(EntryProp entryProp, int row, DynamicObjectCollection rows);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void moveEntryRowsUp(String entryKey, int[] rows);

    void moveEntryRowsDown(String entryKey, int[] rows);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** What changed, as text. */
    String getChangeDesc();

    void putContextVariable(String name, Object value);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);
}
