/*
 * Runs the assignment of report schemes to a model, year, version and data type as a background
 * task, and reports progress and a result map through the task feedback calls. execute decodes its
 * compressed parameters and validates the templates and variables. It then splits the schemes into
 * new and existing assignment records, saves those records and the scheme variables with their
 * member quotes, builds report process requests per view, and copies template sorting. Finally it
 * hands rule reassignment to a pool thread. Every helper receives its data from execute as
 * arguments, so the only ordering rule is that saveRecord must run first to produce the
 * scheme-to-assignment id map the later steps consume.
 */
package kd.epm.eb.formplugin.reportscheme.task;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.reportscheme.entity.TebSchemeAssign;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessConfig;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * Holds no instance state; everything lives in locals of execute, and results leave only through
 * setProgress and setReturnData.
 */
public class ReportSchemeAssignTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ReportSchemeAssignTask.class);

    /**
     * The result map always carries "status": "failed" with a "msg" when validation fails or a
     * KDBizException is caught, and "true" on success. Any other exception is logged and rethrown
     * after progress is set to 100.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Map<String, Object> returnData = new HashMap<>(16);
        Long modelId = (Long) map.get("modelId");
        Long bizModelId = (Long) map.get("bizModelId");
        Long yearId = (Long) map.get("yearId");
        Long versionId = (Long) map.get("versionId");
        Long dataTypeId = (Long) map.get("dataTypeId");
        String datatypeName = (String) map.get("datatypeName");
        String versionName = (String) map.get("versionName");
        // Each of these parameters arrives as a Base64 string of compressed serialized data and is
        // cast unchecked, so a type that differs from what the sender packed surfaces as a
        // ClassCastException here or at first use.
        OrmLocaleValue description = (OrmLocaleValue) NewGzipUtils.unCompressFormBase64((String) map.get("description"));
        String schemeText = (String) map.get("schemetext");
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) NewGzipUtils.unCompressFormBase64((String) map.get("entryentity"));
        Set<Long> schemeIds = (Set<Long>) NewGzipUtils.unCompressFormBase64((String) map.get("schemeIds"));
        Map<Long, Long> schemeBizMap = (Map<Long, Long>) NewGzipUtils.unCompressFormBase64((String) map.get("schemeBizMap"));
        Map<Long, String> schemeApsMap = (Map<Long, String>) NewGzipUtils.unCompressFormBase64((String) map.get("schemeApsMap"));
        Map<Long, DynamicObject> schemeDynamicObjectMap = (Map<Long, DynamicObject>) NewGzipUtils.unCompressFormBase64((String) map.get("schemeDynamicObjectMap"));
        Map<Long, Long> schemeViewMap = (Map<Long, Long>) NewGzipUtils.unCompressFormBase64((String) map.get("schemeViewMap"));
        // Validation runs before any write, so a non-empty message ends the task with nothing
        // saved or updated.
        String msg = checkAssignCondition(schemeIds, versionId, versionName, dataTypeId, datatypeName, modelId, entryEntity);
        if (StringUtils.isNotEmpty(msg)) {
            setProgress(100);
            returnData.put("status", "failed");
            returnData.put("msg", msg);
            setReturnData(returnData);
            return;
        }
        // Progress values 30, 50, 80 and 100 are fixed checkpoints between the stages below.
        setProgress(30);
        // filterSaveData runs outside the try block, and it already rewrites the description and
        // scheme text of assignment records that exist.
        Map<String, Map<Long, Long>> mapV = filterSaveData(schemeIds, schemeBizMap, yearId, versionId, dataTypeId, modelId, description, schemeText);
        try {
            // With an empty schemeBizMap nothing is saved, but the rule reassignment below still
            // runs and the status is still "true".
            if (!schemeBizMap.isEmpty()) {
                // saveRecord returns scheme id to assignment id for both new and existing records;
                // each later step in this block keys on that map.
                Map<Long, Long> schemeAssignMap = saveRecord(yearId, versionId, dataTypeId, mapV, schemeApsMap, modelId,description,schemeText);
                saveSchemeVarInfo(schemeAssignMap, modelId, bizModelId, entryEntity);
                setProgress(50);
                createReportProcess(modelId,yearId, versionId, dataTypeId, schemeAssignMap,schemeDynamicObjectMap,schemeViewMap);
                setProgress(80);
                copySchemeTemplateSortToAssign(schemeAssignMap);
            }
        } catch (Exception ex) {
            // A KDBizException carries a user-facing message, for example the "no enabled
            // organization members" error from createReportProcess, so it becomes a failed status
            // instead of a task error.
            log.error(ex);
            setProgress(100);
            if (ex instanceof KDBizException) {
                returnData.put("status", "failed");
                returnData.put("msg", ex.getMessage());
                setReturnData(returnData);
                return;
            }
            throw ex;
        }
        // Template id lists from all entries are merged into one set, so a template shared by
        // several keys is reassigned once.
        Map<String, List<Long>> templateMap = (Map<String, List<Long>>) NewGzipUtils.unCompressFormBase64((String) map.get("templateMap"));
        Set<Long> templateIds = new HashSet<>(16);
        templateMap.values().forEach(x -> templateIds.addAll(x));
        // The trace id is captured on the task thread and set on the pool thread, so log lines
        // from the asynchronous rule reassignment correlate with this task.
        String traceId = RequestContext.getOrCreate().getTraceId();
        Long finalBizModelId = bizModelId;
        // Fire-and-forget: execute reports 100 and "true" without waiting, so a failure in
        // reassignRuleToTemplateIds is not reflected in the return data.
        getEpmThreadPools().execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            RuleRelationService.getInstance().reassignRuleToTemplateIds(modelId, templateIds, finalBizModelId);
        });
        setProgress(100);
        returnData.put("status", "true");
        setReturnData(returnData);
    }

    /**
     * 产生报表进程
     * 1.查询模板组织分配记录
     * 2.根据方案打开机构范围控制匹配机构树
     * 3.机构校验，机构与机构树进行比较，判断机构是否存在或停用
     * 4.保存报表进程表
     */
    private void createReportProcess(Long modelId,Long yearId,Long versionId,Long dataTypeId,
                                     Map<Long,Long> schemeAssignMap,
                                     Map<Long, DynamicObject> schemeDynamicObjectMap,
                                     Map<Long, Long> schemeViewMap) {

        // The keys include newly created and already existing assignments, so process rows are
        // built for both.
        Set<Long> schemeIdSet = schemeAssignMap.keySet();
        DynamicObjectCollection dynamicObjects = queryTemplateOrgRecord(schemeIdSet);
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        //查询分配记录关联的目标组织删除禁用策略
        List<Object> recordIdList = dynamicObjects.stream().filter(x -> !RangeEnum.ONLY.getIndStr().equals(x.getString("orgrange"))).map(x -> x.getLong("id")).collect(Collectors.toList());
        Map<Long,Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);

        List<BaseRptProcessRequest> saveRptProcessRequestList = new ArrayList<>(16);

        //需要按视图保存
        Map<Long, List<TemplateEntityDto>> viewTemplateEntityDtoListMap = new HashMap<>(16);

        //机构校验,判断下达机构范围数据是否启用或是否存在,提示报错消息用
        Map<Long, List<TemplateEntityDto>> schemeEntityListMap = new HashMap<>(16);


        //模板的参考机构数据
        Map<Long, Set<Long>> memberRefMap = Maps.newLinkedHashMap();

        //机构
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // Each template-organization record becomes one TemplateEntityDto, and the same instance
        // goes into both the per-view map used for saving and the per-scheme map used for
        // validation.
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long templateid = dynamicObject.getLong("template.id");
            Long orgid = dynamicObject.getLong("org.id");
            Long schemeid = dynamicObject.getLong("scheme.id");
            Integer orgrange = dynamicObject.getInt("orgrange");
            // A scheme missing from schemeViewMap yields a null view id, and the check below drops
            // its records.
            Long viewId = schemeViewMap.get(schemeid);

            // A record with an empty template, organization or view id is skipped entirely, so it
            // creates no process and does not count toward the scheme's member validation.
            if (IDUtils.isEmptyLong(templateid)
                    || IDUtils.isEmptyLong(orgid) || IDUtils.isEmptyLong(viewId)) {
                continue;
            }
            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateid, orgid, orgrange);
            templateEntityDto.setDeleteEntity(recordDeleteEntity.get(dynamicObject.getLong("id")));
            List<TemplateEntityDto> templateEntityDtoList = viewTemplateEntityDtoListMap.computeIfAbsent(viewId, t -> new ArrayList<>(16));
            templateEntityDtoList.add(templateEntityDto);

            List<TemplateEntityDto> shcemeEntityList = schemeEntityListMap.computeIfAbsent(schemeid, t -> new ArrayList<>(10));
            shcemeEntityList.add(templateEntityDto);
        }

        // Validation runs per scheme: every record's organization is expanded by its range within
        // the scheme's view, and the scheme must end up with at least one usable member.
        for (Map.Entry<Long,List<TemplateEntityDto>> entry : schemeEntityListMap.entrySet()){
            Long schemeId = entry.getKey();
            List<TemplateEntityDto> shcemeEntityList = entry.getValue();
            //当前方案,所有启用的组织集合
            Set<Member> memberSet = new HashSet<>(16);
            List<String> msgs = new ArrayList<>(shcemeEntityList.size());
            for(TemplateEntityDto templateEntityDto : shcemeEntityList){
                // memberRefMap is keyed by template across all schemes, so a template used by two
                // schemes accumulates the members of both; linked collections keep insertion
                // order.
                Set<Long> memberRefSet = memberRefMap.computeIfAbsent(templateEntityDto.getTemplateId(), f -> Sets.newLinkedHashSet());

                // An empty expansion only records a note, and only when the base member itself
                // exists in the view. The note is reported solely when the whole scheme ends with
                // no members; otherwise it is dropped.
                List<Member> members = MemberHelper.getEntityMemberByView(modelCache, schemeViewMap.get(schemeId), templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                if(members.isEmpty()){
                    Member member = modelCache.getMember("Entity", schemeViewMap.get(schemeId), templateEntityDto.getEntityId());
                    RangeEnum range = RangeEnum.getRangeByVal(templateEntityDto.getEntityRange().intValue());
                    if(member != null){
                        msgs.add(ResManager.loadResFormat("\"%1\"组织\"%2\"没有启用的成员",
                                "ReportSchemeAssignPlugin_39", "epm-eb-formplugin", new Object[]{member.getName(), range.getName()}));
                    }
                }

                // Disabled members are skipped, and when the record has an exclusion set its
                // members are left out. For example, a range expanding to A, B and C with
                // deleteEntity {B} adds A and C.
                for (Member member : members){
                    if(member.isDisable()){
                        continue;
                    }
                    Set<Long> deleteEntity = templateEntityDto.getDeleteEntity();
                    if(CollectionUtils.isNotEmpty(deleteEntity)){
                        if(!deleteEntity.contains(member.getId())){
                            memberSet.add(member);
                            memberRefSet.add(member.getId());
                        }
                        continue;
                    }
                    memberSet.add(member);
                    memberRefSet.add(member.getId());
                }
            }

            // One scheme without usable members aborts the task with a KDBizException. The message
            // joins the per-record notes and this scheme-level message with commas, and execute
            // converts it to a failed status.
            if(CollectionUtils.isEmpty(memberSet)){
                msgs.add(ResManager.loadResFormat("方案%1没有启用的组织成员，不允许下达。", "ReportSchemeAssignPlugin_24","epm-eb-formplugin",
                        new Object[]{schemeDynamicObjectMap.get(schemeId).getDynamicObject("scheme").getString("name")}));
                throw new KDBizException(StringUtils.join(msgs, ','));
            }
        }

        // One save request is built per view, and it can hold records from several schemes that
        // share that view.
        for (Map.Entry<Long, List<TemplateEntityDto>> entry : viewTemplateEntityDtoListMap.entrySet()) {
            Long viewId = entry.getKey();
            List<TemplateEntityDto> value = entry.getValue();

            BaseRptProcessRequest saveRptProcessRequest = new BaseRptProcessRequest(modelId, viewId, yearId, dataTypeId, versionId, value);
            saveRptProcessRequestList.add(saveRptProcessRequest);
        }

        // The config passes template id to enabled member ids, as gathered during validation, to
        // the aggregate save.
        ReportProcessConfig config = new ReportProcessConfig();
        config.setTemplateOrgIds(memberRefMap);

        ReportProcessAggService.getInstance().saveReportProcess(saveRptProcessRequestList,modelId,config);
    }



    /**
     * 查询模板组织分配记录
     */
    private DynamicObjectCollection queryTemplateOrgRecord(Set<Long> schemeIdSet) {
        QFilter qFilter = new QFilter("scheme", "in", schemeIdSet);
        // Only records whose templatetype is "0" or a single space are read.
        qFilter.and(new QFilter("templatetype", "=", "0").or(new QFilter("templatetype", "=", " ")));
        return QueryServiceHelper.query("eb_templateorg", "id,scheme.id,template.id,org.id,orgrange", new QFilter[]{qFilter});
    }

    /**
     * 处理模板排序
     */
    private void copySchemeTemplateSortToAssign(Map<Long, Long> schemeAssignMap) {
        // Keys are scheme ids and values are assignment ids; each pair copies the scheme's
        // template order onto its assignment.
        if (schemeAssignMap == null || schemeAssignMap.size() == 0) {
            return;
        }
        //处理模板排序
        for (Map.Entry<Long, Long> entry : schemeAssignMap.entrySet()) {
            ReportSchemeTemplateSortService.getInstance().copyTemplateSort(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the shared common pool used for the asynchronous rule reassignment in execute.
     */
    public ThreadPool getEpmThreadPools() {
        return EpmThreadPools.CommPools;
    }

    /**
     * An assignment exists when eb_schemeassign has a row for the same scheme, year, version, data
     * type and model. Such schemes go to "oldData" mapped to their assignment id, and the rest go
     * to "newData" with their value from schemeBizmMap. For example, with schemeBizmMap {S1:b1,
     * S2:b2} and an existing row for S1 with id 9, the result is newData {S2:b2} and oldData
     * {S1:9}.
     */
    private Map<String, Map<Long, Long>> filterSaveData(Set<Long> schemeIds, Map<Long, Long> schemeBizmMap, long yearId,
                                                        long versionId, long datatypeId, Long modelId, OrmLocaleValue description,String schemetext) {
        Map<String, Map<Long, Long>> result = new HashMap<>(16);
        //需要新增的数据
        Map<Long, Long> newData = new HashMap<>(16);
        //需要更新的数据
        Map<Long, Long> oldData = new HashMap<>(16);
        // An empty schemeIds skips the lookup and returns the incoming map itself as newData, so
        // every scheme is treated as new.
        if (schemeIds.isEmpty()) {
            result.put("newData", schemeBizmMap);
            result.put("oldData", oldData);
            return result;
        }
        Set<Long> ids = new HashSet<>(16);

        // Only schemes listed in schemeIds are looked up; a key of schemeBizmMap outside that set
        // always lands in newData.
        QFilter qFilter = new QFilter("scheme",  "in", schemeIds);
        qFilter.and("year", "=", yearId);
        qFilter.and("version", "=",  versionId);
        qFilter.and("datatype", "=",  datatypeId);
        qFilter.and("model",  "=",  modelId);

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_schemeassign", "id, scheme, bizrange", qFilter.toArray());
        //已存在的任务分配信息
        Map<Long, Long> schemeAndAssign = new HashMap<>(16);
        Map<Long, Long> schemeAndBiz = new HashMap<>(16);
        // If several rows match one scheme, the last row read wins.
        dynamicObjectCollection.forEach(e -> {
            schemeAndAssign.put(e.getLong("scheme"), e.getLong("id"));
            schemeAndBiz.put(e.getLong("scheme"), e.getLong("bizrange"));
        });
        schemeBizmMap.forEach((k, v) -> {
            if (schemeAndAssign.containsKey(k)) {
                ids.add(schemeAndAssign.get(k));
                oldData.put(k, schemeAndAssign.get(k));
            } else {
                newData.put(k, v);
            }
        });
        // Existing assignments get the new description and scheme text here, before any record is
        // saved.
        if (!ids.isEmpty()) {
            ReportSchemeAssignService.getInstance().updateModifyMsg(ids,description,schemetext);
        }


        result.put("newData", newData);
        result.put("oldData", oldData);
        return result;
    }

    /**
     * Each assignment gets the same variable rows, built from entryEntity. Its existing rows in
     * t_eb_schemevariable are deleted first and then reinserted, so saving twice does not
     * duplicate them.
     */
    private void saveSchemeVarInfo(Map<Long, Long> schemeAssignMap, Long modelId, Long bizModelId, DynamicObjectCollection entryEntity) {
        if (CollectionUtils.isEmpty(schemeAssignMap)) {
            return;
        }

        Map<Long, Map<String, Object>> varIdToValueInfo = getVarIdToValueInfo(entryEntity);

        //schemeId -> varId
        Map<Long, Set<Long>> schemeIdToVarIds = new HashMap<>(schemeAssignMap.size());
        //所有方案使用相同的变量
        for(Map.Entry<Long, Long> entry : schemeAssignMap.entrySet()) {
            // Every scheme shares the same key-set view of varIdToValueInfo, so all schemes get
            // the same variable ids.
            schemeIdToVarIds.put(entry.getKey(), varIdToValueInfo.keySet());
        }

        if (schemeIdToVarIds == null || schemeIdToVarIds.size() == 0) {
            return;
        }

        // The assignment ids are Long values joined into the IN list; the empty-map return above
        // guarantees the list is not empty.
        String delSql = String.format("delete from t_eb_schemevariable where fid in (%s)", StringUtils.join(schemeAssignMap.values().toArray(), ","));
        String insertSql = "insert into t_eb_schemevariable(fid,fentryid,fseq,fdimension,fvariablenumber,fvariable,fvariablejsontext) values(?,?,?,?,?,?,?)";
        DB.execute(BgBaseConstant.epm, delSql);
        // With an empty entryEntity no rows are built, so the delete leaves each assignment with
        // no variables.
        List<Object[]> varObject = packageVarObject(schemeAssignMap, varIdToValueInfo, schemeIdToVarIds);
        if (CollectionUtils.isNotEmpty(varObject)) {
            DB.executeBatch(BgBaseConstant.epm, insertSql, varObject);
        }
        // Member quotes are refreshed after the table rows, from the same scheme-to-variable map.
        addVarQuote(schemeIdToVarIds, varIdToValueInfo, modelId, bizModelId, entryEntity);
    }

    /**
     * Entries are keyed by variable id, so two rows for the same variable collapse and the last
     * one wins. An empty or null collection gives an empty map.
     */
    private Map<Long, Map<String, Object>> getVarIdToValueInfo(DynamicObjectCollection entryEntity) {
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashMap<>(0);
        }

        Map<Long, Map<String, Object>> varIdToVarValueInfo = new HashMap<>(entryEntity.size());
        for (DynamicObject object : entryEntity) {
            Map<String, Object> varValueInfo = new HashMap<>(4);
            varValueInfo.put("dimension", object.getLong("dimension.id"));
            varValueInfo.put("variablenumber", object.getLong("variablenumber.id"));
            varValueInfo.put("variable", object.getString("variable"));
            varValueInfo.put("variablejson", object.getString("variableJson"));

            varIdToVarValueInfo.put(object.getLong("variablenumber.id"), varValueInfo);
        }
        return varIdToVarValueInfo;
    }

    /**
     * Builds one insert row per variable per assignment, with columns matching insertSql:
     * assignment id, new entry id, sequence, dimension, variable id, variable text and JSON.
     */
    private List<Object[]> packageVarObject(Map<Long, Long> schemeAssignMap, Map<Long, Map<String, Object>> varIdToVarValueInfo, Map<Long, Set<Long>> schemeIdToVarIds) {
        List<Object[]> objs = new ArrayList<>(16);
        for (Map.Entry<Long, Long> entry : schemeAssignMap.entrySet()) {
            //入库从1开始
            int seq = 1;
            Set<Long> varIds = schemeIdToVarIds.get(entry.getKey());
            if (CollectionUtils.isEmpty(varIds)) {
                continue;
            }

            // One id is reserved per variable; the index advances only when a row is built, so ids
            // for skipped variables stay unused.
            long[] ids = GlobalIdUtil.genGlobalLongIds(varIds.size());
            int i = 0;

            for (Long varId : varIds) {
                Map<String, Object> varValueInfo = varIdToVarValueInfo.get(varId);
                if (varValueInfo == null) {
                    continue;
                }
                Object[] obj = new Object[7];
                obj[0] = entry.getValue();
                obj[1] = ids[i++];
                obj[2] = seq++;
                obj[3] = varValueInfo.get("dimension");
                obj[4] = varValueInfo.get("variablenumber");
                obj[5] = varValueInfo.get("variable");
                obj[6] = varValueInfo.get("variablejson");

                objs.add(obj);
            }
        }
        return objs;
    }

    private void addVarQuote(Map<Long, Set<Long>> schemeIdToVarIds, Map<Long, Map<String, Object>> varIdToValueInfo, Long modelId,
                             Long bizModelId, DynamicObjectCollection entryEntity) {
        // Without variable entries, all member quotes of these schemes are deleted through
        // MemberQuoteService, and no save follows.
        if (entryEntity == null || entryEntity.isEmpty()) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                    "delete", new Object[]{MemberQuoteResourceEnum.Scheme.getType(), schemeIdToVarIds.keySet()});
            return;
        }
        // With entries present, the quotes are passed to save only; nothing is deleted first.
        List<MemberQuoteDao> quotes = new LinkedList<>();
        for(Map.Entry<Long, Set<Long>> entry : schemeIdToVarIds.entrySet()) {
            Long schemeId = entry.getKey();
            Set<Long> varIds = entry.getValue();
            if (CollectionUtils.isEmpty(varIds)) {
                continue;
            }
            fillSchemeVarQuote(quotes, schemeId, varIds, varIdToValueInfo, modelId, bizModelId);
        }

        if (quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                    "save", new Object[]{quotes});
        }
    }

    /**
     * Adds up to two quotes per variable: one for the variable itself, with zero business model
     * and dimension, and one for the member chosen in its JSON value, with the dimension and
     * business model.
     */
    private void fillSchemeVarQuote(List<MemberQuoteDao> quotes, Long schemeId, Set<Long> varIds, Map<Long, Map<String, Object>> varIdToValueInfo,
                                    Long modelId, Long bizModelId) {
        for (Long varId : varIds) {
            if (IDUtils.isNotNull(varId)) {
                quotes.add(new MemberQuoteDao(modelId, 0L, 0L, varId, MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Scheme, schemeId));
            }

            Map<String, Object> varValueInfo = varIdToValueInfo.get(varId);
            if (varValueInfo == null) {
                continue;
            }
            Long dimId = (Long) varValueInfo.get("dimension");
            String varJson = (String) varValueInfo.get("variablejson");
            if (StringUtils.isNotEmpty(varJson)) {
                // The JSON value must contain an "id" key, because toString is called on it
                // without a null check.
                Map<String, Object> memberInfoMap = SerializationUtils.fromJsonString(varJson, Map.class);
                String memberId = memberInfoMap.get("id").toString();
                if (kd.bos.util.StringUtils.isNotEmpty(memberId)) {
                    quotes.add(new MemberQuoteDao(modelId, bizModelId, dimId, Long.valueOf(memberId), MemberQuoteResourceEnum.Scheme, schemeId));
                }
            }
        }
    }

    /**
     * New assignments get sequence numbers that continue from the model's current maximum; for
     * example, a maximum of 5 and two new schemes give 6 and 7. Existing assignments only have
     * their apply scope refreshed. The result maps scheme to assignment id for both groups.
     */
    private Map<Long, Long> saveRecord(Long yearId, Long versionId, Long datatypeId, Map<String, Map<Long, Long>> map, Map<Long, String> schemeApsMap, Long modelId, OrmLocaleValue description,String schemeText) {
        Map<Long, Long> schemeBizmMap = map.get("newData");
        Map<Long, Long> oldData = map.get("oldData");
        List<TebSchemeAssign> list = new ArrayList<>(schemeBizmMap.size());
        Long userId = UserUtils.getUserId();
        // All new records share one creation time and the same user.
        Date time = TimeServiceHelper.now();
        int seq = ReportSchemeAssignService.getInstance().getMaxSeq(modelId);
        for (Map.Entry<Long, Long> entry : schemeBizmMap.entrySet()) {
            seq++;
            Long key = entry.getKey();
            String applyScope = schemeApsMap.get(key);
            TebSchemeAssign obj = new TebSchemeAssign(key, yearId, datatypeId, versionId, userId, modelId, entry.getValue(), seq, time, applyScope,description,schemeText);
            obj.setCreatedate(time);
            list.add(obj);
        }

        if(!oldData.isEmpty()){
            //已存在的下达记录同步方案的适用范围
            DynamicObject[] ids = BusinessDataServiceHelper.load("eb_schemeassign", "id,scheme,applyscope",
                    new QFilter[]{new QFilter("id","in",oldData.values())});
            if(ids != null && ids.length > 0){
                for(DynamicObject id : ids){
                    // The apply scope is overwritten only when the scheme supplies a non-empty
                    // value, so an empty value keeps the stored scope.
                    String applyscope = schemeApsMap.get(id.getLong("scheme.id"));
                    if(StringUtils.isNotEmpty(applyscope)){
                        id.set("applyscope", applyscope);
                    }
                }
            }
            // All loaded records are saved, whether or not their apply scope changed.
            SaveServiceHelper.save(ids);
        }

        Object[] objects = ReportSchemeAssignService.getInstance().saveAssignRecord(list);

        // Existing pairs are added after the new ones.
        Map<Long, Long> result = createSchemeAssignMap(objects);
        result.putAll(oldData);
        return result;
    }

    /**
     * Reads scheme and id from each saved object; a null or empty array gives an empty map.
     */
    private Map<Long, Long> createSchemeAssignMap(Object[] schemeObjs) {
        Map<Long, Long> schemeAssignMap = new HashMap<>(16);
        if (schemeObjs == null || schemeObjs.length == 0) {
            return schemeAssignMap;
        }

        for (Object object : schemeObjs) {

            DynamicObject dynamicObject = (DynamicObject) object;
            schemeAssignMap.put(dynamicObject.getLong("scheme"), dynamicObject.getLong("id"));
        }
        return schemeAssignMap;
    }

    /**
     * Returns the first kind of problem found, in this order: budget-period variable errors, then
     * version and data type errors with a heading line, then the variable check. A non-empty
     * string means the assignment must not proceed.
     */
    private String checkAssignCondition(Set<Long> schemeIds, long versionId, String versionName, long dataTypeId,
                                        String dataTypeName, Long modelId, DynamicObjectCollection entryEntity) {
        Collection<String> yearValidMsg = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);

        Map<Long, ITemplateModel> templateModelMap = new HashMap<>(16);
        //current variable value,key=dimension_number,value=varInfo-value(varInfo=number!varName)
        Map<String, Map<String, String>> currentVarValues = getCurrentVarValues(entryEntity);

        SqlBuilder sqlBuilder = new SqlBuilder();

        // Only templatetype '0' is read here, grouped so each template and scheme pair appears
        // once.
        sqlBuilder.append("select ftemplateid, fschemeid from t_eb_templateorg where ftemplatetype = '0' and ");
        sqlBuilder.appendIn(" fschemeid ", schemeIds.toArray());
        sqlBuilder.append(" group by ftemplateid, fschemeid");

        Set<Long> templateList = new HashSet<>(16);
        // The DataSet is closed by try-with-resources, even when reading fails.
        try (DataSet ds = DB.queryDataSet("reportSchemeAssignCheck", DBRoute.of("epm"), sqlBuilder)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    templateList.add(row.getLong("ftemplateid"));
                }
            }
        }

        DynamicObjectCollection templateObjList = QueryServiceHelper.query("eb_templateentity", "id,number,name,model.id,dataset.id, varbaseforeb, data",
                new QFilter[]{new QFilter("id", "in", templateList)});
        //判断版本和数据类型是否在参与下发的模板中都有定义维度的页码
        for (DynamicObject templateObj : templateObjList) {
            long templateId = templateObj.getLong("id");
            String templateData = templateObj.getString("data");
            String templateName = templateObj.getString("name");
            boolean isExistVar = "1".equals(templateObj.getString("varbaseforeb"));

            ITemplateModel templateModel = templateModelMap.get(templateId);
            if (templateModel != null) {
                continue;
            }
            // A template whose data cannot be parsed is skipped silently, so it is not checked at
            // all.
            templateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
            if (templateModel == null) {
                continue;
            }
            templateModelMap.put(templateId, templateModel);
            //模板基础信息
            BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
            if (bgTemplate == null) {
                bgTemplate = new BgTemplate();
                templateModel.setTemplateBaseInfo(bgTemplate);
            }
            bgTemplate.setId(templateObj.getLong("id"));
            bgTemplate.setModelID(templateObj.getLong("model.id"));
            bgTemplate.setDatasetID(templateObj.getLong("dataset.id"));
            bgTemplate.setNumber(templateObj.getString("number"));
            bgTemplate.setName(templateObj.getString("name"));

            //校验公式中的期间变量
            Map<String, String> yearVarValues = currentVarValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (yearVarValues != null && yearVarValues.size() > 0 && isExistVar) {
                Map<String, List<String>> templateVarInfo = new HashMap<>(16);
                TemplateVarCommonUtil.getVarDimFromTemplateData(templateModel, templateVarInfo, false);
                List<String> formulaVar = ReportVarUtil.checkYearVarHasFomula(templateVarInfo);
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(formulaVar)) {
                    yearValidMsg.addAll(ReportVarUtil.getNoValiadPeriodVar(modelId, templateName, formulaVar, yearVarValues));
                }
            }

            // Page members of the Version dimension are resolved with the current variable values.
            // An empty result means the template places no limit, while a non-empty result must
            // contain the chosen version.
            Set<IDimensionMember> pageVersionMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(modelId, templateId, templateModel, SysDimensionEnum.Version.getNumber(), currentVarValues);
            if (CollectionUtils.isNotEmpty(pageVersionMemberSet)) {
                Set<Long> memberIdSet = pageVersionMemberSet.stream().map(IBaseEntry::getId).collect(Collectors.toSet());
                if (!memberIdSet.contains(versionId)) {
                    errorMsg.add(ResManager.loadResFormat("版本：%1，不在模板%2范围内。", "ReportSchemeAssignPlugin_12", "epm-eb-formplugin", new Object[]{versionName, templateName}));
                }
            }

            // The same rule as for Version applies to the data type.
            Set<IDimensionMember> pageDataTypeMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(modelId, templateId, templateModel, SysDimensionEnum.DataType.getNumber(), currentVarValues);
            if (CollectionUtils.isNotEmpty(pageDataTypeMemberSet)) {
                Set<Long> memberIdSet = pageDataTypeMemberSet.stream().map(IBaseEntry::getId).collect(Collectors.toSet());
                if (!memberIdSet.contains(dataTypeId)) {
                    errorMsg.add(ResManager.loadResFormat("数据类型：%1，不在模板\"%2\"范围内。", "ReportSchemeAssignPlugin_13", "epm-eb-formplugin", new Object[]{dataTypeName, templateName}));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(yearValidMsg)) {
            // The messages are returned in List.toString form, which is a bracketed,
            // comma-separated list.
            return yearValidMsg.toString();
        }
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            return ResManager.loadKDString("下达数据不在编制表的范围内，请检查编制模板。", "ReportSchemeAssignPlugin_11", "epm-eb-formplugin", new Object[0]) + "\n" + String.join("\n", errorMsg);
        }

        //校验方案中的变量是否在可下达范围内
        return checkVarInfo(schemeIds, modelId, entryEntity);
    }

    /**
     * Builds dimension number to ("variableNumber!variableName" to member number from the JSON).
     * For example, a BudgetPeriod row with variable V1 named Year and JSON {"number":"P1"} gives
     * {BudgetPeriod: {"V1!Year": "P1"}}. Each row's JSON must carry a "number" key.
     */
    private Map<String, Map<String, String>> getCurrentVarValues(DynamicObjectCollection entryEntity) {
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashMap<>(0);
        }

        Map<String, Map<String, String>> returnMap = new HashMap<>(16);

        for (DynamicObject object : entryEntity) {
            String json = object.getString("variablejson");
            String dimNum = object.getString("dimension.number");
            String varNum = object.getString("variablenumber.number");
            String varName = object.getString("variablenumber.name");
            String varInfo = varNum + "!" + varName;

            Map<String, Object> valueMap = SerializationUtils.fromJsonString(json, Map.class);

            // Both branches put the same entry; the first only creates the inner map for a new
            // dimension.
            Map<String, String> varValue = returnMap.get(dimNum);
            if (varValue == null) {
                varValue = new HashMap<>(16);
                varValue.put(varInfo, valueMap.get("number").toString());
                returnMap.put(dimNum, varValue);
            } else {
                varValue.put(varInfo, valueMap.get("number").toString());
            }
        }
        return returnMap;
    }

    /**
     * 校验所有勾选方案的变量是否在模板中
     */
    private String checkVarInfo(Set<Long> schemeIds, Long modelId, DynamicObjectCollection varEntryCollection) {
        List<Long> templateIds = new ArrayList<>(16);
        Set<Long> applyTemplateIds = new HashSet<>(16);
        // The service fills templateIds and applyTemplateIds in place; both are empty until this
        // call.
        ReportSchemeAssignService.getInstance().getSchemeTemplateInfoMap(schemeIds, templateIds, applyTemplateIds);

        return TemplateVarUtil.checkVarInTemplate(ModelUtils.getBizModel(modelId), varEntryCollection, templateIds, applyTemplateIds);
    }

    /**
     * Thin wrapper over the task's progress feedback, called at each stage of execute.
     */
    public void setProgress(int progress) {
         feedbackProgress(progress);
    }

    /**
     * Sends the status map to the caller through the task's custom-data feedback.
     */
    public void setReturnData(Map<String, Object> returnData) {
        feedbackCustomdata(returnData);
    }

}
