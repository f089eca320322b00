package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.FixMergerIntegrationDataHandle;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.IReportDataHandle;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.ReportDataHandleContext;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * 保存数据
     *
     * @param floatRowsList
     * @param partitionDatas
     * @param needUpdateCellTag
     */
    private void doSave(List<FloatRows> floatRowsList, Map<String, List<BGCell>> partitionDatas, Map<MembersKey, Long> needUpdateCellTag) {

        //保存浮动行配置 维度成员组合信息
        this.saveFloatInfo(floatRowsList);

        // Float area info is stored before the cells go to OLAP. Attachment tags are updated
        // after.
        saveToOlap(partitionDatas);

        if (!needUpdateCellTag.isEmpty()) {
            Map<String, String> dimMemberInfoMap = new HashMap<>(16);
            // Rewrites the members key of existing attachment rows so they follow the saved cells.
            String updateDetailSql = "update t_eb_reportattachment set fmodifytime= ?, fmodifierid=?, fmemberskey=? where fid=?";
            List<Object[]> updateParameters = new ArrayList<>(16);
            Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
            List<String> dimNumbers = dimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            Map<String, Integer> dimIndex = AttachmentHelper.getDimIndex(getSpreadManager().getAlldimensionWithMembers());
            List<String> dimensionNums = new ArrayList<>(AttachmentHelper.sortDimNumByPos(dimIndex).keySet());
            for (Map.Entry<MembersKey, Long> membersKeyLongEntry : needUpdateCellTag.entrySet()) {
                MembersKey key = membersKeyLongEntry.getKey();
                for(int i=0; i <dimensionNums.size();i++){
                    String dimNumber = dimensionNums.get(i);
                    // The key is read from slot i+1, so slot 0 of the members key is never used.
                    // Dimension i in position order must line up with key slot i+1, or members get
                    // stored under the wrong dimension.
                    String key1 = (String)key.getKeys()[i+1];
                    dimMemberInfoMap.put(dimNumber,key1);
                }
                // Members are reordered by dataset dimension order and then by key before being
                // serialized.
                Map<String, String> result = AttachmentHelper.sortDimByDataSet(dimMemberInfoMap, dimNumbers);
                result = AttachmentHelper.sortDimNumByKey(result);
                // Parameter order must match the placeholders. The map value is the attachment
                // fid.
                updateParameters.add(new Object[]{TimeServiceHelper.now(), UserUtils.getUserId(), SerializationUtils.toJsonString(result), membersKeyLongEntry.getValue()});
            }
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(updateParameters)) {
                DB.executeBatch(BgBaseConstant.epm, updateDetailSql, updateParameters);
            }
        }

        // Same cache key as the adjust cache read during saveToOlap. Clearing it stops the next
        // save from reusing these adjust entries.
        AdjustRecordCacheHelper.clearCache(getView().getPageId() +"#"+ getProcessId());
    }


    /**
     * 保存电子表格浮动区域信息
     *
     * @param floatRowsList
     */
    private void saveFloatInfo(List<FloatRows> floatRowsList) {
        // Skips only when the list is empty and this is an import. An empty list from a normal
        // save is still stored.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(floatRowsList) && isImportData()) {// 导入数据且无浮动区域信息时不保存
            return;
        }
        Long taskProId = this.getCurrentReportId();
        String pageMembersKey = this.getPageMembersKey();
        QFilter filter = new QFilter("reportid", "=", taskProId);
        filter.and(new QFilter("memberkey", "like",
                pageMembersKey));
        DynamicObject dynamicObject;
        boolean exists = QueryServiceHelper.exists("eb_reportfloatmember", filter.toArray());

        if (exists) {
            dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember",
                    "id,creater,createdate,reportid,modifier,modifydate,floatmemberinfo,memberkey", filter.toArray());
        } else {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportfloatmember");
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modelid", getModelId());
            dynamicObject.set("reportid", taskProId);
        }
        // Duplicates are removed before merging with history, because the merges look rows up by
        // equality.
        this.distinctFloatMember(floatRowsList);

        // 调整和导入功能单独处理
        if ("false".equals(getPageCache().get("isFromItemClickSave"))) {
            // 手动导入功能处理
            this.importHandleHistorySortInfo(floatRowsList);
        } else {
            // 影响全局的操作需要使用历史排序信息
            // 设置了过滤
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(getFilterWithFilterAndCentralized())
                    && reportHasFilter()) {
                // The result replaces the list to be stored. When history exists, the returned
                // list is the merged history, so areas that exist only in the new list are not
                // carried over.
                floatRowsList = this.handleFilterSortInfo(floatRowsList);
            }
        }

        // 更新信息
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("floatmemberinfo", SerializationUtils.serializeToBase64(floatRowsList)); // 更新实体
        dynamicObject.set("memberkey", pageMembersKey);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 这张报表有过滤吗
     * @return
     */
    private boolean reportHasFilter() {
        List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = getFilterWithFilterAndCentralized();
        if (CollectionUtils.isEmpty(filterWithFilterAndCentralized) || filterWithFilterAndCentralized.size() > 1) {
            return true;
        } else {
            // 只有模板过滤时视为没有过滤
            if (filterWithFilterAndCentralized.get(0).size() == 1 && filterWithFilterAndCentralized.get(0).containsKey("templateFilter")) {
                return false;
            }
            return true;
        }
    }

    private void distinctFloatMember(List<FloatRows> floatRowsList) {
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(floatRowsList)) {
            for (FloatRows floatinfo : floatRowsList) {
                List<FloatRows.FloatRow> floatRows = floatinfo.getFloatRows();
                this.distinctOneFloatAreaMember(floatRows);
            }
        }
    }

    /**
     * Removes duplicate rows in place and keeps the last occurrence of each, judged by FloatRow
     * equals and hashCode. Example: [A,B,A,C,B] records indexes 0 and 1, so the result is [A,C,B].
     */
    private void distinctOneFloatAreaMember(List<FloatRows.FloatRow> floatRows) {
        List<Integer> removeIndexList = new ArrayList<>(16);
        Map<FloatRows.FloatRow, Integer> map = new HashMap<>(floatRows.size());
        for (int i = 0; i < floatRows.size(); i++) {
            FloatRows.FloatRow row = floatRows.get(i);
            // 前一个相同的成员,后移
            Integer index = map.get(row);
            if (index != null) {
                removeIndexList.add(index);
            }
            map.put(row, i);
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(removeIndexList)) {
            // Indexes are found out of order, e.g. [A,B,B,A] yields [1,0]. They must be ascending,
            // because each removal shifts later rows left by one and the offset subtracts the
            // count already removed.
            Collections.sort(removeIndexList);
            int offset = 0;
            for (Integer integer : removeIndexList) {
                int removeIndex = integer - offset;
                if (removeIndex >= 0 && removeIndex < floatRows.size()) {
                    floatRows.remove(removeIndex);
                    offset++;
                }
            }
        }
    }


    /**
     * 手动导入处理
     *
     * @param floatRows
     */
    private void importHandleHistorySortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = this.getFloatMemberInfo();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(floatMemberInfo)) {
            return;
        }
        for (FloatRows historyRow : floatMemberInfo) {
            // Areas are paired by FloatRows equality. Only paired areas are merged.
            for (FloatRows floatRow : floatRows) {
                if (historyRow.equals(floatRow)) {
                    List<FloatRows.FloatRow> importFloatRow = floatRow.getFloatRows();
                    List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                    // The LinkedHashMap keeps the stored history order. If a row appears twice,
                    // the later one is kept.
                    LinkedHashMap<FloatRows.FloatRow, FloatRows.FloatRow> histFloatRowMap = historyFloatRow.stream()
                            .collect(Collectors.toMap(k -> k, v -> v, (o1, o2) -> o2, LinkedHashMap::new));
                    // History rows that the import also contains are dropped here, so the import
                    // decides their position.
                    importFloatRow.forEach(histFloatRowMap::remove);
                    if (MapUtils.isNotEmpty(histFloatRowMap)) {
                        // History rows missing from the import are kept and placed before the
                        // imported rows. Example: history [A,B,C] and import [C,D] give [A,B,C,D].
                        importFloatRow.addAll(0, histFloatRowMap.values());
                    }
                }
            }
        }
    }

    /**
     * 过滤成员处理
     *
     * @param floatRows
     */
    private List<FloatRows> handleFilterSortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = this.getFloatMemberInfo();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(floatMemberInfo)) {
            return floatRows;
        }
        for (FloatRows historyRow : floatMemberInfo) {
            for (FloatRows floatRow : floatRows) {
                if (!historyRow.equals(floatRow)) {
                    continue;
                }
                List<FloatRows.FloatRow> filterFloarRow = floatRow.getFloatRows();
                List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                /**
                 *  1. 把过滤的项调整顺序
                 */
                List<FloatRows.FloatRow> changeFloarRow = filterFloarRow.stream().filter(x -> kd.bos.dataentity.utils.StringUtils.isNotEmpty(x.getHisColItemString())).collect(Collectors.toList());
                // hisColItemString is matched against the history row's col items joined with "_".
                // A value of "a_b" renames a history row whose items are ["a","b"]. If two keys
                // are equal, the later row wins.
                Map<String, List<String>> changeMap = changeFloarRow.stream().collect(Collectors.toMap(FloatRows.FloatRow::getHisColItemString, FloatRows.FloatRow::getColItems, (o1, o2) -> o2));
                boolean hasChangeRow = false;
                for (FloatRows.FloatRow row : historyFloatRow) {
                    String key = String.join("_", row.getColItems());
                    if (changeMap.containsKey(key)) {
                        row.setColItems(changeMap.get(key));
                        hasChangeRow = true;
                    }
                }
                if (hasChangeRow) {
                    // 调整顺序后，可能会有重行的元素，需要过滤一下
                    this.distinctOneFloatAreaMember(historyFloatRow);
                }
                /*
                 *     2.   把新添加项以插入方式添加到原有序列中
                 */
                Set<FloatRows.FloatRow> historyFloatSet = new HashSet<>(historyFloatRow);
                int i = -1;
                for (FloatRows.FloatRow addRow : filterFloarRow) {
                    i += 1;

                    if (addRow.getAdd()) {
                        // 新增行插入到其前一个元素之后，前一个元素不在原有序列中时直接添加到末尾
                        // 取 added  - 1 的元素
                        int index = i - 1;
                        FloatRows.FloatRow insertRow;
                        if (index < 0) {// add = true， 但是索引是0
                            insertRow = filterFloarRow.get(0);
                        } else {
                            insertRow = filterFloarRow.get(index);
                        }
                        if (!historyFloatSet.add(addRow)) { // 新添加的元素在任务实体中存在
                            continue;
                        }
                        String key = String.join("_", insertRow.getColItems());
                        int insertIndex = -1;
                        if (historyFloatSet.contains(insertRow)) {
                            insertIndex = findInsertIndex(historyFloatRow, key);
                        }
                        if (insertIndex >= 0) {
                            // The row goes right after its anchor. Example: history [A,B,C] with
                            // anchor B gives [A,B,new,C].
                            historyFloatRow.add(insertIndex + 1, addRow);
                        } else {
                            historyFloatRow.add(addRow);
                        }
                    } else { // 非新增行，原有序列中不存在时添加到末尾
                        if (!historyFloatSet.add(addRow)) {
                            continue;
                        }
                        historyFloatRow.add(addRow);
                    }
                }
            }
        }

        return floatMemberInfo;
    }


    /**
     * Returns the first row whose col items joined with "_" equal the key, or -1 if none does.
     */
    private int findInsertIndex(List<FloatRows.FloatRow> historyRows, String key) {
        for (int i = 0; i < historyRows.size(); i++) {
            FloatRows.FloatRow floatRow = historyRows.get(i);
            if (key.equals(floatRow.getColItems().stream().collect(Collectors.joining("_")))) {
                return i;
            }
        }
        return -1;
    }


    /**
     * 保存到OLAP
     *
     * @param partitionDatas
     */
    protected void saveToOlap(Map<String, List<BGCell>> partitionDatas) {
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        IEbSpreadManager spreadManager = this.getSpreadManager();
        if (templateBaseInfo != null && MapUtils.isNotEmpty(partitionDatas) && spreadManager != null) {
            Long modelId = templateBaseInfo.getModelID();
            Long datasetId = templateBaseInfo.getDatasetID();
            Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));
            Long templateId = templateBaseInfo.getId();
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(
                    "eb_reportprocess",
                    "status",
                    new QFilter[] { new QFilter("id", "=", this.getProcessId()) });
            // Adjust records are written only when the model allows approval adjustment, the
            // process record exists, and its status is incomplete or underway.
            Boolean isAdjust = CommonUtils.approveAdjust(getModelId()) && dy != null &&  Arrays.asList(BgTaskStateEnum.INCOMPLETE.getNumber(),BgTaskStateEnum.UNDERWAY.getNumber()).contains(dy.getString("status"));

            // Partitions with no cells send no request.
            List<SaveRequest> saveRequestList = partitionDatas.entrySet().stream().map((entry) -> {
                String partition = entry.getKey();
                List<BGCell> cells = entry.getValue();
                if (CollectionUtils.isEmpty(cells)) {
                    return null;
                }
                if (this.logCacheEnabled()) {
                    // The same cache key is reused, so only the last partition's cells are kept.
                    getPageCache().put("enableLogCache_saveDatas", Arrays.toString(cells.toArray()));
                }
                Map<String, Long> viewMap = DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), partition);
                return new SaveRequest(modelId,datasetId, cells, viewMap);
            }).filter(Objects::nonNull).collect(Collectors.toList());
            /*
                保存数据到上下文
             */
            this.putInSaveDataContext(templateBaseInfo);

            if (isAdjust) {
                try {
                    List<SaveRequest> adjustSaveRequest = new ArrayList<>(saveRequestList.size());
                    /*
                     若打开的任务状态为未上报，那么在这里把有汇总的指标的mi数据做一下过滤
                     */
                    if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(dy.getString("status"))) {
                        Set<String> metricNumberHasAgg = MetricUtils.getMetricNumberHasAgg(getModelId());
                        if (CollectionUtils.isNotEmpty(metricNumberHasAgg)) {
                            for (SaveRequest saveRequest : saveRequestList) {
                                SaveRequest adjustSave = new SaveRequest();
                                try {
                                    BeanUtils.copyProperties(adjustSave, saveRequest);
                                } catch (Exception e) {
                                    log.error("copyproperties error:", e);
                                }
                                adjustSaveRequest.add(adjustSave);
                                if (CollectionUtils.isNotEmpty(saveRequest.getDatas())) {
                                    List<BGCell> adjustData = new ArrayList<>(16);
                                    for (BGCell data : saveRequest.getDatas()) {
                                        String metricNumber = (String) data.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                                        if (!(metricNumberHasAgg.contains(metricNumber) && data.isMi())) {
                                            adjustData.add(data);
                                        }
                                    }
                                    adjustSave.setDatas(adjustData);
                                }
                            }
                        }
                    }

                    List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() +"#"+ getProcessId());
                    // If nothing was filtered, adjustSaveRequest is empty and the full request
                    // list is used.
                    AdjustRecordHelper.saveAdjustRecords(getTemplateModel(), saveCaches, CollectionUtils.isNotEmpty(adjustSaveRequest) ? adjustSaveRequest : saveRequestList, getProcessId(), isImportData());
                    if(!isImportData()){
                        AdjustRecordHelper.saveAdjusts(saveCaches, getTemplateModel(), getSpreadManager(), getModelCacheHelper(), this);
                    }
                } catch (Exception e) {
                    log.error("saveAdjust-error", e);
                    AdjustRecordCacheHelper.clearCache(getView().getPageId() +"#"+ getProcessId());
                    setModified(false);
                    throw e;
                }
            }
            // Runs after the adjust records, so a failure there leaves OLAP data untouched.
            OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId, spreadManager.getAlldimensionWithMembers()), saveRequestList);
            // A missing process record passes an empty status.
            handleDataSave(saveRequestList, dy != null ? dy.getString("status") : "");
        }
        if (spreadManager != null) {
            // Pending deletions are cleared even when nothing was saved.
            spreadManager.getMultiAreaManager().forEach(area -> area.getToDeleteData().clear());
        }
        BgTemplate bgTemplate = getTemplateBaseInfo();
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存","FixReportProcess_4","epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表%1$s保存成功。","FixReportProcess_5","epm-eb-formplugin");
        // The save log is written even when no data was sent.
        writeLog(bgTemplate == null ? null : bgTemplate.getNumber(), "save", opNameBridge, opDescBridge, new String[]{bgTemplate == null ? "" : bgTemplate.getName()});
        CacheServiceHelper.clearFloatDataByCache();
        try {
            // Notifies the adjust record page only when its page-model entry exists. Errors here
            // are only logged, and the data save stands.
            if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                IFormPlugin parentPlugin = getParentPlugin();
                // 校验页面从那个入口打开的
                String json = null;
                if(parentPlugin instanceof BgTaskExecutePlugin){
                    BgTaskExecutePlugin plugin = (BgTaskExecutePlugin)parentPlugin;
                    json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                }else if(parentPlugin instanceof ReportPreparationListPlugin){
                    ReportPreparationListPlugin plugin = (ReportPreparationListPlugin)parentPlugin;
                    json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                }
                AdjustRecordParam adjustRecordParam = null;
                // If the parent is neither of the two plugins, json is null and a null parameter
                // is sent.
                if (json != null) {
                    Map<String, String> pageJson = (Map) JSONUtils.parse(json, HashMap.class);
                    Map<String,String> rowColMaps = new HashMap<>(16);
                    adjustRecordParam = AdjustRecordHelper.buildAdjParam(this, pageJson.get("pageModel"), "true".equals(pageJson.get("isShowAll")), rowColMaps);
                }

                CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "afterSave", new Object[]{adjustRecordParam});
                sendMsg(getView(), cmd);
            }
        } catch (Exception e) {
            log.error("saveAdjust-error", e);
        }
    }

    /**
     * 数据保存时需要触发的动作
     * @param saveRequestList
     * @param reportStatus
     */
    public void handleDataSave(List<SaveRequest> saveRequestList, String reportStatus) {
        // With no requests, no handler runs.
        if (CollectionUtils.isEmpty(saveRequestList)) {
            return;
        }
        List<IReportDataHandle> handleList = new ArrayList<>(16);

        // 财务与管理口径一致化、合并过程数据交互
        IReportDataHandle mergerIntegrationDataHandle = new FixMergerIntegrationDataHandle();
        handleList.add(mergerIntegrationDataHandle);

        ReportDataHandleContext fixReportDataHandleContext = new ReportDataHandleContext(getSpreadManager(), getTemplateModel());
        fixReportDataHandleContext.setSaveRequestList(saveRequestList);
        fixReportDataHandleContext.setFormView(getView());
        fixReportDataHandleContext.setReportStatus(reportStatus);
        // 数据导入的时候不走之后的逻辑
        if (isImportData()) {
            fixReportDataHandleContext.getParams().put("isDataImport", "true");
            return;
        }
        String entity = null;
        // The entity comes from the first cell of the first non-empty request, so one entity per
        // save is assumed.
        for (SaveRequest saveRequest : saveRequestList) {
            List<BGCell> datas = saveRequest.getDatas();
            if (CollectionUtils.isNotEmpty(datas)) {
                entity = (String) datas.get(0).getMemberMap().get(SysDimensionEnum.Entity.getNumber());
                break;
            }
        }
        /**
         *把拆分合并的下级编码传递下去,用于后面的比对
         */
        Set<DynamicObject> currentEntityOffsetChildren = getCurrentEntityOffsetChildren(entity);
        // Offset child numbers are passed only when there are any.
        if (CollectionUtils.isNotEmpty(currentEntityOffsetChildren)) {
            Set<String> number = currentEntityOffsetChildren.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
            fixReportDataHandleContext.getParams().put("offsetChildren", number);
        }
        for (IReportDataHandle iReportDataHandle : handleList) {
            iReportDataHandle.handleDataFix(fixReportDataHandleContext);
        }
    }


}
