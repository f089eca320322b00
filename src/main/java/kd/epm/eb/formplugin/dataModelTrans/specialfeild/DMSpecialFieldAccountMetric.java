/*
 * Builds a lookup from account id (FID) to account number (FNUMBER) for rows of the
 * t_eb_accountmetric table. The pairs are read from the t_eb_structofaccount array inside one
 * form's JSON data. The two public methods differ only in where that form JSON comes from: an
 * already loaded object keyed by form ID, or the import file read through DataModelReadJsonFile.
 * Both return a one-element list holding the map, and the map is empty when the current line
 * belongs to another table. A single shared instance is created lazily by the holder class.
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
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;

/**
 * 指标表  -- 特殊处理 科目值 存入对应 科目
 */
public class DMSpecialFieldAccountMetric {

    private static Log log = LogFactory.getLog(DMSpecialFieldAccountMetric.class);

    private static class InnerClass {
        private static DMSpecialFieldAccountMetric instance = new DMSpecialFieldAccountMetric();
    }

    public static DMSpecialFieldAccountMetric getInstance() {
        return DMSpecialFieldAccountMetric.InnerClass.instance;
    }

    private DMSpecialFieldAccountMetric() {
    }

    /*
     * 从json中整理科目id与科目编码的对应关系
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(
            DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        // The table name is compared case-insensitively; for any other table no JSON is read and
        // the empty map is still returned inside the list.
        if(innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_accountmetric")){
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray structofaccount = formIdDatas.getJSONArray("t_eb_structofaccount");
            for (Object obj : structofaccount) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                Object fnumber = jo.get("FNUMBER");
                // Rows without an FID are skipped; if two rows share an FID, the later row's
                // FNUMBER overwrites the earlier one, kept as the raw JSON value.
                if(StringUtils.isEmpty(fid)){
                    continue;
                }
                specialMap.put(fid, fnumber);
            }
        }
        returns.add(specialMap);
        return returns;
    }


    /*
     * 从导入文件中整理科目id与科目编码的对应关系
     */
    public List<Map<String, Object>> prepareSpecialMapFromJsonV2(
            DataModelInnerParam innerParam, DataModelImportParam importParam) {
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        if(innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_accountmetric")){
            // Unlike the first method, the form's data is fetched from the import file on each
            // call, and it must contain the t_eb_structofaccount array.
            JSONObject formIdDatas = DataModelReadJsonFile.getInstance().getAllFormData(importParam,
                    innerParam.getCurrentLine().getFormID());
            JSONArray structofaccount = formIdDatas.getJSONArray("t_eb_structofaccount");
            for (Object obj : structofaccount) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                Object fnumber = jo.get("FNUMBER");
                if(StringUtils.isEmpty(fid)){
                    continue;
                }
                specialMap.put(fid, fnumber);
            }
        }
        returns.add(specialMap);
        return returns;
    }

}
