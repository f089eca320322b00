/*
 * Builds the lookup state that a data-model import works from, holding it in one
 * DataModelGlobalParam. The state is filled from the target model's database records when the
 * target model exists, and from the import data. There are two entry paths. prepareData reads one
 * in-memory JSONObject. prepareDataV2 reads per-table data files listed in the import parameter's
 * index object, each loaded from the temp directory and decoded through getEncryptJson.
 * initGlobalParams must run first, because every later step fetches maps from the global parameter
 * and puts into them. After preparation, preparePKIDData or preparePKIDDataV2 is called per form
 * to build two remapping tables: source id to an existing target id matched by number, and source
 * id to a newly generated id.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildTemplate;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelImportUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.cache.TemplateCache;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;

/**
 * Holds no fields of its own, so the one shared instance keeps no state between imports; all
 * working state lives in the DataModelGlobalParam passed between the methods.
 */
public class DataModelImportPrepare {
    /**
     * Holder idiom: the instance is created when getInstance first touches InnerClass, and JVM
     * class initialisation makes that happen once even when several threads call at the same time.
     */
    private static class InnerClass {
        private static DataModelImportPrepare instance = new DataModelImportPrepare();
    }

    public static DataModelImportPrepare getInstance() {
        return DataModelImportPrepare.InnerClass.instance;
    }

    /**
     * Private so the holder's instance is the only one.
     */
    private DataModelImportPrepare() {
    }

    /**
     * Returns a new parameter object on every call. When sync is requested, the template step is
     * queued before the database and JSON maps are filled. Quote base data is loaded last, into
     * the per-table maps that initGlobalParams created empty.
     */
    public DataModelGlobalParam prepareData(DataModelImportParam importParam, JSONObject allJsonObject, Map<String, TableEntity> tableEntitys) {
        DataModelGlobalParam globalParams = new DataModelGlobalParam();
        initGlobalParams(globalParams);
        // Only this path runs the template preparation; prepareDataV2 has no such step.
        if (importParam.isUseSync()) {
            SyncprePareData(globalParams, allJsonObject);
        }
        initDBMap(globalParams, importParam);
        initJsonMap(globalParams, allJsonObject);
        initQuoteBaseData(tableEntitys, allJsonObject, globalParams);
        return globalParams;
    }

    /**
     * Same sequence as prepareData without the template step. Table data comes from the files
     * indexed by importParam, not from an in-memory JSON object.
     */
    public DataModelGlobalParam prepareDataV2(DataModelImportParam importParam, Map<String, TableEntity> tableEntitys) {
        DataModelGlobalParam globalParams = new DataModelGlobalParam();
        initGlobalParams(globalParams);
        initDBMap(globalParams, importParam);
        initJsonMapV2(globalParams, importParam, tableEntitys);
        initQuoteBaseDataV2(tableEntitys, importParam, globalParams);
        return globalParams;
    }

    /**
     * Pulls the t_eb_template rows of the eb_templateentity form out of the JSON and hands them to
     * DMSpecialFeildTemplate together with the shared global parameter.
     */
    private void SyncprePareData(DataModelGlobalParam globalParam, JSONObject allJsonObject) {
        EBThreadPoolExecutor.executeOnce(() -> {
            try {
                JSONArray currentTableData = DataModelReadJsonFile.getInstance()
                        .getTableDatasFromJson(allJsonObject, "eb_templateentity", "t_eb_template");
                DMSpecialFeildTemplate.getInstance().prepareTemplate(currentTableData, globalParam);
            } finally {
                // Runs in finally so the template cache is cleared even when template preparation
                // throws.
                TemplateCache.remove();
            }
        }, "DataModelImportPrepare.SyncprePareData");
        for (MainSubModelEnum msme : MainSubModelEnum.values()) {
        }

    }

