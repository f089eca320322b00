/*
 * Imports one table's rows of exported data-model data into the database. Rows come either from an
 * in-memory JSON array or from encrypted data files in a temp directory. Each row is placed on the
 * shared current line and marked as insert or update against the target-id map in the global
 * params. Its fields are then remapped to new ids and target values, and it becomes a parameter
 * array under the "insert", "update" or "delete" key. Those lists are then run in batches in a
 * fixed order. Cached entities of the main table are then evicted, and counters and main/sub-model
 * id maps are written into the result along the way.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMDataCheckFile;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFieldExecAnalysisCanvas;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelLogUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

/**
 * One instance keeps state across table runs: the context given at construction, the global params
 * replaced on each run, and the skipped main ids. The protected methods at the end are hooks that
 * subclasses can override.
 */
public class DataModelImportJsonService {

    /**
     * Shared import context whose current line is overwritten for every row and field. The helpers
     * called here read the row, field and value from it rather than from arguments.
     */
    protected DataModelInnerParam innerParam;
    /**
     * Supplies needUpdateNumberMap (source id to target id per table), numberJsonMap and the
     * virtual view member map used to classify and check rows.
     */
    protected DataModelGlobalParam globlaParams;

    //表名-不需要更新的FID
    protected Map<String, List<Long>> notNeedUpdateFidMap;
    /**
     * Logger passed to DataModelUtil.doLog for the progress markers written before and after each
     * phase.
     */
    private static Log log = LogFactory.getLog(DataModelImportJsonService.class);

    /**
     * innerParam must already hold the import param and result that every method reads; the
     * current line is read later, on each import call.
     */
    public DataModelImportJsonService(DataModelInnerParam innerParam) {
        this.innerParam = innerParam;
    }

    /**
     * 导入单个表
     */
    public void importDataSingleTable(DataModelGlobalParam globlaParams, JSONArray jsonCurTableAllDatas) {
        // Has to run first, because the loops below read globlaParams and notNeedUpdateFidMap.
        iniGloblaParams(globlaParams);
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        // When the import param reports the target as existing, only tables that
        // DMSpecialFeildImport.isUpdateTable accepts go on. A null or empty array also skips all
        // work for the table.
        if (isUpdateModel(this.innerParam.getImportParam().isExist(), currentLine.getTableName()) &&
                !isNullObject(jsonCurTableAllDatas)) {

            // Filled by cachePKId with the first-pk value of every main-table row, including rows
            // skipped later, and used by updateCache after saving.
            List<Long> cachePkIds = new ArrayList<>(16);
            //linesLoop start
            DataModelUtil.doLog("import_From_before_linesLoop:"+currentLine.getTableName(), log);

            // Returns parameter rows keyed "insert", "update" and "delete". While it runs, it also
            // updates the add/update counters and may switch the import to check-only.
            Map<String, List<Object[]>> sqlValues = linesLoop(innerParam, jsonCurTableAllDatas, cachePkIds);

            // The SQL texts are built from the same rows under the same keys, so doSave pairs each
            // SQL text with the value list of its key.
            Map<String, String> sqlStrs = getImportSqlInstance()
                    .iniSqlStrs(jsonCurTableAllDatas, DataModelConfig.getInstance().getSubTableRelateTables(),
                            this.innerParam);

            DataModelLogUtil.doSizeLog(this.innerParam, currentLine, sqlValues, sqlStrs,globlaParams);

            // The check-only flag is read only after the loop. A clash found in getSqlValues,
            // which turns the flag on, therefore already stops this table from being saved.
            DataModelUtil.doLog("import_From_after_linesLoop:"+currentLine.getTableName(), log);
            //linesLoop end
            if(!this.innerParam.getImportParam().isOnlyCheckDataValiad()) {

                //未导入变量集时，规则变量表不保存
                if(!this.innerParam.getImportParam().isImportVariableset() && (currentLine.getTableName().equalsIgnoreCase("t_eb_rulevariable") ||
                        currentLine.getTableName().equalsIgnoreCase("t_eb_rulevariableentity"))) {
                    // Dropping the table from the add and update counters keeps the result from
                    // reporting rows that are not saved.
                    if(innerParam.getResult().getAddMap()!=null) {
                        innerParam.getResult().getAddMap().remove(currentLine.getTableName());
                    }
                    if(innerParam.getResult().getUpdateMap()!=null) {
                        innerParam.getResult().getUpdateMap().remove(currentLine.getTableName());
                    }
                    // Returning here also skips the cache eviction, since nothing was written.
                    return;
                }
                //saveRecord start
                doSave(currentLine.getTableName(), jsonCurTableAllDatas, sqlStrs, sqlValues);
                // doSave has run deletes, inserts and updates at this point. updateCache then
                // evicts the main table's cached entities for the ids collected in the loop.
                DataModelUtil.doLog("import_From_before_saveRecord_updateCache:"+currentLine.getTableName(), log);

                //save end

                //update cache
                updateCache(currentLine.getMainTableName(), cachePkIds);
            }

        }



    }


