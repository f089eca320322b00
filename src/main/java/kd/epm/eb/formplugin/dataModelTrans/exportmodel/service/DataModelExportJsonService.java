/*
 * Exports one data model's rows as JSON keyed by form id, for a model transfer. A form's
 * data-entity alias names its table. Rows are read with SQL filtered by the model id and optional
 * member ids. The ids found then drive queries on that form's multilingual, multi-basedata, entry
 * and sub-entry tables and on configured second-level tables. The V1 path keeps rows in memory,
 * while V2 writes them in batches to base64 files under dmParam's temp dir and returns the file
 * names. In redim mode the exporter collects member ids into baseDataMap instead of JSON,
 * following basedata references recursively, and its multi-thread mode runs one pool task per form
 * over shared maps. Every query reads dmParam, so an entry method (or setDmParam) must run first.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFieldExport;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubExportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

/**
 * State lives on the instance and carries over between calls: dmParam is overwritten by each entry
 * method, baseDataMap and the query cache are created once when null and never cleared, and only
 * reDimFilterNoThread replaces baseDataMap with a fresh map.
 */
public class DataModelExportJsonService {

    /**
     * Export settings read by every query builder and skip rule; in multi-thread mode all pool
     * tasks read the same instance, so it must not be replaced while an export runs.
     */
    protected DataModelExportParam dmParam;

    // 数据模型 - 基础数据、模型数据维度记录
    protected Map<String, Set<Long>> baseDataMap;

    /**
     * One static logger for the whole class; pool tasks log per-form progress and failures through
     * it.
     */
    private static Log log = LogFactory.getLog(DataModelExportJsonService.class);

    /**
     * 多线程模式防止重复查询
     */
    private ConcurrentHashMap<String, Map<String, JSONArray>> cacheAlreadyQueryDatas;

    /**
     * 获取模型信息
     * 
     * @param dmParam
     * @return
     */
    public JSONObject getModelJson(DataModelExportParam dmParam) {
        // Passing FALSE selects full export, so rows are written into the JSON rather than only
        // collecting member ids into baseDataMap.
        return getJsonObject(dmParam, Boolean.FALSE);
    }

    /**
     * 获取模型信息
     *
     * @param dmParam
     * @return
     *
     */
    public JSONObject getModelJsonV2(DataModelExportParam dmParam) {
        // V2 ignores isUseMultiThread and always runs sequentially, writing row data to files
        // instead of returning it inline.
        this.dmParam = dmParam;
        return doExportJsonNoThreadV2();
    }



    /**
     * 初始化多线程共享的缓存
     */
    private void iniGlobalParams() {
        // Both maps are created only when null, so ids gathered by an earlier reDimFilterThread on
        // the same instance stay visible to a later threaded export and are added to rather than
        // replaced.
        if (Objects.isNull(baseDataMap)) {
            this.baseDataMap = new ConcurrentHashMap<>(16);
        }
        if (Objects.isNull(cacheAlreadyQueryDatas)) {
            this.cacheAlreadyQueryDatas = new ConcurrentHashMap<>(16);
        }
    }

    public JSONObject getJsonObject(DataModelExportParam dmParam, Boolean isRedim) {
        // The parameter is stored on the instance before dispatch because dimDataToJson and the
        // SQL builders read it from the field, not from arguments.
        this.dmParam = dmParam;
        return doExportJson(isRedim);
    }

    /**
     * 根据筛选条件过滤出模型id列表
     * 
     * @return
     */
    private Map<String, Set<Long>> reDimFilterNoThread(DataModelExportParam dmParam) {
        // Sequential redim pass: each main form that has filter maps runs through dimDataToJson in
        // redim mode, whose JSON result is discarded; the useful output is what putBaseDataMap
        // records along the way.
        this.dmParam = dmParam;
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        Map<String, Set<Long>> filterMap = dmParam.getFilterMaps();
        // 重新维度过滤后的值：维度 - 值
        this.baseDataMap = new HashMap<>(16);
        for (String formid : dimFromId) {
            if (filterMap != null && filterMap.size() != 0) {
                String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
                // filterMap.get may return null for a form with no selected members; dimDataToJson
                // then returns at once unless isNeedAllTransForm keeps the form.
                dimDataToJson(formid, fieldName, filterMap.get(formid), true);
            }
        }
        return baseDataMap;
    }

    /**
     * 根据筛选条件过滤出模型id列表
     * 
     * @return
     */
    public Map<String, Set<Long>> reDimFilter(DataModelExportParam dmParam) {
        // Both variants fill and return the same baseDataMap field; the threaded one only differs
        // in running forms in parallel and keeping any earlier map contents.
        if (dmParam.isUseMultiThread()) {
            return reDimFilterThread(dmParam);
        } else {
            return reDimFilterNoThread(dmParam);
        }
    }