    /**
     * Every map starts empty and is attached to the global parameter, so later steps can fetch and
     * fill them without null checks at the top level. Three of them are concurrent collections;
     * the others are plain HashMaps and must only be written from one thread at a time.
     */
    private void initGlobalParams(DataModelGlobalParam globalParams) {
        Map<String, Map<Long, Long>> needUpdateNumberMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Map<Long, Long>> needUpdatePKIDMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Map<Long, String>> jsonDimNumberMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Map<Long, Boolean>> jsonDimNumberIsLeaf = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed = new ConcurrentHashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Map<Long, Long>> jsonDimMemberAndParent = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        List<Map<String, Object>> specialMapFromJson = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Map<Long, String>> numberDBMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Map<Long, String>> numberJsonMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Integer> dimenstionDseqMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<Long, String> dimenstionMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, String> dimenstionNumberMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Map<String, Set<Long>> memberJsonMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        ConcurrentHashMap<Long, ITemplateModel> templataModels = new ConcurrentHashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        // Keyed by table name. Each value is the set of source ids dropped during number matching;
        // it is filled lazily by the unique-field scans below.
        ConcurrentHashMap<String, Set<Long>> rubishDatas = new ConcurrentHashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        globalParams.setNumberDBMap(numberDBMap);
        globalParams.setNumberJsonMap(numberJsonMap);
        globalParams.setDimenstionDseqMap(dimenstionDseqMap);
        globalParams.setJsonDimNumberMap(jsonDimNumberMap);
        globalParams.setJsonDimNumberIsLeaf(jsonDimNumberIsLeaf);
        globalParams.setJsonDimMemberIsAreadyUsed(jsonDimMemberIsAreadyUsed);
        globalParams.setJsonDimParentAndMember(jsonDimMemberAndParent);
        globalParams.setNeedUpdateNumberMap(needUpdateNumberMap);
        globalParams.setNeedUpdatePKIDMap(needUpdatePKIDMap);
        globalParams.setSpecialMapFromJson(specialMapFromJson);
        globalParams.setDimenstionMap(dimenstionMap);
        globalParams.setDimenstionNumberMap(dimenstionNumberMap);
        globalParams.setMemberJsonMap(memberJsonMap);
        globalParams.setTemplataModels(templataModels);
        globalParams.setRubishDatas(rubishDatas);
    }