    /**
     * Same flow as importDataSingleTable, but the rows are read from the data files that the
     * import param's index object lists for this form and table. The run is skipped when no file
     * is listed.
     */
    public void importDataSingleTableV2(DataModelGlobalParam globlaParams, DataModelImportParam importParam) {
        iniGloblaParams(globlaParams);
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        String formId = currentLine.getFormID();
        String tableName = currentLine.getTableName();
        // This list is looked up again inside linesLoopV2; here it only decides whether the table
        // is processed at all.
        List<String> dataFileNames = DataModelReadJsonFile.getInstance().getTableDataFiles(importParam.getIndexObject(),formId,tableName);
        if (isUpdateModel(this.innerParam.getImportParam().isExist(), tableName) &&
                CollectionUtils.isNotEmpty(dataFileNames)) {

            List<Long> cachePkIds = new ArrayList<>(16);
            //linesLoop start
            DataModelUtil.doLog("import_From_before_linesLoop:"+tableName, log);

            // Reads every listed file in turn and builds the same insert/update/delete structure
            // as linesLoop.
            Map<String, List<Object[]>> sqlValues = linesLoopV2(innerParam, importParam, cachePkIds);

            // Builds the SQL texts from the import param instead of an in-memory array, keyed like
            // sqlValues.
            Map<String, String> sqlStrs = getImportSqlInstance()
                    .iniSqlStrsV2(importParam, DataModelConfig.getInstance().getSubTableRelateTables(),
                            this.innerParam);

            DataModelLogUtil.doSizeLog(this.innerParam, currentLine, sqlValues, sqlStrs,globlaParams);

            DataModelUtil.doLog("import_From_after_linesLoop:"+tableName, log);
            //linesLoop end
            if(!this.innerParam.getImportParam().isOnlyCheckDataValiad()) {

                //未导入变量集时，规则变量表不保存
                if(!this.innerParam.getImportParam().isImportVariableset() && (tableName.equalsIgnoreCase("t_eb_rulevariable") ||
                        tableName.equalsIgnoreCase("t_eb_rulevariableentity"))) {
                    if(innerParam.getResult().getAddMap()!=null) {
                        innerParam.getResult().getAddMap().remove(tableName);
                    }
                    if(innerParam.getResult().getUpdateMap()!=null) {
                        innerParam.getResult().getUpdateMap().remove(tableName);
                    }
                    // As in the array version, a skipped rule-variable table leaves no counters
                    // behind and no cache eviction.
                    return;
                }
                //saveRecord start
                doSaveV2(tableName,importParam, sqlStrs, sqlValues);
                // doSaveV2 differs from doSave only in passing the import param to the after-save
                // hook.
                DataModelUtil.doLog("import_From_before_saveRecord_updateCache:"+tableName, log);

                //save end

                //update cache
                updateCache(currentLine.getMainTableName(), cachePkIds);
            }

        }

    }


    /**
     * The map of main-table ids not to update is created once and kept across table runs, so
     * sub-table rows of a skipped main record are skipped in later table runs too.
     */
    private void iniGloblaParams(DataModelGlobalParam globlaParams) {
        this.globlaParams = globlaParams;
        // The null check keeps earlier entries, so a later sub-table run can still find the main
        // ids recorded in an earlier run.
        if (this.notNeedUpdateFidMap == null) {
            this.notNeedUpdateFidMap = new HashMap<>(16);
        }
    }

    /**
     * Passed to isNotNeedTable for every row; nothing in this class adds to it, so it only matters
     * to overriding subclasses.
     */
    private Set<String> updateMainTableSet = new HashSet<String>(16);

    /**
     * Walks the rows in order. For each row it caches its id, sets the current line, applies the
     * skip and filter hooks, and lets fieldsLoop append parameter rows to the shared map.
     */
    private Map<String, List<Object[]>> linesLoop(DataModelInnerParam innerParam, JSONArray jsonCurTableAllDatas,
            List<Long> cachePkIds) {
        Map<String, List<Object[]>> sqlValues = DataModelImportSql.getInstance().iniSqlValues();
        TableEntity tableEntity = innerParam.getCurrentLine().getTableEntity();
        // At least one pk column is required, because cachePKId reads pkids.get(0) and fieldsLoop
        // gives pk columns new ids.
        if(tableEntity.getPkids()==null || tableEntity.getPkids().size()==0) {
            throw new KDBizException(tableEntity.getTableName()+ " has no pkid.");
        }
        for (Object jsonCurLineObj : jsonCurTableAllDatas) {
            JSONObject jsonCurLineDate = (JSONObject) jsonCurLineObj;
            // A row that has the key fathertable and at most two keys in total is skipped before
            // any state changes. For example, a row with fathertable and one other key is dropped,
            // while one with three keys is processed.
            if(jsonCurLineDate.containsKey("fathertable") && jsonCurLineDate.keySet().size() <=2) {
                continue;
            }

            // The id is cached before the skip checks, so rows dropped by isSkipLine or
            // isNotNeedTable still have their cache entries evicted.
            cachePKId(jsonCurLineDate, tableEntity, cachePkIds);

            // isSkipLine receives innerParam right after this call, so it sees this row with a
            // fresh skip flag and an empty field part.
            setCurrentLinePara(jsonCurLineDate);

            if (DMSpecialFeildImport.getInstance().isSkipLine(innerParam, globlaParams)) {
                continue;
            }

            // Special JSON maps are filled before the isNotNeedTable filter, so they also cover
            // rows that the filter then drops.
            DataModelImportPrepare.getInstance().putSpecJsonMaps(globlaParams, jsonCurLineDate, tableEntity);

            if (isNotNeedTable(innerParam, updateMainTableSet)) {
                continue;
            }
            fieldsLoop(sqlValues);

        }

        return sqlValues;
    }

