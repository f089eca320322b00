package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.SpreadConfigUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Report plugin for a fixed report process. It opens linked reports from hyperlink cells, caches
 * and merges member filters, and hides filtered rows and columns.
 */
public class FixReportProcess
    extends AbstractReportPlugin
    implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * 超链打开单元格 打开报表
     */
    public void reportHyperLink(Object params) {
        // Without cached template info there is no target template, so the hyperlink is ignored
        // and only logged.
        String templateInfoStr = (String) getPageCache().get("templateInfo");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(templateInfoStr)) {
            log.info("reportHyperLink templateId is null");
            return;
        }
        Map<String, Object> templateInfo = (Map<String, Object>) SerializationUtils.fromJsonString(templateInfoStr, Map.class);
        Long processId = getProcessId();
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess", "entity,version,datatype,period,template",
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(processId))});
        if (dy == null) {
            log.info("current process info null");
            return;
        }
        Object templateId = templateInfo.get("id");
        QFilter qFilter = new QFilter("template", "=", templateId);
        // Finds the process for the linked template that shares the current process's entity,
        // version, data type and period. The linked report opens on the same slice as the one the
        // link was clicked in.
        qFilter.and(new QFilter("entity", "=", dy.getLong("entity.id")))
                .and(new QFilter("version", "=", dy.getLong("version.id")))
                .and(new QFilter("datatype", "=", dy.getLong("datatype.id")))
                .and(new QFilter("period", "=", dy.getLong("period.id")));

        //查询该报表是否已存在

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id,template", new QFilter[]{qFilter});

        if (dynamicObject == null) {
            getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            return;
        }

        // Quotes are grouped by process type. A null or empty map means no task or report
        // references the linked process, so it cannot be opened.
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance()
                .getReportProcessQuote(Long.valueOf(dynamicObject.getLong("id")), this.getModelId());
        if (reportProcessQuoteMap == null || reportProcessQuoteMap.size() == 0) {
            getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            return;
        }

        String entityId = getView().getEntityId();
        //点击导航，需要生成节点，保持当前页面不刷新
        if ("eb_executetask".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
            // Null and empty sets are both rejected here.
            if (!CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
                return;
            }
            IFormPlugin parentPlugin = getParentPlugin();
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                BgTaskExecutePlugin parentPlugin1 = (BgTaskExecutePlugin) parentPlugin;
                ReportProcessQuote next = reportProcessQuotes.iterator().next();
                // Prefers the quote for the task currently selected in the parent. Otherwise it
                // keeps the first element of the set, whose order the set decides.
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x -> x.getReportOrTaskIdLong().equals(IDUtils.toLong(parentPlugin1.getPageCache().get("current_task")))).findFirst();
                if (first.isPresent()) {
                    next = first.get();
                }
                // Node ids carry a level suffix. With source 10, entity 20, task 30, process 40
                // and template 50 the ids are "10_1", "10_20_2", "20_30_3" and "40_50_4". A
                // repeated link therefore yields the same ids.
                TreeNode levelOneNode = new TreeNode("#", next.getSourceId() + "_1", "");

                TreeNode levelTwoNode = new TreeNode(levelOneNode.getId(), next.getSourceId() + "_" + dy.getLong("entity.id") + "_2", "");

                TreeNode levelThreeNode = new TreeNode(levelTwoNode.getId(), dy.getLong("entity.id") + "_" + next.getReportOrTaskIdLong() + "_3", "");

                TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(), next.getReportProcessId() + "_" + templateId + "_4", dynamicObject.getString("template.name"));

                // "pi" and "pia" both carry sourceId2.
                LinkedHashMap<String, String> map = new LinkedHashMap<>(16);
                map.put("rp", dynamicObject.getString("template.templatetype"));
                map.put("ti", templateId + "");
                map.put("pi", next.getSourceId2() + "");
                map.put("ovi", next.getSourceId3() + "");
                map.put("on", dy.getString("entity.number"));
                map.put("pia", next.getSourceId2() + "");
                if (isCentralBill()) {
                    map.put(CentralOptimization.CENTRAL_BILL, String.valueOf(this.getApproveBillId()));
                }
                levelfourNode.setData(map);

                TreeNode cacheLeftRoot = parentPlugin1.getCacheLeftRoot();
                if (cacheLeftRoot != null) {
                    // Each level is looked up before it is added. Repeated hyperlinks reuse
                    // existing nodes instead of attaching duplicates. A missing level is attached
                    // under the node found or created one level up.
                    TreeNode leveOne = cacheLeftRoot.getTreeNode(levelOneNode.getId(), 2);
                    if (leveOne == null) {
                        cacheLeftRoot.addChild(levelOneNode);
                        leveOne = levelOneNode;
                    }
                    TreeNode leveTow = cacheLeftRoot.getTreeNode(levelTwoNode.getId(), 3);
                    if (leveTow == null) {
                        leveOne.addChild(levelTwoNode);
                        leveTow = levelTwoNode;
                    }
                    TreeNode leveThree = cacheLeftRoot.getTreeNode(levelThreeNode.getId(), 4);
                    if (leveThree == null) {
                        leveTow.addChild(levelThreeNode);
                        leveThree = levelThreeNode;
                    }
                    TreeNode leveFour = cacheLeftRoot.getTreeNode(levelfourNode.getId(), 5);
                    if (leveFour == null) {
                        leveThree.addChild(levelfourNode);
                    }
                    // The changed tree is written back so the parent's cached copy keeps the new
                    // nodes.
                    parentPlugin1.cacheLeftRoot(cacheLeftRoot);
                }

                // Marks the linked template as current and records that this process was opened by
                // a hyperlink, both in the parent's cache.
                parentPlugin1.getPageCache().put("current_rpt", templateId + "");
                parentPlugin1.getPageCache().put("openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));

                String linkProcessId = dynamicObject.getString("id");
                // The member info already stored for the linked process is kept under the "Old"
                // key before it is replaced. Skipping this would lose it when the new one is
                // written.
                String oldCellMemberInfo = parentPlugin1.getPageCache().get(linkProcessId + "cellMemberInfo");
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(oldCellMemberInfo)) {
                    parentPlugin1.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                }
                parentPlugin1.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));

                // This branch does nothing when the parent is not a BgTaskExecutePlugin.
                parentPlugin1.openReportPage(next.getSourceId2() + "", -1);
            }
        }

        else if ("bgm_rptpreparation".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
            if (!CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
                return;
            }
            IFormPlugin parentPlugin = getParentPlugin();

            if (parentPlugin instanceof ReportPreparationListPlugin) {

                String linkProcessId = dynamicObject.getString("id");

                ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;

                // Prefers the quote for the parent's current scheme and falls back to the first
                // quote in the set.
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x -> x.getSourceId().equals(plugin.getSchemeId())).findFirst();
                if (first.isPresent()) {
                    plugin.getPageCache().put("HYPERLINK_REPORTPROCESSQUOTE_" + linkProcessId, SerializationUtils.toJsonString(first.get()));
                } else {
                    plugin.getPageCache().put("HYPERLINK_REPORTPROCESSQUOTE_" + linkProcessId, SerializationUtils.toJsonString(reportProcessQuotes.iterator().next()));
                }

                // Link info must be in the parent's cache before the report opens.
                setLinkInfo(linkProcessId, plugin.getPageCache(), "openByHyperLink_" + linkProcessId, linkProcessId);

                RptPluginCommonLogic rptPluginCommonLogic = plugin.getRptPluginCommonLogic();

                rptPluginCommonLogic.batchOpenReports(Collections.singletonList(IDUtils.toLong(linkProcessId)), getCurrentEntityViewId());
            }
        }
        //报表查询和集团工作台当前不需要生成节点
        else if ("eb_reportquery_new".equals(entityId) || "bgm_workbench".equals(entityId)) {
            IFormPlugin parentPlugin = getParentPlugin();
            // Report quotes take precedence. Task quotes are used only when no report quote
            // exists.
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
            String linkProcessId = dynamicObject.getString("id");
            if (CollectionUtils.isEmpty(reportProcessQuotes)) {
                reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
            }
            if (CollectionUtils.isNotEmpty(reportProcessQuotes)) {

                setLinkInfo(linkProcessId, ((AbstractFormPlugin) parentPlugin).getPageCache(), "openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));

                if (parentPlugin instanceof ReportQueryListPagePlugin) {
                    RptPluginCommonLogic.getInstance((ReportQueryListPagePlugin) parentPlugin).batchOpenReports(Collections.singletonList(dynamicObject.getLong("id")), getCurrentEntityViewId());
                } else if (parentPlugin instanceof WorkbenchReportPlugin) {
                    ReportEntryDto reportEntryDto = new ReportEntryDto();
                    // Only the first quote is used. Its process type decides whether task or
                    // scheme ids are filled in.
                    ReportProcessQuote quote = reportProcessQuotes.iterator().next();
                    ProcessTypeEnum processType = quote.getProcessTypeEnum();
                    reportEntryDto.setProcessType(processType);
                    if (processType == ProcessTypeEnum.TASK) {
                        reportEntryDto.setTaskPkgId(quote.getSourceId());
                        reportEntryDto.setTaskId(quote.getReportOrTaskIdLong());
                        reportEntryDto.setTaskProcessId(quote.getSourceId2());
                    } else {
                        reportEntryDto.setSchemeId(quote.getSourceId());
                        reportEntryDto.setAssignSchemeId(quote.getSourceId2());
                    }
                    reportEntryDto.setReportProcessId(dynamicObject.getLong("id"));
                    reportEntryDto.setTemplateId(dy.getLong("template.id"));
                    // 这个按钮只有打开当前节点数据的权限，目的是查看、不改变当前节点，这种情况固定设置成只读权限。
                    // 无论当前节点（上一节点默认单据）权限是什么，切换到当前节点，都只有只读权限
                    String status = BgTaskStateEnum.REPORT_LINK_READONLY.getNumber();
                    reportEntryDto.setTemplateNumber(dy.getString("template.number"));
                    reportEntryDto.setTemplateName(dy.getString("template.name"));
                    reportEntryDto.setTemplateType(dy.getString("template.templatetype"));
                    reportEntryDto.setEntityName(dy.getString("entity.name"));
                    reportEntryDto.setStatus(status);
                    reportEntryDto.setStatusName(BgTaskStateEnum.getNameByNumber(status));
                    reportEntryDto.setPeriodName(dy.getString("period.name"));
                    reportEntryDto.setVersionName(dy.getString("version.name"));
                    reportEntryDto.setDatatypeName(dy.getString("datatype.name"));
                    reportEntryDto.setPeriodId(dy.getLong("period.id"));
                    reportEntryDto.setVersionId(dy.getLong("version.id"));
                    reportEntryDto.setDatatypeId(dy.getLong("datatype.id"));
                    ((WorkbenchReportPlugin) parentPlugin).openHyperLinkReport(reportEntryDto);
                }
            } else {
                getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            }
        }
    }

    /**
     * Stores id2 under id, keeps any earlier member info for the process under the "Old" key, then
     * copies this view's "cellMemberInfo" over it.
     */
    private void setLinkInfo(String linkProcessId, IPageCache pageCache, String id, String id2) {
        pageCache.put(id, id2);
        String oldCellMemberInfo = pageCache.get(linkProcessId + "cellMemberInfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(oldCellMemberInfo)) {
            pageCache.put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
        }
        pageCache.put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));
    }

    //缓存当前模板的筛选条件
    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        // Caches only the map carrying the "templateFilter" key, keyed by the current report id.
        // Nothing is written when the template has no filter dimensions or the list is empty.
        List<String> filterDims = this.getTemplateModel().getFilterDims();
        if (CollectionUtils.isNotEmpty(filterDims) && CollectionUtils.isNotEmpty(filterMemberMap)) {
            Optional<Map<String, List<MemberCondition>>> templateFilter = filterMemberMap.stream().filter(x -> x.containsKey("templateFilter")).findFirst();
            if (templateFilter.isPresent()) {
                this.getPageCache().put(this.getCurrentReportId() + "filterMemberCache",
                        ObjectSerialUtil.toByteSerialized(templateFilter.get()));
            }
        }
    }

    //单据过滤和集中填报过滤一起
    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        // A null or empty central filter is replaced by a new list so the template filters can
        // still be appended.
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        CommonServiceHelper.handleLog(log, "centralizedFilter", JSONUtils.toString(centralizedFilter));
        if (CollectionUtils.isEmpty(centralizedFilter)) {
            centralizedFilter = new ArrayList<>(16);
        }
        centralizedFilter.addAll(getFilterMemberMap());
        return centralizedFilter;
    }

    /**
     * 从缓存读取模板筛选条件，移除不属于模板筛选维度的条目
     */
    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        // The cache may hold a single HashMap, as written by setFilterMemberMap, or a list of
        // maps. Both shapes are handled below.
        String filterMemberCacheStr = (String) this.getPageCache().get(this.getCurrentReportId() + "filterMemberCache");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(filterMemberCacheStr)) {
            return new ArrayList<>(16);
        }
        //模板的筛选维度
        List<String> filterDims = this.getTemplateModel().getFilterDims();
        // With no filter dimensions on the template, cached conditions are ignored and an empty
        // list is returned.
        if (CollectionUtils.isEmpty(filterDims)) {
            return new ArrayList<>(16);
        }
        Object result = ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);

        boolean floatReportNeedFilterCurrentEntity = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();

        //判断返回的是不是list
        if (result instanceof HashMap) {
            Map<String, List<MemberCondition>> map = (Map<String, List<MemberCondition>>) result;
            List<String> needRemove = new ArrayList<>(16);
            for (String s : map.keySet()) {
                // A key is kept if it is "templateFilter" or one of the template's filter
                // dimensions. The default entity key is also kept unless the float-report config
                // asks to filter the current entity. All other keys are removed.
                if (!s.equals("templateFilter") &&
                        ((!s.equals(SysDimensionEnum.Entity.getNumber() + "$default")) || floatReportNeedFilterCurrentEntity) &&
                        !filterDims.contains(s)) {
                    // Keys are collected first and removed afterwards. Removing them while
                    // iterating the key set would throw a ConcurrentModificationException.
                    needRemove.add(s);
                }
            }
            if (CollectionUtils.isNotEmpty(needRemove)) {
                for (String s : needRemove) {
                    map.remove(s);
                }
            }
            return Collections.singletonList(map);
        } else {
            List<Map<String, List<MemberCondition>>> list = (List<Map<String, List<MemberCondition>>>) result;
            for (Map<String, List<MemberCondition>> map : list) {
                List<String> needRemove = new ArrayList<>(16);
                for (String s : map.keySet()) {
                    if (!s.equals("templateFilter") &&
                            ((!s.equals(SysDimensionEnum.Entity.getNumber() + "$default")) || floatReportNeedFilterCurrentEntity) &&
                            !filterDims.contains(s)) {
                        needRemove.add(s);
                    }
                }
                if (CollectionUtils.isNotEmpty(needRemove)) {
                    for (String s : needRemove) {
                        map.remove(s);
                    }
                }
            }
            return list;
        }
    }

    /*
     * 处理过滤轴隐藏
     */
    @Override
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        // An empty filter clears the stored hidden rows and columns so stale ones are not
        // reapplied.
        if (CollectionUtils.isEmpty(filterMemberList)) {
            getPageCache().remove("hiddenRowAndColInfo");
            return;
        }
        Long modelId = getModelId();
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());

        MemberPropCache memberPropCache = getModelPropCache(modelId);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        //处理筛选的维度
        ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper, filterMemberNumberList
                , bizModel, getCurrentEntityNumber(), getSpreadManager());
        //如果筛选条件为空，不处理
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }
        // A single area uses "col". With several areas, the overlap check decides how rows and
        // columns are handled.
        String areaOverLap = "col";
        if (getTemplateModel().getAreaRanges().size() > 1) {
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        }
        // Sets remove duplicate indexes when several areas hide the same row or column.
        Set<Integer> rowHidden = new HashSet<>(16);
        Set<Integer> colHidden = new HashSet<>(16);
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            ReportDimFilterUtils.handleFixReportProcessFilterHidden(multiAreaManager,
                    filterMemberNumberList,
                    areaOverLap,
                    getSpreadManager().getDimemsionViews(),
                    0, rowHidden, colHidden);
        }

        if (CollectionUtils.isNotEmpty(rowHidden)) {
            getspreadContainer().setRowsVisible(new ArrayList<>(rowHidden), false);
        }
        if (CollectionUtils.isNotEmpty(colHidden)) {
            getspreadContainer().setColumnsVisible(new ArrayList<>(colHidden), false);
        }

        //最后将需要隐藏的行列放入缓存中，用于保存后再次展示
        Map<String, Set<Integer>> map = new HashMap<>(16);
        map.put("row", rowHidden);
        map.put("col", colHidden);
        getPageCache().put("hiddenRowAndColInfo", SerializationUtils.toJsonString(map));

    }

    /**
     * 获取集中填报单据的成员过滤
     *
     * @return List<Map < String, List < MemberCondition>>>
     */
    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        return ApproveUtils.getInstance().getCentralDimRange(this.getApproveBillInfo());
    }

    protected String getReportProcessId4ApproveLock() {
        return ReportHelper.getReportProcessId4ApproveLock(getPageCache(), this.getApproveBillId(), this.getSpreadManager());
    }

    private Boolean isUserStyle = null;

    private boolean getUserStyleFromSysParam(Long modelId) {
        // Computed once per plugin instance. Later calls return the first result even when given a
        // different modelId.
        if (isUserStyle == null) {
            isUserStyle = "1".equals(CommonUtils.getReportColorType(modelId));
        }
        return isUserStyle;
    }


    protected void refreshOlapData(final OlapQuerySync olapQuerySync, final List<Map<String, Set<CellDimMember>>> allDimMems) {
        // The same counter is passed to the query and the refresh.
        Counter counter = new Counter();
        Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);
        // With log cache enabled, the query input and output are also kept in the page cache as
        // JSON.
        if (logCacheEnabled()) {
            getPageCache().put("enableLogCache_queryDataInput", SerializationUtils.toJsonString(allDimMems));
            getPageCache().put("enableLogCache_queryDataOutput", SerializationUtils.toJsonString(datas));
        }
        olapQuerySync.refreshFixCellData(datas, counter);
    }


}
