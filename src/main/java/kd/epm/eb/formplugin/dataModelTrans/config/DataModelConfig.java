/*
 * Holds fixed sets of column and table names used during data-model transport, and a lazily
 * created singleton with two table maps and the logic that builds ID-to-number lookup maps. The
 * lookup maps live in the DataModelGlobalParam passed in, not in this class. initMapFromDB fills
 * its number DB map for views and business models from queries filtered by model. initMapFromJSON
 * and initMapFromJSONV2 fill its number JSON map for dimensions, views and business models. They
 * read either an in-memory JSON object or data files in the import temp directory.
 * getUniqueFieldKeyNumber then turns an ID field value into an upper-cased number using one of
 * those maps, so the matching map must be filled first. Each map that gets filled also receives a
 * 0 → "0" entry.
 */
package kd.epm.eb.formplugin.dataModelTrans.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class DataModelConfig {

    /**
     * 修改时间、创建时间类字段
     * FMODIFYTIME 修改时间
     * FCREATETIME 创建时间
     */
    public static final Set<String> changeDateFields = Sets.newHashSet("FMODIFYTIME", "FCREATETIME", "FMODIFYDATE",
            "FCREATEDATE", "FENDMODIFYTIME", "FSCOPEMODIFYTIME");

    /**
     * 日期字段
     */
    public static final Set<String> defaultDateFields = Sets.newHashSet(
            "FSTARTDATE", "FBEGINDATE",
            "FENDDATE", "FEFFECTIVEDATE",
            "FEFFDATE", "FEXPDATE",
            "FDISABLEDATE",
            "FSTARTTIME", "FENDTIME",
            "FINVESTDATE", "FCHANGEDATE",
            "FBEGINTIME", "FDEADLINE",
            "FBUDGETDATE", "FDATEOFSTART",
            "FDATEOFEND", "FAUDITDATE",
            "FCREATEDATEFIELD", "FMODIFYDATEFIELD",
            "FRELATIONDATE", "FLASTSYNCDATE", "FSYNCDATE", "FSYNCMODIFYDATE");
    /**
     * 用户字段
     */
    public static final Set<String> defaultUserFields = Sets.newHashSet("FCREATORID", "FMODIFIERID", "FCREATERID",
            "FMODIFIERFIELD", "FCREATER", "FMODIFIER", "FASSIGNERID", "FEXECUTORID", "FENDMODIFIER",
            "FSCOPEMODIFIER", "FADMIN");
    /**
     * 用户字段中的创建人字段
     */
    public static final Set<String> noUpdateUserFields = Sets.newHashSet("FCREATORID", "FCREATERID", "FCREATER");

    /**
     * Thirteen t_eb_structof table names; like the other public sets, it is a mutable HashSet
     * shared by every caller of this class.
     */
    public static final Set<String> membertable = Sets.newHashSet("t_eb_structofent", "t_eb_structofaccount",
            "t_eb_structoffy", "t_eb_structofperiod", "t_eb_structofbperiod", "t_eb_structofversion",
            "t_eb_structofcurrency", "t_eb_structofaudittrial", "t_eb_structofchangetype", "t_eb_structoficentity",
            "t_eb_structofdatetype", "t_eb_structofmetric", "t_eb_structofdefined");

    /**
     * Table name → the column that links its rows to a parent record, filled once in
     * initGlobalVar.
     */
    private Map<String, String> subTableRelateTables = new HashMap<>(16);
    /**
     * Table name → date columns that need extra handling for that table; only the two period
     * structure tables are listed.
     */
    private Map<String, Set<String>> speicalFormId = new HashMap<>(16);

    private DataModelConfig() {
        initGlobalVar();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * runs once, so concurrent first calls still get the same object.
     */
    private static class InnerClass {
        private static DataModelConfig instance = new DataModelConfig();
    }

    public static DataModelConfig getInstance() {
        return InnerClass.instance;
    }

    /**
     * Returns the live map, not a copy, so any change by a caller is seen by every user of the
     * singleton.
     */
    public Map<String, String> getSubTableRelateTables() {
        return subTableRelateTables;
    }

    public Map<String, Set<String>> getSpeicalFormId() {
        return speicalFormId;
    }

    private void initGlobalVar() {
        subTableRelateTables.put("t_eb_entitynamerecord", "FENTITYID");
        subTableRelateTables.put("t_eb_dimpropertysetting", "FID");
        subTableRelateTables.put("t_eb_dimpropertyentry", "FENTRYID");
        subTableRelateTables.put("t_eb_analyzeschemecols", "FENTRYID");
        subTableRelateTables.put("t_eb_custompropertyvalue", "FID");
        subTableRelateTables.put("t_eb_dimensionrelation_e", "FENTRYID");
        // 需要处理特殊字段的表
        speicalFormId.put("t_eb_structofbperiod", Sets.newHashSet("FSTARTDATE", "FENDDATE", "FSYNCDATE"));
        speicalFormId.put("t_eb_structofperiod", Sets.newHashSet("FSTARTDATE", "FENDDATE"));
    }

    /**
     * 按字段从编码映射中取编码，映射表：
     * t_eb_dimension
     * t_eb_dimensionview
     * t_eb_businessmodel
     */
    public String getUniqueFieldKeyNumber(DataModelGlobalParam globlaParams, Object fieldValue, String field, boolean fromDB) {
        // All six maps are fetched up front, but only the one matching the field and fromDB is
        // dereferenced; a map for a table that was never initialized matters only for fields that
        // use it.
        Map<Long, String> viewJsonMap = globlaParams.getNumberJsonMap().get("t_eb_dimensionview");
        Map<Long, String> viewDBMap = globlaParams.getNumberDBMap().get("t_eb_dimensionview");
        Map<Long, String> dimenstionJsonMap = globlaParams.getNumberJsonMap().get("t_eb_dimension");
        Map<Long, String> dimenstionDBMap = globlaParams.getNumberDBMap().get("t_eb_dimension");
        Map<Long, String> bizModelJsonMap = globlaParams.getNumberJsonMap().get("t_eb_businessmodel");
        Map<Long, String> bizModelDBMap = globlaParams.getNumberDBMap().get("t_eb_businessmodel");
        String number = "";
        // Example: field "FVIEWID", value 0, fromDB true looks up viewDBMap.get(0L), which
        // initMapFromDB seeded as "0", so "0" is returned. An unlisted field returns "".
        switch (field) {
            case "FVIEWID":
                // 视图
                number = fromDB ? viewDBMap.get(IDUtils.toLong(fieldValue)) : viewJsonMap.get(IDUtils.toLong(fieldValue));
                break;
            case "FDIMENSIONID":
                number = fromDB ? dimenstionDBMap.get(IDUtils.toLong(fieldValue)) : dimenstionJsonMap.get(IDUtils.toLong(fieldValue));
                break;
            // No break here: control-range IDs fall through and resolve against the business model
            // maps.
            case "FBIZCTRLRANGEID":
                // 控制范围
            case "FBUSINESSMODEL":
                // 业务模型
                number = fromDB ? bizModelDBMap.get(IDUtils.toLong(fieldValue)) : bizModelJsonMap.get(IDUtils.toLong(fieldValue));
                break;
            case "FNUMBER":
                number = fieldValue.toString();
                break;
            default:
                break;
        }
        // 映射中找不到时返回空串
        return number == null ? "" : number.toUpperCase(Locale.getDefault());
    }

    /**
     * 从数据库初始化视图和业务模型的编码映射
     */
    public void initMapFromDB(DataModelGlobalParam globalParams, Long modelID) {
        // computeIfAbsent reuses an existing map, so repeated calls add to or overwrite entries
        // rather than start fresh; the dimension DB map is not filled by this method.
        initMapFromDB(globalParams, modelID, "eb_dimensionview",
                globalParams.getNumberDBMap().computeIfAbsent("t_eb_dimensionview", k -> new HashMap<>(16)));
        initMapFromDB(globalParams, modelID, "eb_businessmodel",
                globalParams.getNumberDBMap().computeIfAbsent("t_eb_businessmodel", k -> new HashMap<>(16)));
    }

    private void initMapFromDB(DataModelGlobalParam globalParams, Long modelID, String formId, Map<Long, String> dbMap) {
        // Loads id and number of every record of the form belonging to the model; each number is
        // passed through DataModelUtil.getUpperOrLowerFieldValue with the form id before being
        // stored.
        QFilter qFilter = new QFilter("model", "=", modelID);
        DynamicObjectCollection list = QueryServiceHelper.query(formId, "id,number", qFilter.toArray());
        list.forEach(view -> dbMap.put(view.getLong("id"), DataModelUtil.getUpperOrLowerFieldValue(formId,
                view.getString("number"))));
        // Seeds ID 0 so zero references resolve to "0" instead of falling back to "".
        dbMap.put(0L, "0");
    }

    /**
     * 从导入的json初始化编码映射，编码取FNUMBER
     */
    public void initMapFromJSON(DataModelGlobalParam globalParams, JSONObject allJsonObject) {
        // 需要提前将维度，视图，业务模型 全部设置一遍
        initMapFromJSON(globalParams, allJsonObject, "epm_dimension", "t_eb_dimension");
        initMapFromJSON(globalParams, allJsonObject, "eb_dimensionview", "t_eb_dimensionview");
        initMapFromJSON(globalParams, allJsonObject, "eb_businessmodel", "t_eb_businessmodel");
    }

    /**
     * Does the same job as initMapFromJSON, but reads the table rows from the data files listed in
     * the import index instead of a single JSON object.
     */
    public void initMapFromJSONV2(DataModelGlobalParam globalParams, DataModelImportParam importParam, Map<String, TableEntity> tableEntitys) {
        // 需要提前将维度，视图，业务模型等信息映射到json中
        initMapFromJSONV2(globalParams, importParam, tableEntitys, "epm_dimension", "t_eb_dimension");
        initMapFromJSONV2(globalParams, importParam, tableEntitys, "eb_dimensionview", "t_eb_dimensionview");
        initMapFromJSONV2(globalParams, importParam, tableEntitys, "eb_businessmodel", "t_eb_businessmodel");
    }

    private void initMapFromJSON(DataModelGlobalParam globalParams, JSONObject allJsonObject, String formId, String tableName) {
        JSONArray jsonCurTableAllDatas = DataModelReadJsonFile.getInstance().getTableDatasFromJson(allJsonObject, formId, tableName);
        // When the JSON has no data for the table, the method returns before creating the map, so
        // no 0 → "0" entry is added either.
        if (jsonCurTableAllDatas == null) {
            return;
        }
        TableEntity tableEntity = DataModelCommon.getInstance().getTableEntity(tableName, jsonCurTableAllDatas);
        Map<Long, String> globalParamsMap = globalParams.getNumberJsonMap().computeIfAbsent(tableName, k -> new HashMap<>(16));
        for (Object js : jsonCurTableAllDatas) {
            JSONObject curLineData = (JSONObject) js;
            // Empty rows and rows carrying a "fathertable" key are skipped; a repeated FID keeps
            // the FNUMBER of the last row read.
            if (null != curLineData && curLineData.size() > 0 && !curLineData.containsKey("fathertable")) {
                Set<String> columnNames = tableEntity.getColumns();
                Long fid = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", columnNames));
                String fnumber = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FNUMBER", columnNames);
                globalParamsMap.put(fid, fnumber);
            }
        }
        // Seeds ID 0 so zero references resolve to "0".
        globalParamsMap.put(0L, "0");
    }

    private void initMapFromJSONV2(DataModelGlobalParam globalParams, DataModelImportParam importParam,
                                   Map<String, TableEntity> tableEntitys, String formId, String tableName) {
        List<String> dataFileNames = DataModelReadJsonFile.getInstance().getTableDataFiles(importParam.getIndexObject(), formId,
                tableName);
        // With no data files listed for the table, the method returns before creating the map or
        // adding the 0 entry.
        if (CollectionUtils.isEmpty(dataFileNames)) {
            return;
        }
        // The table entity comes from the caller's map, so that map must already contain an entry
        // for this table name.
        TableEntity tableEntity = tableEntitys.get(tableName);
        Map<Long, String> globalParamsMap = globalParams.getNumberJsonMap().computeIfAbsent(tableName, k -> new HashMap<>(16));

        for (String fileName : dataFileNames) {
            // Each listed file is resolved against the import temp directory, read as UTF-8,
            // passed through getEncryptJson, and parsed as a JSON array of rows.
            File datFile = new File(importParam.getTmpDir(), fileName);
            try {
                String encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                JSONArray fileArr = JSONObject.parseArray((String) dataJsonStr);
                for (int i = 0; i < fileArr.size(); i++) {
                    JSONObject row = (JSONObject) fileArr.get(i);
                    // The same row rules apply as in initMapFromJSON: empty and "fathertable" rows
                    // are skipped, and later duplicates overwrite earlier ones.
                    if (null != row && row.size() > 0 && !row.containsKey("fathertable")) {
                        Set<String> columnNames = tableEntity.getColumns();
                        Long fid = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(row, "FID", columnNames));
                        String fnumber = DataModelCommon.getInstance().getFieldValueFromJson(row, "FNUMBER", columnNames);
                        globalParamsMap.put(fid, fnumber);
                    }
                }
            } catch (IOException e) {
                // A read failure stops processing of the remaining files; entries already put into
                // the map stay there.
                throw new RuntimeException(e);
            }
        }
        // The 0 entry is added only after every file has been read successfully.
        globalParamsMap.put(0L, "0");
    }

}
