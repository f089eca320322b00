package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener , ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    private final static Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private TemplateUserQueryResult userTemplatePermDetails = null;

    private IModelCacheHelper modelCacheHelper = null;

    // edit model
    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;
    /**
     * Counts entities in the full range under the left-selected entity that are also in the
     * summary table's entity set.
     */
    private Integer getCurrentEntityCount() {
        long leftCurrentEntityId = getLeftCurrentEntityId();
        Set<Long> currentEntityAllRange = getReportPreparationListHelper().parseEntityRangeIdSet(getModelCacheHelper(), getSchemeOrgViewId(), leftCurrentEntityId, kd.epm.eb.common.enums.RangeEnum.ALL.getIndex());
        Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
        int count = 0;
        for (Long aLong : currentEntityAllRange) {
            if (entityIdSet.contains(aLong)) {
                count++;
            }
        }
        return count;
    }

    private void buildLeftTree() {
        // The org tab enables and shows the org commit controls before the tree is built.
        if (StringUtils.equals("orgtab", getCurrentTab())) {
            ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
            ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", true, true, null);
            buildOrgTree();
        } else {
            buildTemplateTree();
        }
    }

    public ReportPreparationListPlugin() {
    }

    /**
     * Lets the plugin run against a given view, model and page cache. Each getter below falls back
     * to the framework's own when its field is null.
     */
    public ReportPreparationListPlugin(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    @Override
    public IPageCache getPageCache() {
        if (pageCache != null) {
            return pageCache;
        }
        return super.getPageCache();
    }

    @Override
    protected IDataModel getModel() {
        if (dataModel != null) {
            return dataModel;
        }
        return super.getModel();
    }

    @Override
    public IFormView getView() {
        if (formView != null) {
            return formView;
        }
        return super.getView();
    }

    /**
     * Returns the processes under the left-selected entity, limited to templates in the summary
     * table.
     */
    public List<ReportProcess> getCurrentEntityAllReportProcessList() {
        Set<Long> templateIds = getReportPreparationListLocal().getTemplateIdSet();
        return getReportPreparationListHelper().getCurrentEntityAllReportProcess(getModelId(), getPeriodId(), getDataTypeId(), getVersionId(), getModelCacheHelper(), getSchemeOrgViewId(), getSchemeId(), getLeftCurrentEntityId(), templateIds);
    }


    /**
     * 初始化 报表流程列表
     *
     * @param startPage         开始页
     * @param pageSize          每页条数
     * @param userSmallCache    是否使用小缓存
     * @return                          返回结果
     */
    public List<Long> initReportProcessList(int startPage, int pageSize, boolean userSmallCache) {
        //真正要显示的报表流程
        List<Long> reportProcessIdByPage = new ArrayList<>(16);

        // 根据过滤的报表流程的数据进行限制
        QFilter qFilter = filterReportProcessListByFilter();

        Long modelId = getModelId();
        //所有的模板实体数据权限
        Map<Long, Set<Map<String, Object>>> templateEntityRangeMap = getTemplateEntityPermHelper()
                .getTemplateEntityRangeMap(getSchemeId());

        // A null permission map for the scheme means there is nothing to list, so an empty list is
        // returned.
        if (templateEntityRangeMap == null) {
            return reportProcessIdByPage;
        }
        Long periodId = getPeriodId();

        Long dataTypeId = getDataTypeId();

        Long versionId = getVersionId();

        if (IDUtils.isEmptyLong(modelId)) {
            return reportProcessIdByPage;
        }


        // Period, data type and version are all required. Any empty id ends the search with an
        // empty list.
        if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) || IDUtils.isEmptyLong(versionId)) {
            return reportProcessIdByPage;
        }

        // 报总表中的实体和模板，必须是报总表中有的
        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();

        Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
        // Only templates and entities present in the summary table can appear, so either set being
        // empty ends the search.
        if (CollectionUtils.isEmpty(templateIdSet) || CollectionUtils.isEmpty(entityIdSet)) {
            return reportProcessIdByPage;
        }

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (modelCacheHelper == null) {
            return reportProcessIdByPage;
        }

        // 获得当前的选项卡
        String currentTab = getCurrentTab();

        Set<Long> filterTemplateIds = new HashSet<>(16);
        // 获得左侧所选的实体树数据
        Set<Long> filterEntityIds = getReportPreparationListLocalSmall().getCurrentLeftEntityIds();

        if ("orgtab".equals(currentTab)) {
            // The cached left-tree entity ids are reused only when userSmallCache is set and they
            // are non-empty. Otherwise they are rebuilt from the tree, including children as the
            // checkbox says, and cached again.
            if (!userSmallCache || CollectionUtils.isEmpty(filterEntityIds)) {
                //防止递归后，子节点没选中
                Boolean orgAllChildChkValue = getOrgAllChildChkValue();
                filterEntityIds = new HashSet<>(getLeftTreeNodeIds(orgAllChildChkValue));
                getReportPreparationListLocalSmall().setCurrentLeftEntityIds(filterEntityIds);
            }

            if (CollectionUtils.isEmpty(filterEntityIds)) {
                return reportProcessIdByPage;
            }
            filterTemplateIds.addAll(templateIdSet);
            // When templateEntityIds is cached, the templates are narrowed to those ids. An empty
            // intersection leaves no template condition in buildQFilter.
            String templateEntityIdStr = (String) getPageCache().get("templateEntityIds");
            if (StringUtils.isNotEmpty(templateEntityIdStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templateEntityIdStr);
                filterTemplateIds = filterTemplateIds.stream().filter(ids::contains).collect(Collectors.toSet());
            }
        } else {
            // On the template tab the selected tree nodes are templates. Entities come from the
            // cached left ids plus every entity in the summary table.
            filterTemplateIds = new HashSet<>(getLeftTreeNodeIds(false));
            if (CollectionUtils.isEmpty(filterTemplateIds)) {
                return reportProcessIdByPage;
            }

            if (CollectionUtils.isEmpty(filterEntityIds)) {
                filterEntityIds = new HashSet<>(16);
            }
            filterEntityIds.addAll(entityIdSet);
        }


        // 点击单据的编辑打开报表流程列表页面时的逻辑
        if (isApproveBill() || isFromRelationGraph()) {
            // 本次请求 总行数
            int totalRowCount = 0;

            // 获得当前过滤后的报表所有的流程，这些报表流程在报总表内部
            List<ReportProcess> reportProcessFromApprove = getReportProcessFromApprove(qFilter);

            // <实体ID，【{流程ID，模板ID}】>
            Map<Long, List<Map<String, Long>>> entityRowMap = new LinkedHashMap<>(16);

            for (ReportProcess reportProcess : reportProcessFromApprove) {
                Long entityId = reportProcess.getEntityId();
                Long templateId = reportProcess.getTemplateId();
                Long reportProcessId = reportProcess.getId();
                // entityRowMap is a LinkedHashMap, so entities keep the order in which their
                // processes first appear.
                if (filterEntityIds.contains(reportProcess.getEntityId()) && filterTemplateIds.contains(templateId)) {
                    List<Map<String, Long>> entityMapList = entityRowMap.computeIfAbsent(entityId, t -> new ArrayList<>(16));
                    Map<String, Long> stringLongMap = new LinkedHashMap<>(16);
                    stringLongMap.put("id", reportProcessId);
                    stringLongMap.put("template", templateId);
                    entityMapList.add(stringLongMap);
                    totalRowCount++;
                }
            }

            // 设置返回的行数
            getReportPreparationListLocalSmall().setTotalRowCount(totalRowCount);
            return getOrgTabReportProcessIdListByPage(startPage, pageSize, filterEntityIds, entityRowMap, templateEntityRangeMap);
        } else {
            // 从数据库查询 报表流程ID 以及 对应的实体和模板
            return getReportProcessIdListByPage(modelId, periodId, versionId, dataTypeId, startPage, pageSize, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap);
        }
    }


    /**
     * 根据条件，查询数据库中 报表流程ID 以及对应的实体ID和模板ID
     *
     * @param modelId               模型ID
     * @param periodId              期间ID
     * @param versionId             版本ID
     * @param dataTypeId            数据类型ID
     * @param filterTemplateIds     过滤的模板
     * @param filterEntityIds       过滤的实体
     * @param qFilter               其他的过滤条件
     * @return                      返回结果
     */
    private List<Long[]> queryReportProcessList(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> filterTemplateIds, Set<Long> filterEntityIds, QFilter qFilter) {
        QFilter filter = buildQFilter(modelId, periodId, versionId, dataTypeId, filterTemplateIds, filterEntityIds, qFilter);

        List<Long[]> ids = new LinkedList<>();

        // Each row becomes {id, entity, template}, ordered by template number.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryReportProcessList",
                "eb_reportprocess",
                "id, entity, template",
                filter.toArray(),
                "template.number asc")) {
            if (dataSet != null) {
                dataSet.forEach(row -> ids.add(new Long[]{row.getLong(0), row.getLong(1), row.getLong(2)}));
            }
        }

        return ids;
    }

    /**
     * 查询符合条件的报表流程数量
     *
     * @param modelId           模型ID
     * @param periodId          期间ID
     * @param versionId         版本ID
     * @param dataTypeId        数据类型ID
     * @param filterTemplateIds 过滤的模板
     * @param filterEntityIds   过滤的实体
     * @param qFilter           其他的过滤条件
     * @return 返回结果
     */
    private int queryReportProcessListCount(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> filterTemplateIds, Set<Long> filterEntityIds, QFilter qFilter) {
        // Built with the same filter as queryReportProcessList, so the total covers exactly the
        // rows that query can return across all entities.
        QFilter filter = buildQFilter(modelId, periodId, versionId, dataTypeId, filterTemplateIds, filterEntityIds, qFilter);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryReportProcessListCount",
                "eb_reportprocess",
                "count(id)",
                filter.toArray(),
                "")) {
            if (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.getInteger(0);
            }
        }

        // No result row yields 0.
        return 0;
    }

    /**
     * 防止 查询报表流程的QFilter 重复代码
     *
     * @param modelId           模型ID
     * @param periodId          期间ID
     * @param versionId         版本ID
     * @param dataTypeId        数据类型ID
     * @param filterTemplateIds 过滤的模板ID
     * @param filterEntityIds   过滤的实体ID
     * @param qFilter           其他过滤
     * @return返回结果
     */
    @NotNull
    private QFilter buildQFilter(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> filterTemplateIds, Set<Long> filterEntityIds, QFilter qFilter) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);
        // An empty or null id set adds no condition, so the query then matches every template. The
        // entity condition below works the same way.
        if (CollectionUtils.isNotEmpty(filterTemplateIds)) {
            // A single id uses "=" instead of "in".
            if (filterTemplateIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterTemplateIds);
                filter.and("template", "=", temp.get(0));
            } else {
                filter.and("template", "in", filterTemplateIds);
            }
        }
        if (CollectionUtils.isNotEmpty(filterEntityIds)) {
            if (filterEntityIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterEntityIds);
                filter.and("entity", "=", temp.get(0));
            } else {
                filter.and("entity", "in", filterEntityIds);
            }
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }
        return filter;
    }

    /**
     *
     * @param entitySortIds 实体id
     * @return  返回
     */
    private List<List<Long>> divideCollectionToPart(List<Long> entitySortIds) {
        int count = 0;
        // 将分批数据放入一个集合，放入另一个集合进行遍历，减少查询次数

        List<List<Long>> partList = new ArrayList<>(16);
        List<Long> part = new ArrayList<>(16);
        partList.add(part);

        if (entitySortIds.size() < 210) {
            part.addAll(entitySortIds);
        } else {
            int partSize = 200;
            for (Long filterEntityId : entitySortIds) {
                if (count < partSize) {
                    part.add(filterEntityId);
                } else {
                    count = 0;
                    part = new ArrayList<>(16);
                    part.add(filterEntityId);
                    partList.add(part);
                }
                count++;
            }
        }
        return partList;
    }

    /**
     * 从数据库查询 报表流程ID 以及 对应的实体和模板
     *
     * @param modelId               模型ID
     * @param periodId              期间ID
     * @param versionId             版本ID
     * @param dataTypeId            数据类型ID
     * @param startPage             开始页
     * @param pageSize              一页显示多少条
     * @param filterEntityIds       过滤的实体ID
     * @param templateEntityRangeMap    模板和实体的数据权限
     * @param isEntityTab       当前的选项卡
     * @return                      返回结果
     */
    private List<Long> queryReportProcessByThreadPool(int startPage, int pageSize, Long modelId,
                                                      Long periodId, Long versionId, Long dataTypeId,
                                                      Set<Long> filterEntityIds,
                                                      Set<Long> filterTemplateIds, QFilter qFilter,
                                                      Map<Long, Set<Map<String, Object>>> templateEntityRangeMap, boolean isEntityTab) {

        List<Long> reportProcessIdByPage = new ArrayList<>(16);

        // Loaded once per plugin instance from the filters of the first call. Later calls reuse it
        // even when their template or entity filters differ.
        if (userTemplatePermDetails == null) {
            userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, filterTemplateIds, filterEntityIds, getSchemeOrgViewId());
        }

        List<List<Long>> partList;
        if (isEntityTab) {
            Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
            // The entity tab lists entities in ascending orgSeqOfDeep order, and
            // divideCollectionToPart keeps that order across batches.
            List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
                int seq = -1;
                Integer orgSeq1 = orgSeqOfDeep.get(o1);
                Integer orgSeq2 = orgSeqOfDeep.get(o2);
                if (orgSeq1 == null || orgSeq2 == null) {
                    return seq;
                }
                seq = orgSeq1 - orgSeq2;
                return seq;
            }).collect(Collectors.toList());
            partList = divideCollectionToPart(entitySortIds);
        } else {
            partList = divideCollectionToPart(new ArrayList<>(filterEntityIds));
        }

        // 不可以添加报表流程的缓存，用JSON，第二次需要快
        String canAddReportProcessMapStr = (String) getPageCache().get("canAddReportProcessMap");
        Map<String, Boolean> canAddReportProcessMap;
        if (StringUtils.isNotEmpty(canAddReportProcessMapStr)) {
            canAddReportProcessMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(canAddReportProcessMapStr, Map.class);
        } else {
            canAddReportProcessMap = new HashMap<>(16);
        }

        int canAddReportProcessMapSize = canAddReportProcessMap.size();

        //  保存查询全部符合条件，进行求余 为了分页
        int rowIndex = 0;

        // 开始的行数
        int startRowIndex = (startPage - 1) * pageSize;

        // 每个模板具有与的实体
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);


        // 查询实体的总条数
        int totalRow = queryReportProcessListCount(modelId, periodId, versionId, dataTypeId, filterTemplateIds, filterEntityIds, qFilter);
        // 设置总行数
        log.info("ReportPreparationList totalRow:" + totalRow);
        getReportPreparationListLocalSmall().setTotalRowCount(totalRow);


        // 根据排序查询，
        List<Long> templateSortIds = ReportSchemeTemplateSortService.getInstance().getTemplateIdsBySort(getCurrentSchemeAssignId(), filterTemplateIds);;


        // No further batches are queried once the page is full.
        for (List<Long> longs : partList) {
            if (reportProcessIdByPage.size() == pageSize) {
                break;
            }
            Set<Long> entityIds = new HashSet<>(longs);
            List<Long[]> dynamicObjects = queryReportProcessList(modelId, periodId, versionId, dataTypeId, filterTemplateIds, entityIds, qFilter);
            rowIndex += dynamicObjects.size();
            // Skips a whole batch when even its raw row count keeps rowIndex below the page start,
            // so its permission checks are never run. This skip counts raw rows, while rows inside
            // a processed batch advance rowIndex only after passing canAddReportProcess.
            if (rowIndex < startRowIndex) {
                continue;
            }
            // Rewinds to the batch start so the loops below count row by row. Example: with
            // startRowIndex 40, a first batch of 30 rows is skipped (rowIndex 30). A second batch
            // of 25 reaches 55, which is not below 40, so rowIndex goes back to 30 and counting
            // resumes inside that batch.
            rowIndex -= dynamicObjects.size();
            if (isEntityTab) {
                Map<Long, List<Map<String, Long>>> entityListMap = new HashMap<>(16);

                for (Long[] ids : dynamicObjects) {
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    List<Map<String, Long>> maps = entityListMap.computeIfAbsent(entity, t-> new ArrayList<>(16));
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("id", id);
                    map.put("template", template);
                    maps.add(map);
                }

                // Rows are emitted entity by entity in the sorted order. Within one entity they
                // keep the query's template.number order.
                for (Long entityId : longs) {
                    if (reportProcessIdByPage.size() == pageSize) {
                        break;
                    }
                    List<Map<String, Long>> maps = entityListMap.get(entityId);
                    if (CollectionUtils.isEmpty(maps)) {
                        continue;
                    }
                    for (Map<String, Long> map : maps) {
                        if (reportProcessIdByPage.size() == pageSize) {
                            break;
                        }
                        long id = map.get("id");
                        long template = map.get("template");

                        // 模板中被排除的实体，清除其缓存的判断结果
                        Set<Map<String, Object>> maps1 = templateEntityRangeMap.get(template);
                        // Entities listed under deleteentity for this template must not reuse a
                        // cached answer, so their key is dropped and computeIfAbsent below
                        // evaluates it again.
                        if(maps1!=null){
                         Set<Object> deleteentity = maps1.stream().map(x -> x.get("deleteentity")).collect(Collectors.toSet());
                            Set<Long> deleteSet = new HashSet<>(16);
                            for (Object o : deleteentity) {
                                if(o instanceof Set) {
                                    deleteSet.addAll((Set<Long>) o);
                                }
                            }
                            if (deleteSet.contains(entityId)) {
                                canAddReportProcessMap.remove(template + "_" + entityId);
                            }
                        }

                        //存在该key不会执行函数获取求值
                        Boolean canAddReportProcess =
                                canAddReportProcessMap.computeIfAbsent(template + "_" + entityId,
                                        f -> getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, template, entityId, getModelCacheHelper(), getSchemeOrgViewId(), entityRangeCache, userTemplatePermDetails));
                        // Only permitted rows advance rowIndex. Those before startRowIndex are
                        // counted but not added to the page.
                        if (canAddReportProcess) {
                            if (rowIndex < startRowIndex) {
                                rowIndex++;
                                continue;
                            }
                            reportProcessIdByPage.add(id);
                            rowIndex++;

                        }
                    }
                }
            } else {
                Map<Long, List<Map<String, Long>>> templateListMap = new HashMap<>(16);

                for (Long[] ids : dynamicObjects) {
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    List<Map<String, Long>> maps = templateListMap.computeIfAbsent(template, t -> new ArrayList<>(16));
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("id", id);
                    map.put("entity", entity);
                    maps.add(map);
                }

                // Only templates returned by the sort service are listed, in its order. Rows of
                // any other template in this batch are not shown.
                for (Long templateId : templateSortIds) {
                    if (reportProcessIdByPage.size() == pageSize) {
                        break;
                    }
                    List<Map<String, Long>> maps = templateListMap.get(templateId);
                    if (CollectionUtils.isEmpty(maps)) {
                        continue;
                    }
                    for (Map<String, Long> map : maps) {
                        if (reportProcessIdByPage.size() == pageSize) {
                            break;
                        }
                        long id = map.get("id");
                        long entityId = map.get("entity");

                        //存在该key不会执行函数获取求值
                        Boolean canAddReportProcess =
                                canAddReportProcessMap.computeIfAbsent(templateId + "_" + entityId,
                                        f -> getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, templateId, entityId, getModelCacheHelper(), getSchemeOrgViewId(), entityRangeCache, userTemplatePermDetails));
                        if (canAddReportProcess) {
                            if (rowIndex < startRowIndex) {
                                rowIndex++;
                                continue;
                            }
                            reportProcessIdByPage.add(id);
                            rowIndex++;
                        }
                    }
                }
            }
        }



        // 将可以添加报表流程到缓存，下次更快
        if (canAddReportProcessMapSize != canAddReportProcessMap.size()) {
            getPageCache().put("canAddReportProcessMap", SerializationUtils.toJsonString(canAddReportProcessMap));
        }
        return reportProcessIdByPage;
    }

    /**
     *
     * @param modelId               modelId
     * @param periodId              periodId
     * @param versionId             versionId
     * @param dataTypeId            dataTypeId
     * @param startPage             当前页
     * @param pageSize              一页条数
     * @param filterEntityIds       实体
     * @param filterTemplateIds     模板
     * @param qFilter               其他过滤
     * @param templateEntityRangeMap    模板和实体的数据权限
     * @return  返回
     */
    private List<Long> getReportProcessIdListByPage(Long modelId, Long periodId, Long versionId, Long dataTypeId, int startPage, int pageSize, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter, Map<Long, Set<Map<String, Object>>> templateEntityRangeMap) {
        // The current tab decides whether rows are grouped by entity (org tab) or by template.
        if ("orgtab".equals(getCurrentTab())) {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap, true);
        } else {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId, dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap, false);
        }
    }


}
