/*
 * Rewrites id references inside a JSON list of tag maps during import, and builds a lookup of
 * currency conversion scheme rows. getSpeicalFieldString_Import parses the current line's value,
 * replaces each id or pid entry with the target value looked up against t_eb_structofent, replaces
 * each viewId entry with one looked up against t_eb_dimensionview, and writes the list back as
 * JSON. The two prepare methods differ only in where the form's data comes from: a JSON object the
 * caller passes in, or DataModelReadJsonFile for the import parameters. Both return a list holding
 * one map from FID to FNUMBER, and that map is empty when the current line's main table is another
 * table.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;

public class DMSpecialFeildCurrency {

    /**
     * 通过内部类实现单例模式
     */
    private static class InnerClass {
        /**
         * The holder class is initialised only on the first getInstance call, and JVM class
         * initialisation creates exactly one instance without explicit locking.
         */
        private static DMSpecialFeildCurrency instance = new DMSpecialFeildCurrency();
    }

    public static DMSpecialFeildCurrency getInstance(){
        return InnerClass.instance;
    }

    /**
     * Private, so the holder's field is the only way to obtain an instance.
     */
    private DMSpecialFeildCurrency(){

    }


    /**
     *  导入特殊字段  币种方案币种标签的替换
     * @param innerParam
     * @param globlaParams
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        // A null value or an empty string leaves the line's value as it is.
        if(null == value || StringUtils.isEmpty(value.toString())){
            //为空不处理
            return ;
        }
        List<Map<String, String>> tagList = SerializationUtils.fromJsonStringToList(value.toString(), Map.class);
        // When the text parses to null or to an empty list, nothing is written back and the
        // original text stays on the line.
        if(tagList == null || tagList.size() == 0){
            return;
        }

        for(Map<String,String> tag : tagList){
            for(Map.Entry<String, String> entry : tag.entrySet()){
                // Keys are matched ignoring case, so "ID" or "Pid" are also remapped; for example
                // {"id":"101","viewId":"7"} has 101 looked up in t_eb_structofent and 7 in
                // t_eb_dimensionview.
                if(StringUtils.equalsIgnoreCase(entry.getKey(), "id") || StringUtils.equalsIgnoreCase(entry.getKey(), "pid")){
                    // An empty id or pid is kept unchanged, but viewId below has no such check and
                    // is looked up even when empty.
                    if(StringUtils.isNotEmpty(entry.getValue())){
                        entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue(), "t_eb_structofent", globlaParams, innerParam).toString());
                    }
                } else if(StringUtils.equalsIgnoreCase(entry.getKey(), "viewId")){
                    entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue(), "t_eb_dimensionview", globlaParams, innerParam).toString());
                }
            }
        }

        // Entries were changed in place through setValue, so serialising the same list carries the
        // new ids, and keys other than id, pid and viewId keep their original values.
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(tagList));
    }

    //t_eb_currencyconvertschem

    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String,Object> specialMap = new HashMap<>(16);
        List<Map<String,Object>> returns = new ArrayList<>(16);
        // The main table name is compared ignoring case; for any other table the returned map
        // stays empty.
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_currencyconvertschem")){
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_currencyconvertschem");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                // A repeated FID keeps the FNUMBER of the last row that has it.
                specialMap.put(fid,jo.getString("FNUMBER"));
            }
        }
        // The list always holds exactly one map, even when that map is empty.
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
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_currencyconvertschem")){

            // Unlike the first method, the form's data is read through DataModelReadJsonFile for
            // the import parameters by the current line's form ID.
            JSONObject formIdDatas = DataModelReadJsonFile.getInstance().getAllFormData(importParam, innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr =formIdDatas.getJSONArray("t_eb_currencyconvertschem");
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
