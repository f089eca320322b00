/*
 * Validates a data model import request and, when it carries JSON content, fills derived fields on
 * the same parameter object. A lazily created singleton exposes checkImportParams, which rejects a
 * request that has neither a file URL nor JSON, or whose target model is under ERP control. For
 * JSON input it then reads the model table rows and branches on whether a target model id was
 * given. The existing-target branch only confirms that model exists, while the new-model branch
 * requires an unused model number, a datasource and import type "3".
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;

import org.apache.commons.lang3.StringUtils;

public class DataModelImportCheck {

    /**
     * The holder class defers creating the instance until getInstance first touches it, so class
     * initialization yields one shared object.
     */
    private static class InnerClass{
        private static DataModelImportCheck instance = new DataModelImportCheck();
    }
    public static DataModelImportCheck getInstance(){
        return InnerClass.instance;
    }
    private DataModelImportCheck(){

    }

    /**
     * Returns false only for a null parameter, and every other failure throws. A request with only
     * a file URL skips the JSON checks and derived fields.
     */
    public boolean checkImportParams(DataModelImportParam importParam ){
        if(importParam == null){
            return false;
        }
        if(StringUtils.isEmpty(importParam.getFileUrl()) && importParam.getJsonAllObject()==null){
            throw new KDBizException(ResManager.loadKDString("fileUrl和jsonObject不能全为空。","DataModelImportCheck_0",
                    "epm-eb-formplugin",new Object[0]));
        }
        if(IDUtils.isNotNull(importParam.getToModelID()) && ErpMappingRelationService.getInstance().checkSingleErpControl(importParam.getToModelID())){
            throw new KDBizException(FormPluginTipUtils.erpControlModelImport());
        }
        if(importParam.getJsonAllObject() != null){
            // The name has one-second resolution, so two calls within the same second get the same
            // file name.
            importParam.setFileName("api_"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            this.apiCheckAndSetImportParam(importParam);
        }
        return true;
    }

    private void apiCheckAndSetImportParam(DataModelImportParam importParam){
        JSONObject modelJsons = DataModelReadJsonFile.getInstance().readJsonFile(importParam,
                "epm_model");
        if(modelJsons == null){
            throw new KDBizException(ResManager.loadKDString("json中没有体系表的数据。","DataModelImportCheck_1",
                    "epm-eb-formplugin",new Object[0]));
        }
        int count = modelJsons.getJSONArray("t_eb_model").size();
        // The row at index 1 is the one read below, so an array of size 0 or 1 is rejected.
        if(count<=1){
            throw new KDBizException(ResManager.loadKDString("json中没有体系表的数据或者体系表的数据没有fathertable行。"
                    ,"DataModelImportCheck_3",
                    "epm-eb-formplugin",new Object[0]));
        }

        //check model FID number
        JSONObject modelSingleLineData = (JSONObject) modelJsons.getJSONArray("t_eb_model").get(1);
        String modelIdJson = modelSingleLineData.getString("FID");
        String modelNumberJson = modelSingleLineData.getString("FSHOWNUMBER");
        if(StringUtils.isEmpty(modelIdJson) || StringUtils.isEmpty(modelNumberJson)){
            throw new KDBizException(ResManager.loadKDString("json中的体系id或者number为空。","DataModelImportCheck_2",
                    "epm-eb-formplugin",new Object[0]));
        }
        // Long.valueOf throws NumberFormatException when FID is not a decimal number, and that is
        // not turned into a KDBizException.
        importParam.setFromModelID(StringUtils.isEmpty(modelIdJson) ? null : Long.valueOf(modelIdJson));
        // A missing or zero target id means a new model is to be created, and any other value is
        // treated as an existing target.
        if(importParam.getToModelID() == null || importParam.getToModelID().compareTo(0L) == 0){

            this.apiCheckAndSetImportParamNoExist(importParam, modelSingleLineData);
        }else{
            this.apiCheckAndSetImportParamExist(importParam, modelSingleLineData);
        }
        modelJsons = null;
    }

    private void apiCheckAndSetImportParamExist(DataModelImportParam importParam, JSONObject modelSingleLineData){
        importParam.setExist(true);
        if(! DataModelCommon.getInstance().isModelExist(importParam.getToModelID())){
            throw new KDBizException(ResManager.loadKDString("传入的目标体系toModelID在系统中不存在。"
                    ,"DataModelImportCheck_4",
                    "epm-eb-formplugin",new Object[0]));
        }
    }

    private void apiCheckAndSetImportParamNoExist(DataModelImportParam importParam, JSONObject modelSingleLineData){
        importParam.setExist(false);
        Long modelIdDB = DataModelCommon.getInstance().isExistAndModelID(modelSingleLineData.getString("FSHOWNUMBER"),
                null,modelSingleLineData.getString("MODELTYPE"));
        // Any lookup result other than 0 means this number and model type are already taken, so
        // creating a new model is refused.
        if(!modelIdDB.toString().equalsIgnoreCase("0")){
            throw new KDBizException(ResManager.loadKDString(
                    "json中的体系number已经存在，却没有传入toModelId，不能进行新增导入。","DataModelImportCheck_5",
                    "epm-eb-formplugin",new Object[0]));
        }
        if(importParam.getDatasourceId() == null || importParam.getDatasourceId() == 0L){
            throw new KDBizException(ResManager.loadKDString("新增体系导入，但没有传入数据源信息。","DataModelImportCheck_6",
                    "epm-eb-formplugin",new Object[0]));
        }
        // Only import type "3" passes, compared without regard to case.
        if(! importParam.getImportType().equalsIgnoreCase("3")){
            throw new KDBizException(ResManager.loadKDString("新增体系导入，但却不是新增导入方式。","DataModelImportCheck_7",
                    "epm-eb-formplugin",new Object[0]));
        }
    }
}