    /**
     * File-based counterpart of linesLoop, with the same per-row steps and order; only the row
     * source differs.
     */
    private Map<String, List<Object[]>> linesLoopV2(DataModelInnerParam innerParam, DataModelImportParam importParam,
                                                    List<Long> cachePkIds) {
        Map<String, List<Object[]>> sqlValues = DataModelImportSql.getInstance().iniSqlValues();
        TableEntity tableEntity = innerParam.getCurrentLine().getTableEntity();
        if(tableEntity.getPkids()==null || tableEntity.getPkids().size()==0) {
            throw new KDBizException(tableEntity.getTableName()+ " has no pkid.");
        }
        String formId = innerParam.getCurrentLine().getFormID();
        String tableName = innerParam.getCurrentLine().getTableName();
        List<String> dataFileNames = DataModelReadJsonFile.getInstance().getTableDataFiles(importParam.getIndexObject(),formId,tableName);

         for(String fileName : dataFileNames){
            File datFile = new File(importParam.getTmpDir(), fileName);
            try {
                // The file is read as UTF-8 text and passed to getEncryptJson. Its result is cast
                // to String before parsing, so it has to be a String holding a JSON array.
                String encodeStr =  FileUtils.readFileToString(datFile,  StandardCharsets.UTF_8);
                Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                JSONArray fileArr = JSONObject.parseArray((String) dataJsonStr);
                for (int i= 0; i < fileArr.size(); i++) {
                    JSONObject rowData = (JSONObject) fileArr.get(i);
                    // The placeholder test of linesLoop in inverted form: rows that have
                    // fathertable and at most two keys are passed over.
                    if (!rowData.containsKey("fathertable") || rowData.keySet().size() > 2) {
                        cachePKId(rowData, tableEntity, cachePkIds);
                        setCurrentLinePara(rowData);

                        if (DMSpecialFeildImport.getInstance().isSkipLine(innerParam, globlaParams)) {
                            continue;
                        }
                        DataModelImportPrepare.getInstance().putSpecJsonMaps(globlaParams, rowData, tableEntity);
                        if (isNotNeedTable(innerParam, updateMainTableSet)) {
                            continue;
                        }
                        fieldsLoop(sqlValues);
                    }
                }
            } catch (IOException e) {
                // An unreadable file aborts the whole table run. Rows already collected from
                // earlier files exist only in memory and are not saved.
                throw new RuntimeException(e);
            }
        }
        return sqlValues;
    }



    /**
     * Only main-table rows are cached. The first pk column is parsed as a long, so a missing or
     * non-numeric value throws NumberFormatException and stops the run.
     */
    private void cachePKId(JSONObject jsonCurLineDate, TableEntity tableEntity, List<Long> cachePkIds) {
        //fill cache
        if (DataModelUtil.isMainTable(tableEntity.getTableName())) {
            cachePkIds.add(Long.parseLong(jsonCurLineDate.getString(tableEntity.getPkids().get(0))));
        }
    }

    private void setCurrentLinePara(JSONObject jsonCurLineDate) {
        this.innerParam.getCurrentLine().setLineJsonObj(jsonCurLineDate);
        // isUpdateSql reads the row set one line above, so the order of these two calls matters.
        this.innerParam.getCurrentLine().setUpdate(isUpdateSql(this.innerParam.getCurrentLine()));
        this.innerParam.getCurrentLine().setSkip(false);
        this.innerParam.getCurrentLine().setFieldPart("");
    }

