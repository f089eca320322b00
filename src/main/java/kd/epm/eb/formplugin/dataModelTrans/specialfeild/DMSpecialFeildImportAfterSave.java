/*
 * Dispatches follow-up import work by table name: t_eb_analyzeschemecols goes to
 * DMSpecialFeildAnalyse, and t_eb_model goes to DMSpecialFeildModel.updateModelInfo. Names are
 * compared ignoring case, and any other table gets no action. afterSave receives the table's rows
 * from its caller. afterSaveV2 passes the import parameters to the analyse step and reads the
 * model rows itself, so it needs no preloaded data. The shared instance comes from the holder
 * class.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

/**
 * 后置处理对象
 */
public class DMSpecialFeildImportAfterSave {

    private static Log log = LogFactory.getLog(DMSpecialFeildImportAfterSave.class);

    /**
     * 通过内部类实现单例模式
     */
    private static class InnerClass {
        private static DMSpecialFeildImportAfterSave instance = new DMSpecialFeildImportAfterSave();
    }

    public static DMSpecialFeildImportAfterSave getInstance(){
        return InnerClass.instance;
    }

    private DMSpecialFeildImportAfterSave(){

    }

    /**
     * 所有简单字段导入完毕后，处理的后置字段集合
     * @param table
     * @param jsonTableAllData
     * @param innerParam
     * @param globlaParams
     */
    public void afterSave(String table, JSONArray jsonTableAllData, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        //后置处理解析分析视图  t_eb_analyzeschemecols
        if(table.equalsIgnoreCase("t_eb_analyzeschemecols")){
            DataModelUtil.doLogTimeEnd(0L,"begin do createApplyTemplate:",log);
            // The analyse step gets the table's full imported row array together with the inner
            // and global parameters.
            DMSpecialFeildAnalyse.getInstance().doAnalyzeSchemeCols(innerParam, jsonTableAllData, globlaParams);

        }

        //后置更新体系信息  t_eb_model
        if(table.equalsIgnoreCase("t_eb_model")){
            DataModelUtil.doLog("before_save_updateModelInfo",log);
            // The model rows passed in are handed on unchanged to updateModelInfo.
            DMSpecialFeildModel.getInstance().updateModelInfo(innerParam, jsonTableAllData, globlaParams);
        }
    }

    /**
     * 方法V2
     * @param table
     * @param importParam
     * @param innerParam
     * @param globlaParams
     */
    public void afterSaveV2(String table, DataModelImportParam importParam, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        //后置处理解析分析视图  t_eb_analyzeschemecols
        if(table.equalsIgnoreCase("t_eb_analyzeschemecols")){
            DataModelUtil.doLogTimeEnd(0L,"begin do createApplyTemplate:",log);
            // The V2 analyse step receives the import parameters instead of a row array.
            DMSpecialFeildAnalyse.getInstance().doAnalyzeSchemeColsV2(innerParam, importParam, globlaParams);
        }

        //后置更新体系信息  t_eb_model
        if(table.equalsIgnoreCase("t_eb_model")){
            DataModelUtil.doLog("before_save_updateModelInfo",log);
            // The model form's data is read by the form ID of DataModelTransEnum.model, and its
            // t_eb_model array is taken, so updateModelInfo gets the same kind of row array that
            // afterSave passes.
            JSONObject modelObj = DataModelReadJsonFile.getInstance().getAllFormData(importParam, DataModelTransEnum.model.getFormID());
            JSONArray modelDataArray = modelObj.getJSONArray("t_eb_model");
            DMSpecialFeildModel.getInstance().updateModelInfo(innerParam, modelDataArray, globlaParams);
        }
    }
}
