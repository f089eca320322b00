/*
 * Translates business-rule-set fields from source ids to target ids during import. Each method
 * reads the current line's value, maps ids through DataModelImportGetNewValue.getTargetValue
 * against a table chosen per field, and writes the result back to the line. It handles condition
 * lists, period-offset maps, comma-separated id lists, single member ids whose member table
 * follows a main dimension, and formula member lists. prepareSpecialMapFromJson and its V2 variant
 * build two maps keyed by rule FID. getSpeicalFieldMemberId_Import reads a FID to main-dimension
 * map from element 0 of the global special-map list, so that list must be filled before it runs.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class DMSpecialFeildBizruleSet {
    private static Log log = LogFactory.getLog(DMSpecialFeildBizruleSet.class);

    /**
     * Holder idiom: the instance is built once, when getInstance first loads this nested class.
     */
    private static class InnerClass {
        private static DMSpecialFeildBizruleSet instance = new DMSpecialFeildBizruleSet();
    }

    public static DMSpecialFeildBizruleSet getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFeildBizruleSet() {
    }

    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Conditions are parsed by RuleManageJsonUtil; only each condition's dimension is
        // remapped, against t_eb_dimension.
        List<FormulaCondition> list = RuleManageJsonUtil.getConditions2(value.toString());
        if (list == null || list.size() == 0) {
            return;
        }
        for (FormulaCondition formula : list) {
            formula.setDimension(DataModelImportGetNewValue.getInstance()
                    .getTargetValue(formula.getDimension().toString(), "t_eb_dimension", globlaParams,innerParam));
        }

        // The list is written back with the same utility that parsed it, so the stored format is
        // kept.
        innerParam.getCurrentLine().setValue(RuleManageJsonUtil.writeValueAsString(list));

    }





    public void getSpeicalFieldString2_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Every value is treated as a period-variable id and remapped against t_eb_periodvariable;
        // the keys stay as they are.
        Map<String, Object> periodoffsetMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
        if (periodoffsetMap == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : periodoffsetMap.entrySet()) {
            entry.setValue(DataModelImportGetNewValue.getInstance()
                    .getTargetValue(entry.getValue().toString(), "t_eb_periodvariable", globlaParams,innerParam));
        }
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(periodoffsetMap));
    }

    public void getSpeicalFieldString3_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Example: "11,12" maps each piece against t_eb_bizruleset and joins them again in order.
        // String.split drops trailing empty pieces, so "11,12," comes back without its final
        // comma.
        String[] split = value.toString().split(",");
        if (split == null || split.length == 0) {
            return;
        }
        for (int i = 0; i < split.length; i++) {
            split[i] = DataModelImportGetNewValue.getInstance()
                    .getTargetValue(split[i], "t_eb_bizruleset", globlaParams,innerParam).toString();
        }
        innerParam.getCurrentLine().setValue(StringUtils.join(split, ","));
    }

    public void getSpeicalBizmodels_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        String[] split = value.toString().split(",");
        if (split == null || split.length == 0) {
            return;
        }
        for (int i = 0; i < split.length; i++) {
            // Same comma-list handling as the field above, but each id is mapped against
            // t_eb_dataset.
            split[i] = DataModelImportGetNewValue.getInstance()
                    .getTargetValue(split[i], "t_eb_dataset", globlaParams,innerParam).toString();
        }
        innerParam.getCurrentLine().setValue(StringUtils.join(split, ","));
    }

    public void getSpeicalLeftmemberid_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        // The lookup table is the one the global dimension map gives for this line's
        // FMAINDIMENSIONID, so the member id is mapped within that dimension's member table.
        innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance()
                .getTargetValue(value.toString(),
                        globlaParams.getDimenstionMap()
                                .get(innerParam.getCurrentLine().getLineJsonObj().getLong("FMAINDIMENSIONID")),
                        globlaParams,innerParam));
    }

    /**
     * 业务规则-公式设置中的JSON字段
     */
    public void getSpeicalFieldString4_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        List<FormulaMemberDto> formulaMemberDtoList = null;
        formulaMemberDtoList = JSON.parseArray(value.toString(), FormulaMemberDto.class);
        if (formulaMemberDtoList==null){
            return;
        }
        for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
            // Table choice: the table of the DataModelTransEnum entry matching the dimension
            // number, else t_eb_structofdefined. A variable flag or a recognised variable number
            // overrides both with t_eb_periodvariable, because that check runs last.
            String memberTableName = "";
            if (null == DataModelTransEnum.getEnumByNumber(formulaMemberDto.getDimNumber())) {
                memberTableName = "t_eb_structofdefined";
            } else {
                memberTableName = DataModelTransEnum.getEnumByNumber(formulaMemberDto.getDimNumber()).getTableName();
            }

            if (formulaMemberDto.getVariable() || TemplateVarCommonUtil.checkIsVar(formulaMemberDto.getNumber(), formulaMemberDto.getDimNumber())){
                memberTableName = "t_eb_periodvariable";
            }
            formulaMemberDto.setId(DataModelImportGetNewValue.getInstance()
                    .getTargetValue(formulaMemberDto.getId().toString(), memberTableName,globlaParams,innerParam));
        }
        // The whole list is re-serialized with fastjson, including members whose ids did not
        // change.
        innerParam.getCurrentLine().setValue(JSON.toJSONString(formulaMemberDtoList));

    }

    public void getSpeicalFieldMemberId_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {


        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }



        // The row's FRULEID picks the rule's main dimension from the first special map. A missing
        // or zero id leaves the value unchanged.
        String ruleId = innerParam.getCurrentLine().getLineJsonObj().getString("FRULEID");
        Long mainDimId = IDUtils.toLong(((Map) globlaParams.getSpecialMapFromJson().get(0)).get(ruleId));
        if (mainDimId == null
                || mainDimId.compareTo(0L)==0 ) {
            return;
        }

        // The member id is mapped within the member table the global dimension map gives for that
        // main dimension.
        innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance()
                .getTargetValue(value.toString(), globlaParams.getDimenstionMap().get(mainDimId),
                        globlaParams,innerParam));
    }

    /**
     * Fills a fresh map through getFormulaAcc for this rule's id within the given model, and
     * returns it keyed by whatever getFormulaAcc puts in.
     */
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName,
                                                                 DynamicObject obj) {
        Map<String, Set<String>> dimMap = null;

        dimMap= new HashMap<>(16);
        obj.getString("usescope");
        DataModelExportService.getInstance().getFormulaAcc(dimMap, obj.getLong("id"), modelId);
        return null==dimMap?new HashMap<>(16):dimMap;
    }

    /**
     * Builds two maps keyed by rule FID from the form's t_eb_bizruleset rows: main dimension id at
     * index 0 and rule number at index 1. They are built only when the line is table
     * t_eb_bizruleformulaacc under main table t_eb_bizruleset. Otherwise both maps are returned
     * empty, so callers can still index 0 and 1.
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String, Object> specialMap = new HashMap<>(16);
        Map<String, Object> specialMap2 = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);

        if (!innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_bizruleformulaacc")
                ||!innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_bizruleset")){
            returns.add(specialMap);
            returns.add(specialMap2);
            return returns;
        }
        JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
        JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_bizruleset");
        for (Object obj : jsonArr) {
            JSONObject jo = (JSONObject) obj;
            String fmaindimensionid = jo.getString("FMAINDIMENSIONID");
            String ruleId = jo.getString("FID");
            specialMap.put(ruleId, fmaindimensionid);
            specialMap2.put(ruleId, jo.getString("FNUMBER"));
        }
        returns.add(specialMap);
        returns.add(specialMap2);
        return returns;
    }
    /**
     * Same two maps as prepareSpecialMapFromJson, with the form data loaded from the import files
     * through getAllFormData.
     */
    public List<Map<String, Object>> prepareSpecialMapFromJsonV2(DataModelInnerParam innerParam, DataModelImportParam importParam) {

        Map<String, Object> specialMap = new HashMap<>(16);
        Map<String, Object> specialMap2 = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);

        if (!innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_bizruleformulaacc")
                ||!innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_bizruleset")){
            returns.add(specialMap);
            returns.add(specialMap2);
            return returns;
        }
        JSONObject formIdDatas = DataModelReadJsonFile.getInstance().getAllFormData(importParam,innerParam.getCurrentLine().getFormID() );
        JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_bizruleset");
        for (Object obj : jsonArr) {
            JSONObject jo = (JSONObject) obj;
            String fmaindimensionid = jo.getString("FMAINDIMENSIONID");
            String ruleId = jo.getString("FID");
            specialMap.put(ruleId, fmaindimensionid);
            specialMap2.put(ruleId, jo.getString("FNUMBER"));
        }
        returns.add(specialMap);
        returns.add(specialMap2);
        return returns;
    }
}
