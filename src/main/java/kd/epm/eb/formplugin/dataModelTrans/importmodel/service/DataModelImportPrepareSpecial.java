package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;

/**
 * How the import matches the file's records with the target's: by a unique key, the number
 * followed by the numbers of the table's unique fields (DataModelTransEnum.getUniqueFields), each
 * after a "!"; e.g. a member "A" of dimension "D1" is "A!D1".
 */
public class DataModelImportPrepareSpecial {
    private static final String SEPARATOR = "!";
    private static final DataModelImportPrepareSpecial INSTANCE = new DataModelImportPrepareSpecial();

    public static DataModelImportPrepareSpecial getInstance() {
        return INSTANCE;
    }

    /** The numbers of the unique keys. */
    public Set<String> getNumberSet(Map<String, Long> uniqueFieldsMap) {
        Set<String> numbers = new HashSet<>(uniqueFieldsMap.size());
        for (String key : uniqueFieldsMap.keySet()) {
            if (key != null) {
                int at = key.indexOf(SEPARATOR);
                numbers.add(at < 0 ? key : key.substring(0, at));
            }
        }
        return numbers;
    }

    /** The unique key of a line of the file (its unique fields' numbers from the file's maps). */
    public String getUniqueFieldsKeyByJson(DataModelGlobalParam globlaParams, String number, TableEntity tableEntity,
            JSONObject line) {
        StringBuilder key = new StringBuilder(number == null ? "" : number);
        for (String field : uniqueFields(tableEntity.getTableName())) {
            key.append(SEPARATOR).append(DataModelConfig.getInstance()
                    .getUniqueFieldKeyNumber(globlaParams, line.get(field), field, false));
        }
        return key.toString();
    }

    /** The file's id of the target's record: the file line with the same unique key, else null. */
    public Long getJsonId(DataModelGlobalParam globlaParams, Row dataRow, Map<String, Long> uniqueFieldsMap,
            String tableName, String number) {
        StringBuilder key = new StringBuilder(number == null ? "" : number);
        for (String field : uniqueFields(tableName)) {
            key.append(SEPARATOR).append(DataModelConfig.getInstance()
                    .getUniqueFieldKeyNumber(globlaParams, dataRow.get(field), field, true));
        }
        return uniqueFieldsMap.get(key.toString());
    }

    /**
     * For a sub-table linked to its record by a column (the relate tables), keeps the file's value
     * of that column and the value it takes in the target, in the table's map.
     */
    public void putSubTableRelate(Map<String, String> subTableRelateTables, DataModelCurrentLine currentLine,
            Map<String, Map<Long, Long>> needUpdateNumberMap) {
        String table = currentLine.getTableName();
        String relateField = subTableRelateTables.get(table);
        if (relateField == null || currentLine.getLineJsonObj() == null) {
            return;
        }
        String fileValue = currentLine.getLineJsonObj().getString(relateField);
        Object value = currentLine.getValue();
        boolean relateValue = relateField.equalsIgnoreCase(currentLine.getFieldName())
                || (fileValue != null && value != null && fileValue.equals(value.toString()));
        Long source = IDUtils.toLong(fileValue);
        if (!relateValue || IDUtils.isEmptyLong(source) || value == null) {
            return;
        }
        needUpdateNumberMap.computeIfAbsent(table, k -> new HashMap<>(16)).put(source, IDUtils.toLong(value));
    }

    private static String[] uniqueFields(String tableName) {
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(tableName);
        if (transEnum == null || transEnum.getUniqueFields().isEmpty()) {
            return new String[0];
        }
        return transEnum.getUniqueFields().split(",");
    }
}
