package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelThread;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildModel;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

/**
 *  Import common detail class (default)
 */
public class DataModelImportDetail {
    
    /** log */
    private static final Log log = LogFactory.getLog(DataModelImportDetail.class);

    /** table relation (key: second table, value: main table ) */
    private Map<String, String> mainSecondTableRelates;

    /**
     *  Import common (default)
     * @param importParam Import common entity
     * @return result Import common object
     */
    public DataModelImportResult importDataLoop(DataModelImportParam importParam) {
        DataModelUtil.doLog("import_From_before_readJsonFile", log);
        JSONObject jsonAllObject = DataModelReadJsonFile.getInstance().readJsonFile(importParam, null);
        if (jsonAllObject == null) {
            return null;
        }

        // get table entity
        DataModelUtil.doLog("import_From_before_getTableEntitys", log);
        Map<String, TableEntity> tableEntitys = DataModelThread.getInstance().getTableEntitys(jsonAllObject);

        // prepare data context
        DataModelUtil.doLog("import_From_before_prepareData", log);
        DataModelGlobalParam globlaParams = DataModelImportPrepare.getInstance().prepareData(importParam, jsonAllObject, tableEntitys);

        // prepare PKID context
        DataModelUtil.doLog("import_From_before_preparePKIDData", log);
        DataModelThread.getInstance().preparePKIDData(importParam, jsonAllObject, globlaParams, tableEntitys);
        
        // Must run after preparePKIDData, because it reads the PKID remap built there. It must
        // also run before the dimension check and the save loop, which both use the reset model
        // IDs.
        reSetModelID(globlaParams, importParam);
        // check use dimension context
        DataModelUtil.doLog("import_From_before_checkGlobalVarForAlreadyUsedDimen", log);
        DataModelOlapCheck.getInstance().checkAlreadyUsedDimen(importParam, globlaParams);

        DataModelUtil.doLog("import_From_before_save_importDataLoop", log);
        // Returns null without importing when the JSON file could not be read.
        return importDataLoop(importParam, jsonAllObject, tableEntitys, globlaParams);
    }

    public DataModelImportResult importDataLoopV2(DataModelImportParam importParam) {
        DataModelUtil.doLog("import_From_before_readJsonFile", log);

        // get table entity
        DataModelUtil.doLog("import_From_before_getTableEntitys", log);
        Map<String, TableEntity> tableEntitys = DataModelThread.getInstance().getTableEntitysV2(importParam);
        
        // prepare data context
        DataModelUtil.doLog("import_From_before_prepareData", log);
        DataModelGlobalParam globlaParams = DataModelImportPrepare.getInstance().prepareDataV2(importParam, tableEntitys);
        
        // prepare PKID context
        DataModelUtil.doLog("import_From_before_preparePKIDData", log);
        DataModelThread.getInstance().preparePKIDDataV2(importParam, globlaParams, tableEntitys);
        
        // Same ordering rule as the V1 flow: the model IDs come from the remapped PKIDs, so this
        // runs after preparePKIDDataV2 and before the dimension check and the save.
        reSetModelID(globlaParams, importParam);
        // check use dimension context
        DataModelUtil.doLog("import_From_before_checkGlobalVarForAlreadyUsedDimen", log);
        DataModelOlapCheck.getInstance().checkAlreadyUsedDimen(importParam, globlaParams);

        DataModelUtil.doLog("import_From_before_save_importDataLoop", log);
        return importDataLoopV2(importParam, tableEntitys, globlaParams);
    }

    /**
     *  Get database table names (lowercase)
     * @return set Table names
     */
    private Set<String> getDBTableNames() {
        List<String> dbTables = DB.getTables(BgFormConstant.DBROUTE);
        // The table names are lowercased so the checks below match regardless of the case the
        // database reports.
        Set<String> returns = new HashSet<>(dbTables.size() / 2);
        for (String dbTable : dbTables) {
            String dbTmp = dbTable.toLowerCase(Locale.getDefault());
            // Exclude some temporary tables
            if (dbTmp.startsWith("t_eb_") && !dbTmp.startsWith("t_eb_log") && !dbTmp.startsWith("t_eb_rows")
                    && !dbTmp.startsWith("t_eb_tmp_")) {
                returns.add(dbTmp);
            }
        }
        return returns;
    }

