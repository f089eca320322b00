/*
 * Builds a map from each row's FID to its FNUMBER for the custom property table
 * t_eb_customproperty in imported form data. The first method takes the form's data from a JSON
 * object passed in and keyed by form ID. The V2 method reads it through DataModelReadJsonFile for
 * the import parameters. Both return a list with exactly one map, which stays empty unless the
 * current line's main table is t_eb_customproperty, compared ignoring case.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;

/**
 * 自定义属性
 */
public  class DMSpecialFeildCustomProperty {

    private static Log log = LogFactory.getLog(DMSpecialFeildCustomProperty.class);

    /**
     * 通过内部类实现单例模式
     */
    private static class InnerClass {
        /**
         * Created on the first getInstance call, when the holder class is initialised; every later
         * call returns the same object.
         */
        private static DMSpecialFeildCustomProperty instance = new DMSpecialFeildCustomProperty();
    }

    public static DMSpecialFeildCustomProperty getInstance(){
        return InnerClass.instance;
    }

    private DMSpecialFeildCustomProperty() {

    }

    /**
     * 准备特殊字段
     * @param innerParam
     * @param allJsonObject
     * @return
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String,Object> specialMap = new HashMap<>(16);
        List<Map<String,Object>> returns = new ArrayList<>(16);
        // For any other main table the JSON is not read at all, and the single map in the result
        // is empty.
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_customproperty")){
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_customproperty");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                // FNUMBER is stored under the FID string, so a repeated FID keeps the value from
                // the last row.
                specialMap.put(fid,jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        return returns;
    }

    /**
     * 方法V2
     * @param innerParam
     * @param importParam
     * @return
     */
    public List<Map<String, Object>> prepareSpecialMapFromJsonV2(DataModelInnerParam innerParam, DataModelImportParam importParam) {
        Map<String,Object> specialMap = new HashMap<>(16);
        List<Map<String,Object>> returns = new ArrayList<>(16);
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_customproperty")){

            // The data comes from DataModelReadJsonFile for the import parameters rather than from
            // a preloaded object; after that it is built the same way as in the first method.
            JSONObject formIdDatas = DataModelReadJsonFile.getInstance().getAllFormData(importParam, innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr =formIdDatas.getJSONArray("t_eb_customproperty");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                specialMap.put(fid,jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        return returns;
    }
}
