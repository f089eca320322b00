/*
 * Opens a workbench report instance in a tab and keeps the form's page cache in step with what the
 * embedded report plugin shows. loadReport holds a rate limiter while it does its work. It
 * refreshes the cached report list and rebuilds the instance's process quote, then loads and
 * parses the template and writes the instance's base keys into the page cache. Next it builds
 * entity and account filters, default dimension members and filter conditions, and pushes them
 * into the report plugin before calling afterCreateNewData. Most other methods read the keys that
 * loadReport cached, such as "current_report_id", "current_rpt", "isreadonly" and
 * "CURRENT_ORG_VIEW", so they only give meaningful results after a report has been loaded. The
 * filter and variable builders turn F7 selections into MemberCondition lists, persist them per
 * report id, and rerun the plugin's data setup.
 */
package kd.epm.eb.formplugin.workbench.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.workbench.WorkbenchEditDataService;
import kd.epm.eb.business.workbench.WorkbenchListDataService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no state of its own besides the plugin reference; every view, page-cache, model-id and
 * report-plugin access goes through formPlugin.
 */
public class WorkbenchReportProcessHelper {

    private static final Log log = LogFactory.getLog(WorkbenchReportProcessHelper.class);

    /**
     * Source of the view, the page cache, the model id and the report plugin. Accessors
     * dereference it without a null check, so it must be set before any other method is called.
     */
    private WorkbenchReportPlugin formPlugin = null;

    public WorkbenchReportProcessHelper(WorkbenchReportPlugin plugin){
        this.formPlugin =plugin;
    }

    public WorkbenchReportPlugin getFormPlugin() {
        return formPlugin;
    }

