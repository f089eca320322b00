package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;

/**
 * Helpers of the model import.
 */
public final class DataModelImportUtil {

    private DataModelImportUtil() {
    }

    /** Whether the record of this table is one the import drops (found as garbage when preparing). */
    public static boolean isRubishData(String tableName, Long id, DataModelGlobalParam globalParam) {
        if (tableName == null || id == null || globalParam == null || globalParam.getRubishDatas() == null) {
            return false;
        }
        Set<Long> ids = globalParam.getRubishDatas().get(tableName);
        return ids != null && ids.contains(id);
    }
}
