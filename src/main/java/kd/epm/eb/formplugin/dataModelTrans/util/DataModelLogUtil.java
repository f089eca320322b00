package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/**
 * Logs how much a model import writes: per table the number of rows of each statement, and per
 * record what it does with it.
 */
public final class DataModelLogUtil {

    private static final Log log = LogFactory.getLog(DataModelLogUtil.class);

    private DataModelLogUtil() {
    }

    /** Logs, for the current table, the number of rows of each statement (insert, update, delete ...). */
    public static void doSizeLog(DataModelInnerParam innerParam, DataModelCurrentLine currentLine,
            Map<String, List<Object[]>> sqlValues, Map<String, String> sqlStrs, DataModelGlobalParam globalParam) {
        if (currentLine == null || sqlValues == null) {
            return;
        }
        StringBuilder text = new StringBuilder("import_size:").append(currentLine.getTableName());
        for (Map.Entry<String, List<Object[]>> entry : sqlValues.entrySet()) {
            text.append(", ").append(entry.getKey()).append('=').append(entry.getValue() == null ? 0 : entry.getValue().size());
            if (sqlStrs != null && sqlStrs.get(entry.getKey()) != null) {
                text.append(" (").append(sqlStrs.get(entry.getKey())).append(')');
            }
        }
        DataModelUtil.doLog(text.toString(), log);
    }

    /** Logs what the import does with one record of the current table (insert, update, delete). */
    public static void doSizeLog(DataModelGlobalParam globalParam, DataModelInnerParam innerParam,
            DataModelCurrentLine currentLine, Long id, List<Object> values, String operation) {
        if (currentLine == null) {
            return;
        }
        DataModelUtil.doLog("import_" + operation + ":" + currentLine.getTableName() + ", id=" + id
                + ", values=" + (values == null ? 0 : values.size()), log);
    }
}
