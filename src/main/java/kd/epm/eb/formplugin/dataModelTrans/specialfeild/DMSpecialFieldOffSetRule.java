/*
 * Builds a lookup from offset rule id (FID) to rule number (FNUMBER) from the t_eb_offsetrule
 * array in one form's JSON data. The data comes either from an already loaded object keyed by form
 * ID or from the import file via DataModelReadJsonFile. Each method returns a one-element list
 * holding that map, which is empty when the current line's main table is not t_eb_offsetrule.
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

public class DMSpecialFieldOffSetRule {

    private static Log log = LogFactory.getLog(DMSpecialFeildBizruleSet.class);

    private static class InnerClass {
        private static DMSpecialFieldOffSetRule instance = new DMSpecialFieldOffSetRule();
    }

    public static DMSpecialFieldOffSetRule getInstance() {
        return DMSpecialFieldOffSetRule.InnerClass.instance;
    }

    private DMSpecialFieldOffSetRule() {
    }

    /*
     * 从json中整理抵消规则id与编码的对应关系
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(
            DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        // The match uses the main table name, compared case-insensitively, whereas the account
        // metric variant checks the line's own table name.
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_offsetrule")){
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_offsetrule");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                // Every row is stored without an emptiness check, so a row lacking FID is keyed
                // under null. Duplicate FIDs keep the last row's number, which is read as a
                // String.
                specialMap.put(fid, jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        return returns;
    }


    /*
     * 从导入文件中整理抵消规则id与编码的对应关系
     */
    public List<Map<String, Object>> prepareSpecialMapFromJsonV2(
            DataModelInnerParam innerParam, DataModelImportParam importParam) {
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_offsetrule")){
            JSONObject formIdDatas = DataModelReadJsonFile.getInstance().getAllFormData(importParam,
                    innerParam.getCurrentLine().getFormID());
            // The form's data is read from the import file on each call and must contain the
            // t_eb_offsetrule array.
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_offsetrule");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                specialMap.put(fid, jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        return returns;
    }
}
