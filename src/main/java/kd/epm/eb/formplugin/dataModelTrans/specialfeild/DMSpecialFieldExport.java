package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * The export's rules for special tables and rows: rows that cannot be imported again are checked
 * or left out.
 */
public class DMSpecialFieldExport {
    private static final DMSpecialFieldExport INSTANCE = new DMSpecialFieldExport();

    public static DMSpecialFieldExport getInstance() {
        return INSTANCE;
    }

    /** A member that is its own parent cannot be rebuilt by an import: its message, else "". */
    public String checkDataIsValid(String table, Row rowData) {
        if (!DataModelConfig.membertable.contains(table.toLowerCase(Locale.ROOT)) || !hasField(rowData, "FPARENTID")) {
            return "";
        }
        Long id = IDUtils.toLong(rowData.get("FID"));
        if (!IDUtils.isEmptyLong(id) && id.equals(IDUtils.toLong(rowData.get("FPARENTID")))) {
            return ResManager.loadResFormat("表“%1”中成员“%2”的上级是它自己，不能导出。", "DMSpecialFieldExport_0",
                    "epm-eb-formplugin", table, rowData.get("FNUMBER"));
        }
        return "";
    }

    /** A record of a main table without its id cannot be matched by an import, and is left out. */
    public boolean isSkipLine(String table, Row rowData, DataModelExportParam dmParam) {
        if (!DataModelUtil.isMainTable(table)) {
            return false;
        }
        String fid = DataModelTransEnum.getFIDName(table);
        return StringUtils.isNotEmpty(fid) && hasField(rowData, fid) && IDUtils.isEmptyLong(IDUtils.toLong(rowData.get(fid)));
    }

    /**
     * The condition a table's rows meet beyond its model column and the condition of its transfer
     * entry (DataModelTransEnum.getFilterCondition); none of the tables has one, so "".
     */
    public String getSpeicalFilterStr(String table, DataModelExportParam dmParam) {
        return "";
    }

    private static boolean hasField(Row rowData, String field) {
        try {
            rowData.get(field);
            return true;
        } catch (IllegalArgumentException notSelected) {
            return false;
        }
    }
}
