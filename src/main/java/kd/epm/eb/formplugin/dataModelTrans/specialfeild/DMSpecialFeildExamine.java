/*
 * Collects the dimension member numbers used by an examine rule's formula for export, and builds
 * an FID to FNUMBER map of t_eb_examine rows for import. For export, the method pulls member text
 * out of the rule's "formula" field through ExamineServiceHelper and groups member numbers under
 * the keys of the map that helper returns. When "isconntemp" is true, it also hands the same map
 * to DataModelExportService with the rule id and the model id. The two prepare methods read the
 * form's data from a passed JSON object or through DataModelReadJsonFile. Both return a list
 * holding one map, which is empty unless the main table is t_eb_examine.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;

/**
 *勾稽关系
 */
public class DMSpecialFeildExamine {

    private static Log log = LogFactory.getLog(DMSpecialFeildExamine.class);

    /**
     * 通过内部类实现单例模式
     */
    private static class InnerClass {
        private static DMSpecialFeildExamine instance = new DMSpecialFeildExamine();
    }

    public static DMSpecialFeildExamine getInstance(){
        return InnerClass.instance;
    }

    private DMSpecialFeildExamine(){

    }

    /**
     * 导出特殊字段
     */
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId ,String number, String entityName, DynamicObject obj) {

        // Maps each key produced by the examine helper to the set of member numbers found under
        // it.
        Map<String, Set<String>> dimMap = new HashMap<>(16);
        String formulaStr = obj.getString("formula");
        List<String> membInfoStrList = new ArrayList<>(16);
        // Fills membInfoStrList with the member references that findMembInfoStr extracts from the
        // formula text.
        ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);

        List<ExamineFormulaInfo> formulaMembInfos = new ArrayList<>(16);
        // formulaMembInfos starts empty and the last two arguments are null; only the returned map
        // is used here.
        Map<String, Set<ExamineViewMember>> stringSetMap = ExamineServiceHelper.mapDimMembNums(formulaMembInfos, membInfoStrList, null, null);
        for (Map.Entry<String, Set<ExamineViewMember>> stringSetEntry : stringSetMap.entrySet()) {
            // Each ExamineViewMember is reduced to its member number, and collecting into a set
            // removes duplicates.
            Set<String> memberNumbers = stringSetEntry.getValue().stream().map(x -> x.getMemberNum()).collect(Collectors.toSet());
            dimMap.put(stringSetEntry.getKey(), memberNumbers);
        }
        // The same map is passed with the rule's id and the model id, so whatever that call adds
        // to it is part of the returned result.
        if (obj.getBoolean("isconntemp")) {
            DataModelExportService.getInstance().getExamineRelationTemplate(dimMap, obj.getLong("id"), modelId);
        }

        return dimMap;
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
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_examine")){
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_examine");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String ruleId = jo.getString("FID");
                // The rule's FID is the key, so a repeated FID keeps the FNUMBER of its last row.
                specialMap.put(ruleId,jo.getString("FNUMBER"));
            }
        }
        // Exactly one map is returned, and it is empty when the main table is not t_eb_examine.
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
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_examine")){

            // The form's data is read through DataModelReadJsonFile for the import parameters
            // instead of from an object passed in.
            JSONObject formIdDatas = DataModelReadJsonFile.getInstance().getAllFormData(importParam, innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr =formIdDatas.getJSONArray("t_eb_examine");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String ruleId = jo.getString("FID");
                specialMap.put(ruleId,jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        return returns;
    }

}
