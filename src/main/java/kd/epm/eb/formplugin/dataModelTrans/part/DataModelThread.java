/*
 * Runs batches of independent data-model work in parallel on the shared EpmThreadPools.CommPools
 * pool and blocks the caller until every task of the batch has finished. Each public method
 * submits one task per input item (template, check rule, template id or form id) and counts a
 * CountDownLatch sized to that item count down in a finally block, so the wait ends even when
 * tasks fail. Results are gathered in thread-safe containers (Vector or ConcurrentHashMap) filled
 * by the tasks. The one instance is shared by all callers and holds no state between calls.
 * Template-to-organisation data and the first rows of import files are read on the side to feed
 * these batches.
 */
package kd.epm.eb.formplugin.dataModelTrans.part;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportPrepare;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 单例的线程管理类
 *
 */
public class DataModelThread {

    private static final Log log = LogFactory.getLog(DataModelThread.class);

    /**
     * Holder idiom: the JVM initialises this nested class, and so the single instance, on the
     * first getInstance call, and class initialisation is thread-safe without locking.
     */
    private static class InnerClass {
        private static DataModelThread instance = new DataModelThread();
    }

    public static DataModelThread getInstance() {
        return DataModelThread.InnerClass.instance;
    }

    private DataModelThread() {
    }