    public void setFormPlugin(WorkbenchReportPlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    /**
     * Returns null and logs an error when the tab is null, the list is empty, the tab's
     * "reportProcess" user object is not a ReportProcess, or the template has no parsable data.
     * Throws KDBizException when the template record is missing, no process quote can be found, or
     * a dynamic template lacks partitions.
     */
    public ReportProcess loadReport(TabInfo tabInfo, List<ReportEntryDto> reportProcessCache) {
        if(tabInfo == null || CollectionUtils.isEmpty(reportProcessCache)){
            log.error("tabInfo  is null :{} , or reportProcessCache  is null :{}", tabInfo == null, CollectionUtils.isEmpty(reportProcessCache));
            return null;
        }

        Object reportProcessObj = tabInfo.getUserObject("reportProcess");
        if (!(reportProcessObj instanceof ReportProcess)) {
            log.error("class is not Reportprocess");
            return null;
        }

        //打开报表限流
        LimiterLock limiter = null;
        // The limiter is released in finally, so a thrown KDBizException still frees the
        // report-open slot.
        try {
            limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);

            ReportProcess reportProcess = (ReportProcess)reportProcessObj;
            //更新报表实例状态
            reportProcessCache = updateReportProcessInfo(reportProcess.getId());
            // The tab's org view id is used only to build the process quote; it is overwritten
            // below with the quote's sourceId3.
            Long orgViewId = IDUtils.toLong(tabInfo.getUserObject("orgViewId"));

            Pair<ITemplateModel, String> templateModelPair =
                getTemplateAndCheckReportQuote(reportProcessCache, reportProcess, orgViewId);
            // Null here means the template's "data" field is empty or could not be parsed into a
            // model.
            if(templateModelPair == null) {
                log.error("templateModel1 is null");
                return null;
            }
            ITemplateModel templateModel = templateModelPair.getLeft();
            BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();

            ReportProcessQuote processQuote = reportProcess.getProcessQuote();
            String processType = processQuote.getProcessTypeEnum().getNumber();
            Long processId = processQuote.getSourceId2();
            orgViewId = processQuote.getSourceId3();

            //缓存报表基础信息
            cacheReportBaseInfo(reportProcess, orgViewId, templateModelPair, templateModel, templateBaseInfo, processId, processType);
            //清除一些关联缓存
            removeRelationCache();

            //检查模板是否包含行列分区
            checkTemplateHasRowAndCol(templateModel, templateBaseInfo);

            //缓存Report+TaskPojo
            cacheReportOrTaskPojo(reportProcess, templateBaseInfo, processQuote);

            // 获取科目数据集范围，实体范围
            Map<String, QFilter> extraFilters = getAccountAndEntityFilter(templateModel, templateBaseInfo);

            //获取过滤维度的默认值
            Map<String, Long> defaultMember = getDefaultMumber(reportProcess);

            // 获取report插件并设置打开上下文
            AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
            reportProcessPlugin.setProcessType(processType);
            reportProcessPlugin.setProcessId(reportProcess.getId());
            reportProcessPlugin.setTemplateId(templateBaseInfo.getId());
            reportProcessPlugin.setTaskProcessId(processId);
            reportProcessPlugin.setExtraQfilter(extraFilters);
            reportProcessPlugin.setDefaultDimMember(defaultMember);


            reportProcessPlugin.setCurrentEntityViewId(String.valueOf(orgViewId));
            reportProcessPlugin.setCurrentEntityNumber(reportProcess.getEntityNumber());
            reportProcessPlugin.setTemplateModel(null);
            //过滤context
            String filterMemberStr = getPageCache().get(reportProcess.getId() + "filterMemberCache");
            Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr, reportProcessPlugin.getModelCacheHelper(), reportProcess.getEntityNumber(), templateModel, getPageCache(),reportProcess.getId(),orgViewId);
            Map<String, String> filterContextMap = new HashMap<>(16);

            //获取填报单元里的数值，并解析
            resolveHyperLink(reportProcess, templateModel, defaultMember, filterContextMap,filterMember);

            getPageCache().put(("defaultMember" + reportProcess.getId()), ObjectSerialUtil.toByteSerialized(defaultMember));

            reportProcessPlugin.setFilterMemberMap(Collections.singletonList(filterMember));

            // Runs after every setter above, so the plugin builds its data from the complete
            // context.
            reportProcessPlugin.afterCreateNewData(null);

            //处理过滤条件的是否能看和展开折叠设置
            reportProcessPlugin.handleFilterHidden(getFilterWithFilterAndCentralized());

            // Shows the cell-derived selections in the filter controls. "filterToDimCache" maps
            // control key to dimension number. Only the first control mapped to a dimension is
            // set; dimensions without a control are skipped. Example: with {"filter1":"Account"}
            // and a context entry for Account, filter1 receives that entry's text.
            if (filterContextMap.size() > 0) {
                String filterToDimMapStr = getPageCache().get("filterToDimCache");
                Map<String, String> filterToDimMap = StringUtils.isNotEmpty(filterToDimMapStr) ? (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr) : new HashMap<>(16);
                for (Map.Entry<String, String> entry : filterContextMap.entrySet()) {
                    Optional<Map.Entry<String, String>> firstFilter = filterToDimMap.entrySet().stream().filter(x -> x.getValue().equals(entry.getKey())).findFirst();
                    if (firstFilter.isPresent()) {
                        this.getView().getModel().setValue(firstFilter.get().getKey(), entry.getValue());
                    }
                }
            }
            return reportProcess;
        } finally {
            LimiterLock.release(limiter);
        }
    }

    /**
     * Only REPORT and TASK instances cache a pojo. The report variant also carries the scheme,
     * version and data type ids, while the task variant carries only model, business model, period
     * and title; any other type caches nothing.
     */
    private void cacheReportOrTaskPojo(ReportProcess reportProcess, BgTemplate templateBaseInfo,
        ReportProcessQuote processQuote) {
        if (ProcessTypeEnum.REPORT == processQuote.getProcessTypeEnum()) {
            ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
            reportOrTaskPojo.setModelIdLong(getModelId());
            reportOrTaskPojo.setBusinessModelIdLong(templateBaseInfo.getBizModel());
            reportOrTaskPojo.setReportProcessIdLong(reportProcess.getId());
            reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
            reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.name());
            reportOrTaskPojo.setRptSchemaIdLong(processQuote.getSourceId());
            reportOrTaskPojo.setBudgetPeriodIdLong(reportProcess.getPeriodId());
            reportOrTaskPojo.setVersionIdLong(reportProcess.getVersionId());
            reportOrTaskPojo.setDataTypeIdLong(reportProcess.getDataTypeId());
            reportOrTaskPojo.setEnableMatchReportBoolean(true);
            CacheUtils.put(getPageCache(), reportOrTaskPojo);
        } else if (ProcessTypeEnum.TASK == processQuote.getProcessTypeEnum()) {
            ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
            reportOrTaskPojo.setModelIdLong(getModelId());
            reportOrTaskPojo.setBusinessModelIdLong(templateBaseInfo.getBizModel());
            reportOrTaskPojo.setReportProcessIdLong(reportProcess.getId());
            reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
            reportOrTaskPojo.setBudgetPeriodIdLong(reportProcess.getPeriodId());
            reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
            reportOrTaskPojo.setEnableMatchReportBoolean(true);
            CacheUtils.put(getPageCache(), reportOrTaskPojo);
        }
    }

    //获取填报单元里的数值，并解析
    public void resolveHyperLink(ReportProcess reportProcess, ITemplateModel templateModel,
        Map<String, Long> defaultMember, Map<String, String> filterContextMap,
        Map<String, List<MemberCondition>> filterMember) {
        // Only acts when the page cache holds cell member info for this report and that info
        // differs from the value under "cellMemberInfoOld". Each filter dimension either gets the
        // clicked cell's member as a single ALL-range condition or has its entry removed.
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        ReportProcessQuote processQuote = reportProcess.getProcessQuote();
        String processType = processQuote.getProcessTypeEnum().getNumber();
        Long processId = processQuote.getSourceId2();
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        String cellMemberInfoStr = getPageCache().get(reportProcess.getId() + "cellMemberInfo");
        if (StringUtils.isNotEmpty(cellMemberInfoStr)) {
            Map<String, String>
                cellMember = (Map<String, String>)SerializationUtils.fromJsonString(cellMemberInfoStr, Map.class);
            String oldCellMemberInfo = getPageCache().get(reportProcess.getId() + "cellMemberInfoOld");
            boolean isNewCell = !cellMemberInfoStr.equals(oldCellMemberInfo);

            AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
            reportProcessPlugin.setCellMember(cellMember);
            // Model managers skip the per-member data permission check further down.
            boolean modelManager = ModelServiceHelper.isModelManager(reportProcess.getModelId());
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            // 如果有选中单元,则取单元值,否则取page值
            if (CollectionUtils.isNotEmpty(templateModel.getFilterDims()) && isNewCell) {
                int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();
                IEbSpreadManager spreadManager = null;
                // Template type 1 uses the dynamic spread manager; every other type uses the fixed
                // one. The manager is needed only to supply dimension views and allowed filter
                // ids.
                if (templatetype == 1) {
                    spreadManager = getDynamicSpreadManager(templateModel, processType, processId, reportProcess);
                } else {
                    spreadManager = getFixSpreadManager(templateModel, processType, processId);
                }
                for (String filterDim : templateModel.getFilterDims()) {
                    // 双击单元格后，额外判断单元格成员是否在设置的范围内
                    Long viewId = 0L;
                    if(spreadManager.getDimemsionViews() != null){
                        viewId = spreadManager.getDimemsionViews().get(filterDim);
                    }
                    if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
                        viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
                    }
                    Set<Long> filterId = ReportDimFilterUtils.getFilterId(viewId, filterDim,
                        defaultMember, templateModel, spreadManager, reportProcessPlugin.getTaskProcessId(), reportProcessPlugin.getProcessType());
                    // Collects the template's view ids for the dimension and its suffixed
                    // variants. For "Account", the keys "Account" and "Account_2" match but
                    // "AccountX" does not.
                    Set<Long> viewIds = new HashSet<>(16);
                    for (Map.Entry<String, Long> stringLongEntry : dimensionViews.entrySet()) {
                        if (!(stringLongEntry.getKey().equals(filterDim) || stringLongEntry.getKey().startsWith(filterDim + "_"))) {
                            continue;
                        }
                        viewIds.add(stringLongEntry.getValue());
                    }

                        // The member number from the cell is looked up view by view until one view
                        // resolves it. With no views the lookup is made without a view id.
                        Member member = null;
                        if (CollectionUtils.isNotEmpty(viewIds)) {
                        for (Long id : viewIds) {
                            member = orCreate.getMember(filterDim, id, cellMember.get(filterDim));
                            if (member != null) {
                                    break;
                                }
                            }
                        } else {
                            member = orCreate.getMember(filterDim, null, cellMember.get(filterDim));
                        }

                    // A cell member that cannot be resolved, or that lies outside the allowed
                    // filter ids, drops this dimension's filter entry instead of applying the cell
                    // value.
                    if (member == null || (CollectionUtils.isEmpty(filterId) || !filterId.contains(member.getId()))) {
                        filterMember.remove(filterDim);
                        continue;
                    }
                        // Non-managers also need read permission on the member, checked by number
                        // against the union of readable members over the collected views.
                        if (!modelManager && DimMembPermUtil.needCheckDataPerm(filterDim, getModelId())) {
                            Set<String> permMembs = getHasPermData(templateBaseInfo, filterDim, viewId, viewIds);
                            if (CollectionUtils.isEmpty(permMembs) || !permMembs.contains(cellMember.get(filterDim))) {
                                filterMember.remove(filterDim);
                                continue;
                            }
                        }
                    // An explicit entity condition replaces the "$default" entity placeholder,
                    // matching how buildFilterMemShowname keeps the two keys exclusive.
                    if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
                        filterMember.remove(filterDim + "$default");
                        viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
                    }
                        // The cell member becomes a single condition with the ALL range and no
                        // property flag. The display text is the member name followed by the ALL
                        // range name.
                        MemberCondition memberCondition =
                            new MemberCondition(member.getNumber(), member.getName(), "",
                                RangeEnum.ALL.getIndex() + "");
                    memberCondition.setId(member.getId() + "");
                    memberCondition.setProp(Boolean.FALSE);
                    memberCondition.setViewId(viewId + "");
                        List<MemberCondition> temList = new ArrayList<>(16);
                        temList.add(memberCondition);
                        filterMember.put(filterDim, temList);
                        filterContextMap.put(filterDim, member.getName() + RangeEnum.ALL.getName());

                }
            }
        }
    }

    /**
     * Unions the readable member numbers over every given view id. When the set is empty it falls
     * back to the single viewId. Views that return nothing add nothing, so the result may be empty
     * but is never null.
     */
    public Set<String> getHasPermData(BgTemplate templateBaseInfo, String filterDim, Long viewId, Set<Long> viewIds) {
        Set<String> permMembs = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(viewIds)) {
            for (Long id : viewIds) {
                Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim,
                    getModelId(), templateBaseInfo.getBizModel(), id, DimMembPermType.READ, true);
                if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                    permMembs.addAll(permMembNumbers);
                }
            }
        } else {
            Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim,
                getModelId(), templateBaseInfo.getBizModel(), viewId, DimMembPermType.READ, true);
            if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                permMembs.addAll(permMembNumbers);
            }
        }
        return permMembs;
    }

    @NotNull
    private IEbSpreadManager getFixSpreadManager(ITemplateModel templateModel, String processType, Long processId) {
        IEbSpreadManager spreadManager = new FixSpreadManager();
        spreadManager.setProcessId(processId);
        spreadManager.setVarFlagStr("1");
        spreadManager.setProcessType(processType);
        spreadManager.initModelObj(templateModel);
        spreadManager.buildReportManager(templateModel);
        return spreadManager;
    }

    @NotNull
    private IEbSpreadManager getDynamicSpreadManager(ITemplateModel templateModel, String processType, Long processId, ReportProcess reportProcess) {
        IEbSpreadManager spreadManager = EbSpreadManagerHelper.getSpreadManager(templateModel, templateModel.getTemplateBaseInfo().getBizModel(), reportProcess.getPeriodId());
        spreadManager.setProcessId(processId);
        spreadManager.setVarFlagStr("1");
        spreadManager.setProcessType(processType);
        spreadManager.initModelObj(templateModel);
        IEBook ieBook = new EBook(new String[]{"Sheet1"});
        spreadManager.setEbook(ieBook);
        spreadManager.buildReportManager(templateModel);
        return spreadManager;
    }

    @NotNull
    public Map<String, QFilter> getAccountAndEntityFilter(ITemplateModel templateModel, BgTemplate templateBaseInfo) {
        // 数据集范围
        Set<String> pageDims = templateModel.getPagemembentry().stream().map(e -> e.getDimension().getNumber())
            .collect(Collectors.toSet());
        Map<String, QFilter> extraFilters = new HashMap<>(16);
        if (pageDims.contains(SysDimensionEnum.Entity.getNumber())) {
            extraFilters.put(SysDimensionEnum.Entity.getNumber(), formPlugin.setEntityFilter());
        }
        if (pageDims.contains(SysDimensionEnum.Account.getNumber())) {
            extraFilters.put(SysDimensionEnum.Account.getNumber(),
                new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));
        }
        return extraFilters;
    }

    //获取过滤维度的默认值
    public Map<String, Long> getDefaultMumber(ReportProcess reportProcess) {
        // Default members come from the show parameter's "defalutValue" JSON when present,
        // otherwise from the user's cached F7 choices.
        Map<String, Long> defaultDimMember = null;
        String defDimMemberStr = (String)getView().getFormShowParameter().getCustomParam("defalutValue");
        if (StringUtils.isNotEmpty(defDimMemberStr)) {
            defaultDimMember = (Map<String, Long>)SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
        }
        if (defaultDimMember == null) {
            //判断该报表是否是首次打开
            boolean isFirstOpen = !BgTaskExecuteHelper.getLoadedReportIdsFromCache(getView()).contains(reportProcess.getId() + "");
            if (isFirstOpen) {
                BgTaskExecuteHelper.addLoadedReportIdToCache(getView(), reportProcess.getId() + "");
            }
            defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), true, isFirstOpen && CommonUtils.lastSelectPageMem(getModelId()));
            log.info("get defaultDimMember by userselect:{}", JSONUtils.toString(defaultDimMember));
        }
        // A cached entity selection overrides any entity value from the sources above.
        String orgId = BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber());
        if (StringUtils.isNotEmpty(orgId)) {
            defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), Long.valueOf(orgId));
        }
        // DataType, Version and BudgetPeriod are filled from the report instance only when they
        // are absent, so explicit defaults are kept. Example: {Version: 5} keeps 5 and gains the
        // instance's data type and period.
        if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
            defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), reportProcess.getDataTypeId());
        }
        if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
            defaultDimMember.put(SysDimensionEnum.Version.getNumber(), reportProcess.getVersionId());
        }
        if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), reportProcess.getPeriodId());
        }
        return defaultDimMember;
    }

    /**
     * Only dynamic templates (type 1) are checked. A missing partition setting or an empty row or
     * column partition list blocks opening; fixed templates pass unchecked.
     */
    public void checkTemplateHasRowAndCol(ITemplateModel templateModel, BgTemplate templateBaseInfo) {
        if (templateBaseInfo.getTemplatetype() == 1 && (templateModel.getPartitionSetting() == null
            || templateModel.getPartitionSetting().getColPartition().size() == 0
            || templateModel.getPartitionSetting().getRowPartition().size() == 0)) {
            throw new KDBizException(ResManager.loadKDString("报表无法打开，模板未设置行或列分区。", "BgTaskExecutePlugin_3",
                "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Writes all keys in one batch. "TemplateModel" holds the raw template JSON; "current_rpt",
     * "current_report_id", "isreadonly", "rptreadonly" and "CURRENT_ORG_VIEW" are read later by
     * the getters, the read-only checks and the post-save status update.
     */
    public void cacheReportBaseInfo(ReportProcess reportProcess, Long orgViewId,
        Pair<ITemplateModel, String> templateModelPair, ITemplateModel templateModel, BgTemplate templateBaseInfo,
        Long processId, String processType) {
        Map<String, String> cacheMap = new HashMap<>(16);
        cacheMap.put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        cacheMap.put("isreadonly", templateBaseInfo.getIsReadOnly());
        cacheMap.put("TemplateModel", templateModelPair.getRight());
        cacheMap.put("varbaseforeb", templateBaseInfo.getVarBase());
        cacheMap.put("current_org", String.valueOf(reportProcess.getEntityId()));
        cacheMap.put("CURRENT_ORG_VIEW", String.valueOf(orgViewId));
        cacheMap.put("CURRENT_ORG_NUMBER", reportProcess.getEntityNumber());
        cacheMap.put("current_rpt", String.valueOf(reportProcess.getTemplateId()));
        cacheMap.put("CURRENT_VERSION", String.valueOf(reportProcess.getVersionId()));
        cacheMap.put("CURRENT_DATATYPE", String.valueOf(reportProcess.getDataTypeId()));
        cacheMap.put("CURRENT_PERIOD", String.valueOf(reportProcess.getPeriodId()));
        cacheMap.put("current_rpt_type",
            String.valueOf(templateBaseInfo.getTemplatetype()));
        cacheMap.put("current_report_id", String.valueOf(reportProcess.getId()));
        cacheMap.put("current_processid", String.valueOf(processId));
        cacheMap.put("current_processtype", processType);
        cacheMap.put("KEY_MODEL_ID", String.valueOf(reportProcess.getModelId()));
        cacheMap.put("rptreadonly", templateBaseInfo.getRptReadOnly() ? "1" : "0");
        getPageCache().put(cacheMap);
    }

    /**
     * The instance's process quote is rebuilt from its entry in the report list. If there is no
     * entry, or its type is neither TASK nor REPORT, the quote already on the instance is kept.
     * The template record must exist, and a quote must be present after that.
     */
    private Pair<ITemplateModel, String> getTemplateAndCheckReportQuote(List<ReportEntryDto> reportProcessCache,
        ReportProcess reportProcess, Long orgViewId) {
        // 根据报表列表缓存确定报表实例来源
        Optional<ReportEntryDto> first = reportProcessCache.stream()
            .filter(x -> x.getReportProcessId() != null && x.getReportProcessId().equals(reportProcess.getId()))
            .findFirst();
        if (first.isPresent()) {
            ReportEntryDto reportEntryDto = first.get();
            ProcessTypeEnum processType = reportEntryDto.getProcessType();
            ReportProcessQuote reportProcessQuote = new ReportProcessQuote();
        if (ProcessTypeEnum.TASK == processType) {
                reportProcessQuote = new ReportProcessQuote(ProcessTypeEnum.TASK, reportProcess.getId(),
                    reportEntryDto.getTaskPkgId(), reportEntryDto.getTaskProcessId(), orgViewId);
            } else if (ProcessTypeEnum.REPORT == processType) {
                reportProcessQuote = new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(),
                    reportEntryDto.getSchemeId(), reportEntryDto.getAssignSchemeId(), orgViewId);
            }
            // Stops an untyped quote from overwriting the quote the instance already carries.
            if (reportProcessQuote.getProcessTypeEnum() != null) {
                reportProcess.setProcessQuote(reportProcessQuote);
            }
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.
            loadSingle(reportProcess.getTemplateId(), "eb_templateentity");
        if (dynamicObject == null) {
            throw new KDBizException(
                ResManager.loadKDString("模板不存在，无法打开报表。", "WorkbenchReportProcessHelper_1", "epm-eb-formplugin"));
        }
        BgTemplate templateBaseInfo =
            TemplateModelHelper.getTemplateBaseInfo(reportProcess.getTemplateId(), dynamicObject);
        ReportProcessQuote processQuote = reportProcess.getProcessQuote();
        if (processQuote == null) {
            throw new KDBizException(
                ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin"));
        }

        // 解析模板
        String data = dynamicObject.getString("data");
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        if (templateModel == null) {
            return null;
        }
        // The base info and spread serial are attached after parsing because the parsed JSON model
        // does not carry them.
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        templateModel.setSpreadSerilal(dynamicObject.getString("spreadserial"));
        return Pair.of(templateModel, data);
    }

    /**
     * The list is stored Base64-serialized under "reportListCache". On a miss it is queried with
     * the entity id cached under "entityId" and the view's range fields, then stored.
     */
    public List<ReportEntryDto> getReportProcessCache() {
        String reportProcessCacheStr = getPageCache().get("reportListCache");
        if (reportProcessCacheStr != null) {
            return SerializationUtils.deSerializeFromBase64(reportProcessCacheStr);
        }

        List<ReportEntryDto> reportProcessList = queryReportProcess(this.getEntityId());
        getPageCache().put("reportListCache", SerializationUtils.serializeToBase64(reportProcessList));
        return reportProcessList;
    }

    //更新指定报表状态
    private List<ReportEntryDto> updateReportProcessInfo(Long reportProcessId) {
        // Refreshes the status and source of one entry, then writes the whole list back under
        // "reportListCache", even when no entry matches the id.
        List<ReportEntryDto> reportProcessCache = getReportProcessCache();

        //更新状态
        Optional<ReportEntryDto> first = reportProcessCache.stream()
                .filter(x -> x.getReportProcessId() != null && x.getReportProcessId().equals(reportProcessId)).findFirst();
        if (first.isPresent()) {
            ReportEntryDto reportEntryDto = first.get();
            updateReportProcessStatus(reportEntryDto);
            //填充报表实例来源
            WorkbenchEditDataService.getInstance().fillReportProcessQuote(getModelId(), Collections.singletonList(reportEntryDto));
        }

        //缓存更新后的状态
        getPageCache().put("reportListCache", SerializationUtils.serializeToBase64(reportProcessCache));
        return reportProcessCache;
    }

    private void updateReportProcessStatus(ReportEntryDto reportEntryDto){
        Long reportProcessId = reportEntryDto.getReportProcessId();
        //是否需要更新状态
        boolean fromHyperLink = WorkbenchReportViewHelper.isFromHyperLink(reportProcessId,getPageCache());
        if (fromHyperLink) {
            return;
        }

        //查询状态
        Map<Long, String> map = WorkbenchEditDataService.getInstance().queryReportProcessStatus(Collections.singleton(IDUtils.toLong(reportProcessId)));
        // Without a queried status, both the entry and "current_report_status" are left unchanged.
        if(!map.containsKey(reportProcessId)){
            return;
        }

        String status = map.get(reportProcessId);
        //实例更新
        reportEntryDto.setStatus(status);
        // The status is also exposed to getReportProcessStatus through the page cache.
        getPageCache().put("current_report_status",status);
    }

    private Long getEntityId(){
        return IDUtils.toLong(getPageCache().get("entityId"));
    }

    /**
     * Reads the data type, version, period and org view range F7 fields, all of which must hold a
     * value. The "taskonly" checkbox limits the list to task reports.
     */
    private List<ReportEntryDto> queryReportProcess(Long entityId) {
        //数据类型
        Long datatypeId = ((DynamicObject) getView().getModel().getValue("rangedatatype")).getLong("id");
        //版本
        Long versionId = ((DynamicObject) getView().getModel().getValue("rangeversion")).getLong("id");
        //期间
        Long periodId = ((DynamicObject) getView().getModel().getValue("rangeperiod")).getLong("id");
        //组织视图
        Long orgViewId = ((DynamicObject) getView().getModel().getValue("rangeorgview")).getLong("id");
        //正常、任务报表列表切换
        boolean isOnlyTask = (boolean) getView().getModel().getValue("taskonly");

        return WorkbenchListDataService.getInstance()
            .getWorkbenchReportList(getModelId(), periodId, versionId,
                datatypeId, entityId, orgViewId, isOnlyTask, null);
    }

    /**
     * A fixed-report plugin receives the repeat-confirm key and is told to run its repeat and
     * completion check before saving. Other plugins save directly. Status is refreshed only after
     * a successful save.
     */
    public boolean saveReportByRepeatCheckKey(String repeatCheckKey) {
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        if (reportProcessPlugin instanceof FixReportProcess) {
            ((FixReportProcess)reportProcessPlugin).setRepeatConfirmAction(repeatCheckKey);
            ((FixReportProcess)reportProcessPlugin).setNeedCheckRepeatAndComplete(true);
        }

        boolean saved = reportProcessPlugin.saveReportData();
        if (saved) {
            updateReportStatusAfterSave();
        }
        return saved;
    }

    /**
     * Needs the report id and org view cached by loadReport. Read-only templates skip the update.
     * It then updates the approval status, refreshes the cached list entry and redraws the tab
     * status.
     */
    public void updateReportStatusAfterSave() {
        String processid = getPageCache().get("current_report_id");
        String orgViewId = getPageCache().get("CURRENT_ORG_VIEW");

        if (StringUtils.isEmpty(processid) || StringUtils.isEmpty(orgViewId)) {
            return;
        }
        if (this.isReportReadOnly()) {
            return;
        }

        //更新报表状态
        ApproveBillUtil.updateReportStatus(getModelId(), IDUtils.toLong(processid), IDUtils.toLong(orgViewId));
        updateReportProcessStatus();
    }

    /**
     * Refreshes the cached list entry of the current report, then asks the plugin to redraw its
     * tab status.
     */
    public void updateReportProcessStatus() {
        String processidStr = getPageCache().get("current_report_id");
        if (StringUtils.isEmpty(processidStr)) {
            return;
        }

        updateReportProcessInfo(IDUtils.toLong(processidStr));
        getFormPlugin().refreshReportTabStatus();
    }

    private IPageCache getPageCache() {
        return formPlugin.getView().getPageCache();
    }

    public IFormView getView() {
        return formPlugin.getView();
    }

    private AbstractReportPlugin getReportProcessPlugin() {
        return formPlugin.getReportProcessPlugin();
    }

    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        return getReportProcessPlugin().getFilterWithFilterAndCentralized();
    }

    private String getSpreadKey() {
        return "report";
    }

    /**
     * Keys are scoped to the current report id from the cache, except "approveAdjust" and
     * "loadAllSpread", which are page-wide.
     */
    public void removeRelationCache() {
        Long processId = this.getReportProcessId();
        ReportHelper.removeDimRelationCache(getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(getPageCache(), processId);
        getView().getPageCache().remove("approveAdjust");
        getView().getPageCache().remove("remarkColRel" + processId);
        getView().getPageCache().remove("loadAllSpread");
    }

    /**
     * Adjust records are cached under page id + "#" + report id. The remark and adjust page-model
     * keys are removed only when they are present.
     */
    public void clearAdjustCache() {
        Long reportProcessId = this.getReportProcessId();
        AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + reportProcessId);
        if (getView().getPageCache().get("remarkAdjrecord" + reportProcessId) != null) {
            getView().getPageCache().remove("remarkAdjrecord" + reportProcessId);
        }
        if (getView().getPageCache().get("adjPageModel_" + reportProcessId) != null) {
            getView().getPageCache().remove("adjPageModel_" + reportProcessId);
        }
        getView().getPageCache().remove("loadAllSpread");
    }

    /**
     * 删除备注列的一些多余缓存
     */
    public void removeExamineRemarkColCache() {
        // The remark column itself is removed through the plugin. The three examine keys are per
        // report id and are removed even when no plugin is attached.
        Long reportProcessId = getReportProcessId();
        String key = "remarkColpr";
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        if (reportProcessPlugin != null) {
            reportProcessPlugin.removeRemarkCol(key, true);
        }
        getView().getPageCache().remove("examineCheckResult"+reportProcessId);
        getView().getPageCache().remove("examineSignColor"+reportProcessId);
        getView().getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN"+reportProcessId);
    }

    /**
     * Resolves the virtual instance for the command's period, version, data type and org view. A
     * submitted or audited approval bill makes the report not editable, and an id of 0 means no
     * instance, so editing is allowed.
     */
    public Boolean isReportCanEdit() {

        // 报表可能已经为提交/审定状态
        CommandParam param = ReportCommandHelper.buildCommandInReport(getView());
        Long reportProcessId = getVirtualReportProcess(param.getPeriodId(), param.getVersionId(),
                param.getDatatypeId(), param.getOrgViewId());
        if (reportProcessId != 0) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId, getApproveBillId());
            if (ApproveBillStatus.SUBMIT.getNumber().equals(approveBillStatus) || ApproveBillStatus.AUDIT.getNumber().equals(approveBillStatus)) {
                return false;
            }
        }
        return true;
    }

    public Boolean isReportReadOnly() {
        // "1" is written by cacheReportBaseInfo from the template's read-only flag; a missing key
        // counts as not read-only.
        return "1".equals(getPageCache().get("isreadonly"));
    }

    /**
     * 获取模板是否报表只读，优先从页面缓存读取
     */
    public boolean isRptReadonly() {
        // On a cache miss the flag is derived from the template record: report read-only only when
        // the template itself is not read-only and its rptreadonly flag is set. No template id or
        // record gives "0", and the derived value is not written back.
        String rptReadOnly = getPageCache().get("rptreadonly");
        if (StringUtils.isEmpty(rptReadOnly)) {
            Long templateId = getTemplateId();
            if (IDUtils.isEmptyLong(templateId)) {
                rptReadOnly = "0";
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
                if (dynamicObject == null) {
                    rptReadOnly = "0";
                } else {
                    boolean isRptReadOnly = !dynamicObject.getBoolean("isreadonly") && dynamicObject.getBoolean("rptreadonly");
                    rptReadOnly = isRptReadOnly ? "1" : "0";
                }
            }
        }
        return "1".equals(rptReadOnly);
    }

    public ApproveBillInfo getApproveBillInfo() {
        Long approveBillId = getApproveBillId();
        // The bill id comes from ApproveOptimization's resolution for the current view.
        return ApproveBillHelper.queryBill(approveBillId);
    }

    public Long getApproveBillId() {
        return ApproveOptimization.getInstance().getApproveId(getView());
    }

    public Long getVirtualReportProcess(Long periodId, Long versionId, Long datatypeId, Long orgViewId) {
        // 当前实例
        Long reportProcessId = this.getReportProcessId();
        AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
        if (reportProcessPlugin != null) {
            IEbSpreadManager spreadManager = reportProcessPlugin.getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(this.getTemplateId(),
                    periodId, versionId, datatypeId, orgViewId);
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(), spreadManager,
                    processQInfo);
        }
        return reportProcessId;
    }

    public Long getModelId(){
        return formPlugin.getModelId();
    }

    public Long getTemplateId() {
        // IDUtils converts the cached string, which is absent until loadReport has cached base
        // info.
        return IDUtils.toLong(getPageCache().get("current_rpt"));
    }

    public Long getReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    public String getReportProcessStatus() {
        return getPageCache().get("current_report_status");
    }

    public void getCurrentPageDimMember(ITemplateModel templateModel,
        Map<String, Long> dimMemIdMap, Map<String, String> dimMemNumMap) {
        // For each page dimension, the first F7 control mapped to it in "f7_mapping_cache"
        // supplies the value. The labelled break stops the search at that control. Dimensions with
        // no mapped control or an empty value are left out of both maps.
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            String f7serial = getPageCache().get("f7_mapping_cache");
            dimFound:
            if (StringUtils.isNotEmpty(f7serial)) {
                // 1、根据维度 关联对应的F7
                Map<String, String> dim_f7Key = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(f7serial);
                // 1.1、循环映射关系
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String mappedNumber = entry.getValue();
                    String key = entry.getKey();
                    // 1.2、 找到映射关系中的维度，获取对应的值
                    if (StringUtils.equals(mappedNumber, number)) {
                        value = getView().getModel().getValue(key);
                        break dimFound;
                    }
                }
            }
            if (value == null) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject) value;
            dimMemIdMap.put(number, dynamicObject.getLong("id"));
            dimMemNumMap.put(number, dynamicObject.getString("number"));
        }
    }

    public String buildFilterMemShowname(String key, DynamicObjectCollection returnData) {
        // Each returned row gives a condition and a display text. Scope VALUE_10 shows the bare
        // name; other scopes append the range name, e.g. "Cash" plus that range's name. A row of
        // type "2" is flagged as a property condition.
        List<String> list = new ArrayList<>(returnData == null ? 16 : returnData.size());
        List<MemberCondition> conditionList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(returnData)) {
            for (DynamicObject dyna : returnData) {
                String name = dyna.getString("name");
                int scope = dyna.getInt("scope");
                String showtext;
                if (kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope)
                        == kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_10) {
                    showtext = name;
                } else {
                    showtext = name + kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope).getName();
                }
                MemberCondition memberCondition =
                    new MemberCondition(dyna.getString("number"), dyna.getString("name"), "",
                        dyna.getString("scope"));
                memberCondition.setId(dyna.getString("id"));
                memberCondition.setProp("2".equals(dyna.getString("type")));
                memberCondition.setViewId(dyna.getString("viewId"));
                conditionList.add(memberCondition);
                list.add(showtext);
            }
        }

        String memberCacheStr = getPageCache().get(getReportProcessPlugin().getProcessId() + "filterMemberCache");
        Map<String, List<MemberCondition>> memberCacheMap = new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)) {
            memberCacheMap = (Map<String, List<MemberCondition>>)ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        // An empty selection removes the dimension's entry. For the entity dimension, the default
        // entity filter is stored under "Entity$default" instead, and a non-empty entity selection
        // removes that placeholder.
        memberCacheMap.put(key, conditionList);
        if (CollectionUtils.isEmpty(conditionList)) {
            if (SysDimensionEnum.Entity.getNumber().equals(key)) {
                String orgViewId = getReportProcessPlugin().getCurrentEntityViewId();
                List<MemberCondition> defaultFilterEntity = ReportDimFilterUtils.getDefaultFilterEntity(getReportProcessPlugin().getModelCacheHelper(), this.getReportProcessPlugin().getCurrentEntityNumber(), getReportProcessPlugin().getTemplateModel(), IDUtils.toLong(orgViewId));
                if (CollectionUtils.isNotEmpty(defaultFilterEntity)) {
                    memberCacheMap.put(SysDimensionEnum.Entity.getNumber() + "$default", defaultFilterEntity);
                }
                memberCacheMap.remove(SysDimensionEnum.Entity.getNumber());
            } else {
                memberCacheMap.remove(key);
            }
        } else if (SysDimensionEnum.Entity.getNumber().equals(key)) {
            memberCacheMap.remove(SysDimensionEnum.Entity.getNumber() + "$default");
        }

        // The per-report filter cache is rewritten, or removed when no dimension remains, so
        // loadReport's next read matches the current selection.
        if (memberCacheMap.size() > 0) {
            getPageCache().put(getReportProcessPlugin().getProcessId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(memberCacheMap));
        } else {
            getPageCache().remove(getReportProcessPlugin().getProcessId() + "filterMemberCache");
        }
        // Page values, filter map, data setup and filter visibility are reapplied in this order so
        // the plugin reloads with the new selection.
        getReportProcessPlugin().setDefaultDimMember(getPageDimValues());
        getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(memberCacheMap));
        getReportProcessPlugin().afterCreateNewData(null);
        getReportProcessPlugin().handleFilterHidden(getReportProcessPlugin().getFilterWithFilterAndCentralized());

        // Display texts are joined with ";" in the order of the returned rows.
        return String.join(";", list);
    }

    /**
     * Works like the filter builder but stores into the plugin's system-variable member map in
     * place, keeps an empty list instead of removing the key, sets no property flag and skips the
     * filter-visibility step.
     */
    public String buildSysCurVarMemShowName(String key, DynamicObjectCollection returnData) {
        List<String> list = new ArrayList<>(returnData == null ? 16 : returnData.size());
        List<MemberCondition> conditionList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(returnData)) {
            for (DynamicObject dyna : returnData) {
                String name = dyna.getString("name");
                int scope = dyna.getInt("scope");
                String showText;
                if (kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope)
                        == kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_10) {
                    showText = name;
                } else {
                    showText = name + kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(scope).getName();
                }
                MemberCondition memberCondition =
                    new MemberCondition(dyna.getString("number"), dyna.getString("name"), "",
                        dyna.getString("scope"));
                memberCondition.setId(dyna.getString("id"));
                memberCondition.setViewId(dyna.getString("viewId"));
                conditionList.add(memberCondition);
                list.add(showText);
            }
        }

        Map<String, List<MemberCondition>> memberCacheMap = getReportProcessPlugin().getSysCurVarMemberCache();
        memberCacheMap.put(key, conditionList);
        getPageCache().put(getReportProcessPlugin().getProcessId() + "sysCurVarMemberCache", ObjectSerialUtil.toByteSerialized(memberCacheMap));
        getReportProcessPlugin().setDefaultDimMember(getPageDimValues());
        getReportProcessPlugin().afterCreateNewData(null);

        return String.join(";", list);
    }

    // 从f7获取维度
    public Map<String, Long> getPageDimValues() {
        // The plugin's dim mapping goes from F7 control key to dimension number. Only controls
        // with a selected value contribute their member id.
        Map<String, String> dimMapping = getReportProcessPlugin().getDimMapping();
        Map<String, Long> pageDimValues = new HashMap<>(dimMapping.size());
        // 1、根据维度 关联对应的F7
        // 1.1、循环映射关系
        for (Map.Entry<String, String> entry : dimMapping.entrySet()) {
            String f7key = entry.getKey();
            String dimNumber = entry.getValue();
            DynamicObject value = (DynamicObject)getView().getModel().getValue(f7key);
            if (value != null) {
                pageDimValues.put(dimNumber, value.getLong("id"));
            }
        }
        return pageDimValues;
    }

}
