package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/**
 * The model's own record after an import (table t_eb_model): a new model takes the number that
 * the import gives it, and an import that skipped erroneous data says so.
 */
public class DMSpecialFeildModel {
    private static final DMSpecialFeildModel INSTANCE = new DMSpecialFeildModel();

    public static DMSpecialFeildModel getInstance() {
        return INSTANCE;
    }

    /**
     * After the model rows are saved: a model imported as a new one under another number (the
     * import's target number) is given that number.
     */
    public void updateModelInfo(DataModelInnerParam innerParam, JSONArray modelRows, DataModelGlobalParam globlaParams) {
        DataModelImportParam importParam = innerParam.getImportParam();
        String toNumber = importParam.getToModelNumber();
        if (modelRows == null || importParam.isExist() || toNumber == null || toNumber.isEmpty()) {
            return;
        }
        String table = DataModelTransEnum.model.getTableName();
        String fid = DataModelTransEnum.model.getFID().toUpperCase();
        Map<Long, Long> newIds = globlaParams.getNeedUpdatePKIDMap().get(table);
        for (Object row : modelRows) {
            JSONObject modelRow = (JSONObject) row;
            if (modelRow.containsKey("fathertable") || modelRow.getLong(fid) == null) {
                continue;
            }
            Long newId = newIds == null ? null : newIds.get(modelRow.getLong(fid));
            if (newId != null) {
                DB.execute(BgFormConstant.DBROUTE, "update " + table + " set fshownumber = ? where fid = ?", toNumber, newId);
            }
        }
    }

    /** Before the import commits: one that skipped erroneous data tells so among its tips. */
    public void updateModelError(DataModelInnerParam innerParam) {
        DataModelImportResult result = innerParam.getResult();
        if (result.isHasErrorData() && innerParam.getImportParam().isSkipErrData()) {
            result.getTipInfos().add(ResManager.loadKDString("导入文件中存在错误数据，已跳过这些数据。",
                    "DMSpecialFeildModel_0", "epm-eb-formplugin"));
        }
    }
}