    /**
     * 多线程解析模板引用的维度成员
     */
    public Vector<MainSubDimsEntity> getTemplateDims(Map<Long, DynamicObject> map) {
        // A null or empty map returns an empty Vector at once, so no latch of size zero is created
        // and no task is submitted.
        if (map == null || map.size() == 0) {
            return new Vector<>(1);
        }
        // Vector is synchronized, so worker threads can add concurrently; element order follows
        // task completion, not map iteration order.
        Vector<MainSubDimsEntity> returns = new Vector<>(map.size());
        CountDownLatch latch = new CountDownLatch(map.size());
        for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
            // Returning "" below makes the lambda a Callable, which may throw; the value itself is
            // never used.
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    String tempData = entry.getValue().getString("data");
                    // The parsed dimension map holds generic Collections per member key; the loop
                    // below copies each into a HashSet so the entity stores sets, dropping
                    // duplicate strings.
                    Map<String, Map<Long, Collection<String>>> singleDims = MainSubModelService.getInstance().getTemplateDimMap(tempData, entry.getValue().getLong("dataset.id"));
                    Map<String, Map<Long, Set<String>>> dims = new HashMap<>(16);
                    for (Map.Entry<String, Map<Long, Collection<String>>> refMemberEntry : singleDims.entrySet()) {
                        Map<Long, Set<String>> tem = new HashMap<>(16);
                        Map<Long, Collection<String>> refMembers = refMemberEntry.getValue();
                        for (Map.Entry<Long, Collection<String>> refMember : refMembers.entrySet()) {
                            Set<String> dimSet = new HashSet<>(16);
                            refMember.getValue().forEach(e -> dimSet.add(e));
                            tem.put(refMember.getKey(), dimSet);
                        }
                        dims.put(refMemberEntry.getKey(), tem);
                    }
                    MainSubDimsEntity single = new MainSubDimsEntity();
                    single.setDataId(entry.getValue().getLong("id"));
                    single.setDataNumber(entry.getValue().getString("number"));
                    single.setRefMembers(dims);
                    returns.add(single);
                } catch (Exception e) {
                    // A failing template is logged and rethrown inside its task; it adds nothing
                    // to the returned Vector, so the result can hold fewer entries than the map.
                    log.error(String.format("template[%s]_MianSubThread_error!", entry.getValue().getString("number")), e);
                    throw e;
                } finally {
                    // Counting down in finally keeps the latch count equal to the task count even
                    // on failure; without it await would block forever.
                    latch.countDown();
                }
                return "";
            });

        }
        try {
            // await returns only after all map.size() tasks have counted down; this method does
            // not itself check whether any of them failed.
            latch.await();
            return returns;
        } catch (InterruptedException e) {
            log.error("getTemplateDims_MianSubThread_interrupted!", e);
            // An interrupt while waiting is turned into a KDBizException; tasks already submitted
            // are not cancelled and keep running.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Same fan-out as getTemplateDims, but each check rule's range and formula strings are parsed
     * against the given model and the rule's own business model.
     */
    public Vector<MainSubDimsEntity> getExamDims(Long modelId, Map<Long, DynamicObject> map) {
        if (map == null || map.size() == 0) {
            return new Vector<>(1);
        }
        Vector<MainSubDimsEntity> returns = new Vector<>(map.size());
        CountDownLatch latch = new CountDownLatch(map.size());
        for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    // The parser already returns sets, so no copy is needed here, unlike the
                    // template variant.
                    Map<String, Map<Long, Set<String>>> singDims = ExamineServiceHelper.parseDimViewRangeStr2Map(modelId, entry.getValue().getLong("group.businessmodel.id"), entry.getValue().getString("rangediminfo"), entry.getValue().getString("formula"));
                    MainSubDimsEntity single = new MainSubDimsEntity();
                    single.setDataId(entry.getValue().getLong("id"));
                    single.setDataNumber(entry.getValue().getString("number"));
                    single.setRefMembers(singDims);
                    returns.add(single);
                } catch (Exception e) {
                    log.error(String.format("examin[%s]_MianSubThread_error!", entry.getValue().getString("number")), e);
                    throw e;
                } finally {
                    latch.countDown();
                }
                return "";
            });

        }
        try {
            latch.await();
            return returns;
        } catch (InterruptedException e) {
            log.error("getExamDims_MianSubThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Maps each template id to the rule ids related to it; templates whose task fails are absent
     * from the map.
     */
    public ConcurrentHashMap<Long, List<Long>> getBizByTemplate(Set<Long> templateIds, Long modelId) {
        if (templateIds == null || templateIds.size() == 0) {
            return new ConcurrentHashMap<>(1);
        }
        ConcurrentHashMap<Long, List<Long>> returns = new ConcurrentHashMap<>(templateIds.size() * 2);
        CountDownLatch latch = new CountDownLatch(templateIds.size());

        // The assignment map is built once on the calling thread before any task starts and is
        // then only read by the tasks, so it is shared without locking.
        Map<Long, Set<String>> assignTemplateAndEntityNumberMap = this.getAssignTemplateAndEntityNumberMap(templateIds, modelId);

        for (Long templateId : templateIds) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    List<Long> ruleRefMember = RuleRelationService.getInstance().getTemplateRelationRuleWithNoVar(templateId, assignTemplateAndEntityNumberMap);
                    // ConcurrentHashMap rejects null values, so a null rule list would throw here
                    // and be logged like any other failure.
                    returns.put(templateId, ruleRefMember);
                } catch (Exception e) {
                    log.error(String.format("getBizByTemplate[%s]_MianSubThread_error!", templateId), e);
                    throw e;
                } finally {
                    latch.countDown();
                }
                return "";
            });
        }
        try {
            latch.await();
            return returns;
        } catch (InterruptedException e) {
            log.error("getBizByTemplate_MianSubThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }

    /**
     * 解析任务分发组织范围，获取任务分发组织编码
     *
     * @return key: template, value: dispatchOrgNumber
     */
    private Map<Long, Set<String>> getAssignTemplateAndEntityNumberMap(Set<Long> templateIds, Long modelId) {
        // Result maps each template id to the union of organisation numbers that dispatch it,
        // taken from two sources: template-org rows and task distribution rows.
        Map<Long, Set<String>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateIds)) {
            return result;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        //缓存组织范围解析的的结果 key：任务分发组织 # orgRange # 组织视图
        Map<String, Set<String>> orgRangeParseMap = new HashMap<>(16);

        //查询组织任务表
        QFilter qFilter = new QFilter("scheme.model", "in", modelId);
        qFilter.and("template", "in", templateIds);
        DynamicObjectCollection templateOrgList =
                QueryServiceHelper.query("eb_templateorg",
                        "template, org, org.number, orgrange, scheme.orgview", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(templateOrgList)) {
            for (DynamicObject dynamicObject : templateOrgList) {
                long template = dynamicObject.getLong("template");
                long org = dynamicObject.getLong("org");
                String orgNumber = dynamicObject.getString("org.number");
                String orgrange = dynamicObject.getString("orgrange");
                long orgViewId = dynamicObject.getLong("scheme.orgview");
                // Example: org 101, orgrange "2", view 7 gives key "101#2#7"; a later row with the
                // same three values reuses the expanded set.
                String cacheKey = org + "#" + orgrange + "#" + orgViewId;
                Set<String> orgNumbers = orgRangeParseMap.get(cacheKey);
                this.addDispatchOrgNumberToResult(cacheKey, orgNumbers, orgRangeParseMap, orgNumber, orgrange, orgViewId, template, modelCacheHelper, result);
            }
        }

        // Second source: tasks that reference a template joined to their distribution orgs; the
        // trailing "and " is completed by the IN clause appended below.
        String sql = "select a.ftemplateid as template, b.forgviewid as orgViewId, b.forgid as org, b.frangevalue as orgrange from t_eb_taskreftemplate a, t_eb_taskdistorg b where a.fid = b.ftask and ";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(sql);
        // appendIn adds the template ids as an IN list through SqlBuilder rather than by string
        // concatenation.
        sqlBuilder.appendIn(" a.ftemplateid ", templateIds.toArray());
        // try-with-resources closes the DataSet even if a row throws.
        try (DataSet ds = DB.queryDataSet("queryTaskDispatchOrgTemplate", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                log.info("task has assign.");
                Row next = ds.next();
                long template = next.getLong("template");
                long org = next.getLong("org");
                String orgrange = next.getString("orgrange");
                long orgViewId = next.getLong("orgViewId");
                String cacheKey = org + "#" + orgrange + "#" + orgViewId;
                Set<String> orgNumbers = orgRangeParseMap.get(cacheKey);

                // This source stores only the org id, so the number is looked up in the Entity
                // dimension of the row's org view; rows whose member is not in the cache are
                // skipped.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, org);
                if (member == null) {
                    log.info("member is null.");
                    continue;
                }
                String orgNumber = member.getNumber();
                this.addDispatchOrgNumberToResult(cacheKey, orgNumbers, orgRangeParseMap, orgNumber, orgrange, orgViewId, template, modelCacheHelper, result);
            }
        }
        return result;
    }

    /**
     * 将任务分发组织编码集合添加到结果集合
     *
     * @param orgViewId        组织树ID
     * @param result           任务分发组织和模板包含关系
     */
    private void addDispatchOrgNumberToResult(String cacheKey,
                                              Set<String> orgNumbers,
                                              Map<String, Set<String>> orgRangeParseMap,
                                              String orgNumber,
                                              String orgrange,
                                              Long orgViewId,
                                              Long template,
                                              IModelCacheHelper modelCacheHelper,
                                              Map<Long, Set<String>> result) {
        // The cached set is filled only on the first sight of a cache key, with that row's org
        // number and the numbers of the orgs in its range in the org view. Later rows with the
        // same key reuse that set.
        if (CollectionUtils.isEmpty(orgNumbers)) {
            orgNumbers = orgRangeParseMap.computeIfAbsent(cacheKey, t -> new HashSet<>(16));
            orgNumbers.add(orgNumber);
            // NumberUtils.toInt yields 0 for a null or non-numeric orgrange, e.g. "abc" becomes 0,
            // and that range code is what the member lookup receives.
            for (Member member : modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgNumber, NumberUtils.toInt(orgrange))) {
                orgNumbers.add(member.getNumber());
            }

        }
        // A template reached by several orgs or rows accumulates the union of all their number
        // sets.
        Set<String> dispatchOrgNumbers = result.computeIfAbsent(template, t -> new HashSet<>(16));
        dispatchOrgNumbers.addAll(orgNumbers);

    }

    /**
     * Prepares primary-key data for every main-table form id in parallel, each task reading that
     * form's records out of the full JSON object.
     */
    public void preparePKIDData(DataModelImportParam importParam, JSONObject allJsonObject,
                                DataModelGlobalParam globlaParams, Map<String, TableEntity> tableEntitys) {

        List<String> dimFromIds = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
        // An empty form-id list gives a latch of zero, so await returns at once.
        CountDownLatch latch = new CountDownLatch(dimFromIds.size());
        for (String dimFromId : dimFromIds) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    // importParam, globlaParams and tableEntitys are the same objects in every
                    // task, so the per-form prepare calls use them concurrently.
                    DataModelImportPrepare.getInstance().preparePKIDData(importParam, dimFromId, DataModelReadJsonFile.getInstance().getFormDatasFromJson(allJsonObject, dimFromId), globlaParams, tableEntitys);
                } catch (Exception e) {
                    log.error(String.format("DataModelThread[%s]_preparePKIDData_error!", dimFromId), e);
                    throw e;
                } finally {
                    latch.countDown();
                }
                return "";
            });
        }
        // The method returns normally once every task has counted down, whether or not any of them
        // failed.
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("DataModelThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }


    /**
     * 多线程预准备各主表的主键数据
     */
    public void preparePKIDDataV2(DataModelImportParam importParam, DataModelGlobalParam globlaParams, Map<String, TableEntity> tableEntitys) {

        List<String> dimFromIds = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
        CountDownLatch latch = new CountDownLatch(dimFromIds.size());
        for (String dimFromId : dimFromIds) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    DataModelImportPrepare.getInstance().preparePKIDDataV2(importParam, dimFromId, globlaParams, tableEntitys);
                } catch (Exception e) {
                    log.error(String.format("DataModelThread[%s]_preparePKIDData_error!", dimFromId), e);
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
            log.error("DataModelThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Builds the table-entity map for every main and secondary form from the full JSON object, one
     * task per form id.
     */
    public ConcurrentHashMap<String, TableEntity> getTableEntitys(JSONObject allJsonObject) {
        // 获取所有报表的信息
        Set<String> formIds = new HashSet<>(30);
        formIds.addAll(DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode()));
        formIds.addAll(DataModelTransEnum.getSecendTables());

        ConcurrentHashMap<String, TableEntity> returns = new ConcurrentHashMap<>(formIds.size() * 2);
        CountDownLatch latch = new CountDownLatch(formIds.size());
        for (String dimFromId : formIds) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    Map<String, TableEntity> dims = DataModelImportPrepare.getInstance().getTableEntitys(DataModelReadJsonFile.getInstance().getFormDatasFromJson(allJsonObject, dimFromId));
                    // If two forms produce the same key, the entity from whichever task finishes
                    // last is kept.
                    returns.putAll(dims);
                } catch (Exception e) {
                    // Unlike the prepare methods, failures are only logged, not rethrown; that
                    // form simply adds nothing to the map.
                    log.error(String.format("DataModelThread[%s]_preparePKIDData_error!", dimFromId), e);
                } finally {
                    latch.countDown();
                }
                return "";
            });
        }
        try {
            latch.await();
            return returns;
        } catch (InterruptedException e) {
            log.error("DataModelThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Same as getTableEntitys, but each form's sample rows are read from the import files instead
     * of one in-memory JSON object.
     */
    public ConcurrentHashMap<String, TableEntity> getTableEntitysV2(DataModelImportParam importParam) {
        // 获取所有报表的信息
        Set<String> formIds = new HashSet<>(30);
        formIds.addAll(DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode()));
        formIds.addAll(DataModelTransEnum.getSecendTables());

        ConcurrentHashMap<String, TableEntity> returns = new ConcurrentHashMap<>(formIds.size() * 2);
        CountDownLatch latch = new CountDownLatch(formIds.size());
        for (String dimFromId : formIds) {
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    Map<String, TableEntity> dims = DataModelImportPrepare.getInstance()
                            .getTableEntitys(this.getFormTwoLineData(importParam, dimFromId));
                    returns.putAll(dims);
                } catch (Exception e) {
                    log.error(String.format("DataModelThread[%s]_preparePKIDData_error!", dimFromId), e);
                } finally {
                    latch.countDown();
                }
                return "";
            });
        }
        try {
            latch.await();
            return returns;
        } catch (InterruptedException e) {
            log.error("DataModelThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Builds, for one form, an object whose keys are those of the form's index entry and whose
     * values hold at most the first three records of the first listed file.
     */
    private JSONObject getFormTwoLineData(DataModelImportParam importParam, String formId) {
        JSONObject formObj = importParam.getIndexObject().getJSONObject(formId);
        // A form without an index entry yields null rather than an empty object.
        if (formObj == null) {
            return null;
        }
        JSONObject returnObj = new JSONObject();
        for (Map.Entry<String, Object> entry : formObj.entrySet()) {
            JSONArray jsonArray = new JSONArray();

            //只取第一个文件的前3行
            JSONArray fileNames = (JSONArray) entry.getValue();

            // A key with no file names still appears in the result, mapped to an empty array.
            if (fileNames != null && fileNames.size() > 0) {
                String datFileName = fileNames.get(0).toString();
                try {
                    // Both paths are made canonical so "..", "." and symbolic links are resolved
                    // before the comparison below.
                    File baseDir = new File(importParam.getTmpDir(), "").getCanonicalFile();
                    File datFile = new File(importParam.getTmpDir(), datFileName).getCanonicalFile();
                    // The file must lie inside the temp directory and may not be the directory
                    // itself; a name such as "../x" resolves outside and is rejected.
                    if (!datFile.toPath().startsWith(baseDir.toPath()) || datFile.equals(baseDir)) {
                        throw new IOException("invalid file name: " + datFileName);
                    }
                    String encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                    // The file text passes through getEncryptJson before parsing, and its result
                    // is expected to be a JSON array string.
                    Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);

                    JSONArray fileArr = JSONObject.parseArray((String) dataJsonStr);

                    // Only indices 0, 1 and 2 are copied: with ten records, i reaches 3 and the
                    // loop stops, leaving three.
                    for (int i = 0; i < fileArr.size(); i++) {
                        if (i > 2) {
                            break;
                        }
                        Object line = fileArr.get(i);
                        jsonArray.add(line);
                    }
                } catch (IOException e) {
                    // IO failures, including the rejected path, surface as unchecked exceptions;
                    // in getTableEntitysV2 they are caught and logged, and that form contributes
                    // no entities.
                    throw new RuntimeException(e);
                }
            }
            returnObj.put(entry.getKey(), jsonArray);
        }
        return returnObj;
    }

}
