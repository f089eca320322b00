// Stand-in for the host platform: the data model of an open form: header fields and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    void updateCache();
}
