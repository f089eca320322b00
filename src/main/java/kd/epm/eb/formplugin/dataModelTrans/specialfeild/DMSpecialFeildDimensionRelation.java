/*
 * Rebuilds dimension relation definitions from imported JSON and uses them to map the member
 * columns of relation rows to target ids. The prepare methods read the header rows of
 * t_eb_dimensionrelation and the entry rows of t_eb_dimensionrelation_e from the form's data,
 * which is either passed in or read through DataModelReadJsonFile. For each header FID they build
 * a DimRelation whose map links "FDIMENSION" plus FSEQ to that entry's dimension, view and
 * property ids. dimmemberrelationFields reads such a map as the first element of the global
 * parameters' getSpecialMapFromJson, finds the relation by the row's FRELATIONID, picks the lookup
 * table, and sets the converted value on the current line.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;

/**
 * 维度关系
 */
public class DMSpecialFeildDimensionRelation {

    /**
     * 通过内部类实现单例模式
     */
    private static class InnerClass {
        private static DMSpecialFeildDimensionRelation instance = new DMSpecialFeildDimensionRelation();
    }

    public static DMSpecialFeildDimensionRelation getInstance(){
        return InnerClass.instance;
    }

    private DMSpecialFeildDimensionRelation() {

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
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_dimensionrelation")){
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_dimensionrelation");
            JSONArray dimArr = formIdDatas.getJSONArray("t_eb_dimensionrelation_e");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                // Header rows without FID are skipped; otherwise FID must be numeric text, because
                // it is parsed to a long to become the relation id.
                if (fid == null) {
                    continue;
                }
                DimRelation dimRelation = new DimRelation(Long.valueOf(Long.parseLong(fid)));
                // LinkedHashMap keeps the entries in the order their rows appear in the entry
                // table.
                Map<String,DimRelationEntry> dimMap =  new LinkedHashMap<>(16);
                // With no entry table, every relation still gets an empty map and is stored.
                if(dimArr!=null) {
                    // Every entry row is scanned once for each header, so the work grows with
                    // headers times entries.
                    for (Object dimObj : dimArr) {
                        JSONObject dim = (JSONObject) dimObj;
                        if (fid.equals(dim.getString("FID"))) {
                            Long dimensionId = dim.getLong("FDIMENSION");
                            Long viewId = dim.getLong("FDIMVIEW");
                            Long propertyId = dim.getLong("FDIMPROPERTY");
                            // getIntValue gives 0 when FSEQ is missing, which yields the key
                            // "FDIMENSION0"; FSEQ 2 yields "FDIMENSION2", the same text as the
                            // column name later used for lookup, and a repeated FID and FSEQ pair
                            // keeps the last entry.
                            int seq = dim.getIntValue("FSEQ");
                            DimRelationEntry entry = new DimRelationEntry(dimensionId, viewId, propertyId);
                            dimMap.put("FDIMENSION" + seq, entry);
                        }
                    }
                }
                dimRelation.setDimMap(dimMap);
                // Keyed by the FID text exactly as it appears in the JSON, which must equal the
                // FRELATIONID text of the relation's member rows for the lookup to find it.
                specialMap.put(fid,dimRelation);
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
        if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_dimensionrelation")){

            // Same construction as the first method, but the form's data is read through
            // DataModelReadJsonFile for the import parameters.
            JSONObject formIdDatas = DataModelReadJsonFile.getInstance().getAllFormData(importParam, innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr =formIdDatas.getJSONArray("t_eb_dimensionrelation");
            JSONArray dimArr = formIdDatas.getJSONArray("t_eb_dimensionrelation_e");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                if (fid == null) {
                    continue;
                }
                DimRelation dimRelation = new DimRelation(Long.valueOf(Long.parseLong(fid)));
                Map<String,DimRelationEntry> dimMap =  new LinkedHashMap<>(16);
                if(dimArr!=null) {
                    for (Object dimObj : dimArr) {
                        JSONObject dim = (JSONObject) dimObj;
                        if (fid.equals(dim.getString("FID"))) {
                            Long dimensionId = dim.getLong("FDIMENSION");
                            Long viewId = dim.getLong("FDIMVIEW");
                            Long propertyId = dim.getLong("FDIMPROPERTY");
                            int seq = dim.getIntValue("FSEQ");
                            DimRelationEntry entry = new DimRelationEntry(dimensionId, viewId, propertyId);
                            dimMap.put("FDIMENSION" + seq, entry);
                        }
                    }
                }
                dimRelation.setDimMap(dimMap);
                specialMap.put(fid,dimRelation);
            }
        }
        returns.add(specialMap);
        return returns;
    }
    //维度成员关系特殊处理代码
    public boolean dimmemberrelationFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        List<Map<String, Object>> specialMapFromJson = globlaParams.getSpecialMapFromJson();
        if (specialMapFromJson.size() > 0) {
            Map<String, Object> specialMap = specialMapFromJson.get(0);
            // Only these six column names are converted; any other field name returns false.
            List<String> fields = Arrays.asList("FDIMENSION1", "FDIMENSION2", "FDIMENSION3", "FDIMENSION4", "FDIMENSION5", "FDIMENSION6");

            String fieldName = currentLine.getFieldName();
            if (fields.contains(fieldName)) {
                JSONObject obj = currentLine.getLineJsonObj();
                // The source value is taken from the raw row JSON under the field's own name, not
                // from the current line's value.
                String value = (String) obj.get(fieldName);

                String relationid = obj.getString("FRELATIONID");
                // The relation is found by the row's FRELATIONID, so it must be a key that the
                // prepare step stored.
                DimRelation relation = (DimRelation) specialMap.get(relationid);
                Map<Long, String> dimenstionMap = globlaParams.getDimenstionMap();

                DimRelationEntry entry = relation.getDimMap().get(fieldName);
                if (entry != null) {
                    Long dimensionId = entry.getDimensionId();
                    Long propertyId = entry.getPropertyId();

                    // The lookup table comes from the global map of dimension id to table name.
                    String table = dimenstionMap.get(dimensionId);
                    // A non-zero property id marks a custom property value; for example an entry
                    // with dimension 5 and property 0 uses the table mapped to 5, while property
                    // 88 switches to t_eb_custompropertyvalue.
                    if (propertyId != null && propertyId != 0L) {
                        table = "t_eb_custompropertyvalue";
                    }
                    Long newValue = DataModelImportGetNewValue.getInstance().getTargetValue(value, table, globlaParams, innerParam);
                    innerParam.getCurrentLine().setValue(newValue);

                    return true;
                }

            }
        }
        return false;
    }


}
