package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/**
 * The checks of the imported data: records of a main table that were found in error are taken
 * out again when the import skips erroneous data.
 */
public class DMDataCheckFile {
    private static final DMDataCheckFile INSTANCE = new DMDataCheckFile();

    public static DMDataCheckFile getInstance() {
        return INSTANCE;
    }

    /**
     * Deletes the saved records of the current main table whose file ids are in error (their new
     * ids), when the import skips erroneous data; the ids are then done with.
     */
    public void doDelErrMainTableDatas(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        if (innerParam.getCurMainTableErrIds() == null || innerParam.getCurMainTableErrIds().isEmpty()
                || !innerParam.getImportParam().isSkipErrData()) {
            return;
        }
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        String mainTable = currentLine.getMainTableName();
        Map<Long, Long> newIds = globlaParams.getNeedUpdatePKIDMap().get(mainTable);
        List<Object> ids = new ArrayList<>(innerParam.getCurMainTableErrIds().size());
        for (Object errId : innerParam.getCurMainTableErrIds()) {
            Long id = IDUtils.toLong(errId);
            Long newId = newIds == null ? null : newIds.get(id);
            ids.add(newId == null ? id : newId);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from " + mainTable + " where ");
        sql.appendIn(DataModelTransEnum.getFIDName(mainTable), ids.toArray());
        DB.execute(BgFormConstant.DBROUTE, sql);
        innerParam.getCurMainTableErrIds().clear();
    }
}
