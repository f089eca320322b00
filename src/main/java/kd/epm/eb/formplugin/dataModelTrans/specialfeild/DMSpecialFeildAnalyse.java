/*
 * Rewrites the ids stored inside analysis-scheme column configuration JSON during a data-model
 * import, so they point at records in the target. Each column config is parsed as a map. Keys
 * starting with "_DIMVIEW_" are translated through DataModelImportGetNewValue against
 * t_eb_dimensionview. The "_EXPRESSION" value has each numeric token swapped using the id map
 * stored under t_eb_analyzeschemecols in the global need-update map. One method edits the current
 * line in place; the other two read rows from an in-memory JSON array or from data files in the
 * import temp directory, then batch-update the table.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;

import org.apache.commons.io.FileUtils;

public class DMSpecialFeildAnalyse {
    private static final Log logger = LogFactory.getLog(DMSpecialFeildAnalyse.class);

    /**
     * Holder idiom: the single instance is created when getInstance first touches this nested
     * class, and class initialization runs only once.
     */
    private static class InnerClass {
        private static DMSpecialFeildAnalyse instance = new DMSpecialFeildAnalyse();
    }

    public static DMSpecialFeildAnalyse getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFeildAnalyse() {
    }

    /*
     * 获取单元格列配置
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        // A null or empty cell leaves the line untouched.
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        // Only "_DIMVIEW_" entries change; all other keys and values pass through and are
        // re-serialized with the rest of the map.
        Map<String, String> colConfigMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
        if (colConfigMap == null || colConfigMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, String> entry : colConfigMap.entrySet()) {
            if (entry.getKey().startsWith("_DIMVIEW_")) {
                // Replacing an entry's value during iteration is not a structural change, so the
                // loop over entrySet stays valid.
                entry.setValue(DataModelImportGetNewValue.getInstance()
                        .getTargetValue(entry.getValue(), "t_eb_dimensionview", globlaParams, innerParam).toString());
            }
        }
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(colConfigMap));
    }

    public void doAnalyzeSchemeCols(DataModelInnerParam innerParam, JSONArray jsonTableAllData, DataModelGlobalParam globlaParams) {
        // Maps old ids to target ids. It is used both for the numeric tokens of expressions and
        // for the FENTRYID that picks the row to update; with no mapping there is nothing to
        // rewrite.
        Map<Long, Long> _valueMap = globlaParams.getNeedUpdateNumberMap().get("t_eb_analyzeschemecols");
        if (_valueMap == null || _valueMap.size() <= 0) {
            return;
        }
        List<Object[]> list = new ArrayList<>(16);
        for (Object js : jsonTableAllData) {
            JSONObject jss = (JSONObject) js;
            // Rows holding a "fathertable" key and at most one other field are skipped, since no
            // column config is read from them.
            if (jss.containsKey("fathertable")&&jss.keySet().size()<=2) {
                continue;
            }
            Object value = jss.get("FCOLCONFIGJSON");
            if (null == value || StringUtils.isEmpty(value.toString())) {
                continue;
            }
            Map<String, String> colConfigMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
            if (colConfigMap == null || colConfigMap.size() == 0) {
                continue;
            }
            for (Map.Entry<String, String> entry : colConfigMap.entrySet()) {
                if (entry.getKey().startsWith("_DIMVIEW_")) {
                    entry.setValue(DataModelImportGetNewValue.getInstance()
                            .getTargetValue(entry.getValue(), "t_eb_dimensionview", globlaParams, innerParam).toString());
                }
                if (entry.getKey().equalsIgnoreCase("_EXPRESSION")) {
                    // The split only checks that the expression has at least one token; the
                    // rewrite itself is done by replaceExpressionIds with the same separator set.
                    // An expression with no token jumps to the next entry unchanged.
                    String[] split = kd.bos.util.StringUtils.split(entry.getValue(), false, new char[]{'+', '-', '*', '/', '(', ')', 'A', ' '});
                    if (split == null || split.length == 0) {
                        continue;
                    }
                    // Tokens that are not numeric, or not in the mapping, are kept; a parse
                    // failure is logged and the rewrite goes on to the next token.
                    entry.setValue(replaceExpressionIds(entry.getValue(), _valueMap));
                }
            }
            // The map is serialized again even when no entry changed, so every row that reaches
            // here is queued for update.
            value = SerializationUtils.toJsonString(colConfigMap);
            Object fentryid = jss.get("FENTRYID");
            if (fentryid == null || StringUtils.isEmpty(value.toString())) {
                continue;
            }
            // Parameter order matches the placeholders: new JSON first, then the target entry id
            // looked up from the row's old FENTRYID.
            Object[] arr = new Object[]{value, _valueMap.get(IDUtils.toLong(fentryid))};
            list.add(arr);
        }
        if (list.size() > 0) {
            // All collected rows go to the database in a single batch statement on the budget
            // route.
            DB.executeBatch(BgFormConstant.DBROUTE, "update t_eb_analyzeschemecols set fcolconfigjson = ? where fentryid = ?", list);
        }

    }
    /**
     * Same rewrite as doAnalyzeSchemeCols, but rows come from every data file the import index
     * lists for this form and table. Updates from all files are collected first and sent in one
     * batch at the end, so an IOException on any file is rethrown unchecked before anything is
     * written.
     */
    public void doAnalyzeSchemeColsV2(DataModelInnerParam innerParam, DataModelImportParam importParam,DataModelGlobalParam globlaParams) {
        Map<Long, Long> _valueMap = globlaParams.getNeedUpdateNumberMap().get("t_eb_analyzeschemecols");
        if (_valueMap == null || _valueMap.size() <= 0) {
            return;
        }
        List<Object[]> list = new ArrayList<>(16);
        String formId = innerParam.getCurrentLine().getFormID();
        String tableName = innerParam.getCurrentLine().getTableName();
        List<String> fileNames = DataModelReadJsonFile.getInstance().getTableDataFiles(importParam.getIndexObject(), formId, tableName);
        if (CollectionUtils.isEmpty(fileNames)) {
            return;
        }
        for (String fileName : fileNames) {
            File datFile = new File(importParam.getTmpDir(), fileName);
            // 2、读取数据文件
            String encodeStr = null;
            try {
                encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                // The file text is passed through getEncryptJson first, and its result is parsed
                // as a JSON array of rows.
                Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                JSONArray rowDatas = JSONObject.parseArray((String) dataJsonStr);
                for (Object js : rowDatas) {
                    JSONObject jss = (JSONObject) js;
                    if (jss.containsKey("fathertable") && jss.keySet().size() <= 2) {
                        continue;
                    }
                    Object value = jss.get("FCOLCONFIGJSON");
                    if (null == value || StringUtils.isEmpty(value.toString())) {
                        continue;
                    }
                    Map<String, String> colConfigMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
                    if (colConfigMap == null || colConfigMap.size() == 0) {
                        continue;
                    }
                    for (Map.Entry<String, String> entry : colConfigMap.entrySet()) {
                        if (entry.getKey().startsWith("_DIMVIEW_")) {
                            entry.setValue(DataModelImportGetNewValue.getInstance()
                                    .getTargetValue(entry.getValue(), "t_eb_dimensionview", globlaParams, innerParam).toString());
                        }
                        if (entry.getKey().equalsIgnoreCase("_EXPRESSION")) {
                            String[] split = kd.bos.util.StringUtils.split(entry.getValue(), false, new char[]{'+', '-', '*', '/', '(', ')', 'A', ' '});
                            if (split == null || split.length == 0) {
                                continue;
                            }
                            entry.setValue(replaceExpressionIds(entry.getValue(), _valueMap));
                        }
                    }
                    value = SerializationUtils.toJsonString(colConfigMap);
                    Object fentryid = jss.get("FENTRYID");
                    if (fentryid == null || StringUtils.isEmpty(value.toString())) {
                        continue;
                    }
                    Object[] arr = new Object[]{value, _valueMap.get(IDUtils.toLong(fentryid))};
                    list.add(arr);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }


        if (list.size() > 0) {
            DB.executeBatch(BgFormConstant.DBROUTE, "update t_eb_analyzeschemecols set fcolconfigjson = ? where fentryid = ?", list);
        }

    }

    /**
     * Returns a one-element list holding a FID to FNUMBER map of t_eb_diffanalyzescheme rows taken
     * from this form's section of the full JSON. For other main tables the list still holds one
     * empty map, so callers can always read element 0. A repeated FID keeps the last row's number.
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        if (!innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_diffanalyzescheme")){
            returns.add(specialMap);
            return returns;
        }
        JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
        JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_diffanalyzescheme");
        for (Object obj : jsonArr) {
            JSONObject jo = (JSONObject) obj;
            String fid = jo.getString("FID");
            String fnumber = jo.getString("FNUMBER");
            specialMap.put(fid, fnumber);
        }
        returns.add(specialMap);
        return returns;
    }
    /**
     * Same map as prepareSpecialMapFromJson, but the form's data is loaded through getAllFormData
     * from the import files instead of a JSON object passed in.
     */
    public List<Map<String, Object>> prepareSpecialMapFromJsonV2(DataModelInnerParam innerParam, DataModelImportParam importParam) {
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        if (!innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_diffanalyzescheme")) {
            returns.add(specialMap);
            return returns;
        }
        JSONObject formIdDatas = DataModelReadJsonFile.getInstance().getAllFormData(importParam, innerParam.getCurrentLine().getFormID());
        JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_diffanalyzescheme");
        for (Object obj : jsonArr) {
            JSONObject jo = (JSONObject) obj;
            String fid = jo.getString("FID");
            String fnumber = jo.getString("FNUMBER");
            specialMap.put(fid, fnumber);
        }
        returns.add(specialMap);
        return returns;
    }

    /**
     * Rewrites each whole id token of the expression in one pass, using the same separators as the split.
     */
    private static String replaceExpressionIds(String expression, Map<Long, Long> valueMap) {
        StringBuilder result = new StringBuilder(expression.length());
        StringBuilder token = new StringBuilder();
        // The loop runs one step past the end, and that step acts as a final separator so a
        // trailing token is flushed. Example: "100+A200" with map {100→7, 200→9} gives "7", then
        // '+' and 'A' copied, then "9" at the end, for "7+A9".
        for (int i = 0; i <= expression.length(); i++) {
            boolean end = i == expression.length();
            char c = end ? ' ' : expression.charAt(i);
            // This separator set must stay equal to the one passed to split in the callers, or
            // tokens would be cut differently.
            if (!end && "+-*/() A".indexOf(c) < 0) {
                token.append(c);
                continue;
            }
            if (token.length() > 0) {
                String str = token.toString();
                Long newId = null;
                try {
                    // Any exception from conversion or lookup is logged and leaves newId null.
                    // Unmapped or failed tokens are copied as they were.
                    newId = StringUtils.isNotBlank(str) ? valueMap.get(IDUtils.toLong(str)) : null;
                } catch (Exception e) {
                    logger.error(e);
                }
                result.append(newId != null ? newId.toString() : str);
                // Clearing the buffer keeps one token from running into the next.
                token.setLength(0);
            }
            if (!end) {
                // Separators are copied verbatim, so operators, brackets, 'A' and spaces keep
                // their places around the rewritten ids.
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Only a null or empty status is defaulted to "1"; any existing value is kept as imported.
     */
    public void getSpecialFieldStatus_Import(DataModelInnerParam innerParam) {
        Object value = innerParam.getCurrentLine().getValue();
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            return;
        }
        innerParam.getCurrentLine().setValue("1");
    }


}