    /**
     * Reads the row id, lets getDetailInfo count or drop the row, then walks the table entity's
     * fields in order. Fields not allowed for insert or update are left out. Each kept field gets
     * one mapped value in valueLst, and the list goes to getSqlValues unless a helper marked the
     * line as skipped.
     */
    private void fieldsLoop(Map<String, List<Object[]>> sqlValues) {

        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        if (currentLine == null || currentLine.getLineJsonObj() == null) {
            return;
        }
        // The id column name comes from DataModelTransEnum for this table, so for sub tables it is
        // not necessarily the table's own pk.
        Long id = IDUtils.toLong(DataModelCommon.getInstance()
                .getFieldValueFromJson(currentLine.getLineJsonObj(),
                        DataModelTransEnum.getFIDName(currentLine.getTableName()),
                        currentLine.getTableEntity().getColumns()));

        // True means the row was recorded as not to be imported, and no value is built for it.
        if(getDetailInfo(id))
            return;
        String tableName = currentLine.getTableEntity().getTableName();

        List<Object> valueLst = new ArrayList<>(currentLine.getTableEntity().getFields().size());
        Boolean isMainTable = DataModelUtil.isMainTable(tableName);
        for (FieldInfo fieldInfo : currentLine.getTableEntity().getFields()) {
            String fieldName = fieldInfo.getFieldName();

            currentLine.setFieldName(fieldName);
            // The raw string from the row; the value mappers read it through currentLine rather
            // than as a parameter.
            currentLine.setValue(currentLine.getLineJsonObj().getString(fieldName));
            currentLine.setFieldPart("");

            Object field = null;
            // In update mode, fields that DMSpecialFeildImport excludes are left out, and so are a
            // main table's pk columns. The target id for those is appended at the end in
            // getSqlValues instead.
            if (currentLine.isUpdate()) {
                if (!getFeildImportInstance().isUpdateField(innerParam, tableName, fieldName)
                        || (isMainTable && currentLine.getTableEntity().getPkids().contains(fieldName))) {
                    continue;
                }
            } else {
                // In insert mode, only the insert-field rule decides, so pk columns stay in and
                // get new ids below.
                if (!getFeildImportInstance().isInsertField(innerParam.getImportParam(), tableName, fieldName)){
                    continue;
                }
            }

            // A pk column gets a new id. For some main/sub-model tables, the new id is also
            // recorded in the result's map by table, column, form or entity id, and source id.
            if (currentLine.getTableEntity().getPkids().contains(fieldName)) {
                //主键取新ID
                field = DataModelImportGetNewValue.getInstance().update2NewPKID(globlaParams, innerParam);
                //获取新表的id赋值对应关联新表的字段
                if (!this.innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase(this.innerParam.getCurrentLine().getTableName()) ) {

                    // For example, a row with FRELEDATAID 100 whose FRELETYPE maps to an enum, and
                    // new id 200, adds 200 to the set under t_eb_mainsubmodel_rele, freledataid,
                    // the enum's entity, key 100. A type with no enum is not recorded.
                    if("t_eb_mainsubmodel_rele".equals(tableName)){
                        Long freleid = currentLine.getLineJsonObj().getLong("FRELEDATAID");
                        String freletype = currentLine.getLineJsonObj().getString("FRELETYPE");
                        MainSubModelEnum enumByNumber = MainSubModelEnum.getEnumByTree(freletype);
                        if(enumByNumber!=null) {
                            Map<String, Map<String, Map<Long, Set<Long>>>> mainsubmodelReleMap = innerParam.getResult().getMainSubModelUpdateMap().computeIfAbsent("t_eb_mainsubmodel_rele", t -> new HashMap<>(16));
                            Map<String, Map<Long, Set<Long>>> reledataidFieldMap = mainsubmodelReleMap.computeIfAbsent("freledataid", t -> new HashMap<>(16));
                            Map<Long, Set<Long>> reledataid = reledataidFieldMap.computeIfAbsent(enumByNumber.getEntity(), t -> new HashMap<>(16));
                            Set<Long> longs = reledataid.computeIfAbsent(freleid, t -> new HashSet<>(16));
                            longs.add(IDUtils.toLong(field));

                        }
                    }else if("t_eb_mainsubmodel_bizmode".equals(tableName)){
                        // Bizmode rows are always recorded under the bizmodel form id, keyed by
                        // their FBASEDATAID.
                        Long fbasedataid = currentLine.getLineJsonObj().getLong("FBASEDATAID");
                        Map<String, Map<String, Map<Long, Set<Long>>>> mainsubmodelBizmode = innerParam.getResult().getMainSubModelUpdateMap().computeIfAbsent("t_eb_mainsubmodel_bizmode", t -> new HashMap<>(16));
                        Map<String, Map<Long, Set<Long>>> mainsubmodelBizmodeField = mainsubmodelBizmode.computeIfAbsent("fbasedataid", t -> new HashMap<>(16));
                        Map<Long, Set<Long>> basedataid = mainsubmodelBizmodeField.computeIfAbsent(DataModelTransEnum.bizmodel.getFormID(), t -> new HashMap<>(16));
                        Set<Long> longs = basedataid.computeIfAbsent(fbasedataid, t -> new HashSet<>(16));
                        longs.add(IDUtils.toLong(field));
                    }

                }
                // A sync-log row records its new id twice: under fsubmodel, keyed by FSUBMODEL,
                // and under fmainmodel, keyed by FMAINMODEL, both under the model form id.
                if(DataModelTransEnum.mainsubmodelsynclog.getTableName().equalsIgnoreCase(tableName)){
                    Long fsubmodel = currentLine.getLineJsonObj().getLong("FSUBMODEL");
                    Long fmainmodel = currentLine.getLineJsonObj().getLong("FMAINMODEL");
                    Map<String, Map<String, Map<Long, Set<Long>>>> submodelsyncLog = innerParam.getResult().getMainSubModelUpdateMap().computeIfAbsent(DataModelTransEnum.mainsubmodelsynclog.getTableName(), t -> new HashMap<>(16));
                    Map<String, Map<Long, Set<Long>>> submodelField = submodelsyncLog.computeIfAbsent("fsubmodel", t -> new HashMap<>(16));
                    Map<Long, Set<Long>> subModel = submodelField.computeIfAbsent(DataModelTransEnum.model.getFormID(), t -> new HashMap<>(16));
                    Set<Long> subModelId = subModel.computeIfAbsent(fsubmodel, t -> new HashSet<>(16));
                    subModelId.add(IDUtils.toLong(field));

                    Map<String, Map<Long, Set<Long>>> mainmodelField = submodelsyncLog.computeIfAbsent("fmainmodel", t -> new HashMap<>(16));
                    Map<Long, Set<Long>> mainModel = mainmodelField.computeIfAbsent(DataModelTransEnum.model.getFormID(), t -> new HashMap<>(16));
                    Set<Long> mainModelId = mainModel.computeIfAbsent(fmainmodel, t -> new HashSet<>(16));
                    mainModelId.add(IDUtils.toLong(field));
                }else if(DataModelTransEnum.mainsubmodelbase.getTableName().equalsIgnoreCase(tableName)){
                    // An empty new id sends the loop to the next field at once, so no value for
                    // this field is added to valueLst.
                    if(IDUtils.isEmptyLong(IDUtils.toLong(field))){
                        continue;
                    }
                    Long fmainmodel = currentLine.getLineJsonObj().getLong("FMAINMODEL");
                    Map<String, Map<String, Map<Long, Set<Long>>>> mainsubmodelbase = innerParam.getResult().getMainSubModelUpdateMap().computeIfAbsent(DataModelTransEnum.mainsubmodelbase.getTableName(), t -> new HashMap<>(16));
                    Map<String, Map<Long, Set<Long>>> mainmodelField = mainsubmodelbase.computeIfAbsent("fmainmodel", t -> new HashMap<>(16));
                    Map<Long, Set<Long>> mainModel = mainmodelField.computeIfAbsent(DataModelTransEnum.model.getFormID(), t -> new HashMap<>(16));
                    Set<Long> mainModelId = mainModel.computeIfAbsent(fmainmodel, t -> new HashSet<>(16));
                    mainModelId.add(IDUtils.toLong(field));
                }
            } else {
                //处理其他的字段映射
                field =
                        DataModelImportGetNewValue.getInstance().updated2TargetValue(DataModelConfig.getInstance().getSubTableRelateTables()
                                , globlaParams, innerParam);
            }
            // The mapped value is first converted by field info, so putSubTableRelate reads the
            // converted value from currentLine.
            currentLine.setValue(DataModelUtil.getFieldByInfo(innerParam, currentLine,fieldInfo, field));

            DataModelImportPrepareSpecial.getInstance()
                    .putSubTableRelate(DataModelConfig.getInstance().getSubTableRelateTables(), currentLine, globlaParams.getNeedUpdateNumberMap());

            // 处理特殊字段的替换
            currentLine.setValue(DataModelUtil.getFieldByInfo(innerParam, currentLine,fieldInfo,getSpecialValues(fieldInfo, innerParam)));

            // The value stored here is the one after special-field replacement, not the one passed
            // to putSubTableRelate.
            valueLst.add(currentLine.getValue());
        }
        // Helpers may set the skip flag during the field loop; such a row adds counters but no SQL
        // values.
        if (this.innerParam.getCurrentLine().isSkip()) {
            return;
        }
        getSqlValues(id, sqlValues, valueLst);
    }