    private Map<String, Set<Long>> reDimFilterThread(DataModelExportParam dmParam) {
        this.dmParam = dmParam;
        // Unlike the sequential variant, the existing baseDataMap is reused, so the result also
        // contains ids left from earlier calls on this instance.
        iniGlobalParams();
        Map<String, Set<Long>> filterMap = dmParam.getFilterMaps();
        List<String> dimFromIds = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        // The latch is sized to the number of forms and each task counts down in its finally
        // block, so await returns even when a form throws; failures here are only logged and do
        // not stop the filter pass.
        final CountDownLatch latch = new CountDownLatch(dimFromIds.size());
        for (String formid : dimFromIds) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    if (filterMap != null && filterMap.size() != 0) {
                        String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
                        dimDataToJson(formid, fieldName, filterMap.get(formid), true);
                    }
                } catch (Exception e) {
                    log.error(String.format("export_Form_reDimFilter[%s]_error!", formid), e);
                } finally {
                    latch.countDown();
                }
                // Returning a value makes the lambda a Callable; the string itself is never read.
                return "";
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("export_Form_reDimFilter_interrupted!", e);
            // An interrupt during the wait ends the pass with a business exception carrying an
            // empty error code and the interrupt message.
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
        return baseDataMap;
    }

    /**
     * 获取导出模型json对象
     * 
     * @param isRedim
     *            是否是过滤修改值
     * @return
     */
    protected JSONObject doExportJson(Boolean isRedim) {
        // Both branches produce a JSON object keyed by form id; the threaded branch may order keys
        // differently and omits forms that yield nothing.
        if (dmParam.isUseMultiThread()) {
            return doExportJsonThread(isRedim);
        } else {
            return doExportJsonNoThread(isRedim);
        }

    }

    /**
     * 获取导出模型json对象
     *
     * @return 所有数据一次生成
     */
    private JSONObject doExportJsonNoThread(Boolean isRedim) {
        // The export type decides which main forms are visited, in the order the list returns
        // them.
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        if (Objects.isNull(baseDataMap)) {
            this.baseDataMap = new HashMap<>(16);
        }
        // LinkedHashMap keeps forms in visiting order so the output lists them in the same
        // sequence as dimFromId.
        JSONObject out_jsonData = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
        for (String formid : dimFromId) {
            boolean partialFilter = dmParam.getExportType().isPartial();
            // && binds tighter than ||, so a form is skipped when it is a partial export with no
            // filter maps and the hook does not keep it, or, independently, when the form is the
            // main-sub base form and the export type is not MAINSUB_TRANSPORT. Example: a full
            // export with type ALL still skips the main-sub base form.
            if (partialFilter && (dmParam.getFilterMaps() == null || dmParam.getFilterMaps().size() == 0)
                    && !isNeedAllTransForm(formid) || dmParam.getExportType() != OutputTypeEnum.MAINSUB_TRANSPORT
                    && DataModelTransEnum.mainsubmodelbase.getFormID().equalsIgnoreCase(formid)) {
                continue;
            }
            String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
            // Only partial exports pass a filter set, looked up per form and possibly null; a
            // non-partial export passes null so the form's rows are selected by model id alone.
            JSONObject strJson = dimDataToJson(formid, fieldName,
                    partialFilter ? dmParam.getFilterMaps().get(formid) : null, isRedim);
            // A form that yields null is still put under its id with a null value, whereas the
            // threaded path leaves such a form out.
            out_jsonData.put(formid, strJson);
        }
        return out_jsonData;
    }


    private JSONObject doExportJsonNoThreadV2() {
        // Same skip rules and form order as the V1 sequential path; the difference lies in
        // dimDataToJsonV2, which stores file names instead of rows.
        List<String> dimFromId = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        if (Objects.isNull(baseDataMap)) {
            this.baseDataMap = new HashMap<>(16);
        }
        JSONObject out_jsonData = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
        for (String formid : dimFromId) {
            boolean partialFilter = dmParam.getExportType().isPartial();
            if (partialFilter && (dmParam.getFilterMaps() == null || dmParam.getFilterMaps().size() == 0)
                    && !isNeedAllTransForm(formid) || dmParam.getExportType() != OutputTypeEnum.MAINSUB_TRANSPORT
                    && DataModelTransEnum.mainsubmodelbase.getFormID().equalsIgnoreCase(formid)) {
                continue;
            }
            String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
            // No isRedim argument exists here; V2 has no redim mode and never writes into
            // baseDataMap.
            JSONObject strJson = dimDataToJsonV2(formid, fieldName,
                    partialFilter ? dmParam.getFilterMaps().get(formid) : null);
            out_jsonData.put(formid, strJson);
        }
        return out_jsonData;
    }


    /**
     * 获取导出模型json对象
     * 
     * @param isRedim
     *            是否是过滤修改值
     * @return
     */
    private JSONObject doExportJsonThread(Boolean isRedim) {
        // Creates the shared cache and id map once; the per-form tasks write into them
        // concurrently.
        iniGlobalParams();
        JSONObject returns = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
        List<String> dimFromIds = DataModelTransEnum.getAllMainTableFormID(dmParam.getExportType().getCode());
        // Tasks write here in parallel; a ConcurrentHashMap rejects null values, which is why a
        // null form result is checked before put.
        ConcurrentHashMap<String, JSONObject> tempJson = new ConcurrentHashMap<>(3 * dimFromIds.size());
        // A synchronized list because several pool threads may add to it at the same time.
        final List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch latch = new CountDownLatch(dimFromIds.size());
        for (String formid : dimFromIds) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    // Skip rules for this form are applied inside doExportJsonSingleForm, which
                    // returns null for skipped or empty forms.
                    JSONObject jsonSingleForm = doExportJsonSingleForm(isRedim, formid);
                    if (jsonSingleForm != null) {
                        tempJson.put(formid, jsonSingleForm);
                    }
                } catch (Exception e) {
                    log.error(String.format("export_Form_doExportJson[%s]_error!", formid), e);
                    // The exception is recorded and rethrown inside the pool task. The finally
                    // block still counts down, so await returns even when a form fails, and the
                    // recorded exception is then raised by this method.
                    errors.add(e);
                    throw e;
                } finally {
                    latch.countDown();
                }
                return "";
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("export_Form_doExportJson_interrupted!", e);
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
        if (!errors.isEmpty()) {
            // Only the first recorded failure is reported; any others were already logged inside
            // their tasks.
            Exception first = errors.get(0);
            throw new KDBizException(first, new ErrorCode("", first.getMessage()));
        }
        // The merged result follows the iteration order of the concurrent map, not the order of
        // dimFromIds. Forms that returned null are simply absent.
        for (Map.Entry<String, JSONObject> entry : tempJson.entrySet()) {
            returns.put(entry.getKey(), entry.getValue());
            // Removing while iterating is allowed on a ConcurrentHashMap, and the temporary map is
            // emptied as entries move to the result.
            tempJson.remove(entry.getKey());
        }
        return returns;
    }


    /**
     * 多线程获取单个表单
     * 
     * @param isRedim
     * @param formid
     * @return
     */
    protected JSONObject doExportJsonSingleForm(Boolean isRedim, String formid) {
        // Same two skip rules as the sequential loop, split into separate early returns so each
        // pool task can decide on its own form.
        boolean partialFilter = dmParam.getExportType().isPartial();
        if (partialFilter && (dmParam.getFilterMaps() == null || dmParam.getFilterMaps().size() == 0)
                && !isNeedAllTransForm(formid)) {
            return null;
        }
        if (dmParam.getExportType() != OutputTypeEnum.MAINSUB_TRANSPORT
                && DataModelTransEnum.mainsubmodelbase.getFormID().equalsIgnoreCase(formid)) {
            return null;
        }
        String fieldName = DataModelTransEnum.getModelFilterNameByFormId(formid);
        // When partialFilter holds, the per-form filter set may be null if the map has no entry
        // for this form.
        return dimDataToJson(formid, fieldName, partialFilter ? dmParam.getFilterMaps().get(formid) : null, isRedim);
    }

    /**
     * 子类可重写：无过滤值时是否仍需导出该表单
     * 
     * @param formid
     * @return
     */
    protected boolean isNeedAllTransForm(String formid) {
        // Default keeps nothing: with no filter values a form is skipped in partial and redim
        // exports unless a subclass returns true for it.
        return false;
    }

    /**
     * 输出集根据json获取维度成员过滤值
     * 
     * @param fieldName
     * @param jsonArr
     * @return
     */
    protected Set<Long> getFilterSetByJson(String fieldName, JSONArray jsonArr) {
        // Collects the given column from each row, skipping the header object that putJsonHead
        // places first (marked by its fathertable key). Values are stored as strings, so getLong
        // parses them; an empty string from a SQL null becomes null in the set. Example:
        // [{fathertable…},{FID:"10"},{FID:"11"}] with FID gives {10, 11}.
        Set<Long> ids = new HashSet<>(16);
        jsonArr.stream().forEach(obj -> {
            JSONObject js = (JSONObject) obj;
            if (!js.containsKey("fathertable")) {
                Long value = js.getLong(fieldName);
                ids.add(value);
            }
        });

        return ids;
    }

    private JSONArray doCache(String formid, String fieldName, String tableName, Set<Long> filterSet, boolean isRedim) {
        // The key combines the field name with the joined filter ids, or is the field name alone
        // without a filter. Example: field fmodelid and filter {5, 7} give "fmodelid_5-7", the id
        // order being that of the set's iteration.
        String fieldCacheKey =
                filterSet != null ? String.join("_", fieldName, String.join("-", IDUtils.toStringCollection(filterSet)))
                        : fieldName;
        JSONArray jsonArr = null;
        // Multi-thread runs cache per instance, one inner map per table created by
        // computeIfAbsent; sequential runs use DataModelGlobalVar's store keyed by table and the
        // same key.
        if (dmParam.isUseMultiThread()) {
            Map<String, JSONArray> cacheKeyJson = cacheAlreadyQueryDatas.computeIfAbsent(tableName, k -> new ConcurrentHashMap<>(16));
            jsonArr = cacheKeyJson.get(fieldCacheKey);
            if (jsonArr == null) {
                // The model id is the only value for the where field; filterSet is passed on so
                // getWhereCondition can narrow main-table rows to those ids.
                jsonArr = getJsonByTable(formid, tableName, fieldName, tableName, fieldName,
                        Collections.singleton(dmParam.getModelid()), filterSet, isRedim);
                cacheKeyJson.put(fieldCacheKey, jsonArr);
            }
        } else {
            jsonArr = DataModelGlobalVar.getJsonArray(tableName, fieldCacheKey);
            if (jsonArr == null) {
                jsonArr = getJsonByTable(formid, tableName, fieldName, tableName, fieldName,
                        Collections.singleton(dmParam.getModelid()), filterSet, isRedim);
                DataModelGlobalVar.setJsonArray(tableName, fieldCacheKey, jsonArr);
            }
        }
        return jsonArr;
    }

    /**
     * 获取单表单数据
     * 
     * @param formid
     * @param fieldName
     * @param filterSet
     *            过滤值
     * @return
     */
    protected JSONObject dimDataToJson(String formid, String fieldName, Set<Long> filterSet, boolean isRedim) {
        // A null form id becomes empty, and newDynamicObject then fails on it and ends in the
        // "does not exist" exception.
        formid = formid == null ? "" : formid;
        // 重新维度并且过滤值为null时返回null
        boolean filterIsEmpty = filterSet == null || filterSet.size() == 0;
        // In redim mode a form with no filter values contributes nothing, unless the hook asks for
        // all its rows.
        boolean isReturn = isRedim && filterIsEmpty && !isNeedAllTransForm(formid);
        if (isReturn) {
            return null;
        }
        // 部分迁移 - 部分维度数据过滤时，用户选择模型后，勾选部分维度成员信息
        if (dmParam.getExportType().isPartial() && filterIsEmpty && !isNeedAllTransForm(formid)) {
            return null;
        }
        log.info("export_Form:" + formid);
        // 单表单处理 tableName转格式
        DynamicObject dynamicObject = null;
        try {
            // The dynamic object is only used for its metadata (table alias and properties); any
            // failure to create it is reported as a missing form.
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(formid);
        } catch (Exception e) {
            throw new KDBizException(formid + " does not exist.");
        }
        // The entity alias is the physical table name used in every SQL statement below.
        String tableName = dynamicObject.getDataEntityType().getAlias();
        if (null == tableName) {
            return null;
        }
        // Redim only follows main tables; a non-main table reached through a basedata reference
        // yields nothing.
        if (isRedim && !DataModelUtil.isMainTable(tableName)) {
            return null;
        }
        log.info(StringUtils.join(new String[]{"export_Form_beginQeryData:", formid, "_", tableName}));
        // 首先查询传入维的成员表以及相关值
        JSONArray jsonArr = doCache(formid, fieldName, tableName, filterSet, isRedim);
        // An empty array means no rows; when rows exist the array always starts with a header
        // object.
        if (jsonArr.size() <= 0) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(new LinkedHashMap(DataModelConstant.ARRAYDEFAULTSIZE));
        // The table's id column, used to collect the ids of the rows just read; those ids then
        // filter the child table queries.
        String FID = DataModelTransEnum.getFIDName(tableName);
        // 遍历主表相关字段
        Set<Long> valueSet = LoopFormFields(jsonObject, dynamicObject, jsonArr, FID, formid, tableName, isRedim);
        // 查询二级表数据，主表id为空时跳过
        if (valueSet != null && !valueSet.isEmpty()) {
            // Second-level tables are queried with the main table's row ids; the empty check
            // avoids queries that could only return nothing.
            putSecondTableRecord(tableName, valueSet, jsonObject, isRedim);
        }
        log.info("export_Form:end" + formid);
        return jsonObject;
    }


    /**
     * V2 applies no redim or partial checks of its own; callers have already skipped forms, and
     * filterSet goes straight into the where clause.
     */
    protected JSONObject dimDataToJsonV2(String formid, String fieldName, Set<Long> filterSet) {
        formid = formid == null ? "" : formid;
        log.info("export_Form:" + formid);
        // 单表单处理 tableName转格式
        DynamicObject dynamicObject = null;
        try {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(formid);
        } catch (Exception e) {
            throw new KDBizException(formid + " does not exist.");
        }
        // No null check on the alias here, unlike the V1 path.
        String tableName = dynamicObject.getDataEntityType().getAlias();
        log.info(StringUtils.join(new String[]{"export_Form_beginQeryData:", formid, "_", tableName}));
        // 首先查询传入维的成员表以及相关值
        DataModelTableTuple dataTuple = getJsonByTableV2(formid, tableName, fieldName, tableName, fieldName,
                Collections.singleton(dmParam.getModelid()), filterSet);
        // The id set, not a row array, tells whether rows were found, because V2 rows have already
        // been written to files.
        if (CollectionUtils.isEmpty(dataTuple.getIdSet())) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(new LinkedHashMap(DataModelConstant.ARRAYDEFAULTSIZE));
        // 遍历主表相关字段
        Set<Long> valueSet = LoopFormFieldsV2(jsonObject, dynamicObject, dataTuple, formid, tableName);
        // 查询二级表数据，主表id为空时跳过
        if (valueSet != null && !valueSet.isEmpty()) {
            // Second-level tables receive the main table's ids and add their own keys to the same
            // output object.
            putSecondTableRecordV2(tableName, valueSet, jsonObject);
        }
        log.info("export_Form:end" + formid);
        return jsonObject;
    }


    /**
     * 遍历主表相关字段
     * 
     * @param jsonObject_out
     * @param dynamicObject
     * @param jsonArr
     * @param fieldName
     * @param formid
     * @param tableName
     * @return
     */
    protected Set<Long> LoopFormFields(JSONObject jsonObject_out, DynamicObject dynamicObject, JSONArray jsonArr,
            String fieldName, String formid, String tableName, Boolean isRedim) {
        // json转输入过滤集合
        Set<Long> valueSet = getFilterSetByJson(fieldName, jsonArr);
        // The id set is built before the branch so both modes can use it; redim stores it under
        // the form id, full export stores the rows under the lower-cased table name.
        if (isRedim) {
            // 重新维度过滤返回数据维度成员的字段值
            putBaseDataMap(formid, valueSet);
        } else {
            // Second-level and child tables later add their own keys to this same object, so one
            // form's JSON holds entries for several tables.
            jsonObject_out.put(tableName.toLowerCase(), jsonArr);
        }
        // 如果当前值已经为空，直接退出
        if (CollectionUtils.isEmpty(valueSet)) {
            return valueSet;
        }
        // The checks in this loop are separate ifs, so a property that is an instance of several
        // of these types takes every matching branch.
        DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType().getProperties();
        for (IDataEntityProperty iDataEntityProperty : dataEntityPropertyCollection) {
            // 不查询的字段
            if (isNoNeedQuery(tableName, iDataEntityProperty.getName())) {
                continue;
            }
            // 多语言字段
            if (!isRedim && iDataEntityProperty instanceof DynamicLocaleProperty) {
                // Multilingual side tables only matter for full export; redim ignores them because
                // they hold text, not member ids.
                putMultiLangeField(formid, tableName, iDataEntityProperty, valueSet, jsonObject_out, isRedim);
            }
            // 多种情况：多基础资料字段、单据体多基础资料
            if (iDataEntityProperty instanceof MulBasedataProp) {
                if (!isRedim) {
                    // Full export copies the multi-basedata side table rows keyed by the parent
                    // ids.
                    putMultiBaseField(formid, tableName, iDataEntityProperty, valueSet, jsonObject_out, isRedim);
                }
                if (isRedim) {
                    // 输出集根据json取成员
                    doRedimFilter(iDataEntityProperty, jsonArr, Boolean.TRUE);
                }
            }
            // 单据体
            if (iDataEntityProperty instanceof EntryProp) {
                // Entry tables are processed in both modes; putSubEntryField itself decides what
                // to write and what to follow.
                putSubEntryField(formid, tableName, iDataEntityProperty, valueSet, jsonObject_out, isRedim);
            }
            // 单基础资料字段
            if (isRedim && iDataEntityProperty instanceof BasedataProp) {
                // 输出集根据json取成员
                doRedimFilter(iDataEntityProperty, jsonArr, Boolean.FALSE);
            }
        }
        // The returned ids are the parent key for second-level tables; an empty set stops further
        // queries.
        return valueSet;
    }

    protected Set<Long> LoopFormFieldsV2(JSONObject jsonObject_out, DynamicObject dynamicObject,
                                         DataModelTableTuple dataTuple, String formid,
                                         String tableName) {
        Set<Long> idSet = dataTuple.getIdSet();
        // Unlike V1, the value stored under the table name is a list of data file names, not row
        // objects.
        jsonObject_out.put(tableName.toLowerCase(), dataTuple.getDataFileUrls());
        // 如果当前值已经为空，直接退出
        if (CollectionUtils.isEmpty(idSet)) {
            return idSet;
        }
        // No isRedim branches here: V2 always exports multilingual, multi-basedata and entry
        // tables, and does not follow basedata references.
        DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType().getProperties();
        for (IDataEntityProperty iDataEntityProperty : dataEntityPropertyCollection) {
            // 不查询的字段
            if (isNoNeedQuery(tableName, iDataEntityProperty.getName())) {
                continue;
            }
            // 多语言字段
            if (iDataEntityProperty instanceof DynamicLocaleProperty) {
                putMultiLangeFieldV2(formid, tableName, iDataEntityProperty, idSet, jsonObject_out);
            }
            // 多种情况：多基础资料字段、单据体多基础资料
            if (iDataEntityProperty instanceof MulBasedataProp) {
                putMultiBaseFieldV2(formid, tableName, iDataEntityProperty, idSet, jsonObject_out);
            }
            // 单据体
            if (iDataEntityProperty instanceof EntryProp) {
                putSubEntryFieldV2(formid, tableName, iDataEntityProperty, idSet, jsonObject_out);
            }
        }
        return idSet;
    }

    /**
     * 输出集根据json取成员
     * 
     * @param iDataEntityProperty
     * @param jsonArr
     * @param isMultBaseField
     */
    private void doRedimFilter(IDataEntityProperty iDataEntityProperty, JSONArray jsonArr, Boolean isMultBaseField) {
        // The field info map is expected to hold tablename, fielddbname and fieldtype for the
        // property; without it the property is ignored.
        Map<String, String> fieldInfoMap = DataModelMetaDataFields.getInstance().getFieldInfoMap(iDataEntityProperty, isMultBaseField);
        if (fieldInfoMap == null || fieldInfoMap.size() == 0) {
            return;
        }
        // id字段名称
        String filterFieldName = DataModelTransEnum.getFIDName(fieldInfoMap.get("tablename"));
        // 与json字段关联字段名称
        String contactFieldName = isMultBaseField ? filterFieldName : fieldInfoMap.get("fielddbname");
        //输出集合筛选条件
        Set<Long> valueSet = getFilterSetByJson(contactFieldName, jsonArr);
        // Nothing to follow when no ids were found, or when the only value is null or 0, which
        // mark an unset reference.
        if (CollectionUtils.isEmpty(valueSet) || (valueSet.size() == 1 && ((valueSet.iterator().next() == null || "0".equals((valueSet.iterator().next()).toString()))))) {
            return;
        }
        // Multi-basedata ids are resolved in two steps: the parent ids found in the rows select
        // FBASEDATAID from the side table named by fielddbname, and those become the new member
        // ids.
        if (isMultBaseField) {
            SqlBuilder sqlWhere = new SqlBuilder();
            sqlWhere.append(" select FBASEDATAID from ").append(fieldInfoMap.get("fielddbname"))
                    .append(" where ");
            sqlWhere.appendIn(filterFieldName, IDUtils.toLongs(valueSet).toArray());
            // The set is cleared before the query fills it again, so after this point it holds
            // referenced member ids rather than parent row ids.
            valueSet.clear();
            DataSet result = DB.queryDataSet(DMMainSubExportJsonService.class.getName(), BgFormConstant.DBROUTE, sqlWhere);
            if (result.hasNext()) {
                try {
                    while (result.hasNext()) {
                        Row rowData = result.next();
                        valueSet.add(rowData.getLong("FBASEDATAID"));
                    }
                } finally {
                    result.close();
                }
            }
        }
        // Recursion in redim mode: the referenced form (fieldtype) is filtered by these ids,
        // records them in baseDataMap and follows its own references in turn.
        dimDataToJson(fieldInfoMap.get("fieldtype"), filterFieldName, valueSet, true);
    }

    /**
     * On the first call for a form a copy of the given set is stored. Later calls add into that
     * same set.
     */
    private synchronized void putBaseDataMap(String formId, Set<Long> value) {
        // synchronized because pool tasks call this at the same time and the get-then-put must not
        // interleave; baseDataMap may be a plain HashMap in sequential runs.
        Set<Long> entrySet = baseDataMap.get(formId);
        if (entrySet != null) {
            entrySet.addAll(value);
        } else {
            // A copy is stored so later addAll calls do not change the caller's set.
            baseDataMap.put(formId, new HashSet<>(value));
        }
    }

    /**
     * 查询二级表数据
     * 
     * @param tableName
     * @param ids
     * @param out_jsonObject
     */
    protected void putSecondTableRecord(String tableName, Set<Long> ids, JSONObject out_jsonObject, boolean isRedim) {
        // The second-level tables configured for this main table; none configured means nothing
        // more to export.
        Set<String> secondTableSet = DataModelTransEnum.getSecendTableByMainTable(tableName);
        if (secondTableSet == null || secondTableSet.size() == 0) {
            return;
        }
        for (String secondTable : secondTableSet) {
            // The column in the second-level table that holds the main table's id.
            String ralationField = DataModelTransEnum.getRelationFieldByTableName(secondTable);
            String formid = DataModelTransEnum.getFormIDByTableName(secondTable);
            log.info(StringUtils.join(new String[]{"export_Form_SecondTable:", formid, "_", secondTable}));
            if (isRedim) {
                // In redim mode the second-level table's form is filtered by the main table ids
                // through its relation field and only records ids.
                dimDataToJson(formid, ralationField, ids, true);
            } else {
                // Selects second-level rows whose relation field is in the main ids; the header
                // records the main table and FID as the parent link.
                JSONArray jsonArrmulti = getJsonByTable(formid, tableName, "FID", secondTable, ralationField, ids, null, isRedim);
                if (jsonArrmulti.size() > 0) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formid);
                    // FID is used as this table's id column, and its rows and child tables are
                    // added to the same output object as the main table.
                    LoopFormFields(out_jsonObject, dynamicObject, jsonArrmulti, "FID", formid, secondTable, isRedim);
                }
            }


            log.info(StringUtils.join(new String[]{"export_Form_SecondTable_end:", formid, "_", secondTable}));
        }
    }


    protected void putSecondTableRecordV2(String tableName, Set<Long> ids, JSONObject out_jsonObject) {
        Set<String> secondTableSet = DataModelTransEnum.getSecendTableByMainTable(tableName);
        // Any configured second-level table is processed exactly like the V1 path, except rows go
        // to files.
        if (secondTableSet.isEmpty()) {
            return;
        }
        for (String secondTable : secondTableSet) {
            String ralationField = DataModelTransEnum.getRelationFieldByTableName(secondTable);
            String formid = DataModelTransEnum.getFormIDByTableName(secondTable);
            log.info(StringUtils.join(new String[]{"export_Form_SecondTable:", formid, "_", secondTable}));
            // The header written into each data file names the main table and FID as the parent
            // link.
            DataModelTableTuple dataTuple = getJsonByTableV2(formid, tableName, "FID", secondTable, ralationField, ids, null);
            if (CollectionUtils.isNotEmpty(dataTuple.getIdSet())) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formid);
                LoopFormFieldsV2(out_jsonObject, dynamicObject, dataTuple, formid, secondTable);
            }
            log.info(StringUtils.join(new String[]{"export_Form_SecondTable_end:", formid, "_", secondTable}));
        }
    }

    /**
     * 填充多级主子表字段
     * 
     * @param formid
     * @param fatherTableName
     * @param tableLias
     * @param ids
     * @param jsonObject
     */
    private void putJsonObject(String formid, String fatherTableName, String tableLias, Set<Long> ids,
            JSONObject jsonObject, boolean isRedim) {
        // Child side tables are joined on FID against the parent ids, and the header records the
        // parent table and FID.
        JSONArray jsonArrmulti =
                getJsonByTable(formid, fatherTableName, "FID", tableLias, "FID", ids, null, isRedim);
        // The key is the lower-cased alias; a later put under the same alias replaces the earlier
        // rows.
        jsonObject.put(tableLias.toLowerCase(), jsonArrmulti);
    }

    private void putJsonObjectV2(String formid, String fatherTableName, String tableLias, Set<Long> ids,
                                 JSONObject jsonObject) {
        DataModelTableTuple dataTuple = getJsonByTableV2(formid, fatherTableName, "FID", tableLias, "FID", ids,
                null);
        // Stores the file names produced for the side table under its lower-cased alias.
        jsonObject.put(tableLias.toLowerCase(), dataTuple.getDataFileUrls());
    }

    /**
     * 多语言字段处理
     * 
     * @param formid
     * @param fatherTableName
     * @param iDataEntityProperty
     * @param ids
     * @param jsonObject
     */
    private void putMultiLangeField(String formid, String fatherTableName, IDataEntityProperty iDataEntityProperty,
            Set<Long> ids, JSONObject jsonObject, boolean isRedim) {
        // 获取 多语言字段 副本表名
        String multialias = ((DynamicLocaleProperty) iDataEntityProperty).getItemType().getAlias();
        // 多语言副本表查询内容追加至主json对象中
        putJsonObject(formid, fatherTableName, multialias, ids, jsonObject, isRedim);
    }

    /**
     * The multilingual side table is read with the parent ids and stored as data file names.
     */
    private void putMultiLangeFieldV2(String formid, String fatherTableName, IDataEntityProperty iDataEntityProperty,
            Set<Long> ids, JSONObject jsonObject) {
        // 获取 多语言字段 副本表名
        String multialias = ((DynamicLocaleProperty) iDataEntityProperty).getItemType().getAlias();
        // 多语言副本表查询内容追加至主json对象中
        putJsonObjectV2(formid, fatherTableName, multialias, ids, jsonObject);
    }

    /**
     * 多基础字段处理
     * 
     * @param iDataEntityProperty
     * @param jsonObject
     */
    private void putMultiBaseField(String formid, String fatherTableName, IDataEntityProperty iDataEntityProperty,
            Set<Long> ids, JSONObject jsonObject, boolean isRedim) {
        // 获取 多基础字段 副本表名
        String multialias = ((MulBasedataProp) iDataEntityProperty).getItemType().getAlias();
        // A multi-basedata property without an item-type alias has no side table, so nothing is
        // queried.
        if (multialias != null) {
            // 多基础副本表查询内容追加至主json对象中
            putJsonObject(formid, fatherTableName, multialias, ids, jsonObject, isRedim);
        }
    }


    private void putMultiBaseFieldV2(String formid, String fatherTableName, IDataEntityProperty iDataEntityProperty,
                                     Set<Long> ids, JSONObject jsonObject) {
        // 获取 多基础字段 副本表名
        String multialias = ((MulBasedataProp) iDataEntityProperty).getItemType().getAlias();
        // Same rule as the V1 variant: no alias, no side table query.
        if (multialias != null) {
            // 多基础副本表查询内容追加至主json对象中
            putJsonObjectV2(formid, fatherTableName, multialias, ids, jsonObject);
        }
    }

    /**
     * 单据体字段处理
     * 
     * @param iDataEntityProperty
     * @param jsonObject
     */
    private void putSubEntryField(String formid, String fatherTableName, IDataEntityProperty iDataEntityProperty,
            Set<Long> ids, JSONObject jsonObject, Boolean isRedim) {
        // 获取 单据体 副本表名
        String alias = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getAlias();
        // An entry without a table alias has no rows to export.
        if (StringUtils.isEmpty(alias)) {
            return;
        }

        // Stays empty if the entry table has neither FENTRYID nor FENTITYID, in which case child
        // queries below run with no ids.
        Set<Long> fentryids = new HashSet<>(ids.size());
        // 查询单据体表获得所有的fentryid,where fid in 主表fid
        JSONArray jsonArrentry = getJsonByTable(formid, fatherTableName, "FID", alias, "FID", ids, null, isRedim);
        if (jsonArrentry.size() <= 0) {
            return;
        }
        String fentryIdName = null;
        // 获取id字段
        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, alias);
        if (columnNames.contains("FENTRYID") || columnNames.contains("fentryid")) {
            fentryIdName = "FENTRYID";
            fentryids = getFilterSetByJson("FENTRYID", jsonArrentry);
        }
        if (columnNames.contains("FENTITYID") || columnNames.contains("fentityid")) {
            fentryIdName = "FENTITYID";
            fentryids = getFilterSetByJson("FENTITYID", jsonArrentry);
        }
        // 单据体数据放入主json对象中
        if (!isRedim) {
            // In redim mode entry rows are not output; they only serve to follow basedata
            // references below.
            jsonObject.put(alias.toLowerCase(), jsonArrentry);
        }
        // 需要查询单据体中所有的字段，并添加到子单据体json中
        DataEntityPropertyCollection entryCollection = ((EntryProp) iDataEntityProperty).getItemType().getProperties();
        // Each property of the entry row type may add multilingual, sub-entry or multi-basedata
        // tables keyed by the entry ids.
        for (IDataEntityProperty entry : entryCollection) {
            // 多语言字段
            if (!isRedim && entry instanceof DynamicLocaleProperty) {
                // The entry's multilingual table is keyed by the entry id column rather than FID.
                String entitymultialias = ((DynamicLocaleProperty) entry).getItemType().getAlias();
                if (StringUtils.isNotEmpty(entitymultialias)) {
                    // 单据体多语言副本表查询内容追加至主json对象中 单据体就是以 fentryid name替换FID name
                    JSONArray jsonArrentrymulti =
                            getJsonByTable(formid, alias.toLowerCase(), fentryIdName, entitymultialias, fentryIdName,
                                    fentryids, null, isRedim);
                    // Stored under the lower-cased alias of the multilingual table, next to the
                    // main table in the same object.
                    jsonObject.put(entitymultialias.toLowerCase(), jsonArrentrymulti);
                }
            }

            // 单据体相关字段
            if (entry instanceof SubEntryProp) {
                // ---------二级单据体-------------------
                Set<Long> fdetailids = new HashSet<>(fentryids.size());
                // 获取二级单据体 名称
                String subentryAlias = ((SubEntryProp) entry).getItemType().getAlias();
                // 以 fentryid = fentryid（以上的fentryid） 连接查询二级子单据体 （关联字段为：FENTRYID）
                JSONArray jsonArrentrySub = getJsonByTable(formid, alias.toLowerCase(), fentryIdName, subentryAlias,
                        "FENTRYID", fentryids, null, isRedim);
                // 单据体的fdetailid字段存到内存fdetailids中
                jsonArrentrySub.stream().forEach(obj -> {
                    // The header object has a fathertable key and no FDETAILID, so it is skipped.
                    JSONObject js = (JSONObject) obj;
                    if (!js.containsKey("fathertable")) {
                        Long value = js.getLong("FDETAILID");
                        fdetailids.add(value);
                    }
                });
                // This key keeps the alias's own case, unlike the lower-cased keys used for the
                // other tables.
                jsonObject.put(subentryAlias, jsonArrentrySub);
                DataEntityPropertyCollection subCols = ((SubEntryProp) entry).getItemType().getProperties();
                for (IDataEntityProperty col : subCols) {
                    if (!isRedim && col instanceof DynamicLocaleProperty) {
                        // 子单据体多语言
                        String submultialias = ((DynamicLocaleProperty) col).getItemType().getAlias();
                        // With no detail ids there is nothing to select, so the query is skipped.
                        if (CollectionUtils.isEmpty(fdetailids)) {
                            continue;
                        }
                        // Rows of the sub-entry multilingual table are selected by FDETAILID in
                        // the detail ids.
                        JSONArray jsonArrentrySubmulti =
                                getJsonByTable(formid, alias.toLowerCase(), fentryIdName, submultialias, "FDETAILID",
                                    fdetailids, null, isRedim);
                        jsonObject.put(submultialias.toLowerCase(), jsonArrentrySubmulti);
                    }
                    // 单基础资料字段
                    if (isRedim && col instanceof BasedataProp) {
                        // 输出集根据json取成员
                        doRedimFilter(col, jsonArrentrySub, Boolean.FALSE);
                    }
                }
                // ---------二级单据体-------------------
            }

            // Entry multi-basedata side tables are exported only for the dimension relation form.
            if (entry instanceof MulBasedataProp
                    && DataModelTransEnum.epm_dimensionrelation.getFormID().equals(formid)) {
                // 单据体多基础资料
                // 获取单据体多基础资料 名称
                String entitymultialias = ((MulBasedataProp) entry).getItemType().getAlias();
                if (StringUtils.isNotEmpty(entitymultialias)) {
                    // 单据体多字段副本表查询内容追加至主json对象中 单据体就是以 fentryid name替换FID name
                    JSONArray jsonArrentrymulti =
                            getJsonByTable(formid, alias.toLowerCase(), fentryIdName, entitymultialias,fentryIdName,
                                    fentryids, null, isRedim);
                    // Stored under the lower-cased alias, keyed by the same entry id column as the
                    // entry rows.
                    jsonObject.put(entitymultialias.toLowerCase(), jsonArrentrymulti);
                }
            }
            // Redim follows a basedata column of the entry using the entry rows, where that column
            // holds the member ids.
            if (isRedim && entry instanceof BasedataProp) {
                // 输出集根据json取成员
                doRedimFilter(entry, jsonArrentry, Boolean.FALSE);
            }
        }
    }

    private void putSubEntryFieldV2(String formid, String fatherTableName, IDataEntityProperty iDataEntityProperty,
            Set<Long> ids, JSONObject jsonObject) {
        // 获取 单据体 副本表名
        String alias = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getAlias();
        // Mirrors the V1 entry handling without redim; row data goes to files and ids come from
        // the tuple.
        if (StringUtils.isEmpty(alias)) {
            return;
        }
        Set<Long> fentryids = new HashSet<>(ids.size());
        // 查询单据体表获得所有的fentryid,where fid in 主表fid
        DataModelTableTuple dataTuple = getJsonByTableV2(formid, fatherTableName, "FID", alias, "FID", ids, null);
        if (CollectionUtils.isEmpty(dataTuple.getIdSet())) {
            return;
        }
        String fentryIdName = null;
        // 获取id字段
        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, alias);
        if (columnNames.contains("FENTRYID") || columnNames.contains("fentryid")) {
            fentryIdName = "FENTRYID";
            // The entry ids come from resultSetToIdsAndFile, which reads FENTRYID and falls back
            // to FENTITYID for each row.
            fentryids = dataTuple.getEntryIdSet();
        }
        if (columnNames.contains("FENTITYID") || columnNames.contains("fentityid")) {
            fentryIdName = "FENTITYID";
            fentryids = dataTuple.getEntryIdSet();
        }
        // 单据体的主json对象中
        jsonObject.put(alias.toLowerCase(), dataTuple.getDataFileUrls());
        // 需要查询单据体中所有的字段，并添加到子单据体json中
        DataEntityPropertyCollection entryCollection = ((EntryProp) iDataEntityProperty).getItemType().getProperties();
        for (IDataEntityProperty entry : entryCollection) {
            // 多语言字段
            if (entry instanceof DynamicLocaleProperty) {
                String entitymultialias = ((DynamicLocaleProperty) entry).getItemType().getAlias();
                if (StringUtils.isNotEmpty(entitymultialias)) {
                    // 单据体多语言副本表查询内容追加至主json对象中 单据体就是以 fentryid name替换FID name
                    DataModelTableTuple subTuple = getJsonByTableV2(formid, alias.toLowerCase(), fentryIdName, entitymultialias,
                            fentryIdName, fentryids, null);
                    jsonObject.put(entitymultialias.toLowerCase(), subTuple.getDataFileUrls());
                }
            }

            // 单据体相关字段
            if (entry instanceof SubEntryProp) {
                // ---------二级单据体-------------------
                // 获取二级单据体 名称
                String subentryAlias = ((SubEntryProp) entry).getItemType().getAlias();
                // 以 fentryid = fentryid（以上的fentryid） 连接查询二级子单据体 （关联字段为：FENTRYID）
                DataModelTableTuple subTuple = getJsonByTableV2(formid, alias.toLowerCase(), fentryIdName, subentryAlias,
                        "FENTRYID", fentryids, null);
                // As in V1, the sub-entry key keeps the alias's case.
                jsonObject.put(subentryAlias, subTuple.getDataFileUrls());
                DataEntityPropertyCollection subCols = ((SubEntryProp) entry).getItemType().getProperties();
                for (IDataEntityProperty col : subCols) {
                    if (col instanceof DynamicLocaleProperty) {
                        // 子单据体多语言
                        String submultialias = ((DynamicLocaleProperty) col).getItemType().getAlias();
                        // Detail ids come from the sub-entry tuple; with none, the multilingual
                        // query is skipped.
                        if (CollectionUtils.isEmpty(subTuple.getDetailIdSet())) {
                            continue;
                        }
                        DataModelTableTuple subMulTuple =
                                getJsonByTableV2(formid, alias.toLowerCase(), fentryIdName, submultialias, "FDETAILID",
                                        subTuple.getDetailIdSet(), null);
                        jsonObject.put(submultialias.toLowerCase(), subMulTuple.getDataFileUrls());
                    }
                }
                // ---------二级单据体-------------------
            }


            // Only the dimension relation form exports entry multi-basedata side tables.
            if (entry instanceof MulBasedataProp
                    && DataModelTransEnum.epm_dimensionrelation.getFormID().equals(formid)) {
                // 单据体多基础资料
                // 获取单据体多基础资料 名称
                String entitymultialias = ((MulBasedataProp) entry).getItemType().getAlias();
                if (StringUtils.isNotEmpty(entitymultialias)) {
                    // 单据体多字段副本表查询内容追加至主json对象中 单据体就是以 fentryid name替换FID name
                    DataModelTableTuple mulTuple =
                            getJsonByTableV2(formid, alias.toLowerCase(), fentryIdName, entitymultialias, fentryIdName,
                                    fentryids, null);
                    jsonObject.put(entitymultialias.toLowerCase(), mulTuple.getDataFileUrls());
                }
            }
        }
    }

    /**
     * The header is always the first element of an array (and of each data file) and names the
     * parent table and the upper-cased column that links to it; readers of the rows skip it by its
     * fathertable key.
     */
    private void putJsonHead(JSONArray array,String fatherTableName,String fatherRelationField) {
        JSONObject jsonObjHead = new JSONObject(new LinkedHashMap(3));
        jsonObjHead.put("fathertable", fatherTableName.toLowerCase());
        jsonObjHead.put("fatherrelationfield", fatherRelationField.toUpperCase());
        array.add(jsonObjHead);
    }

    /**
     * 查询结果集构建json
     * 
     * @param fatherTableName
     * @param fatherRelationField
     * @param table
     * @param result
     * @return
     */
    private JSONArray resultSetToJsonArry(String fatherTableName, String fatherRelationField, String table,
            DataSet result) {
        // The header is added before any rows, so even a result whose rows are all skipped returns
        // a one-element array.
        JSONArray array = new JSONArray();
        // json头信息 父表和父表id
        putJsonHead(array,fatherTableName,fatherRelationField);
        // 循环行
        while (result.hasNext()) {
            JSONObject jsonObj = new JSONObject(new LinkedHashMap(16));
            Row rowData = result.next();
            // Metadata is read per row, but only the column names and count are used.
            RowMeta row = result.getRowMeta();
            // 检查比较字段是否合理
            String checkInfo = DMSpecialFieldExport.getInstance().checkDataIsValid(table, rowData);
            if(!StringUtils.isEmpty(checkInfo)){
                throw new KDBizException(checkInfo);
            }
            // 不导出一些列
            if (DMSpecialFieldExport.getInstance().isSkipLine(table, rowData, dmParam)) {
                continue;
            }
            // 列数
            int columnCount = row.getFieldCount();
            int rowDataCount = rowData.size();
            // A row whose value count differs from the column count is dropped.
            if (columnCount != rowDataCount) {
                continue;
            }
            // 循环列组装json
            for (int i = 0; i < columnCount; i++) {
                // 字段名
                String field = row.getFieldName(i);
                // 字段值
                String value = rowData.getString(i);
                // Names are upper-cased so later lookups such as FID, FENTRYID and FDETAILID match
                // whatever case the database returns.
                field = field.toUpperCase();
                // SQL nulls become empty strings, so every row value in the JSON is a string.
                value = value == null ? "" : value;
                jsonObj.put(field, value);
            }
            array.add(jsonObj);
        }
        return array;
    }


    private DataModelTableTuple resultSetToIdsAndFile(String fatherTableName, String fatherRelationField, String table,
                                       DataSet result, boolean isEntry, boolean isSubEntry) {
        JSONArray array = new JSONArray();
        // json头信息 父表和父表id
        putJsonHead(array,fatherTableName,fatherRelationField);
        // Row ids are always read from FID, so tables without an FID column add null to the id
        // set.
        String idFieldName = "FID";
        // 循环行
        Set<Long> idSet = new HashSet<>(10);
        Set<Long> entryIdSet = new HashSet<>(10);
        Set<Long> detailIdSet = new HashSet<>(10);
        List<String> dataUrls = new ArrayList<>(10);
        // 每个数据文件的行数，可由全局参数配置
        int batchSize = 100000;
        try {
            batchSize = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "dmexportdatalimit", () -> 100000);
        } catch (Exception e) {
            log.warn(e);
        }
        // Template and export-info tables use a much smaller batch, 100 by default or the global
        // template limit.
        if (org.apache.commons.lang3.StringUtils.equalsAnyIgnoreCase(table, "t_eb_template", "t_eb_exportinfo")) {
            batchSize = 100;
            try {
                batchSize = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "dmexporttemplatelimit", () -> 100);
            } catch (Exception e) {
                log.warn(e);
            }
        }
        int currBatch = 1;
        while (result.hasNext()) {
            // Row conversion follows the same validity, skip and column-count rules as
            // resultSetToJsonArry.
            JSONObject jsonObj = new JSONObject(new LinkedHashMap(16));
            Row rowData = result.next();
            RowMeta row = result.getRowMeta();
            // 检查比较字段是否合理
            String checkInfo = DMSpecialFieldExport.getInstance().checkDataIsValid(table, rowData);
            if(!StringUtils.isEmpty(checkInfo)){
                throw new KDBizException(checkInfo);
            }
            // 不导出一些列
            if (DMSpecialFieldExport.getInstance().isSkipLine(table, rowData, dmParam)) {
                continue;
            }
            // 列数
            int columnCount = row.getFieldCount();
            int rowDataCount = rowData.size();
            if (columnCount != rowDataCount) {
                continue;
            }
            // 循环列组装json
            for (int i = 0; i < columnCount; i++) {
                // 字段名
                String field = row.getFieldName(i);
                // 字段值
                String value = rowData.getString(i);
                field = field.toUpperCase();
                value = value == null ? "" : value;
                jsonObj.put(field, value);
            }
            // Ids are gathered while the rows are written, so the caller can query child tables
            // without reading the files back.
            idSet.add(jsonObj.getLong(idFieldName));
            if (isEntry) {
                // Entry ids come from FENTRYID, or FENTITYID when that is missing; only set when
                // the table has one of these columns.
                Long eId = jsonObj.getLong("FENTRYID");
                if (eId == null) {
                    eId = jsonObj.getLong("FENTITYID");
                }
                entryIdSet.add(eId);
            }
            if (isSubEntry) {
                detailIdSet.add(jsonObj.getLong("FDETAILID"));
            }
            array.add(jsonObj);
            // The header counts toward the array size. Example with batchSize 100: header plus 99
            // rows reach 100 and are written; the array is then cleared and a new header added, so
            // every full file holds header plus 99 rows.
            if (array.size() > 0 && array.size() % batchSize == 0) {
                // The table name, batch number and a random UUID keep file names unique across
                // chunks, tables and parallel runs in the same temp dir.
                String fileName = table + "_data_" + currBatch + "_" + UUID.randomUUID() + ".dat";
                File file = new File(dmParam.getTmpDir(), fileName);
                try {
                    // The JSON text is serialized to base64 and written as UTF-8; only the bare
                    // file name is kept, relative to the temp dir.
                    String base64Data = SerializationUtils.serializeToBase64(array.toJSONString());
                    FileUtils.writeStringToFile(file, base64Data, StandardCharsets.UTF_8);
                    dataUrls.add(fileName);
                    currBatch = currBatch + 1;
                    array.clear();
                    // 循环行重新生成头 json头信息 父表和父表id
                    putJsonHead(array,fatherTableName,fatherRelationField);
                } catch (IOException e) {
                    // An IO failure ends the export as an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        }
        // After a flush the array still holds the fresh header, so it is never empty here; a
        // result whose last rows were all flushed still writes a file containing only the header.
        if (!array.isEmpty()) {
            String fileName = table + "_data_" + currBatch + "_" + UUID.randomUUID() + ".dat";
            File file = new File(dmParam.getTmpDir(), fileName);
            try {
                String base64Data = SerializationUtils.serializeToBase64(array.toJSONString());
                FileUtils.writeStringToFile(file, base64Data, StandardCharsets.UTF_8);
                dataUrls.add(fileName);
                array.clear();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // The tuple carries the ids for child queries and the file names for the output JSON.
        return new DataModelTableTuple(idSet, entryIdSet, detailIdSet, dataUrls);
    }

    /**
     * 根据包含的维度信息和单据体信息 查询二维表至json的数据
     * 
     * @param table
     *            表名
     * @param filterParams
     *            过滤值
     * @return
     */
    protected JSONArray getJsonByTable(String formId, String fatherTableName, String fatherRelationField, String table,
                                       String whereField, Set<Long> filterParams, Set<Long> filterSet, boolean isRedim) {
        // 缓存根据过滤条件切割
        List<Set<Long>> filterParamsList = new ArrayList<>(16);
        // Splits the ids into chunks of at most 200000, one query each. Example: 450000 ids give
        // chunks of 200000, 200000 and 50000; an empty id set still gives one empty chunk and one
        // query.
        int index = 0;
        int partSize = 200000;
        Set<Long> filterParamsTemp = new HashSet<>(16);
        filterParamsList.add(filterParamsTemp);
        for (Long filterParam : filterParams) {
            if (index < partSize) {
                filterParamsTemp.add(filterParam);
            } else {
                index = 0;
                filterParamsTemp = new HashSet<>(16);
                filterParamsTemp.add(filterParam);
                filterParamsList.add(filterParamsTemp);
            }
            index++;
        }
        JSONArray jsonArr = new JSONArray();
        // 首先获取所有字段名和来源 sql
        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, table);
        log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql:", formId, "_", table}));
        // sql查询生成json
        String selectFields = String.join(",", columnNames).toUpperCase();
        // 针对不同维度值补充过滤条件等
        for (Set<Long> filterParamSet : filterParamsList) {
            // The first chunk goes in as filterParams; filterSet is applied unchanged to every
            // chunk.
            SqlBuilder sqlWhere = getWhereCondition(formId, selectFields, table, whereField, filterParamSet, filterSet, isRedim);
            // 过滤一些列
            String whereStringSpecial = getSpecialFilter(table);
            if (!whereStringSpecial.isEmpty()) {
                sqlWhere.append(" and " + whereStringSpecial);
            }
            SqlBuilder sqlB = new SqlBuilder();
            sqlB.append("select ").append(selectFields).append(" from ").append(table).appendSqlBuilder(sqlWhere);
            // 查询父节点字段时，排序
            if (columnNames.contains("FLEVEL")) {
                sqlB.append(" order by flevel ");
            }
            log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql_query:", formId, "_", table}));
            DataSet result = queryDataSet(sqlB);
            log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql_query_end:", formId, "_", table}));
            if (result.hasNext()) {
                try {
                    log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql_ToJson:", formId, "_", table}));
                    // Each non-empty chunk brings its own header, so the merged array may hold
                    // several headers, which getFilterSetByJson skips.
                    JSONArray jsonArrTemp = resultSetToJsonArry(fatherTableName, fatherRelationField, table, result);
                    jsonArr.addAll(jsonArrTemp);
                    log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql_ToJson_end:", formId, "_", table}));
                } finally {
                    result.close();
                }
            }
        }
        return jsonArr;
    }

    /**
     * Same chunking and SQL as getJsonByTable, but rows are written to files and only ids and file
     * names are returned.
     */
    public DataModelTableTuple getJsonByTableV2(String formId, String fatherTableName, String fatherRelationField, String table,
                                       String whereField, Set<Long> filterParams, Set<Long> filterSet) {
        // 缓存根据过滤条件切割
        List<Set<Long>> filterParamsList = new ArrayList<>(16);
        int index = 0;
        int partSize = 200000;
        Set<Long> filterParamsTemp = new HashSet<>(16);
        filterParamsList.add(filterParamsTemp);
        for (Long filterParam : filterParams) {
            if (index < partSize) {
                filterParamsTemp.add(filterParam);
            } else {
                index = 0;
                filterParamsTemp = new HashSet<>(16);
                filterParamsTemp.add(filterParam);
                filterParamsList.add(filterParamsTemp);
            }
            index++;
        }
        // 首先获取所有字段名和来源 sql
        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, table);
        log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql:", formId, "_", table}));
        // sql查询生成json
        String selectFields = String.join(",", columnNames).toUpperCase();
        Set<Long> idSet = new HashSet<>(10);
        Set<Long> entryIdSet = new HashSet<>(10);
        Set<Long> detailIdSet = new HashSet<>(10);
        List<String> dataFileUrls = new ArrayList<>(10);
        boolean isEntry = false;
        boolean isSubEntry = false;
        // The column checks decide whether entry ids and detail ids are collected for each row.
        if (columnNames.contains("FENTRYID") || columnNames.contains("fentryid")) {
            isEntry = true;
        }
        if (columnNames.contains("FENTITYID") || columnNames.contains("fentityid")) {
            isEntry = true;
        }
        if (columnNames.contains("FDETAILID") || columnNames.contains("fdetailid")) {
            isSubEntry = true;
        }

        // 针对不同维度值补充过滤条件等
        for (Set<Long> filterParamSet : filterParamsList) {
            // V2 always builds the where clause in non-redim mode, so no scope filter is added.
            SqlBuilder sqlWhere = getWhereCondition(formId, selectFields, table, whereField, filterParamSet, filterSet, false);
            // 过滤一些列
            String whereStringSpecial = getSpecialFilter(table);
            if (!whereStringSpecial.isEmpty()) {
                sqlWhere.append(" and " + whereStringSpecial);
            }
            SqlBuilder sqlB = new SqlBuilder();
            sqlB.append("select ").append(selectFields).append(" from ").append(table).appendSqlBuilder(sqlWhere);
            // 查询父节点字段时，排序
            if (columnNames.contains("FLEVEL")) {
                sqlB.append(" order by flevel ");
            }
            log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql_query:", formId, "_", table}));
            DataSet result = queryDataSet(sqlB);
            log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql_query_end:", formId, "_", table}));
            if (result.hasNext()) {
                try {
                    log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql_ToJson:", formId, "_", table}));
                    // Each chunk writes its own files; ids and file names are merged across
                    // chunks.
                    DataModelTableTuple resultTuple = resultSetToIdsAndFile(fatherTableName, fatherRelationField, table, result, isEntry, isSubEntry);
                    idSet.addAll(resultTuple.getIdSet());
                    entryIdSet.addAll(resultTuple.getEntryIdSet());
                    detailIdSet.addAll(resultTuple.getDetailIdSet());
                    dataFileUrls.addAll(resultTuple.getDataFileUrls());
                    log.info(StringUtils.join(new String[]{"export_Form_beginQeryData_sql_ToJson_end:", formId, "_", table}));
                } finally {
                    result.close();
                }
            }
        }
        return new DataModelTableTuple(idSet, entryIdSet, detailIdSet, dataFileUrls);
    }

    private DataSet queryDataSet(SqlBuilder sqlB) {
        // All queries go through the budget database route and are tagged with this class's name.
        return DB.queryDataSet(DataModelExportJsonService.class.getName(), BgFormConstant.DBROUTE, sqlB);
    }

    /**
     * 不同表字段重新维度
     * @param formId
     * @param filterField
     * @param filterSet
     * @param sqlWhere
     * @param isRedim
     */
    private void doRedimFilter(String formId, String filterField, Set<Long> filterSet, SqlBuilder sqlWhere, boolean isRedim) {
        // An empty or null filter adds no condition, so the query stays restricted only by the
        // other clauses.
        if (filterSet == null || filterSet.size() == 0 ) {
            return;
        } else {
            addWhere2SqlWhere(formId, filterField, filterSet, sqlWhere);
        }
    }

    /**
     * 根据不同维度值 进行sql
     * 
     * @param tableName
     *            过滤表名
     * @param filterParams
     * @return
     */
    private SqlBuilder getWhereCondition(String formId, String selectFields, String tableName, String fieldName,
            Set<Long> filterParams, Set<Long> filterSet, boolean isRedim) {

        // Starting with "1 = 1" lets every later condition be appended with a leading " and ".
        SqlBuilder sqlWhere = new SqlBuilder();
        sqlWhere.append(" where 1 = 1 ");
        // sql过滤字段
        String fidName = fieldName;
        // A main table with no filter field gets no conditions at all and returns all its rows.
        if (StringUtils.isEmpty(fieldName)) {
            // 主表
            if (DataModelUtil.isMainTable(tableName)) {
                return sqlWhere;
            }
        }
        // For these export types the dimension view group table is filtered only by its model
        // field, bound as a parameter to the model id.
        if (OutputTypeEnum.ALL == dmParam.getExportType() || OutputTypeEnum.BIZMODEL == dmParam.getExportType() || OutputTypeEnum.PARTIAL_MAINSUB == dmParam.getExportType()) {
            // 所有模型或者业务模型
            if (DataModelTransEnum.dimensionviewgroup.getTableName().equals(tableName)) {
                return sqlWhere.append(" and " + DataModelTransEnum.dimensionviewgroup.getFilterModelField() + " = ? ",
                        dmParam.getModelid());
            }
        }
        // 单个模型主表
        if (DataModelUtil.isMainTable(tableName)) {
            // Main tables filter on their own id column, not on the field passed in.
            fidName = DataModelTransEnum.getFIDName(tableName);
            // A filter holding only null or 0 counts as empty.
            boolean empty = checkIsEmpty(formId, filterSet);
            if (!empty) {
                // 如果当前主表需要根据其他表的模型id值过滤，则为null 或者 pk字段 值没有配置，忽略掉。
                doRedimFilter(formId,fidName, filterSet, sqlWhere, isRedim);
            }
            // Adds the table's configured extra condition, if any.
            getTableFilter(tableName, sqlWhere);
            String modelFilterName = DataModelTransEnum.getModelFilterNameByTableName(tableName);
            // 主表自身，没有被过滤相关字段字段过滤，需要根据modelid过滤
            if (empty || modelFilterName.equalsIgnoreCase(fieldName)) {
                sqlWhere.append(" and " + fieldName + " = " + filterParams.iterator().next());
            }
        }
        // -------------------不同表集合过滤-------------------
        else {
            // 非主表过滤
            if (filterParams != null && filterParams.size() > 1) {
                // 即是维度成员自身，又是维度成员的属性、单据体需要关联 组成了二次获取数据的筛选规则。
                if (selectFields.contains(fieldName.toUpperCase())) {
                    // 例如 多级组中选择父和子，正常其过滤是fp_dim_id，但是子存在FP_ID过滤，所以父节点不生效
                    addWhere2SqlWhere(formId, fieldName, filterParams, sqlWhere);
                    doRedimFilter(formId,fieldName, filterSet, sqlWhere, isRedim);
                } else {
                    // 为了查询A表关联B表相关信息，两张表只有模型字段和entityid字段相同，需要根据 A 表的 entityid 过滤 B 表信息。
                    addWhere2SqlWhere(formId, "fentityid", filterParams, sqlWhere);
                    doRedimFilter(formId,"fentityid", filterSet, sqlWhere, isRedim);
                }
            } else if (filterParams != null && filterParams.size() == 1) {
                if (selectFields.contains(fieldName.toUpperCase())) {
                    addWhere2SqlWhere(formId, fieldName, filterParams, sqlWhere);
                    doRedimFilter(formId,fieldName, filterSet, sqlWhere, isRedim);
                } else {
                    // 为了查询A表关联B表相关信息，两张表只有模型字段和entityid字段相同，需要根据 A 表的 entityid 过滤 B 表信息。
                    addWhere2SqlWhere(formId, "fentityid", filterParams, sqlWhere);
                    doRedimFilter(formId,"fentityid", filterSet, sqlWhere, isRedim);
                }
            }
            // The table's configured extra condition applies to non-main tables as well.
            getTableFilter(tableName, sqlWhere);
            // In redim mode non-main tables are further limited to the chosen ids through their
            // own id column.
            if (isRedim) {
                //存在过滤，选择了数据范围的成员值
                getSelectedScopeFilter(formId, tableName, sqlWhere, filterSet);
            }
        }
        return sqlWhere;
    }

    /**
     * 判断过滤值是否为null~！
     * @param formId 表单
     * @param filterSet 过滤值
     * @return
     */
    private boolean checkIsEmpty(String formId, Set<Long> filterSet) {
        // Example: null or {} gives true, {0} or {null} gives true, {0, 5} gives false.
        boolean empty = CollectionUtils.isEmpty(filterSet);
        if (empty) {
            return empty;
        }
        if (filterSet.size() == 1) {
            Long next = filterSet.iterator().next();
            if (next == null || "0".equals(next.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 添加条件
     * @param formId 表单
     * @param fieldName 模型名称
     * @param filterValue 值
     * @param sqlWhere 条件拼接
     */
    private void addWhere2SqlWhere(String formId, String fieldName, Set<Long> filterValue, SqlBuilder sqlWhere) {
        // Nothing is added when the set is empty or its first element is null.
        if (filterValue == null || filterValue.size() == 0 || filterValue.iterator().next() == null) {
            return;
        } else {
            if (filterValue.size() > 1) {
                // Several values become an IN list whose values the builder passes as parameters.
                sqlWhere.append(" and ").appendIn(fieldName, filterValue.toArray());
            } else {
                // A single value is inlined as a quoted literal. Example: fmodelid with {42}
                // appends " and fmodelid = '42'".
                sqlWhere.append(" and ").append(fieldName + " = '" + filterValue.iterator().next() + "'");
            }
        }
    }

    /**
     * 模型查询部分,默认取输出集所有成员.
     * @param formId
     * @param tableName
     * @param sqlWhere
     * @param filterSet
     */
    private void getSelectedScopeFilter(String formId, String tableName, SqlBuilder sqlWhere, Set<Long> filterSet) {
        if (filterSet == null || filterSet.size() == 0) {
            return;
        }
        //  对筛选条件重新维度进行关联的输出集,主表fid字段在这传递
        if (filterSet == null || filterSet.size() == 0) {
            return;
        } else {
            // The id column is looked up from the lower-cased table name and filtered by IN on the
            // chosen ids.
            String fid = DataModelTransEnum.getFIDName(tableName.toLowerCase());
            sqlWhere.append(" and ").appendIn(fid, filterSet.toArray());
        }
    }

    /**
     * 获取表单额外过滤条件
     * @param tableName 表单名称
     * @param sqlWhere 过滤语句
     */
    protected void getTableFilter(String tableName, SqlBuilder sqlWhere) {
        // The extra condition configured for the table is appended verbatim after " and ".
        String filterCondition = DataModelTransEnum.getFilterConditionByTableName(tableName);
        if (filterCondition == null || filterCondition.length() == 0) {
            return;
        } else {
            sqlWhere.append(" and " + filterCondition);
        }
    }

    /**
     * 获取特殊表特殊条件
     * @param table 表名
     * @return
     */
    protected String getSpecialFilter(String table) {
        // The special condition depends on the table and the current export settings; an empty
        // string means none.
        return DMSpecialFieldExport.getInstance().getSpeicalFilterStr(table, dmParam);
    }

    /**
     * st导出子类方法重写
     */
    protected boolean isNoNeedQuery(String table, String ormFieldName) {
        // Default excludes no fields, so every property of the form is checked for side tables.
        return false;
    }

    public void setDmParam(DataModelExportParam dmParam) {
        // Entry methods overwrite this value, so it only matters for calls made without them, such
        // as getJsonByTableV2.
        this.dmParam = dmParam;
    }
}