    /**
     * Called per JSON row. A t_eb_dimension row records dimension id → member table name and
     * dimension number → member table name, both lowercased. A row whose FMEMBERTABLE is null is
     * not recorded. A row of any configured member table adds its FID to that table's id set, and
     * a set for a table is created on its first row.
     */
    public void putSpecJsonMaps(DataModelGlobalParam globalParams, JSONObject jsonCurLineDate, TableEntity tableEntity) {

        String table = tableEntity.getTableName();
        Set<String> columnNames = tableEntity.getColumns();
        // The dimension table name is compared without regard to case; the member-table check
        // below uses the name exactly as given.
        if (table.equalsIgnoreCase("t_eb_dimension")) {
            Map<Long, String> dimenstionMap = globalParams.getDimenstionMap();
            Map<String, String> dimenstionNumberMap = globalParams.getDimenstionNumberMap();
            Long fid = IDUtils.toLong(
                    DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FID", columnNames));
            String fnumber = DataModelCommon.getInstance()
                    .getFieldValueFromJson(jsonCurLineDate, "FNUMBER", columnNames);
            String fmemberTable = DataModelCommon.getInstance()
                    .getFieldValueFromJson(jsonCurLineDate, "FMEMBERTABLE", columnNames);
            if (fmemberTable != null) {
                dimenstionMap.put(fid, fmemberTable.toLowerCase());
                dimenstionNumberMap.put(fnumber, fmemberTable.toLowerCase());
            }
        } else if (DataModelConfig.membertable.contains(table)) {
            Map<String, Set<Long>> memberJsonMap = globalParams.getMemberJsonMap();
            Long fid = IDUtils.toLong(
                    DataModelCommon.getInstance().getFieldValueFromJson(jsonCurLineDate, "FID", columnNames));
            Set<Long> memberSet = memberJsonMap.get(table);
            if (null == memberSet) {
                memberSet = new HashSet<>(16);
                memberJsonMap.put(table.toLowerCase(), memberSet);
            }

            memberSet.add(fid);
        }

    }

    /**
     * Walks every table of one form. Tables that are unknown to DataModelTransEnum or are not main
     * tables are skipped. Number matching runs before PKID generation because the PKID step leaves
     * out every source id that number matching already mapped. Results are keyed by the lowercased
     * table name, and a later put for the same table replaces the earlier map.
     */
    public void preparePKIDData(DataModelImportParam importParam, String formId, JSONObject jsonCurFormDate,
                                DataModelGlobalParam globlaParams, Map<String, TableEntity> tableEntitys) {
        if (jsonCurFormDate == null) {
            return;
        }
        Map<String, Map<Long, Long>> needUpdateNumberMap = globlaParams.getNeedUpdateNumberMap();
        Map<String, Map<Long, Long>> needUpdatePKIDMap = globlaParams.getNeedUpdatePKIDMap();
        for (Map.Entry<String, Object> entry : jsonCurFormDate.entrySet()) {
            String table = entry.getKey().toLowerCase();
            if (entry.getValue() == null) {
                continue;
            }
            DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(table);
            if (dataM == null || dataM.getIsMainTable() == 0) {
                continue;
            }
            // The value of each table entry must be a JSONArray of row objects, or the cast
            // throws.
            JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();
            //做主键ID更新为number的数据
            Map<Long, Long> numberExistsIds =
                    getToNumberMapByTableName(importParam, tableEntitys.get(table), jsonCurTableAllDatas, globlaParams);

            // Empty or null results are not stored, so an absent table key means the table has
            // nothing to remap.
            if (numberExistsIds != null && numberExistsIds.size() > 0) {
                needUpdateNumberMap.put(table, numberExistsIds);
            }
            //做主键ID更新为PKID的数据
            Map<Long, Long> targetPKIDMap = getToPKIDMapByTableName(importParam, tableEntitys.get(table),
                    jsonCurTableAllDatas, numberExistsIds, globlaParams);

            if (targetPKIDMap != null && targetPKIDMap.size() > 0) {
                needUpdatePKIDMap.put(table, targetPKIDMap);
            }
        }
    }

    public void preparePKIDDataV2(DataModelImportParam importParam, String formId, DataModelGlobalParam globlaParams,
                                  Map<String, TableEntity> tableEntitys) {
        // Only the keys of the form's index entry are used here, as table names; the row data
        // itself is read from the data files by the V2 helpers.
        JSONObject formObj = importParam.getIndexObject().getJSONObject(formId);
        if (formObj == null) {
            return;
        }
        Map<String, Map<Long, Long>> needUpdateNumberMap = globlaParams.getNeedUpdateNumberMap();
        Map<String, Map<Long, Long>> needUpdatePKIDMap = globlaParams.getNeedUpdatePKIDMap();
        for (Map.Entry<String, Object> entry : formObj.entrySet()) {
            String tableName = entry.getKey().toLowerCase();
            DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(tableName);
            if (dataM == null || dataM.getIsMainTable() == 0) {
                continue;
            }
            //做主键ID更新为number的数据
            Map<Long, Long> numberExistsIds = getToNumberMapByTableNameV2(importParam, formId, tableEntitys.get(tableName), globlaParams);
            if (numberExistsIds != null && numberExistsIds.size() > 0) {
                needUpdateNumberMap.put(tableName, numberExistsIds);
            }
            //做主键ID更新为PKID的数据
            Map<Long, Long> targetPKIDMap = getToPKIDMapByTableNameV2(importParam, formId, tableEntitys.get(tableName), numberExistsIds, globlaParams);
            if (targetPKIDMap != null && targetPKIDMap.size() > 0) {
                needUpdatePKIDMap.put(tableName, targetPKIDMap);
            }
        }
    }

    //根据字段 fnumber/fname 在目标中判断是否存在，若是存在则用目标的PKID替代,若其关联值如果有有重复的数据，采用第一个值进行替代，其它的抛弃
    private Map<Long, Long> getToNumberMapByTableName(DataModelImportParam importParam, TableEntity tableEntity,
                                                      JSONArray jsonCurTableAllDatas, DataModelGlobalParam globlaParams) {
        String tableName = tableEntity.getTableName();
        Map<Long, Long> returnMap = new HashMap<>(16);
        // The model table needs no row scan. When the target model exists, the source model id
        // maps straight to the target model id, e.g. from-model 5 and to-model 9 gives {5→9}.
        // Otherwise the map stays empty.
        if (tableName.equalsIgnoreCase("t_eb_model")) {
            if (importParam.isExist()) {
                returnMap.put(importParam.getFromModelID(), importParam.getToModelID());
            }
        } else {
            String FNUMBER = DataModelTransEnum.getFnumberName(tableName);
            String FID = DataModelTransEnum.getFIDName(tableName);
            // Tables with no number field get null, so every one of their ids is treated as new in
            // the PKID step.
            if (StringUtils.isEmpty(FNUMBER)) {
                return null;
            }
            Map<String, Long> uniqueFieldsMap =
                    getUniqueFieldsSetByJson(tableEntity, FID, FNUMBER, jsonCurTableAllDatas, globlaParams);
            if (uniqueFieldsMap == null || uniqueFieldsMap.size() == 0) {
                return null;
            }
            Set<String> numberSet = DataModelImportPrepareSpecial.getInstance().getNumberSet(uniqueFieldsMap);
            // In check-only mode the empty map is returned and the target database is not queried.
            // Every id then maps to itself in the PKID step.
            if (!importParam.isOnlyCheckDataValiad()) {
                returnMap = getValiadNumberMaps(uniqueFieldsMap, numberSet, importParam, globlaParams, tableName, FID, FNUMBER);
            }
        }
        return returnMap;
    }

    private Map<Long, Long> getToNumberMapByTableNameV2(DataModelImportParam importParam, String formId,
                                                        TableEntity tableEntity, DataModelGlobalParam globlaParams) {
        // Same rules as getToNumberMapByTableName; only the row source differs, read from the
        // form's data files.
        String tableName = tableEntity.getTableName();
        Map<Long, Long> returnMap = new HashMap<>(16);
        if (tableName.equalsIgnoreCase("t_eb_model")) {
            if (importParam.isExist()) {
                returnMap.put(importParam.getFromModelID(), importParam.getToModelID());
            }
        } else {
            String FNUMBER = DataModelTransEnum.getFnumberName(tableName);
            String FID = DataModelTransEnum.getFIDName(tableName);
            if (StringUtils.isEmpty(FNUMBER)) {
                return null;
            }
            Map<String, Long> uniqueFieldsMap = getUniqueFieldsSetByJsonV2(tableEntity, FID, FNUMBER,
                    formId, globlaParams, importParam);
            // MapUtils.isEmpty covers both the null and the empty result.
            if (MapUtils.isEmpty(uniqueFieldsMap)) {
                return null;
            }
            Set<String> numberSet = DataModelImportPrepareSpecial.getInstance().getNumberSet(uniqueFieldsMap);
            if (!importParam.isOnlyCheckDataValiad()) {
                returnMap = getValiadNumberMaps(uniqueFieldsMap, numberSet, importParam, globlaParams, tableName, FID, FNUMBER);
            }
        }
        return returnMap;
    }

    private Map<Long, Long> getValiadNumberMaps(Map<String, Long> uniqueFieldsMap, Set<String> numberSet,
                                                DataModelImportParam importParam, DataModelGlobalParam globlaParams,
                                                String tableName, String FID, String FNUMBER) {
        // Scans every record of the table in the target model. For each record whose normalised
        // number also appears in the import, it finds the source row id and maps it to the target
        // record's FID. Example: source row 101 with number "A01" and target record 900 with "A01"
        // give {101→900}. If the query returns no dataset, the result is empty.
        Map<Long, Long> returnMap = new HashMap<>(16);
        Long modelID = importParam.getToModelID();
        Row dataRow = null;
        try (DataSet dataset = DataModelCommon.getInstance().queryRecordByTableName(modelID, tableName)) {
            if (dataset != null) {
                returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
                while (dataset.hasNext()) {
                    dataRow = dataset.next();
                    String formId = null;
                    DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
                    if (enumByTableName != null) {
                        formId = enumByTableName.getFormID();
                    }
                    // The target number is passed through the same case rule that was applied to
                    // the import keys, so that both sides compare in the same form.
                    String number = DataModelUtil.getUpperOrLowerFieldValue(formId, dataRow.getString(FNUMBER));
                    if (!checkNumberIsExist(formId, number, numberSet)) {
                        continue;
                    }
                    Long jsonId = DataModelImportPrepareSpecial.getInstance().getJsonId(globlaParams, dataRow,
                            uniqueFieldsMap, tableName, number);

                    // When importing into a different model, a matched analysis canvas gets a
                    // newly generated global id instead of the target record's id.
                    if (!importParam.getFromModelID().equals(importParam.getToModelID())
                            && "t_eb_analysiscanvas".equalsIgnoreCase(tableName)) {

                        returnMap.put(jsonId, DBServiceHelper.genGlobalLongId());// 报表通过匹配id，更新id值，生成新的id
                        continue;
                    }
                    // Only a positive source id is recorded; a null or non-positive result from
                    // getJsonId means no import row matched this target record.
                    if (jsonId != null && jsonId.compareTo(0L) > 0) {
                        returnMap.put(jsonId, dataRow.getLong(FID));
                    }
                }
            }
        }
        return returnMap;
    }

    private Map<Long, Long> getToPKIDMapByTableName(DataModelImportParam importParam, TableEntity tableEntity,
                                                    JSONArray jsonCurTableAllDatas, Map<Long, Long> numberExistsIds, DataModelGlobalParam globlaParams) {
        // Each source id of the table ends up in one of four cases. A canvas or rule variable
        // matched by number across models takes the id from the number map. Any other id matched
        // by number, or flagged as dropped, is left out. In check-only mode an id maps to itself.
        // Anything else takes the next generated id. Example: ids {1,2,3} with 2 matched by number
        // give 1→g0 and 3→g1, and g2 is not used.
        String tableName = tableEntity.getTableName();

        String FID = DataModelTransEnum.getFIDName(tableName);
        Set<Long> ids = getIdSetByJson(tableEntity, FID, jsonCurTableAllDatas);
        if (ids == null || ids.size() == 0) {
            return null;
        }
        Map<Long, Long> returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        long[] globalIds;
        // Check-only mode requests no ids from the database. The one-slot array is never read,
        // because that branch maps each id to itself.
        if (importParam.isOnlyCheckDataValiad()) {
            globalIds = new long[1];
        } else {
            globalIds = DBServiceHelper.genLongIds(tableName, ids.size());
        }
        int i = 0;
        // HashSet iteration order decides which generated id each source id receives. The index
        // moves on only when an id is used, so it never reaches ids.size().
        for (Long id : ids) {
            // 报表通过匹配id，更新id值，生成新的id
            if (!importParam.getFromModelID().equals(importParam.getToModelID())
                    && ("t_eb_analysiscanvas".equalsIgnoreCase(tableName)
                    || "t_eb_rulevariable".equalsIgnoreCase(tableName))
                    && numberExistsIds != null && numberExistsIds.get(id) != null) {
                // 队列里面的id，目标环境存在的id
                returnMap.put(id, numberExistsIds.get(id));
            } else if ((numberExistsIds != null && numberExistsIds.containsKey(id))
                    || DataModelImportUtil.isRubishData(tableName, id, globlaParams)) {
                continue;
            } else if (importParam.isOnlyCheckDataValiad()) {
                returnMap.put(id, id);
            } else {
                returnMap.put(id, globalIds[i]);
                i++;
            }

        }
        return returnMap;
    }

    private Map<Long, Long> getToPKIDMapByTableNameV2(DataModelImportParam importParam, String formId,
                                                      TableEntity tableEntity, Map<Long, Long> numberExistsIds,
                                                      DataModelGlobalParam globlaParams) {
        // Same four-way assignment as getToPKIDMapByTableName, with the source ids collected from
        // the table's data files.
        String tableName = tableEntity.getTableName();

        String FID = DataModelTransEnum.getFIDName(tableName);
        Set<Long> ids = getIdSetByJsonV2(formId, tableEntity, FID, importParam);
        if (ids == null || ids.size() == 0) {
            return null;
        }
        Map<Long, Long> returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        long[] globalIds;
        if (importParam.isOnlyCheckDataValiad()) {
            globalIds = new long[1];
        } else {
            globalIds = DBServiceHelper.genLongIds(tableName, ids.size());
        }
        int i = 0;
        for (Long id : ids) {
            // 报表通过匹配id，更新id值，生成新的id
            if (!importParam.getFromModelID().equals(importParam.getToModelID())
                    && ("t_eb_analysiscanvas".equalsIgnoreCase(tableName)
                    || "t_eb_rulevariable".equalsIgnoreCase(tableName))
                    && numberExistsIds != null && numberExistsIds.get(id) != null) {
                // 队列里面的id，目标环境存在的id
                returnMap.put(id, numberExistsIds.get(id));
            } else if ((numberExistsIds != null && numberExistsIds.containsKey(id))
                    || DataModelImportUtil.isRubishData(tableName, id, globlaParams)) {
                continue;
            } else if (importParam.isOnlyCheckDataValiad()) {
                returnMap.put(id, id);
            } else {
                returnMap.put(id, globalIds[i]);
                i++;
            }

        }
        return returnMap;
    }

    private Map<String, Long> getUniqueFieldsSetByJson(TableEntity tableEntity, String fidName, String fNumberName,
                                                       JSONArray jsonCurTableAllDatas, DataModelGlobalParam globlaParams) {
        // Maps each row's unique key (normalised number, possibly adjusted by
        // getUniqueFieldsKeyByJson) to the first FID that carries it. Later rows with the same
        // key, and rows already flagged as dropped, are added to the table's dropped-id set.
        // Example: rows (10,"A") and (11,"A") give {"A"→10}, and 11 is added to the dropped set.
        Map<String, Long> returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        // computeIfAbsent makes sure the table has a dropped-id set before any row is examined, so
        // isRubishData and the adds below work on the same set.
        Set<Long> rubishDatas = globlaParams.getRubishDatas().computeIfAbsent(tableEntity.getTableName(), k -> new HashSet<>(16));
        String formId = null;
        DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableEntity.getTableName());
        if (enumByTableName != null) {
            formId = enumByTableName.getFormID();
        }

        for (Object js : jsonCurTableAllDatas) {
            JSONObject curLineData = (JSONObject) js;
            // Null rows, empty rows and rows that carry a "fathertable" key take no part in
            // matching.
            if (null == curLineData || curLineData.size() <= 0 || curLineData.containsKey("fathertable")) {
                continue;
            }
            String uniqueFieldsKey = DataModelUtil.getUpperOrLowerFieldValue(formId, curLineData.getString(fNumberName));
            uniqueFieldsKey = DataModelImportPrepareSpecial.getInstance().getUniqueFieldsKeyByJson(globlaParams,
                    uniqueFieldsKey, tableEntity, curLineData);
            Long fid = curLineData.getLong(fidName);
            if (DataModelImportUtil.isRubishData(tableEntity.getTableName(), fid, globlaParams)
                    || returnMap.containsKey(uniqueFieldsKey)) {
                rubishDatas.add(fid);
            } else {
                returnMap.put(uniqueFieldsKey, fid);
            }
        }
        return returnMap;
    }