    /**
     * Turns one row's values into a queued parameter row. Update mode adds one only for main
     * tables, because isUpdateSql is never true for other tables. Insert mode can first queue a
     * delete of the old sub-table rows, and it refuses preset virtual view members that already
     * exist in the target.
     */
    private void getSqlValues(Long id, Map<String, List<Object[]>> sqlValues, List<Object> valueLst) {

        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Boolean isMainTable = DataModelUtil.isMainTable(currentLine.getTableName());
        if (currentLine.isUpdate()) {
            if (isMainTable) {

                // The target id goes last. For example, source id 10 mapped to target 55 gives the
                // row's values followed by 55.
                valueLst
                        .add(globlaParams.getNeedUpdateNumberMap().get(currentLine.getTableName()).get(id));
                sqlValues.get("update").add(valueLst.toArray());
                DataModelLogUtil.doSizeLog(globlaParams,this.innerParam ,currentLine, id, valueLst, "update");
            }
        } else {
            Map<Long, Long> entryMap =
                    globlaParams.getNeedUpdateNumberMap().get(currentLine.getMainTableName());
            // For a sub-table insert whose id maps to a non-zero target id in the main table's
            // map, the rows under that target are queued for deletion. For example, id 10 mapped
            // to 55 queues {55}, and doSave runs deletes before inserts.
            if (!isMainTable && entryMap != null && entryMap.get(id) != null && entryMap.get(id).compareTo(0L) != 0) {
                sqlValues.get("delete").add(new Object[]{entryMap.get(id)});
                DataModelLogUtil.doSizeLog(globlaParams,this.innerParam ,currentLine, id, valueLst, "delete");
            }

            //视图成员：预置虚拟成员在目标体系中已存在时不允许新增
            if (DataModelTransEnum.viewmember.getTableName()
                    .equalsIgnoreCase(currentLine.getTableName())) {
                Map<String, Set<String>> dimensionVirtualViewMemberMap = globlaParams.getDimensionVirtualViewMemberMap();
                String importType = this.innerParam.getImportParam().getImportType();
                // The check is skipped when the import type is "3" or when the target has no
                // virtual view members.
                if (!"3".equalsIgnoreCase(importType) && dimensionVirtualViewMemberMap.size() > 0) {
                    String fmembersource = currentLine.getLineJsonObj().getString("FMEMBERSOURCE");
                    String fnumber = currentLine.getLineJsonObj().getString("FNUMBER");

                    Long fdimension = currentLine.getLineJsonObj().getLong("FDIMENSIONID");
                    Map<String, Map<Long, String>> numberJsonMap = globlaParams.getNumberJsonMap();
                    // The dimension number is found by looking up the row's FDIMENSIONID in the
                    // number map exported for the dimension table. It stays empty when either map
                    // lacks an entry.
                    String dimensionNumFromJson = "";
                    if (numberJsonMap != null) {
                        Map<Long, String> dimensionIdNumberMapFromJson = numberJsonMap.get(DataModelTransEnum.dimension.getTableName());
                        if (dimensionIdNumberMapFromJson != null) {
                            dimensionNumFromJson =  dimensionIdNumberMapFromJson.get(fdimension);
                        }
                    }

                    // A preset member whose number already exists under that dimension in the
                    // target flags an error and switches the import to check-only, which prevents
                    // saving in the caller. It also adds a must-show tip, and the row is not
                    // queued.
                    if (MemberSourceEnum.PRESET.getIndex().equalsIgnoreCase(fmembersource)) {
                        Set<String> numbers = dimensionVirtualViewMemberMap.get(dimensionNumFromJson);
                        if (CollectionUtils.isNotEmpty(numbers) && numbers.contains(fnumber)) {
                            this.innerParam.getResult().setHasErrorData(true);
                            this.innerParam.getImportParam().setOnlyCheckDataValiad(true);
                            this.innerParam.getResult().getTipInfosMust().add(
                                    ResManager.loadResFormat(
                                            "虚拟成员“%1”在目标体系中已存在，不允许新增，相同维度下不同的视图不允许存在相同编码的虚拟成员，请检查。",
                                            "DataModelImportJsonService_001", "epm-eb-formplugin", fnumber));
                            return;
                        }
                    }
                }
            }
            sqlValues.get("insert").add(valueLst.toArray());
            DataModelLogUtil.doSizeLog(globlaParams,this.innerParam ,currentLine, id, valueLst, "insert");
        }
    }

