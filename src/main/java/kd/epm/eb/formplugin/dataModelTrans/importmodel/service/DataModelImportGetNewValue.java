package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/**
 * The ids a model import writes: a record of the file keeps the id of the target record it
 * matches by number (needUpdateNumberMap) or gets a new id (needUpdatePKIDMap), and every field
 * that refers to a record of the transfer is rewritten to that record's id in the target model.
 */
public final class DataModelImportGetNewValue {

    /** The cache helper of the target model, for the import's thread (removed when the import ends). */
    public static final ThreadLocal<IModelCacheHelper> modelCacheHelperThreadLocal = new ThreadLocal<>();

    private static final DataModelImportGetNewValue INSTANCE = new DataModelImportGetNewValue();

    private DataModelImportGetNewValue() {
    }

    public static DataModelImportGetNewValue getInstance() {
        return INSTANCE;
    }

    /**
     * The id in the target model of the record of this table the file's id stands for: the matched
     * record, else the new record; ids of data outside the transfer (and 0) stay as they are.
     */
    public Long getTargetValue(Object value, String tableName, DataModelGlobalParam globalParams,
            DataModelInnerParam innerParam) {
        Long sourceId = toLong(value);
        if (sourceId == null || sourceId == 0L || tableName == null) {
            return sourceId == null ? 0L : sourceId;
        }
        String table = tableName.toLowerCase(Locale.ROOT);
        Long target = lookup(globalParams.getNeedUpdateNumberMap(), table, sourceId);
        if (target == null) {
            target = lookup(globalParams.getNeedUpdatePKIDMap(), table, sourceId);
        }
        return target == null ? sourceId : target;
    }

    /**
     * The id the current record gets in the target model: the id of the record it matches, else a
     * new id (kept, so every reference to the record gets the same one).
     */
    public Object update2NewPKID(DataModelGlobalParam globalParams, DataModelInnerParam innerParam) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Long sourceId = toLong(currentLine.getValue());
        if (sourceId == null || sourceId == 0L) {
            return sourceId == null ? 0L : sourceId;
        }
        String table = currentLine.getTableName().toLowerCase(Locale.ROOT);
        Long matched = lookup(globalParams.getNeedUpdateNumberMap(), table, sourceId);
        if (matched != null) {
            return matched;
        }
        Map<Long, Long> newIds = globalParams.getNeedUpdatePKIDMap().computeIfAbsent(table, k -> new HashMap<>(16));
        return newIds.computeIfAbsent(sourceId, k -> DB.genGlobalLongId());
    }

    /**
     * The value of the current field in the target model: a reference to a record of the transfer
     * (by the field's metadata, or the relation of a sub table to its main table) becomes that
     * record's target id; any other value stays.
     */
    public Object updated2TargetValue(Map<String, String> subTableRelateTables, DataModelGlobalParam globalParams,
            DataModelInnerParam innerParam) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object value = currentLine.getValue();
        String fieldName = currentLine.getFieldName();
        if (value == null || fieldName == null) {
            return value;
        }
        Map<String, Map<String, String>> fieldTypes = currentLine.getFieldAndTypeMap();
        Map<String, String> info = fieldTypes == null ? null : fieldTypes.get(fieldName.toUpperCase(Locale.ROOT));
        if (info == null && fieldTypes != null) {
            info = fieldTypes.get(fieldName.toLowerCase(Locale.ROOT));
        }
        if (info != null && info.get("tablename") != null && DataModelTransEnum.includeTableName(info.get("tablename"))) {
            return getTargetValue(value, info.get("tablename"), globalParams, innerParam);
        }
        String table = currentLine.getTableName();
        String mainTable = currentLine.getMainTableName();
        if (table != null && mainTable != null && !table.equalsIgnoreCase(mainTable)
                && fieldName.equalsIgnoreCase(DataModelTransEnum.getRelationFieldByTableName(table))) {
            return getTargetValue(value, mainTable, globalParams, innerParam);
        }
        return value;
    }

    private static Long lookup(Map<String, Map<Long, Long>> map, String table, Long id) {
        if (map == null) {
            return null;
        }
        Map<Long, Long> ids = map.get(table);
        return ids == null ? null : ids.get(id);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