    private Map<String, Long> getUniqueFieldsSetByJsonV2(TableEntity tableEntity, String fidName, String fNumberName,
                                                         String formId, DataModelGlobalParam globlaParams,
                                                         DataModelImportParam importParam) {
        // Uses one result map across all of the table's files, so a number repeated in two
        // different files still counts as a duplicate.
        Map<String, Long> returnMap = new HashMap<>(DataModelConstant.ARRAYDEFAULTSIZE);
        Set<Long> rubishDatas = globlaParams.getRubishDatas().computeIfAbsent(tableEntity.getTableName(), k -> new HashSet<>(16));

        List<String> dataFiles = DataModelReadJsonFile.getInstance()
                .getTableDataFiles(importParam.getIndexObject(), formId, tableEntity.getTableName());
        for (String fileName : dataFiles) {
            File datFile = new File(importParam.getTmpDir(), fileName);
            try {
                // Each file is read as UTF-8, decoded by getEncryptJson and parsed as a JSON
                // array. An IOException is rethrown unchecked and stops the whole preparation.
                String encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                JSONArray fileArr = JSONObject.parseArray((String) dataJsonStr);
                for (Object line : fileArr) {
                    JSONObject row = (JSONObject) line;
                    if (null == row || row.size() <= 0 || row.containsKey("fathertable")) {
                        continue;
                    }
                    String uniqueFieldsKey = DataModelUtil.getUpperOrLowerFieldValue(formId, row.getString(fNumberName));
                    uniqueFieldsKey = DataModelImportPrepareSpecial.getInstance().getUniqueFieldsKeyByJson(globlaParams,
                            uniqueFieldsKey, tableEntity, row);
                    Long fid = row.getLong(fidName);
                    if (DataModelImportUtil.isRubishData(tableEntity.getTableName(), fid, globlaParams)
                            || returnMap.containsKey(uniqueFieldsKey)) {
                        rubishDatas.add(fid);
                    } else {
                        returnMap.put(uniqueFieldsKey, fid);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return returnMap;
    }

    private void initQuoteBaseDataMap(JSONObject curLineData, TableEntity tableEntity, DataModelGlobalParam globlaParams) {
        // Records one member row in three per-table maps, each created the first time its table is
        // seen. The maps hold fid → number, fid → leaf flag and parent id → fid.
        String table = tableEntity.getTableName();
        Map<Long, String> dimNumbers = globlaParams.getJsonDimNumberMap().get(table);
        if (dimNumbers == null) {
            dimNumbers = new HashMap<>(16);
            globlaParams.getJsonDimNumberMap().put(table, dimNumbers);
        }

        Map<Long, Boolean> stringBooleanMap = globlaParams.getJsonDimNumberIsLeaf().get(table);
        if (stringBooleanMap == null) {
            stringBooleanMap = new HashMap<>(16);
            globlaParams.getJsonDimNumberIsLeaf().put(table, stringBooleanMap);
        }

        Map<Long, Long> dimMemberAndParent = globlaParams.getJsonDimParentAndMember().get(table);
        if (dimMemberAndParent == null) {
            dimMemberAndParent = new HashMap<>(16);
            globlaParams.getJsonDimParentAndMember().put(table, dimMemberAndParent);
        }

        Long fid = IDUtils.toLong(
                DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", tableEntity.getColumns()));
        String fnumber = DataModelCommon.getInstance()
                .getFieldValueFromJson(curLineData, "FNUMBER", tableEntity.getColumns());
        String fisleaf = DataModelCommon.getInstance()
                .getFieldValueFromJson(curLineData, "FISLEAF", tableEntity.getColumns());
        Long fparentid = IDUtils.toLong(
                DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FPARENTID", tableEntity.getColumns()));
        Long fdimensionId = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FDIMENSIONID",
                tableEntity.getColumns()));
        // User-defined structure rows get the dimension id appended, so equal numbers under
        // different dimensions stay distinct; e.g. number "S1" in dimension 42 is stored as
        // "S1!42".
        dimNumbers.put(fid,
                fnumber + (table.equalsIgnoreCase("t_eb_structofdefined") ? "!" + fdimensionId : ""));
        // Only the string "1", in any case, counts as a leaf; any other value is stored as false.
        stringBooleanMap.put(fid, fisleaf.equalsIgnoreCase("1"));
        // Keyed by parent id, so a parent with several members keeps only the fid of the last row
        // put for it.
        dimMemberAndParent.put(fparentid, fid);
    }

    /**
     * Custom property and custom property value numbers are looked up unchanged. All other numbers
     * are uppercased first, e.g. "a01" is checked as "A01", so for those forms the number set must
     * hold uppercase entries.
     */
    private boolean checkNumberIsExist(final String formId, String number, Set<String> numberSet) {
        // 以下表单自定义属性和自定义属性值的number字段值区分大小写
        if (DataModelTransEnum.customproperty.getFormID().equalsIgnoreCase(formId)
                || DataModelTransEnum.custompropertyvalue.getFormID().equalsIgnoreCase(formId)) {
            return numberSet.contains(number);
        } else {
            return numberSet.contains(number.toUpperCase());
        }
    }

    /**
     * Returns null for unknown or non-main tables. Otherwise it collects the FID of every usable
     * row, and a repeated FID is kept once.
     */
    private Set<Long> getIdSetByJson(TableEntity tableEntity, String fidName, JSONArray jsonCurTableAllDatas) {
        String tableName = tableEntity.getTableName();
        DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(tableName);
        if (dataM == null) {
            return null;
        }
        if (dataM.getIsMainTable() == 0) {
            return null;
        }
        Set<Long> ids = new HashSet<>(DataModelConstant.ARRAYDEFAULTSIZE);

        for (Object js : jsonCurTableAllDatas) {
            JSONObject jsonbj = (JSONObject) js;
            if (null == jsonbj || jsonbj.size() <= 0 || jsonbj.containsKey("fathertable")) {
                continue;
            }
            ids.add(jsonbj.getLong(fidName));
        }
        return ids;
    }

    private Set<Long> getIdSetByJsonV2(String formId, TableEntity tableEntity, String fidName,
                                       DataModelImportParam importParam) {
        // Same filtering as getIdSetByJson, applied across all of the table's data files. A file
        // that cannot be read aborts the collection with an unchecked exception.
        String tableName = tableEntity.getTableName();
        DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(tableName);
        if (dataM == null) {
            return null;
        }
        if (dataM.getIsMainTable() == 0) {
            return null;
        }
        Set<Long> ids = new HashSet<>(DataModelConstant.ARRAYDEFAULTSIZE);
        List<String> dataFiles = DataModelReadJsonFile.getInstance()
                .getTableDataFiles(importParam.getIndexObject(), formId, tableName);
        for (String fileName : dataFiles) {
            File datFile = new File(importParam.getTmpDir(), fileName);
            try {
                String encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                JSONArray fileArr = JSONObject.parseArray((String) dataJsonStr);
                for (Object line : fileArr) {
                    JSONObject row = (JSONObject) line;
                    if (null == row || row.size() <= 0 || row.containsKey("fathertable")) {
                        continue;
                    }
                    ids.add(row.getLong(fidName));
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return ids;
    }

    /**
     * 初始化目标数据库的数据
     */
    private void initDBMap(DataModelGlobalParam globalParams, DataModelImportParam importParam) {

        // When the target model does not exist there are no target records to load, so the
        // database-side maps stay empty.
        if (!importParam.isExist()) {
            return;
        }
        initDimenstionDBMap(globalParams, importParam.getToModelID());
        DataModelConfig.getInstance().initMapFromDB(globalParams, importParam.getToModelID());
    }

    /**
     * Loads the target model's dimensions into the "t_eb_dimension" number map as id → normalised
     * number. It also records the highest dseq and the highest numeric part of fieldmapped, so
     * that new dimensions can continue from both. Example: "dim3" and "dim12" give 12. Both values
     * stay 0 when the model has no dimensions.
     */
    private void initDimenstionDBMap(DataModelGlobalParam globalParams, Long modelID) {
        QFilter qFilter = new QFilter("model", "=", modelID);
        DynamicObjectCollection list = QueryServiceHelper.query("epm_dimension",
                "id,number,dseq,version,shortnumber,fieldmapped", qFilter.toArray());
        int maxSeq = 0;
        int maxFieldMapping = 0;
        Map<Long, String> dimenstionDBMap = globalParams.getNumberDBMap().computeIfAbsent("t_eb_dimension", k -> new HashMap<>(16));
        for (DynamicObject dim : list) {
            dimenstionDBMap.put(dim.getLong("id"),
                    DataModelUtil.getUpperOrLowerFieldValue(null, dim.getString("number")));
            Integer dseq = dim.getInt("dseq");
            if (dseq != null && dseq > maxSeq) {
                maxSeq = dseq;
            }
            String fieldMapping = dim.getString("fieldmapped");
            if (!StringUtils.isEmpty(fieldMapping)) {
                // Only the letters "dim" are removed before parsing, so any other non-digit left
                // in the value makes Integer.valueOf throw NumberFormatException.
                Integer mapping = Integer.valueOf(fieldMapping.replaceAll("dim", ""));
                if (mapping != null && mapping > maxFieldMapping) {
                    maxFieldMapping = mapping;
                }
            }
        }
        Map<String, Integer> dimenstionDseqMap = globalParams.getDimenstionDseqMap();
        dimenstionDseqMap.put("t_eb_dimension_seq", maxSeq);
        dimenstionDseqMap.put("t_eb_dimension_fieldmapping", maxFieldMapping);
    }

    private void initQuoteBaseData(Map<String, TableEntity> tableEntitys, JSONObject allJsonObject,
                                   DataModelGlobalParam globlaParams) {
        JSONObject entityData;
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
        for (String strEntityName : dimFromId) {
            entityData = DataModelReadJsonFile.getInstance().getFormDatasFromJson(allJsonObject, strEntityName);
            if (entityData == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : entityData.entrySet()) {
                String table = entry.getKey().toLowerCase();
                DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(table);
                if (dataM == null || dataM.getIsMainTable() == 0) {
                    continue;
                }
                if (DataModelConfig.membertable.contains(table)) {
                    JSONArray jsonCurTableAllDatas = (JSONArray) entry.getValue();
                    if (jsonCurTableAllDatas == null) {
                        // A null table array skips only this table, so the forms and tables
                        // that follow are still loaded.
                        continue;
                    }
                    for (Object js : jsonCurTableAllDatas) {
                        JSONObject curLineData = (JSONObject) js;
                        if (null == curLineData || curLineData.size() <= 0 || curLineData.containsKey("fathertable")) {
                            continue;
                        }
                        initQuoteBaseDataMap(curLineData, tableEntitys.get(table), globlaParams);
                    }
                }
            }
        }
    }

    private void initQuoteBaseDataV2(Map<String, TableEntity> tableEntitys, DataModelImportParam importParam,
                                     DataModelGlobalParam globlaParams) {
        // Same selection of forms and tables as initQuoteBaseData. Rows come from each table's
        // data files, and a read failure is rethrown unchecked.
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
        for (String formId : dimFromId) {
            JSONObject formObj = importParam.getIndexObject().getJSONObject(formId);
            if (formObj == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : formObj.entrySet()) {
                String tableName = entry.getKey().toLowerCase();
                DataModelTransEnum dataM = DataModelTransEnum.getEnumByTableName(tableName);
                if (dataM == null || dataM.getIsMainTable() == 0) {
                    continue;
                }
                if (DataModelConfig.membertable.contains(tableName)) {
                    List<String> dataFiles = DataModelReadJsonFile.getInstance()
                            .getTableDataFiles(importParam.getIndexObject(), formId, tableName);
                    for (String fileName : dataFiles) {
                        File datFile = new File(importParam.getTmpDir(), fileName);
                        try {
                            String encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                            Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
                            JSONArray fileArr = JSONObject.parseArray((String) dataJsonStr);
                            for (Object line : fileArr) {
                                JSONObject row = (JSONObject) line;
                                if (null == row || row.size() <= 0 || row.containsKey("fathertable")) {
                                    continue;
                                }
                                initQuoteBaseDataMap(row, tableEntitys.get(tableName), globlaParams);
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }

    private void initJsonMap(DataModelGlobalParam globlaParams, JSONObject allJsonObject) {
        // Fills the JSON-side maps through DataModelConfig from the whole import object.
        DataModelConfig.getInstance().initMapFromJSON(globlaParams, allJsonObject);
    }

    private void initJsonMapV2(DataModelGlobalParam globlaParams, DataModelImportParam importParam,
                               Map<String, TableEntity> tableEntitys) {
        // JSON-side counterpart for the file-based path. It receives the table entities, which the
        // in-memory version does not need.
        DataModelConfig.getInstance().initMapFromJSONV2(globlaParams, importParam, tableEntitys);
    }

    /**
     * 得到所有的tableEntity
     */
    public Map<String, TableEntity> getTableEntitys(JSONObject jsonFormData) {
        JSONArray jsonCurTableAllDatas;
        // Keys are lowercased so that the lowercased table names used in preparePKIDData find
        // their entities. A null form gives an empty map, and each table value must be a JSONArray
        // for the cast to succeed.
        Map<String, TableEntity> returns = new HashMap<>(16);
        if (jsonFormData == null) {
            return returns;
        }
        for (Map.Entry<String, Object> entry : jsonFormData.entrySet()) {
            String table = entry.getKey().toLowerCase();
            jsonCurTableAllDatas = (JSONArray) entry.getValue();
            TableEntity tableEntity = DataModelCommon.getInstance().getTableEntity(table, jsonCurTableAllDatas);
            returns.put(table, tableEntity);
        }
        return returns;
    }
}