    /**
     *  Import common (default-loop)
     * @param importParam Import common entity
     * @param jsonAllObject Json object
     * @param tableEntitys Table field collection(key: table name)
     * @param globlaParams Datas context
     * @return Import common object
     */
    protected DataModelImportResult importDataLoop(DataModelImportParam importParam, JSONObject jsonAllObject,
                                                   Map<String, TableEntity> tableEntitys, DataModelGlobalParam globlaParams) {
        // initialize inner parameter
        DataModelInnerParam innerParam = iniInnerParam(importParam);

        // get json import service
        DataModelImportJsonService importJsonService = getImportJsonService(innerParam);

        // get all main table from_id list
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
        Set<String> dbTableNames = getDBTableNames();
        // The relation map is rebuilt on every call. Because it is an instance field, concurrent
        // imports on one instance would share it.
        mainSecondTableRelates = new HashMap<>(16);
        try (TXHandle tx = TX.required()) {
            try {
                // excluded form ids
                Set<String> excludeImportFormIds = importParam.getMainSubImportParam().getExcludeImportFormIds();
                // special process: form id between catalog and entity ,which existing table.json and entity.json
                // when other type of excluded formIDs parameters appear,here must improve!!!
                if(CollectionUtils.isNotEmpty(excludeImportFormIds)) {
                    // Catalog and entity form IDs come in pairs. Excluding the entity form also
                    // excludes its paired catalog or account form, so the two are never imported
                    // half-way. Only the first matching pair is added, because the branches are
                    // else-if. The caller's set is changed in place.
                    if (excludeImportFormIds.contains(DataModelTransEnum.templateentity.getFormID())) {
                        excludeImportFormIds.add(DataModelTransEnum.templatecatalog.getFormID());
                    } else if (excludeImportFormIds.contains(DataModelTransEnum.examine.getFormID())) {
                        excludeImportFormIds.add(DataModelTransEnum.examinecategory.getFormID());
                    } else if(excludeImportFormIds.contains(DataModelTransEnum.bizruleset.getFormID())){
                        excludeImportFormIds.add(DataModelTransEnum.bizrulesetacc.getFormID());
                    }
                }
                for (String strEntityName : dimFromId) {
                    if (CollectionUtils.isNotEmpty(excludeImportFormIds)) {
                        // exclude
                        if (excludeImportFormIds.contains(strEntityName)) {
                            continue;
                        }
                    }
                    // global model sync
                    DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(strEntityName);
                    // In sub-model sync mode, only forms whose enum marks them as main/sub-model
                    // forms (flag 1) are imported. Form IDs with no enum entry are skipped as
                    // well.
                    if (importParam.getMainSubImportParam().getSubSync()
                            && (enumByFormID == null || enumByFormID.getIsMainSubModel() != 1)) {
                        continue;
                    }
                    // get current form data
                    JSONObject entityData = jsonAllObject.getJSONObject(strEntityName);
                    if (entityData == null) {
                        continue;
                    }
                    // clear the ID of related error data of single form
                    innerParam.getCurMainTableErrIds().clear();
                    String mainTableThisTime = null;
                    for (Map.Entry<String, Object> entry : entityData.entrySet()) {
                        // current table name
                        String table = entry.getKey();
                        DataModelUtil.doLog("import_From_before_importDataSingleTable:" + table, log);
                        // only import tables existing in database
                        if (!dbTableNames.contains(table.toLowerCase(Locale.getDefault()))) {
                            DataModelUtil.doLog(table + " does not exist.", log);
                            continue;
                        }
                        // current all data from current table
                        JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();
                        // A null or empty data array is skipped, which keeps get(0) below from
                        // failing.
                        if (jsonCurTableAllDatas == null || jsonCurTableAllDatas.size() == 0) {
                            continue;
                        }
                        // main table
                        if (DataModelUtil.isMainTable(table)) {
                            // current main table name
                            mainTableThisTime = table;
                        } else {
                            // current main table name
                            mainTableThisTime = ((JSONObject) jsonCurTableAllDatas.get(0)).getString("fathertable");
                        }
                        // table relates
                        addMainSecondTableRelates(mainTableThisTime, table);
                        // set current import processing data
                        innerParam.setCurrentLine(iniCurrentLineObj(
                                mainTableThisTime, strEntityName, table, tableEntitys));
                        // set all global parameters
                        setGlobalParams(globlaParams, innerParam, jsonAllObject);
                        // save current table data
                        importJsonService.importDataSingleTable(globlaParams, jsonCurTableAllDatas);
                        DataModelUtil.doLog("import_From_after_importDataSingleTable:" + table, log);
                    }
                    // This hook runs after every table of one form is saved, while still inside
                    // the transaction. The V2 loop does not call it.
                    afterFormIdLoop(importParam, globlaParams, jsonAllObject, strEntityName);
                }
                // merge key prompts into all prompts
                innerParam.getResult().getTipInfos().addAll(innerParam.getResult().getTipInfosMust());
                // All tables are written inside one transaction. If the result asks to break off
                // the import, everything is rolled back and the partial result is returned.
                // Otherwise the special-field update and the subclass hook run inside the same
                // transaction before commit.
                if (DataModelCommon.getInstance().isBreakImport(innerParam.getResult(), importParam)) {
                    tx.markRollback();
                    return innerParam.getResult();
                } else {
                    // special field process
                    DMSpecialFeildModel.getInstance().updateModelError(innerParam);
                    beforeCommitTrans(importParam);
                    innerParam.getResult().setCreateSuc(true);
                }
            } catch (Throwable e) {
                log.error(e);
                tx.markRollback();
                // output detail error
                DataModelUtil.doLog(e.getMessage() + DataModelCommon.getInstance().getStackTraceStr(e), log);
                throw new KDBizException(ResManager.loadResFormat(
                        "发生异常，请联系管理员查看日志【%1】。", "DataModelImportDetail_01", "epm-eb-formplugin",
                        RequestContext.get().getTraceId()));
            }
        }
        return innerParam.getResult();
    }