    /**
     * True for a null or empty array; the argument is cast, so anything other than a JSONArray
     * throws.
     */
    private Boolean isNullObject(Object data) {
        JSONArray jsonArr = (JSONArray) data;
        if (jsonArr == null || jsonArr.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * A missing target always lets the table through. An existing one lets it through only when
     * DMSpecialFeildImport lists the table as updatable.
     */
    private boolean isUpdateModel(Boolean isExist, String table) {
        if (isExist) {
            if (!DMSpecialFeildImport.getInstance().isUpdateTable(table)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing when no ids were collected. Otherwise it maps the main table to its form id,
     * removes those entities from the entity cache and clears the business data cache for that
     * type.
     */
    private void updateCache(String mainTableThisTime, List<Long> cachePkIds) {
        if (cachePkIds.size() == 0) {
            return;
        }
        String formid = DataModelTransEnum.getFormIDByTableName(mainTableThisTime);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(
                EntityMetadataCache.getDataEntityType(formid));
        cacheManager.removeByPrimaryKey(new Object[]{cachePkIds});
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(formid));
    }

    /**
     * The beforeSave hook receives the SQL and value maps before any batch runs. Deletes run
     * before inserts, so old sub-table rows are gone before new ones are written, and updates run
     * last. Error main-table data is removed before the afterSave hook.
     */
    public void doSave(String table, JSONArray jsonCurTableAllDatas,
            Map<String, String> sqlStrs,
            Map<String, List<Object[]>> sqlValues) {
        DMSpecialFeildImport.getInstance().beforeSave(table, sqlStrs, sqlValues);
        DataModelUtil.doLog("import_From_before_doSave:"+table, log);

        doSaveBatch(sqlStrs.get("delete"), sqlValues.get("delete"));
        doSaveBatch(sqlStrs.get("insert"), sqlValues.get("insert"));
        doSaveBatch(sqlStrs.get("update"), sqlValues.get("update"));

        DMDataCheckFile.getInstance().doDelErrMainTableDatas(innerParam, globlaParams);

        DMSpecialFeildImport.getInstance().afterSave(table, jsonCurTableAllDatas,innerParam,
            globlaParams);
        DataModelUtil.doLog("import_From_after_doSave:"+table, log);

    }

    /**
     * Same order as doSave; only the after-save hook differs, receiving the import param so it can
     * reread the data files.
     */
    public void doSaveV2(String table, DataModelImportParam importParam, Map<String, String> sqlStrs,
                       Map<String, List<Object[]>> sqlValues) {
        DMSpecialFeildImport.getInstance().beforeSave(table, sqlStrs, sqlValues);
        DataModelUtil.doLog("import_From_before_doSave:"+table, log);

        doSaveBatch(sqlStrs.get("delete"), sqlValues.get("delete"));
        doSaveBatch(sqlStrs.get("insert"), sqlValues.get("insert"));
        doSaveBatch(sqlStrs.get("update"), sqlValues.get("update"));

        DMDataCheckFile.getInstance().doDelErrMainTableDatas(innerParam, globlaParams);

        DMSpecialFeildImport.getInstance().afterSaveV2(table, importParam,innerParam,
                globlaParams);
        DataModelUtil.doLog("import_From_after_doSave:"+table, log);

    }


    /**
     * Runs the rows in slices of the configured batch size. Nothing runs for a null or empty list,
     * empty SQL, or a negative batch size.
     */
    public void doSaveBatch(String sql, List<Object[]> sqlList) {
        if (CollectionUtils.isEmpty(sqlList) || StringUtils.isEmpty(sql)) {
            return;
        }

        if (sqlList.size() > 0 && !sqlList.isEmpty()) {
            // A batch size of 0 means 6000 rows per slice.
            int fetchSize =
                    this.innerParam.getImportParam().getSqlBatch() == 0 ? 6000
                            : this.innerParam.getImportParam().getSqlBatch();
            // For example, with 13000 rows and size 6000, slices 0-6000 and 6000-12000 run at full
            // size. At pos 12000 the size drops to 1000, and at pos 13000 it drops to 0, which
            // ends the loop.
            for (int pos = 0; pos <= sqlList.size() && fetchSize > 0; pos += fetchSize) {
                if (fetchSize > (sqlList.size() - pos)) {
                    fetchSize = sqlList.size() - pos;
                }
                if (fetchSize > 0) {
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, sqlList.subList(pos, pos + fetchSize));
                }
            }
        }


    }

    /**
     * Counts main-table rows as added or updated and decides whether the row is dropped. Under
     * import type "2", an existing main record is not updated: its id is remembered and the row is
     * dropped. Sub-table rows whose id is in that list are dropped too.
     */
    private boolean getDetailInfo(Long id) {
        String importType = this.innerParam.getImportParam().getImportType();

        String tableName = this.innerParam.getCurrentLine().getTableName();

        Boolean isMainTable = DataModelUtil.isMainTable(tableName);
        if (isMainTable) {
            if (this.innerParam.getCurrentLine().isUpdate()) {
                if ("2".equals(importType)) {
                    List<Long> list = notNeedUpdateFidMap.get(tableName);
                    if(list==null) {
                        list = new ArrayList<>(16);
                        notNeedUpdateFidMap.put(tableName, list);
                    }
                    // The same main id can be added more than once; the list is only ever searched
                    // with contains.
                    list.add(id);
                    return true;
                }
                // The update counter is increased only when the row is kept.
                detailMapAddValue(this.innerParam.getResult().getUpdateMap(), tableName);
            } else {
                detailMapAddValue(this.innerParam.getResult().getAddMap(), tableName);
            }
        }
        // Sub-table rows look up the list kept under their main table name, which may have been
        // filled in an earlier run.
        if (!isMainTable && "2".equals(importType)) {
            //子表对应的主表数据不更新时，子表数据也不导入
            List<Long> list = notNeedUpdateFidMap.get( this.innerParam.getCurrentLine().getMainTableName());
            if (list != null && list.contains(id)) {
                // Even a dropped sub-table row records its relation, through the configured link
                // column.
                putSubTableRelate();//记录不需要导入的子表数据的关联关系
                return true;
            }
        }
        return false;
    }

    /**
     * Only for tables in the sub-table relate config. The value is read from the column the config
     * names for the table, then recorded in the number map.
     */
    private void putSubTableRelate() {
        DataModelCurrentLine currentLine = this.innerParam.getCurrentLine();
        Map<String, String> languageChild = DataModelConfig.getInstance().getSubTableRelateTables();
        if (languageChild.containsKey(currentLine.getTableName())) {
            currentLine.setValue(currentLine.getLineJsonObj().getString(languageChild.get(currentLine.getTableName())));
            DataModelImportPrepareSpecial.getInstance()
                    .putSubTableRelate(languageChild, currentLine, globlaParams.getNeedUpdateNumberMap());
        }
    }



    /**
     * Increases the per-table counter, starting at 1 for a new key; for example, 3 becomes 4.
     */
    private void detailMapAddValue(Map<String , Integer> map, String key) {
        Integer count = map.get(key);
        if (count != null) {
            count++;
            map.put(key, count);
        } else {
            map.put(key, 1);
        }
    }

    /**
     * Sub tables and tables with no target ids are always inserts. An analysis canvas is decided
     * by checkSameModelId. Any other main-table row is an update exactly when its id has a target
     * id.
     */
    private boolean isUpdateSql(DataModelCurrentLine currentLine) {
        Map<Long, Long> targetValueMap = globlaParams.getNeedUpdateNumberMap()
                .get(currentLine.getTableName());
        String tableName = currentLine.getTableName();
        if (targetValueMap == null || targetValueMap.size() == 0
                || !DataModelUtil.isMainTable(currentLine.getTableName())) {
            return false;
        }

        Set<String> columnNames = currentLine.getTableEntity().getColumns();

        // The id is read before the canvas check, although the canvas branch does not use it.
        Long id = IDUtils.toLong(DataModelCommon.getInstance()
                .getFieldValueFromJson(currentLine.getLineJsonObj(),
                        DataModelTransEnum.getFIDName(tableName),
                        columnNames));
        //分析画布按模型判断是否更新
        if("t_eb_analysiscanvas".equalsIgnoreCase(tableName)) {
            return DMSpecialFieldExecAnalysisCanvas.getInstance().checkSameModelId(innerParam);
        }
        //目标中没有对应数据时新增
        if (DataModelUtil.isMainTable(tableName) && targetValueMap.get(id) == null) {
            return false;
        }
        return true;
    }


    /*
     处理特殊字段的值：日期字段、修改时间、生效/失效日期和用户字段
     */
    protected Object getSpecialValues(
            FieldInfo fieldInfo, DataModelInnerParam innerParam) {
        // The value starts as the current one and is overwritten by the rules below in order, so a
        // later rule wins. For example, a user field that is also a timestamp would end as the
        // user id.
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object returnObject = currentLine.getValue();
        String field = currentLine.getFieldName();
        String table = currentLine.getTableName();
        // Timestamp columns in neither date list are cleared.
        if (fieldInfo.getDataType().startsWith("timestamp")
                 && !DataModelConfig.changeDateFields
                        .contains(field.toUpperCase(Locale.getDefault()))
                && !DataModelConfig.defaultDateFields
                        .contains(field.toUpperCase(Locale.getDefault()))) {
            returnObject = null;
        }

        // Change-time fields get the current time, except in t_eb_currencyconvertlist. There
        // FENDMODIFYTIME is parsed from the row or cleared when empty, and other change-time
        // fields keep their incoming value.
        if (DataModelConfig.changeDateFields.contains(field.toUpperCase())) {
            if (!"t_eb_currencyconvertlist".equalsIgnoreCase(table)) {
                returnObject = getCurrentTime();
            } else if ("t_eb_currencyconvertlist".equalsIgnoreCase(table)
                    && "FENDMODIFYTIME".equalsIgnoreCase(field) && (currentLine.getValue() == null
                    || currentLine.getValue().toString().isEmpty())) {
                returnObject = null;
            } else if ("t_eb_currencyconvertlist".equalsIgnoreCase(table)
                    && "FENDMODIFYTIME".equalsIgnoreCase(field) && currentLine.getValue() != null
                    && !currentLine.getValue().toString().isEmpty()) {
                returnObject = strToDate(currentLine.getLineJsonObj().getString(field));
            }
        } else if (DataModelConfig.defaultDateFields.contains(field.toUpperCase())) {
            // An empty default date becomes null. Otherwise it is parsed when the table has no
            // special-form entry, or when its entry lists this field.
            if(currentLine.getValue()==null ||
                    StringUtils.isEmpty(currentLine.getValue().toString())) {
                returnObject = null;
            }else {
                Set<String> entrySet =
                        DataModelConfig.getInstance().getSpeicalFormId().get(table);
                if (entrySet == null || (entrySet != null && entrySet.contains(field))) {
                    returnObject = strToDate(currentLine.getValue().toString());
                }
            }
        }
        // 生效时间，失效时间特殊处理
        if (DataModelConfig.getInstance().getSpeicalFormId().containsKey(table) && ("FEFFDATE"
                .equalsIgnoreCase(field) || "FEXPDATE".equalsIgnoreCase(field))) {
            returnObject = currentLine.getLineJsonObj().getString(field);
        }

        // User fields are set to the current user. In t_eb_currencyconvertlist, only FENDMODIFIER
        // with a value other than "0" is replaced; the others keep their value.
        if (DataModelConfig.defaultUserFields.contains(field.toUpperCase())) {
            if (!"t_eb_currencyconvertlist".equalsIgnoreCase(table)) {
                returnObject = getUserId();
            } else if ("t_eb_currencyconvertlist".equalsIgnoreCase(table) && "FENDMODIFIER"
                    .equalsIgnoreCase(field) && currentLine.getValue() != null
                    && !currentLine.getValue().toString().equalsIgnoreCase("0")) {
                returnObject = getUserId();
            }
        }
        return returnObject;
    }

    private Date getCurrentTime() {
        return Convert.toDate(System.currentTimeMillis());
    }

    /**
     * A numeric string such as "1000" is taken as epoch milliseconds; anything else is parsed with
     * the pattern yyyy-MM-dd HH:mm:ss. A string that fits neither is logged and raised as
     * KDBizException. A new formatter is built on each call.
     */
    private Date strToDate(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 指定格式
        Date date = null;
        try {
            Long time = null;
            try {
                time = Long.parseLong(str);//long类型转换
            } catch (NumberFormatException e) {
                time = format.parse(str).getTime();
            }
            date = Convert.toDate(time);
        } catch (ParseException e) {
            DataModelUtil.doLog("import_From_strToDate:"+str, log);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return date;
    }

    /**
     * Overridable hook returning the user id written into user fields.
     */
    protected Long getUserId() {
        return UserUtils.getUserId();
    }


    /**
     * Hook called after putSpecJsonMaps for each row; it never drops a row here, but subclasses
     * can override it.
     */
    protected boolean isNotNeedTable(DataModelInnerParam innerParam, Set<String> updateMainTableSet) {
        return false;
    }


    /**
     * Overridable source of the SQL builder used for the SQL texts; sqlValues are always created
     * from the shared instance.
     */
    protected DataModelImportSql getImportSqlInstance() {
        return DataModelImportSql.getInstance() ;
    }

    /**
     * Overridable source of the insert/update field rules used in fieldsLoop.
     */
    protected DMSpecialFeildImport getFeildImportInstance() {
        return  DMSpecialFeildImport.getInstance();
    }

}