    /**
     * Import common (default-loop)
     * @param importParam Import common entity
     * @param tableEntitys Table field collection(key: table name)
     * @param globlaParams Datas context
     * @return Import common object
     */
    protected DataModelImportResult importDataLoopV2(DataModelImportParam importParam,
                                                   Map<String, TableEntity> tableEntitys, DataModelGlobalParam globlaParams) {
        // initialize inner parameter
        DataModelInnerParam innerParam = iniInnerParam(importParam);

        // get json import service
        DataModelImportJsonService importJsonService = getImportJsonService(innerParam);

        // get all main table from_id list
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
        Set<String> dbTableNames = getDBTableNames();
        mainSecondTableRelates = new HashMap<>(16);

        try (TXHandle tx = TX.required()) {
            try {
                // excluded form ids
                Set<String> excludeImportFormIds = importParam.getMainSubImportParam().getExcludeImportFormIds();
                // special process: form id between catalog and entity ,which existing table.json and entity.json
                // when other type of excluded formIDs parameters appear,here must improve!!!
                if(CollectionUtils.isNotEmpty(excludeImportFormIds)) {
                    // Same pairing rule as the V1 loop: excluding an entity form also excludes its
                    // paired catalog or account form. Only the first matching pair is added, and
                    // the caller's set is changed in place.
                    if (excludeImportFormIds.contains(DataModelTransEnum.templateentity.getFormID())) {
                        excludeImportFormIds.add(DataModelTransEnum.templatecatalog.getFormID());
                    } else if (excludeImportFormIds.contains(DataModelTransEnum.examine.getFormID())) {
                        excludeImportFormIds.add(DataModelTransEnum.examinecategory.getFormID());
                    } else if(excludeImportFormIds.contains(DataModelTransEnum.bizruleset.getFormID())){
                        excludeImportFormIds.add(DataModelTransEnum.bizrulesetacc.getFormID());
                    }
                }
                for (String strEntityName : dimFromId) {
                    if (CollectionUtils.isNotEmpty(excludeImportFormIds)) {
                        // exclude
                        if (excludeImportFormIds.contains(strEntityName)) {
                            continue;
                        }
                    }
                    // global model sync
                    DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(strEntityName);
                    if (importParam.getMainSubImportParam().getSubSync()
                            && (enumByFormID == null || enumByFormID.getIsMainSubModel() != 1)) {
                        continue;
                    }
                    // get current form data
                    JSONObject entityData=importParam.getIndexObject().getJSONObject(strEntityName);
                    if (entityData == null) {
                        continue;
                    }
                    // clear the ID of related error data of single form
                    innerParam.getCurMainTableErrIds().clear();
                    String mainTableThisTime = null;
                    for (Map.Entry<String, Object> entry : entityData.entrySet()) {
                        // current table name
                        String table = entry.getKey();
                        DataModelUtil.doLog("import_From_before_importDataSingleTable:" + table, log);
                        // only import tables existing in database
                        if (!dbTableNames.contains(table.toLowerCase(Locale.getDefault()))) {
                            DataModelUtil.doLog(table + " does not exist.", log);
                            continue;
                        }
                        //current all files
                        List<String> dataFiles = DataModelReadJsonFile.getInstance().getTableDataFiles(importParam.getIndexObject(),strEntityName,table);

                        // A table with no data files is skipped, which keeps dataFiles.get(0)
                        // below from failing.
                        if(CollectionUtils.isEmpty(dataFiles)){
                            continue;
                        }
                        // main table
                        if (DataModelUtil.isMainTable(table)) {
                            // current main table name
                            mainTableThisTime = table;
                        } else {
                            // current main table name, read from the first line of the first data file
                            File datFile = new File(importParam.getTmpDir(), dataFiles.get(0));
                            try {
                                // The data file is read as UTF-8 and passed through getEncryptJson
                                // before parsing. Its first row supplies "fathertable" as the main
                                // table name. An empty file array would throw here.
                                String encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                                Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);

                                JSONArray fileDatas = JSONObject.parseArray((String)dataJsonStr);
                                JSONObject headData = (JSONObject) fileDatas.get(0);
                                mainTableThisTime = headData.getString("fathertable");
                            } catch (IOException e) {
                                // An I/O failure is rethrown unchecked so the outer catch rolls
                                // back the transaction.
                                throw new RuntimeException(e);
                            }
                        }
                        // table relates
                        addMainSecondTableRelates(mainTableThisTime, table);
                        // set current import processing data
                        innerParam.setCurrentLine(iniCurrentLineObj(
                                mainTableThisTime, strEntityName, table, tableEntitys));
                        // set all global parameters
                        setGlobalParamsV2(globlaParams, innerParam, importParam);
                        // save current table data
                        importJsonService.importDataSingleTableV2(globlaParams,importParam);
                        DataModelUtil.doLog("import_From_after_importDataSingleTable:" + table, log);
                    }
                }
                // merge key prompts into all prompts
                innerParam.getResult().getTipInfos().addAll(innerParam.getResult().getTipInfosMust());
                if (DataModelCommon.getInstance().isBreakImport(innerParam.getResult(), importParam)) {
                    tx.markRollback();
                    return innerParam.getResult();
                } else {
                    // special field process
                    DMSpecialFeildModel.getInstance().updateModelError(innerParam);
                    beforeCommitTrans(importParam);
                    innerParam.getResult().setCreateSuc(true);
                }
            } catch (Throwable e) {
                log.error(e);
                tx.markRollback();
                // output detail error
                DataModelUtil.doLog(e.getMessage() + DataModelCommon.getInstance().getStackTraceStr(e), log);
                throw new KDBizException(ResManager.loadResFormat(
                        "发生异常，请联系管理员查看日志【%1】。", "DataModelImportDetail_01", "epm-eb-formplugin",
                        RequestContext.get().getTraceId()));
            }
        }
        return innerParam.getResult();
    }


    /**
     * The import of data for a single formid has been completed.
     * @param importParam Import parameters
     * @param globalParam Global parameters
     * @param jsonAllObject All json data
     * @param formId This cycle formid
     */
    protected void afterFormIdLoop(DataModelImportParam importParam, DataModelGlobalParam globalParam,
                                   JSONObject jsonAllObject, String formId) {
        // for extends
    }

    /**
     * Before submit to transaction
     * @param importParam Import common entity
     */
    protected void beforeCommitTrans(DataModelImportParam importParam) {
        // for extends
    }

    /**
     * Add table relates:  currentTable -> mainTable
     * @param mainTableThisTime Current main table name
     * @param secondTable Current table name
     */
    private void addMainSecondTableRelates(String mainTableThisTime, String secondTable) {
        if (!DataModelUtil.isMainTable(mainTableThisTime)) {
            // Records second table -> main table only when the given "main" table is itself a
            // second table. A direct child of a real main table needs no entry.
            mainSecondTableRelates.put(secondTable, mainTableThisTime);
        }
        // second table and second table
        // e.g. t_eb_calculateuser and t_eb_calculateuseracc -> t_eb_rule_item_entity
        String mainSecondTableRalatesValue = mainSecondTableRelates.get(mainTableThisTime);
        if (mainSecondTableRalatesValue != null) {
            mainSecondTableRelates.put(secondTable, mainSecondTableRalatesValue);
        }
    }

    /**
     * Initialize inner parameter
     * @param importParam Import common entity
     * @return Inner parameter entity
     */
    private DataModelInnerParam iniInnerParam(DataModelImportParam importParam) {
        DataModelInnerParam innerParam = new DataModelInnerParam();
        // import common entity
        innerParam.setImportParam(importParam);
        // import result entity
        innerParam.setResult(iniVar());
        // related main table ID in error
        innerParam.setCurMainTableErrIds(new HashSet<>(16));
        return innerParam;
    }

    /**
     * Set all global parameters
     * @param globlaParams Data context
     * @param innerParam Inner parameter context
     */
    private void setGlobalParams(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam, JSONObject jsonAllObject) {
        // special field datas
        globlaParams.setSpecialMapFromJson(DMSpecialFeildImport.getInstance().prepareSpecialMapFromJson(
                innerParam, jsonAllObject));
    }

    /**
     * Set all global parameters v2
     * @param globlaParams Data context
     * @param innerParam Inner parameter context
     */
    private void setGlobalParamsV2(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam, DataModelImportParam importParam) {
        // special field datas
        globlaParams.setSpecialMapFromJson(DMSpecialFeildImport.getInstance().prepareSpecialMapFromJsonV2(
                innerParam, importParam));
    }

    /**
     * When the model does not exist and PKIDs were remapped, take the model ID mapping from the remapped PKIDs.
     * @param globlaParams
     * @param importParam
     */
    protected void reSetModelID(DataModelGlobalParam globlaParams, DataModelImportParam importParam) {
        Map<String, Map<Long, Long>> needUpdatePKIDMap = globlaParams.getNeedUpdatePKIDMap();
        if(!importParam.isExist() && needUpdatePKIDMap.size() > 0)
        {
            // Runs only when the target model does not exist yet and some PKIDs were remapped. It
            // assumes the remap map holds a "t_eb_model" entry with at least one key: the first
            // source ID becomes the from-model ID and its mapped value becomes the to-model ID.
            // For example, {t_eb_model: {101 -> 905}} gives from=101, to=905. A missing
            // "t_eb_model" entry here throws a NullPointerException.
            importParam.setFromModelID(needUpdatePKIDMap.get("t_eb_model").keySet().iterator().next());
            importParam.setToModelID(needUpdatePKIDMap.get("t_eb_model").get(importParam.getFromModelID()));
        }
    }

    /**
     * Initialize current import line data
     * @param mainTableThisTime Main table name
     * @param strEntityName Form id
     * @param table Current table name
     * @param tableEntitys Table name-fields(key:table name)
     * @return Current import line data entity
     */
    private DataModelCurrentLine iniCurrentLineObj(String mainTableThisTime, String strEntityName, String table, Map<String, TableEntity> tableEntitys) {
        DataModelCurrentLine currentLine = new DataModelCurrentLine();
        currentLine.setFormID(strEntityName);
        // main table
        currentLine.setMainTableName(mainTableThisTime);
        // current table
        currentLine.setTableName(table);
        currentLine.setTableEntity(getTableEntitysByTableName(tableEntitys, table));
        // current fields
        currentLine.setFieldAndTypeMap(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(table));
        // if and only if different table
        if (!mainTableThisTime.equalsIgnoreCase(table)) {
            currentLine.getFieldAndTypeMap().putAll(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(mainTableThisTime));
            // second table to relate main table
            if (mainSecondTableRelates.get(table) != null) {
                currentLine.getFieldAndTypeMap().
                        putAll(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(mainSecondTableRelates.get(table)));
            }
        }
        return currentLine;
    }

    /**
     * Get table fields
     * @param tableEntitys Table name-fields(key:table name)
     * @param tableName Table name
     * @return Fields
     */
    private TableEntity getTableEntitysByTableName(Map<String, TableEntity> tableEntitys, String tableName) {
        if (tableEntitys == null) {
            return null;
        }
        // Table entities are keyed by lowercase table name. A null map yields null rather than an
        // exception.
        return tableEntitys.get(tableName.toLowerCase(Locale.getDefault()));
    }

    /**
     * Initialize variables for common results
     * @return return Import results object
     */
    private DataModelImportResult iniVar() {
        // Linked collections keep the insertion order, so counts and prompts are reported in
        // import order and duplicate prompts collapse to one.
        DataModelImportResult result = new DataModelImportResult();
        // values of all add
        Map<String, Integer> addMap = new LinkedHashMap<>(16);
        // values of all updates
        Map<String, Integer> updateMap = new LinkedHashMap<>(16);
        // values
        Map<String, List<Object[]>> sqlValues = new LinkedHashMap<>(16);
        // all prompts
        Set<Object> tipInfos = new LinkedHashSet<>(16);
        // key prompts
        Set<Object> tipInfosMust = new LinkedHashSet<>(16);
        // add or update values
        result.setAddMap(addMap);
        result.setUpdateMap(updateMap);
        // add or update sql values
        result.setSqlValues(sqlValues);
        // all prompts
        result.setTipInfos(tipInfos);
        // key prompts
        result.setTipInfosMust(tipInfosMust);
        return result;
    }

    /**
     * Get json import service instance
     * @param innerParam Inner parameter entity
     * @return json import service instance
     */
    protected DataModelImportJsonService getImportJsonService(DataModelInnerParam innerParam) {
        // for extends
        return new DataModelImportJsonService(innerParam);
    }

}
