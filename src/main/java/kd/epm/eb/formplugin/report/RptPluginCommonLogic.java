/*
 * Shared logic behind the report-filling form, run on behalf of a host plugin that supplies the
 * view, the page cache and the active report plugin. Nearly all state lives in the page cache
 * under string keys such as current_report_id, TASKTAB_MANAGER_CACHEKEY, filterToDimCache,
 * defaultMember plus a process id, and a process id plus filterMemberCache, so each call rebuilds
 * what it needs from there. batchOpenReports sorts and permission-filters report processes, builds
 * one tab per process or per central bill, and hands them to handleTabs; loadReport then caches
 * the report context, resolves default page members and cell-driven filters, and configures the
 * report plugin before it renders. closeTabs reverses this, while the remaining methods serve
 * context menus, attachments, member pickers for page, filter and system-time dimensions, approval
 * button states and the side status tabs.
 */
package kd.epm.eb.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.utils.lock.LimiterLockException;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.CustomEventEnum;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 填报界面插件通用逻辑
 */
public class RptPluginCommonLogic implements BgTaskExecuteConstant, EbMembPerm, ICustomStatusTabAp {

    private static final Log log = LogFactory.getLog(RptPluginCommonLogic.class);

    /**
     * Host plugin, set once by the private constructor. Every view, page-cache and report-plugin
     * access in this class goes through it, so it must be non-null for any method to work.
     */
    private IBgTaskExecutePlugin formPlugin = null;

    private RptPluginCommonLogic(IBgTaskExecutePlugin plugin) {
        this.formPlugin = plugin;
    }

    /**
     * Each call builds a new instance. The cached modelId and tabManager fields belong to that
     * instance, so separate instances share state only through the page cache.
     */
    @SdkDeprecated
    public static RptPluginCommonLogic getInstance(IBgTaskExecutePlugin bgTaskExecutePlugin) {
        return new RptPluginCommonLogic(bgTaskExecutePlugin);
    }

    /**
     * The listed keys are deleted before being added again, so calling this after every property
     * change does not duplicate those items. Period distribution is the only item gated on the
     * report state, and predictive data depends on the model; the attachment items are added here
     * and then shown or hidden by setAttchementMenuItems.
     */
    public void addContextMenuItems() {
        SpreadContainer spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        spreadContainer.deleteContextMenuItems("drillthrough", "viewComputeProcess", "periodDistribution",
                "viewAttchement", "showAttchement", "modifyNote", "dataDetailsItem", "clearSelectArea", "reportHyperLink", "relQueryExecuteRecord", "olapDataLog");
        spreadContainer.addContextMenuItems("drillthrough",
                ResManager.loadKDString("查询分析", "BgTaskExecutePlugin_59", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("viewComputeProcess",
                ResManager.loadKDString("计算过程", "BgTaskExecutePlugin_63", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("dimensionDataDetail",
                ResManager.loadKDString("维度数据详情", "BgTaskExecutePlugin_93", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        // Status of the current report process as an int. It is 9 for reports opened from a
        // hyperlink and -1 when no process can be found.
        int reportProcessStatus = getReportProcessStatus();
        String reportProcessId = getPageCache().get("current_report_id");
        boolean fromHyperLink = isFromHyperLink(IDUtils.toLong(reportProcessId));
        boolean isLockReport = getPageCache().get("lockReportCache") != null;
        // Turns the numbers of the underway, completed and read-only states into ints so they can
        // be compared with reportProcessStatus. For example, if a state number is the string "3",
        // the set holds 3.
        Set<Integer> statusIntegerSet = Sets.newHashSet(
				BgTaskStateEnum.UNDERWAY,
				BgTaskStateEnum.COMPLETED,
                BgTaskStateEnum.READONLY)
                .stream().map(item -> {
                    return Integer.parseInt(item.getNumber());
                }).collect(Collectors.toSet());


        // Period distribution is editing, so it is offered only when the report is not in one of
        // those states and is not shown in report query, a relation graph, a hyperlink-opened
        // report or a locked report.
        if(!statusIntegerSet.contains(reportProcessStatus) && !isReportQuery() && !isGraphRelation() && !fromHyperLink && !isLockReport){
            spreadContainer.addContextMenuItems("periodDistribution",
                    ResManager.loadKDString("期间分布", "BgTaskExecutePlugin_80", "epm-eb-formplugin"),
                    new ContextMenuWorkArea().setViewport(true));
        }
		spreadContainer.addContextMenuItems("viewAttchement",
                ResManager.loadKDString("查看备注", "BgTaskExecutePlugin_64", "epm-eb-formplugin"),
				new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("showAttchement",
                ResManager.loadKDString("插入/查看备注", "BgTaskExecutePlugin_65", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("deleteAttchement",
                ResManager.loadKDString("删除备注", "BgTaskExecutePlugin_66", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("clearSelectArea",
                ResManager.loadKDString("清空数据区域", "BgTaskExecutePlugin_84", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("relQueryExecuteRecord",
                ResManager.loadKDString("联查执行跟踪", "BgTaskExecutePlugin_97", "epm-eb-formplugin"),
                ExecuteAnalyseUtil.getSubMenus(),
                new ContextMenuWorkArea().setViewport(true));
        // The predictive-data item depends only on the model setting, not on the report status.
        if(PredictParamService.getInstance().isShow(getModelId())){
            spreadContainer.addContextMenuItems("predictData",
                    ResManager.loadKDString("智能预测", "BgTaskExecutePlugin_99", "epm-eb-formplugin"),
                    new ContextMenuWorkArea().setViewport(true));
        }
		// Runs last because it decides which of the three attachment items just added stay
		// visible.
		setAttchementMenuItems(spreadContainer);
    }

    /**
     * A report counts as hyperlink-opened when any non-empty value is cached under
     * openByHyperLink_ plus the id. A null id looks up openByHyperLink_null.
     */
    private boolean isFromHyperLink(Long reportProcessId) {
        String s = getPageCache().get("openByHyperLink_" + reportProcessId);
        return StringUtils.isNotEmpty(s);
    }

    /***
     * 设置附件右键菜单是否可见
     * @param spreadContainer
     */
    public void setAttchementMenuItems(SpreadContainer spreadContainer){
        // With no current report there is nothing to decide, so the menu keeps whatever visibility
        // it had.
        String reportProcessId = getPageCache().get("current_report_id");
        if(StringUtils.isEmpty(reportProcessId)){
            return;
        }

        // Hyperlink-opened reports always get the view-only arrangement, before the edit
        // permission is even checked.
        if (isFromHyperLink(IDUtils.toLong(reportProcessId))) {
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList("showAttchement","deleteAttchement"),
                    Lists.newArrayList("viewAttchement"));
            return;
        }

        // canEditAttachement codes 1 and -3 both give the editable arrangement, outside report
        // query and relation graph views. In that arrangement the view-only item goes in the first
        // list and the insert and delete items in the second; every other code reverses the two
        // lists.
        int canStatus = getReportProcessPlugin().canEditAttachement(IDUtils.toLong(reportProcessId));
        if (canStatus == 1 && !isReportQuery() && !isGraphRelation()) {
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList("viewAttchement"),
                    Lists.newArrayList("showAttchement","deleteAttchement"));
        }else if(canStatus == -3 && !isReportQuery() && !isGraphRelation() ) {
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList("viewAttchement"),
                    Lists.newArrayList("showAttchement","deleteAttchement"));
        }
        else{
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList("showAttchement","deleteAttchement"),
                    Lists.newArrayList("viewAttchement"));
        }
    }

	/**
	 * 导入数据
	 */
	public void importData() {
        // The boxed zero is compared with the autoboxed id. A model id of 0 means none could be
        // resolved from the plugin or from the page cache.
        long modelId = getModelId();
        if (Long.valueOf(0L).equals(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", "epm-eb-formplugin"));
            return;
        }
        openFileDialog();
	}

	/**
	 * 打开文件选择窗口
	 */
	private void openFileDialog() {
        // Opens the import form as a modal. Its close callback id is importData, so the result
        // goes back to the host plugin, not to this class.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_import");
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("modelNumber", getMoreModelNumber());
        // The import form gets the model id, the model number and the process type so it can match
        // the imported data to the current report.
        formShowParameter.setCustomParam("processtype", getReportProcessPlugin().getProcessType());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "", "epm-eb-formplugin"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "importData"));
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.task.BgTaskExecuteImportPlugin");
        getView().showForm(formShowParameter);
	}

    /**
     * Reads the number of the current model from epm_model. Precondition: a row with that id
     * exists, because the result is used without a null check.
     */
    public String getMoreModelNumber() {
        QFBuilder qfBuilder = new QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", getModelId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
        return dynamicObject.getString("number");
    }

	/**
	 * 打开导出窗口并传入参数
	 */
	public void exportTemplate() {
        // Opens the export form as a modal with the model, process id and process type, and adds
        // the export plugin at runtime. There is no close callback, so nothing comes back here.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bg_moreexport");
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("processid", getReportProcessPlugin().getProcessId());
        showParameter.setCustomParam("processtype", getReportProcessPlugin().getProcessType());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        FormConfig formConfig = FormMetadataCache.getFormConfig("bg_moreexport");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.BgTaskExecuteExportPlugin");
        getView().showForm(showParameter);
	}


	/**
	 * Per-instance cache of the model id, where 0 means not resolved yet. Once it is non-zero,
	 * getModelId returns it without looking again.
	 */
	private long modelId = 0L;

	/**
	 * 获取体系id
	 *
	 * @return
	 */
	public Long getModelId() {
		// Resolution order is: the cached field, then the host plugin, then KEY_MODEL_ID in the
		// page cache. For example, if the plugin returns 0 and the cache holds "123", the field
		// becomes 123. If the cache holds "0" or is empty, the method returns 0 and will try again
		// on the next call.
		if (0 != modelId) {
			return modelId;
		}

		modelId = formPlugin.getModelId();
		if (0 != modelId) {
            return modelId;
        }

        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        }
		return modelId;
	}

    /**
     * Control key of the spreadsheet that the context-menu calls act on.
     */
    private String getSpreadKey(){
        return "report";
    }

    /***
     * 当前用户是否审批人
     * */
    public boolean currentUserIsAuditor() {
        // The request context holds the user id as a string, so it is compared with the auditor
        // ids after each one has been turned into a string.
        List<String> auditorIds = getAuditorIds();
        String userId = RequestContext.get().getUserId();
        if (auditorIds != null && auditorIds.contains(userId)) {
            return true;
        }
        return false;
    }

    /**
     * The auditors custom parameter is a JSON array. Each element goes through String.valueOf, so
     * a numeric element 1001 becomes "1001". A missing parameter gives an empty list.
     */
    private List<String> getAuditorIds() {
        String audStr = (String) getView().getFormShowParameter().getCustomParam("auditors");
        if (StringUtils.isEmpty(audStr)) {
            return Collections.EMPTY_LIST;
        }
        List<Object> auditors = (List<Object>) SerializationUtils.fromJsonString(audStr, List.class);
        List<String> ids = new ArrayList<String>(auditors.size());
        for (Object auditor : auditors) {
            ids.add(String.valueOf(auditor));
        }
        return ids;
    }


    /**
     * 上传任务模板备注
     */
    public void showAttchement(Boolean readOnly) {
        // Before opening the upload form, the report process is loaded by its cached id. A process
        // that is not started yet must be saved first, and a missing process stops the upload with
        // a tip.
        String reportProcessId = getPageCache().get("current_report_id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(reportProcessId), "eb_reportprocess");
        if (dynamicObject != null) {
            String status = dynamicObject.getString("status");
            if (org.apache.commons.lang3.StringUtils.equals(status, BgTaskStateEnum.UNSTARTED.getNumber())) {
                getView().showTipNotification(ResManager.loadKDString("请先保存报表，再上传附件。", "AbstractMultiReportPlugin_116", "epm-eb-budget"));
                return;
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有报表实例。", "AbstractMultiReportPlugin_155", "epm-eb-budget"));
            return;
        }
        // Template attachments are keyed by the page members key, so one report keeps separate
        // attachments for each page-member combination. The callback id callback_upload_attchement
        // is handled in closedCallBack.
        String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
        getReportProcessPlugin().showAttchement(pageMembersKey, "callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue(), readOnly);
    }


    /**
     * 处理属性变化
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // A basedata value is cached as the user's F7 choice under the property name. loadReport
        // reads these choices back as default page members.
        Object changedValue = e.getChangeSet()[0].getNewValue();
        if (changedValue instanceof DynamicObject) {
            BgTaskExecuteHelper.cacheUserSelectF7(getView(), e.getProperty().getName(), (((DynamicObject) changedValue).getString("id")));
        }
        Object newVal = e.getChangeSet()[0].getNewValue();

        // 预算表单中切换组织时
        if (newVal instanceof DynamicObject) {
            IFormView parentView = formPlugin.getView().getParentView();
            String key = e.getProperty().getName();
            if (BudgetFormHelper.isBudgetForm(parentView) && "ebf7_entity".equals(key)) {
                DynamicObject org = (DynamicObject) newVal;
                getReportProcessPlugin().setCurrentEntityNumber(org.getString("number"));
                List<String> filterDims = getReportProcessPlugin().getTemplateModel().getFilterDims();
                // Returning here also skips rebuilding the context menu, because Entity is not a
                // filter dimension in this template.
                if (CollectionUtils.isEmpty(filterDims) || !filterDims.contains(SysDimensionEnum.Entity.getNumber())) {
                    return;
                }
                // defaultMember plus the process id holds a serialized map from dimension number
                // to member id, written by loadReport. After Entity is replaced, the process's
                // filterMemberCache entry is dropped so the next render rebuilds the filters for
                // the new entity.
                String defaultMemberStr = getPageCache().get("defaultMember" + getReportProcessPlugin().getProcessId());
                if (StringUtils.isNotEmpty(defaultMemberStr)) {
                    Map<String, Long> defaultDimMember = (Map<String, Long>)ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
                    defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), org.getLong("id"));
                    getPageCache().put("defaultMember" + getReportProcessPlugin().getProcessId(), ObjectSerialUtil.toByteSerialized(defaultDimMember));
                    getPageCache().remove(getReportProcessPlugin().getProcessId() + "filterMemberCache");
                }
            }
        }
        // Menu visibility depends on the report status, which can change with the selected page
        // member, so the menu is rebuilt after every change.
        addContextMenuItems();
    }

    /**
     * 确认回调
     * @param e
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
            // Handles the two delete confirmations opened through showConfirm or by the host
            // plugin. A No answer does nothing.
            String callBackId = e.getCallBackId();
            if ("callback_delete_attachement".equals(callBackId)) {
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // A count of 0 means no template attachment was stored for the current page
                    // members.
                    int count = delTaskProAttachement();
                    if (count == 0) {
                        getView().showMessage(ResManager.loadKDString("没有要删除内容。", "BgTaskExecutePlugin_70", "epm-eb-formplugin"));
                    } else {
                        getView().showMessage(ResManager.loadKDString("删除成功。", "BgTaskExecutePlugin_71", "epm-eb-formplugin"));
                    }
                }
            } else if ("callback_delete_cell_attachement".equals(callBackId)) {
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // ContextMenuItems_Del_CellAttachement holds a JSON list of cell member keys
                    // to delete. It is removed after the delete so a later confirmation cannot
                    // repeat it.
                    String membersKey = getPageCache().get("ContextMenuItems_Del_CellAttachement");
                    if (!StringUtils.isEmpty(membersKey)) {
                        List<String> membersKeyList = SerializationUtils.fromJsonString(membersKey, ArrayList.class);
                        long startTime = System.currentTimeMillis();
                        int count = batchDelCellAttachement(membersKeyList);
                        if (count == 0) {
                            getView().showMessage(ResManager.loadKDString("没有要删除内容。", "BgTaskExecutePlugin_70", "epm-eb-formplugin"));
                        } else {
                            getView().showMessage(ResManager.loadKDString("删除成功。", "BgTaskExecutePlugin_71", "epm-eb-formplugin"));
                        }
                        getPageCache().remove("ContextMenuItems_Del_CellAttachement");
                        // The batch delete does not refresh cell tags itself. The cached range
                        // list, a list of string maps, is passed to resetCellTags to clear the
                        // markers on the affected cells.
                        String rangeStr = getPageCache().get("ContextMenuItems_Del_CellAttachement_Range");
                        if (StringUtils.isNotEmpty(rangeStr)) {
                            List<Map<String, String>> list = SerializationUtils.fromJsonString(rangeStr, ArrayList.class);
                            if (CollectionUtils.isNotEmpty(list)) {
                                getReportProcessPlugin().resetCellTags(list);
                            }
                        }
                    }
                }
            }
    }

    /**
     * 打开货币折算参数设置界面
     */
    public void openCurrencyCounvertParamPage() {
        // Opens the currency-conversion parameter form as a modal. Its return value arrives in
        // closedCallBack under currency_convert.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_currconvertparampage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "currency_convert"));
        getView().showForm(formShowParameter);
    }

    /**
     * The weavedescription container is made visible first, because the description form is
     * embedded in it rather than opened in its own window. The template id is passed only when a
     * report is current.
     */
    public void openWeaveDesPage() {
        getView().setVisible(true, "weavedescription");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_report_desc");
        String templateId = getPageCache().get("current_rpt");
        if (StringUtils.isNotEmpty(templateId)) {
            formShowParameter.setCustomParam("templateId", templateId);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "weaveDes"));
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("weavedescription");

        getView().showForm(formShowParameter);
    }

    /**
     * 删除单元格备注
     *
     * @param memberskey
     * @return
     */
    private int delCellAttachement(String memberskey) {
        // The cell tag is cleared whatever the delete count is, so the marker disappears even when
        // nothing was stored. An empty key returns 0 without touching the tag.
        if (StringUtils.isEmpty(memberskey)) {
            return 0;
        }
        int count = getReportProcessPlugin().doDeleteAttchement(memberskey, AttachementTypeEnum.CELL.getValue());
        getReportProcessPlugin().refreCellTags(memberskey, "", false);
        return count;
    }

    /**
     * 批量删除单元格备注
     *
     * @param membersKeyList
     * @return
     */
    private int batchDelCellAttachement(List<String> membersKeyList) {
        // Unlike the single-cell delete, this does not refresh cell tags. confirmCallBack resets
        // them afterwards from the cached range list.
        if (CollectionUtils.isEmpty(membersKeyList)) {
            return 0;
        }
        long startTime = System.currentTimeMillis();
        int count = getReportProcessPlugin().batchDeleteAttchement(membersKeyList, AttachementTypeEnum.CELL.getValue());
        return count;
    }

    /**
     * current_report_id serves both as the guard and as the id for the tag update, so it must be
     * numeric when it is present. The tag is refreshed only when at least one attachment was
     * actually deleted.
     */
    private int delTaskProAttachement() {
        String attachmentKey = getPageCache().get("current_report_id");
        if (StringUtils.isNotEmpty(attachmentKey)) {
            String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
            int count = getReportProcessPlugin().doDeleteAttchement(pageMembersKey, AttachementTypeEnum.TEMPLATE.getValue());
            if (count != 0) {
                getReportProcessPlugin().setTaskAttachementTag(Long.parseLong(attachmentKey), pageMembersKey);
            }
            return count;
        }
        return 0;
    }

    /**
     * 关闭回调
     * @param evt
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Routes every child-form close by its action id. The filter_ and syscurvar_ prefixes
        // match the picker keys that filterClick and sysCurVarClick pass as callback ids.
        String key = evt.getActionId();
        if ("callback_upload_attchement".equals(key)) {
            String attachmentKey = getPageCache().get("current_report_id");
            if (StringUtils.isNotEmpty(attachmentKey)) {
                // After an upload the template attachment tag is recomputed for the current page
                // members, because the upload form does not report back what changed.
                String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
                getReportProcessPlugin().setTaskAttachementTag(Long.parseLong(attachmentKey), pageMembersKey);
            }
        } else if ("callback_upload_cell_attchement".equals(key)) {
            Object backData = evt.getReturnData();
            setCellTag(backData);
        } else  if ("currency_convert".equals(key)) {
            // An empty return value means the user cancelled the parameter form, so no conversion
            // runs.
            Object res = evt.getReturnData();
            if (res != null && StringUtils.isNotEmpty(res.toString())) {
                try {
                    // A conversion error is shown as a tip and leaves the form usable. Any other
                    // exception is logged and rethrown as a business exception that carries its
                    // message. The report is refreshed only after a successful conversion.
                    new BgCurrencyConvertCommand(res.toString()).execute(formPlugin);
                    getView().showTipNotification(ResManager.loadKDString("折算完毕，请在折算表中检查数据准确性。", "BgTaskExecutePlugin_72", "epm-eb-formplugin"));
                    formPlugin.clickRefresh();
                } catch (CurrencyConvertException e) {
                    log.error(e);
                    getView().showTipNotification(e.getMessage());
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(ResManager.loadResFormat("执行货币折算出错“%1”,详情请查看货币折算日志。", "BgTaskExecutePlugin_73", "epm-eb-formplugin", e.getMessage()));
                }
            }
        } else if ("exportReport".equals(key)) {
            Object backData = evt.getReturnData();
            if (backData != null) {
                getView().setEnable(true, "exportdata");
            }
        } else if ("callback_float_pagedim".equals(key)) {
            getView().setVisible(true, "pagedimspanel");
        } else if (key.startsWith("filter_")) {
            Object returnData = evt.getReturnData();
            handleFilterF7Return(key, returnData);
        } else if (key.startsWith("syscurvar_")) {
            Object returnData = evt.getReturnData();
            handleSysCurVarF7Return(key, returnData);
        }
    }

    /**
     * 过滤值重置后按空过滤条件刷新报表
     * @param key
     */
    public void refreshReportByFilterValueReset(String key) {
        // While initFilterChange is set, filter fields are being filled by code, so a reset must
        // not trigger a reload. Otherwise the filter key is mapped to its dimension and an empty
        // collection is applied, which clears that dimension's cached conditions and re-renders
        // the report.
        String initFilterChange = getPageCache().get("initFilterChange");
        if (StringUtils.isNotEmpty(initFilterChange)) {
            return;
        }
        String filterToDimMapStr = getPageCache().get("filterToDimCache");
        Map<String, String> filterToDimMap = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
        String dimNumber = filterToDimMap.get(key);
        buildFilterMemShowname(dimNumber, new DynamicObjectCollection());
    }

    /***
     * 单元格备注
     * @param backData
     */
    private void setCellTag(Object backData) {
        // The upload form returns a Base64-serialized map holding memberskey and remark. The
        // remark is shown and the cell is marked.
        if (backData != null) {
            Map<String, Object> data = (Map<String, Object>) SerializationUtils
                    .deSerializeFromBase64((String)backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String)data.get("remark");
            if (!StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            // 没有返回备注时，若单元格已无备注和附件，则清除单元格备注标记
            String memberskey = getPageCache().get("memberskey");
            if (StringUtils.isNotEmpty(memberskey)) {
                String reportProcessId = getPageCache().get("current_report_id");
                if (StringUtils.isNotEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("",
                            "eb_reportattachment", "memberskey,remark,attachmentcount",
                            filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        List<DynamicObject> list = dynamicObjects.stream()
                                .filter(e -> (e.getString("memberskey") != null && e.getString("memberskey").equals(memberskey)))
                                .collect(Collectors.toList());
                        Iterator<DynamicObject> iterator = list.stream().iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String rowMemberKey = next.getString("memberskey");
                            if (StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(rowMemberKey, "", false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除附件
     */
    public void deleteAttachment() {
        // The confirmation appears only when canDelAttachement allows it, and the answer arrives
        // in confirmCallBack under callback_delete_attachement. When deletion is not allowed,
        // nothing is shown.
        String reportProcessId = getPageCache().get("current_report_id");
        Boolean canDel = getReportProcessPlugin().canDelAttachement(IDUtils.toLong(reportProcessId));
        if (canDel) {
            showConfirm(ResManager.loadKDString("删除后附件将无法恢复，请确认。", "BgTaskExecutePlugin_68", "epm-eb-formplugin"), "callback_delete_attachement");
        }
    }

    /**
     * Prepares member pickers. For a page dimension of a template bound to a business model, it
     * builds a member F7 whose range comes from the template and the current entity. For the model
     * field in task mode, it limits the list to the user's task models. In every case it finally
     * defers to the report plugin.
     */
    public void beforeF7Select(BeforeF7SelectEvent e){
        String key = e.getProperty().getName();
        Long modelId = getModelId();
        if (getReportProcessPlugin() != null && getReportProcessPlugin().getSpreadManager() != null
                && this.formPlugin instanceof EbMembPerm) {
            // The host plugin maps the F7 field key to a dimension number. viewId is the dimension
            // view the spread manager uses, and the budget-form branch may replace it.
            String dimNumber = ((EbMembPerm)this.formPlugin).getCurrentDimNumber(key);
            Long viewId = getReportProcessPlugin().getSpreadManager().getDimemsionViews().get(dimNumber);
            BgTemplate templateBaseInfo = getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
            Long bizModel = templateBaseInfo.getBizModel();

            Map<String, Long> dimensionViews = getReportProcessPlugin().getSpreadManager().getDimemsionViews();

            // Without a business model no custom member F7 is built, and only the model and
            // spreadf7 handling below applies.
            if (bizModel != null) {
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                f7Param.setBusModelId(bizModel);
                f7Param.setViewId(dimensionViews.get(dimNumber));
                f7Param.setDatasetId(templateBaseInfo.getDatasetID());
                // F7限制到指定维度成员
                IModelCacheHelper modelCacheHelper = getReportProcessPlugin().getModelCacheHelper();
                // Entity gets special limits; all other dimensions are limited to the members
                // configured as page members in the template.
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    String curOrgNum = getReportProcessPlugin().getCurrentEntityNumber();
                    if (StringUtils.isNotEmpty(curOrgNum)) {
                        IFormView parentView = this.formPlugin.getView().getParentView();
                        // 预算表单特殊处理
                        if (BudgetFormHelper.isBudgetForm(parentView)) {
                            String orgViewIdCache = parentView.getPageCache().get("orgViewIdCache");
                            if (StringUtils.isNotEmpty(orgViewIdCache)) {
                                viewId = IDUtils.toLong(orgViewIdCache);
                                f7Param.setViewId(viewId);
                            }
                            Set<String> orgNumbers = new HashSet<>(16);
                            String orgIdCache = parentView.getPageCache().get("orgIdsCache");
                            if (StringUtils.isNotEmpty(orgIdCache)) {
                                List<Long> orgIds = (List<Long>) SerializationUtils.deSerializeFromBase64(orgIdCache);
                                for (Long orgId : orgIds) {
                                        if (BudgetFormHelper.isEntityPageDim(getReportProcessPlugin().getTemplateModel())) {
                                            Member orgMember = modelCacheHelper.getMember(dimNumber, viewId, orgId);
                                            List<Member> memberList = modelCacheHelper.getMember(dimNumber, viewId, orgMember.getNumber(), RangeEnum.ALL.getIndex());
                                            Set<String> memberNumbers = memberList.stream().map(Member::getNumber).collect(Collectors.toSet());
                                            orgNumbers.addAll(memberNumbers);
                                        } else {
                                            Member orgMember = modelCacheHelper.getMember(dimNumber, viewId, orgId);
                                            String orgNumber = orgMember.getNumber();
                                            orgNumbers.add(orgNumber);
                                        }
                                }
                            }
                            // The filter is added even when orgIdsCache was empty, in which case
                            // orgNumbers has no elements.
                            QFilter qFilter = new QFilter("number", "in", orgNumbers);
                            f7Param.addCustomFilter(qFilter);
                        } else {
                            // Outside the budget form the range is the current organisation with
                            // all its members. It uses the member id when there is one and
                            // otherwise the number, resolved through the model cache.
                            Member dimMember = modelCacheHelper.getMember(dimNumber, viewId, curOrgNum);
                            if (dimMember != null) {
                                if (dimMember.getId() != null) {
                                    f7Param.addSelectRange(dimMember.getId(), RangeEnum.ALL.getIndex());
                                } else {
                                    f7Param.addSelectRange(dimMember.getNumber(), RangeEnum.ALL.getIndex(), modelCacheHelper);
                                }
                            }
                        }
                    }
                } else {
                    // Finds the template's page-dimension entry for this dimension and adds each
                    // configured member with its own scope. When no entry matches, no range is
                    // added.
                    List<IPageDimensionEntry> pageDims = getReportProcessPlugin().getTemplateModel().getPagemembentry();
                    if (pageDims != null) {
                        IPageDimensionEntry pageDim = null;
                        for (IPageDimensionEntry entry : pageDims) {
                            if (dimNumber.equals(entry.getDimension().getNumber())) {
                                pageDim = entry;
                                break;
                            }
                        }
                        if (pageDim != null) {
                            for (IDimensionMember pageMember : pageDim.getMembers()) {
                                // A variable member is resolved to a real member number from the
                                // variable values of this process and template, then added by
                                // number with the member's scope.
                                if (TemplateVarUtil.checkIsVar(pageMember, dimNumber)) {
                                    Map<String, Map<String, String>> varValus = ReportVarUtil.getVarValues(
                                            getReportProcessPlugin().getSpreadManager().getProcessType(), modelId,
                                            getReportProcessPlugin().getSpreadManager().getProcessId(),
                                            templateBaseInfo.getVarBase());
                                    String memNumber = ReportVarUtil.getRealDimByVar(modelId, pageMember.getNumber(), dimNumber, varValus);
                                    f7Param.addSelectRange(memNumber, pageMember.getScope(), modelCacheHelper);
                                } else {
                                    if (pageMember.getId() != null) {
                                        f7Param.addSelectRange(pageMember.getId(), pageMember.getScope());
                                    } else {
                                        f7Param.addSelectRange(pageMember.getNumber(), pageMember.getScope(), modelCacheHelper);
                                    }
                                }
                            }
                        }
                    }
                }

                // When the template asks for relation filtering on this dimension, only members
                // related to the other page members stay selectable. For Entity, non-leaf members
                // are merged into that set first.
                Map<String, String> dimMap = getReportProcessPlugin().getDimMapping();
                if (dimMap.containsKey(key) && getReportProcessPlugin().checkDimNeedRelationFilter(dimMap.get(key))) {
                    Set<String> relationMembers = getReportProcessPlugin().getPageDimRelationMemNum(dimMap.get(key));
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                        IModelCacheHelper modelCache = getReportProcessPlugin().getModelCacheHelper();
                        DimensionRelationUtils.mergeNotLeafMember(modelCache, viewId, dimNumber, relationMembers);
                    }
                    f7Param.addCustomFilter(new QFilter("number", "in", relationMembers));
                }
                // Only the audit-trail field shows decomposed members in the picker.
                if ("ebf7_audittrail".equals(key)){
                    f7Param.setHideDecompose(false);
                }
                // Hands the prepared parameter to the member F7 utility together with the select
                // event.
                NewF7Utils.openF7(e, f7Param);
            }
        }
        // When the report comes from a task, the model list is limited to models that have task
        // processes for this user. noNeedDefaultQFilter is set so that the list does not add its
        // own default filter on top.
        if(key.equals(getModelSign()) && isFromTask()){
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) formPlugin.getView().getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("id", "in", getModelIdsByTasks()));
            if (showParameter.getCustomParams() != null) {
                showParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
            }
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }else if("spreadf7".equals(key)) {
            // Picks made in the spreadsheet's own F7 come back to the host plugin under cellF7.
            e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this.formPlugin, "cellF7"));
        }

        // The report plugin sees the event last, after the changes above, so it can add to the
        // filters set here or replace them.
        if (getReportProcessPlugin() != null) {
            getReportProcessPlugin().beforeF7Select(e);
        }
    }

    private String getModelSign() {
        return "model";
    }

    /**
     * Collects the distinct model ids reachable from eb_taskprocess rows that filterCurrentUser
     * keeps. Rows with a null model are skipped, and the DataSet is closed by try-with-resources.
     */
    public Set<Long> getModelIdsByTasks() {
        kd.epm.eb.common.utils.QFBuilder qb = new kd.epm.eb.common.utils.QFBuilder();
        filterCurrentUser(qb);
        Set<Long> modelIds = new HashSet<>(16);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_taskprocess"
                , "task.tasklist.model as model", qb.toArray(), null)) {

            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long modelId = row.getLong("model");
                    if (IDUtils.isNotNull(modelId)) {
                        modelIds.add(modelId);
                    }
                }
            }
        }

        return modelIds;
    }

    /**
     * 过滤执行人数据
     * @param qb
     */
    public void filterCurrentUser(kd.epm.eb.common.utils.QFBuilder qb) {
        // In the supervisor view rows are filtered on the supervisor. In a normal view they are
        // filtered on the executors. An approval-bill view adds no user condition, so all task
        // processes are read.
        if (qb == null)
            return;
        if (isSupervisorView()) {
            qb.add("entryentity.supervisor", "=", Long.valueOf(getUserId()));
        } else if (!isApproveBill()) {
            qb.add("executors.fbasedataid_id", "=", Long.valueOf(getUserId()));
        }
    }

    /**
     * 当前用户id
     * @return
     */
    private long getUserId() {

        // The request context keeps the user id as a string, so it must parse as a long.
        return Long.parseLong(RequestContext.get().getUserId());
    }

	/**
	 * 从表单单据打开，根据自定义参数判断
	 *
	 * @return
	 */
    public boolean isApproveBill() {
        // Besides answering, this writes isApproveBill=1 to the page cache when the approveBill
        // parameter is present. The flag is never cleared here.
        boolean flag = false;
        String idstr = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)) {
            flag = true;
            getPageCache().put("isApproveBill", "1");
        }
        return flag;
    }

    public String getBillStatus() {
        // Reads the bill status from eb_approvebill. If no bill row exists, the billstatus custom
        // parameter of the page is used.
        Long approveBillId = getApproveBillId();
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus",
                new QFilter[]{new QFilter("id", "=", approveBillId)});
        if (approveBill == null) {
            return (String) getView().getFormShowParameter().getCustomParam("billstatus");
        }
        return approveBill.getString("billstatus");
    }

    /***
     * 移除审批跟踪
     */
    public void removeAuditId(String processId) {
        // clickAuditIds holds a JSON list of process ids. The id is removed only when present, and
        // the list is written back only then.
        if (StringUtils.isEmpty(processId)) {
            return;
        }
        if (getPageCache().get("clickAuditIds") != null) {
            List<String> clickAuditIds = getCacheAuditList();
            if (clickAuditIds != null && clickAuditIds.contains(processId)) {
                clickAuditIds.remove(processId);
                getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
            }
        }
    }

    /***
     * 添加审批跟踪
     */
    public void cacheAuditList(String processId) {
        // Adds the id only when it is missing, so the list works as an ordered set. For example,
        // ["1","2"] with "2" stays ["1","2"], and with "3" becomes ["1","2","3"].
        if (StringUtils.isEmpty(processId)) {
            return;
        }
        List<String> clickAuditIds = null;
        if (getPageCache().get("clickAuditIds") != null) {
            clickAuditIds = getCacheAuditList();
            if (clickAuditIds != null && !clickAuditIds.contains(processId)) {
                clickAuditIds.add(processId);
            }
        } else {
            clickAuditIds = new ArrayList<>(16);
            clickAuditIds.add(processId);
        }

        getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
    }

    /**
     * Returns null, not an empty list, when nothing has been cached.
     */
    public List<String> getCacheAuditList() {
        if (getPageCache().get("clickAuditIds") == null) {
            return null;
        }
        List<String> clickAuditIds = SerializationUtils.fromJsonString(getPageCache().get("clickAuditIds"), List.class);
        return clickAuditIds;
    }

	/**
     * 供审核跟踪页面判断是否主管视图
     * @return
     */
    private boolean isSupervisorView() {

        // The role custom parameter equal to supervisor marks the supervisor view.
        return "supervisor".equals(getView().getFormShowParameter().getCustomParam("role"));
    }

    /**
     * 确认提示
     *
     * @param msg 提示信息
     */
    private void showConfirm(String msg, String callBackId) {
        // The Yes/No answer goes to the host plugin with this callback id, and the host passes it
        // on to confirmCallBack.
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, formPlugin));
    }

    /***
     * 是否来自任务
     * @return
     */
    private boolean isFromTask() {
        // True when the report plugin's process type is the task type.
        return ProcessTypeEnum.TASK.getNumber().equals(getReportProcessPlugin().getProcessType());
    }

    public void setAppId() {
        // Only approval-bill pages switch the page's app id to the BGM application.
        if (isApproveBill()) {
            formPlugin.getView().getFormShowParameter().setAppId(ApplicationTypeEnum.BGM.getAppnum());
        }
    }

    /**
     * Opens one report process in the current tab. It caches the report context, resolves default
     * page members and cell-driven filter members, configures the report plugin and renders.
     * Opening is throttled by the shared report-open limiter, and a null process does nothing.
     */
    public void loadReport(ReportProcess reportProcess) {


        if (reportProcess == null) {
            return;
        }
        LimiterLock limiter = null;
        try {
            // If the limiter refuses, the tab for this report is closed through a closeTab custom
            // event and the exception is rethrown. The finally block always releases whatever was
            // acquired.
            limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
            // The left value is the parsed template model. The right value is the raw template
            // data, cached under TemplateModel.
            Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(reportProcess.getTemplateId()));
            ITemplateModel templateModel = pair.getLeft();
            String templateDate = pair.getRight();

            BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();

            Long busModelId = templateBaseInfo.getBizModel();
            // A process without a quote gets the first non-empty quote set from the service, in
            // the map's iteration order, and takes one quote from it. The choice is stored back on
            // the process so later calls reuse it.
            ReportProcessQuote processQuote = reportProcess.getProcessQuote();
            if(processQuote == null){
                Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcess.getId(), templateBaseInfo.getModelID());
                if(quotes != null && quotes.size() > 0){
                    for(Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> entry : quotes.entrySet()){
                        Set<ReportProcessQuote> setOfQuote = entry.getValue();
                        if(setOfQuote != null && setOfQuote.size() > 0){
                            processQuote = setOfQuote.iterator().next();
                            reportProcess.setProcessQuote(processQuote);
                            break;
                        }
                    }
                }
            }
            if(processQuote == null){
                throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin"));
            }
            // sourceId2 of the quote is the owning process, such as the task process, and
            // sourceId3 is the organisation view used for Entity.
            String processType = processQuote.getProcessTypeEnum().getNumber();
            Long processId = processQuote.getSourceId2();
            Long orgViewId = processQuote.getSourceId3();
            Long modelId = getModelId();

            // Other methods read these keys: getReportProcessStatus reads current_rpt,
            // CURRENT_ORG_VIEW and the period, version and data-type ids, and the attachment and
            // tab code reads current_report_id. They are written before the partition check below,
            // so a rejected template still leaves them in the cache.
            Map<String,String> cacheMap = new HashMap<>(16);
            cacheMap.put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
            cacheMap.put("isreadonly", templateBaseInfo.getIsReadOnly());
            cacheMap.put("TemplateModel", templateDate);
            cacheMap.put("varbaseforeb", templateBaseInfo.getVarBase());
            cacheMap.put("current_org", String.valueOf(reportProcess.getEntityId()));
            cacheMap.put("CURRENT_ORG_VIEW", String.valueOf(orgViewId));
            cacheMap.put("CURRENT_ORG_NUMBER", reportProcess.getEntityNumber());
            cacheMap.put("current_rpt", String.valueOf(reportProcess.getTemplateId()));
            cacheMap.put("CURRENT_VERSION", String.valueOf(reportProcess.getVersionId()));
            cacheMap.put("CURRENT_DATATYPE", String.valueOf(reportProcess.getDataTypeId()));
            cacheMap.put("CURRENT_PERIOD", String.valueOf(reportProcess.getPeriodId()));
            cacheMap.put("current_rpt_type", String.valueOf(templateBaseInfo.getTemplatetype()));
            cacheMap.put("current_report_id", String.valueOf((reportProcess.getId())));
            cacheMap.put("current_processid", String.valueOf(processId));
            cacheMap.put("KEY_MODEL_ID", String.valueOf(modelId));
            cacheMap.put("currentApproveBillId", String.valueOf(reportProcess.getApproveBillId()));
            getPageCache().put(cacheMap);
            // 判断模板是否设置了行分区或列分区，没有则不允许打开报表
            if (templateBaseInfo.getTemplatetype() == 1
                    && (templateModel.getPartitionSetting() == null
                    || templateModel.getPartitionSetting().getColPartition().size() == 0
                    || templateModel.getPartitionSetting().getRowPartition().size() == 0)) {
                // A type-1 template is rendered by partitions, so it needs at least one row and
                // one column partition.
                throw new KDBizException(ResManager.loadKDString("报表无法打开，模板未设置行或列分区。", "BgTaskExecutePlugin_3", "epm-eb-formplugin"));
            }
            // 按来源类型缓存报表/任务信息
            if (ProcessTypeEnum.REPORT == processQuote.getProcessTypeEnum()){
                // A report-type source caches the scheme, period, version and data type. A task
                // source, built in buildTaskPojoInfo, caches only the period.
                ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
                reportOrTaskPojo.setModelIdLong(getModelId());
                reportOrTaskPojo.setBusinessModelIdLong(busModelId);
                reportOrTaskPojo.setReportProcessIdLong(reportProcess.getId());
                reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
                reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.name());
                reportOrTaskPojo.setRptSchemaIdLong(processQuote.getSourceId());
                reportOrTaskPojo.setBudgetPeriodIdLong(reportProcess.getPeriodId());
                reportOrTaskPojo.setVersionIdLong(reportProcess.getVersionId());
                reportOrTaskPojo.setDataTypeIdLong(reportProcess.getDataTypeId());
                reportOrTaskPojo.setEnableMatchReportBoolean(true);
                CacheUtils.put(getPageCache(), reportOrTaskPojo);
            }else if(ProcessTypeEnum.TASK == processQuote.getProcessTypeEnum()){
                buildTaskPojoInfo(reportProcess, templateBaseInfo, busModelId);
            }
            // Default page members come from the defalutValue JSON parameter when it is given.
            // Otherwise they come from the user's cached F7 choices, and the last-selected page
            // members are used only on the first open of this report when the model allows it.
            Map<String, Long> defaultDimMember = null;
            String defDimMemberStr = (String) getView().getFormShowParameter().getCustomParam("defalutValue");
            if (StringUtils.isNotEmpty(defDimMemberStr)) {
                defaultDimMember = (Map<String, Long>) SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
            }
            if (defaultDimMember == null) {
                // The first open is recorded so that later opens of the same report do not apply
                // the last-selected page members again.
                boolean isFirstOpen = !BgTaskExecuteHelper.getLoadedReportIdsFromCache(getView()).contains(reportProcess.getId() + "");
                if (isFirstOpen) {
                    BgTaskExecuteHelper.addLoadedReportIdToCache(getView(), reportProcess.getId() + "");
                }
                defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), true, isFirstOpen && CommonUtils.lastSelectPageMem(getModelId()));
                log.info("get defaultDimMember by userselect:{}", JSONUtils.toString(defaultDimMember));
            }
            // A cached Entity choice always overrides the Entity default from either source.
            String orgId = BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber());
            if (StringUtils.isNotEmpty(orgId)) {
                defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), Long.valueOf(orgId));
            }
            // DataType, Version and BudgetPeriod fall back to the process's own ids only when they
            // are missing. For example, a map holding only Entity ends up with four entries.
            if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), reportProcess.getDataTypeId());
            }
            if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.Version.getNumber(), reportProcess.getVersionId());
            }
            if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), reportProcess.getPeriodId());
            }
            Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
            // From a relation graph, the given dimension-to-member-number map overrides defaults,
            // but only for page dimensions. Each number is resolved in the template's view for
            // that dimension, and numbers that cannot be resolved are ignored.
            String idstr = (String) getView().getFormShowParameter().getCustomParam("relationGraph");
            if (StringUtils.isNotEmpty(idstr)) {
                Object pointMap = getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
                if(pointMap!=null){
                    List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
                    Set<String> pageDimember = pagemembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
                    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                    Map<String, String> memberMap = (Map<String, String>)SerializationUtils.fromJsonString((String)pointMap, Map.class);
                    for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                        if (pageDimember.contains(entry.getKey())) {
                            Member member = orCreate.getMember(entry.getKey(), dimensionViews.get(entry.getKey()), entry.getValue());
                            if (member != null) {
                                defaultDimMember.put(entry.getKey(), member.getId());
                            }
                        }
                    }
                }   
            }
            // Extra filters limit Entity through the host plugin's entity filter and Account to
            // the template's dataset, each only when it is a page dimension.
            Set<String> pageDims = templateModel.getPagemembentry().stream()
                    .map(pageDimEntry -> pageDimEntry.getDimension().getNumber()).collect(Collectors.toSet());
            Map<String, QFilter> extraFilters = new HashMap<>(16);
            if (pageDims.contains(SysDimensionEnum.Entity.getNumber())) {
                extraFilters.put(SysDimensionEnum.Entity.getNumber(), formPlugin.setEntityFilter());
            }
            if (pageDims.contains(SysDimensionEnum.Account.getNumber())) {
                extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));
            }


            // The report plugin for this template type is initialized first, so the setters below
            // configure the plugin that will render this report.
            formPlugin.initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
            getReportProcessPlugin().setProcessType(processType);
            getReportProcessPlugin().setProcessId(reportProcess.getId());
            getReportProcessPlugin().setTemplateId(templateBaseInfo.getId());
            getReportProcessPlugin().setTaskProcessId(processId);
            getReportProcessPlugin().setExtraQfilter(extraFilters);
            getReportProcessPlugin().setDefaultDimMember(defaultDimMember);
            getReportProcessPlugin().setCurrentEntityViewId(String.valueOf(orgViewId));
            getReportProcessPlugin().setCurrentEntityNumber(reportProcess.getEntityNumber());
            getReportProcessPlugin().setTemplateModel(null);

            // Starts from the default filter conditions rebuilt from this report's cached
            // filterMemberCache and current entity. Cell-driven members below may then replace or
            // remove entries.
            String filterMemberStr = getPageCache().get(reportProcess.getId() + "filterMemberCache");
            Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr,formPlugin.getReportProcessPlugin().
                    getModelCacheHelper(),reportProcess.getEntityNumber(),templateModel, getPageCache(), reportProcess.getId(),orgViewId);
            // Persists the resolved defaults for propertyChanged and filterClick.
            getPageCache().put("defaultMember" + reportProcess.getId(), ObjectSerialUtil.toByteSerialized(defaultDimMember));

            // 根据缓存的单元格成员生成过滤条件
            String cellMemberInfoStr = getPageCache().get(reportProcess.getId() + "cellMemberInfo");
            Map<String,String> filterContextMap=new HashMap<>(16);
            if (StringUtils.isNotEmpty(cellMemberInfoStr)) {
                Map<String, String> cellMember = (Map<String, String>)SerializationUtils.fromJsonString(cellMemberInfoStr, Map.class);
                String oldCellMemberInfo = getPageCache().get(reportProcess.getId() + "cellMemberInfoOld");
                boolean isNewCell = !cellMemberInfoStr.equals(oldCellMemberInfo);
                getReportProcessPlugin().setCellMember(cellMember);
                boolean modelManager = ModelServiceHelper.isModelManager(modelId);
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

                // A spread manager is built for each filter dimension, dynamic for type-1
                // templates and fixed for others, so that the allowed filter ids can be computed
                // with the same views the report will use.
                if (CollectionUtils.isNotEmpty(templateModel.getFilterDims())&&isNewCell) {
                    for (String filterDim : templateModel.getFilterDims()) {
                        Long viewId = 0L;
                        int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();
                        IEbSpreadManager spreadManager = null;
                        if (templatetype == 1) {
                            spreadManager = buildDynamicSpreadManager(reportProcess, templateModel, processType, processId);
                        } else {
                            spreadManager = new FixSpreadManager();
                            spreadManager.setProcessId(processId);
                            spreadManager.setVarFlagStr("1");
                            spreadManager.setProcessType(processType);
                            spreadManager.initModelObj(templateModel);
                            spreadManager.buildReportManager(templateModel);
                        }
                        if (spreadManager.getDimemsionViews() != null) {
                            viewId = spreadManager.getDimemsionViews().get(filterDim);
                        }
                        // Entity always uses the organisation view of the current entity, not the
                        // template's view.
                        if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
                            viewId = IDUtils.toLong(getReportProcessPlugin().getCurrentEntityViewId());
                        }
                        // filterId is the set of member ids this dimension may be filtered to. A
                        // cell member outside it produces no filter.
                        Set<Long> filterId = ReportDimFilterUtils.getFilterId(viewId, filterDim, defaultDimMember, templateModel,
                                spreadManager, getReportProcessPlugin().getTaskProcessId(), getReportProcessPlugin().getProcessType());
                        // Collects the views of the dimension itself and of entries named after it
                        // with an underscore suffix. For example, Account matches Account and
                        // Account_1 but not AccountX.
                        Set<Long> viewIds = new HashSet<>(16);
                        for (Map.Entry<String, Long> dimEntry : dimensionViews.entrySet()) {
                            if (!dimEntry.getKey().equals(filterDim) && !dimEntry.getKey().startsWith(filterDim + "_")) {
                                continue;
                            }
                            viewIds.add(dimEntry.getValue());
                        }
                        // The cell's member number is looked up view by view, and the first view
                        // that resolves it wins. With no matching views the lookup uses a null
                        // view.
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
                        // An unresolved member, an empty allowed set or a member outside it
                        // removes any default filter for this dimension, instead of keeping a
                        // stale one.
                        if (member == null || CollectionUtils.isEmpty(filterId)
                                || !filterId.contains(member.getId())) {
                            filterMember.remove(filterDim);
                            continue;
                        }
                        //获取当前用户可见权限，如果当前单元格的维度成员不在权限中，则过滤条件不生成
                        if (!modelManager && DimMembPermUtil.needCheckDataPerm(filterDim, getModelId())) {
                            Set<String> permMembs = new HashSet<>(16);
                            if (CollectionUtils.isNotEmpty(viewIds)) {
                                for (Long id : viewIds) {
                                    Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, getModelId(), busModelId, id, DimMembPermType.READ, true);
                                    if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                                        permMembs.addAll(permMembNumbers);
                                    }
                                }
                            } else {
                                Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, getModelId(), busModelId, viewId, DimMembPermType.READ, true);
                                if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                                    permMembs.addAll(permMembNumbers);
                                }
                            }
                            if (CollectionUtils.isEmpty(permMembs) || !permMembs.contains(cellMember.get(filterDim))) {
                                filterMember.remove(filterDim);
                                continue;
                            }
                        }

                        // An explicit Entity filter replaces the Entity$default entry, and the
                        // condition records the current organisation view.
                        if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
                            filterMember.remove(filterDim + "$default");
                            AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
                            viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
                        }
                        // The cell member becomes a single condition with scope ALL. Its display
                        // text is the member name followed by the ALL range name, which later goes
                        // into the visible filter field.
                        MemberCondition memberCondition = new MemberCondition(member.getNumber(), member.getName(), "", RangeEnum.ALL.getIndex() + "");
                        memberCondition.setId(member.getId() + "");
                        memberCondition.setProp(Boolean.FALSE);
                        memberCondition.setViewId(viewId + "");
                        List<MemberCondition> tempList = new ArrayList<>(16);
                        tempList.add(memberCondition);
                        filterMember.put(filterDim, tempList);
                        filterContextMap.put(filterDim, member.getName() + RangeEnum.ALL.getName());
                    }
                }
            }
            // Filters are set before afterCreateNewData so the render uses them, and the
            // hidden-filter handling runs after the render.
            getReportProcessPlugin().setFilterMemberMap((Collections.singletonList(filterMember)));

            getReportProcessPlugin().afterCreateNewData(null);
            // 过滤维度不显示的控制
            getReportProcessPlugin().handleFilterHidden(getFilterWithFilterAndCentralized());

            // 变更维度值
            if(filterContextMap.size()>0){
                // filterToDimCache maps a filter field key to a dimension number, so the field is
                // found by searching the values. Dimensions without a field are skipped.
                String filterToDimMapStr = getPageCache().get("filterToDimCache");
                Map<String, String> filterToDimMap = StringUtils.isNotEmpty(filterToDimMapStr) ?
                        (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr) : new HashMap<>(16);
                    for (Map.Entry<String, String> entry : filterContextMap.entrySet()) {
                        Optional<Map.Entry<String, String>> first = filterToDimMap.entrySet().stream().filter(x -> x.getValue().equals(entry.getKey())).findFirst();
                        if(first.isPresent()){
                            getView().getModel().setValue(first.get().getKey(), entry.getValue());
                        }
                    }
            }
        } catch (LimiterLockException ex) {

            formPlugin.customEvent(new CustomEventArgs(this, "reporttab", "closeTab", String.valueOf(reportProcess.getId())));
            throw ex;
        } finally {
            LimiterLock.release(limiter);
        }
    }

    /**
     * Caches the task variant of the report-or-task info. Unlike the report variant, it carries no
     * scheme, version or data-type ids.
     */
    private void buildTaskPojoInfo(ReportProcess reportProcess, BgTemplate templateBaseInfo, Long busModelId) {
        ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
        reportOrTaskPojo.setModelIdLong(getModelId());
        reportOrTaskPojo.setBusinessModelIdLong(busModelId);
        reportOrTaskPojo.setReportProcessIdLong(reportProcess.getId());
        reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
        reportOrTaskPojo.setBudgetPeriodIdLong(reportProcess.getPeriodId());
        reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
        reportOrTaskPojo.setEnableMatchReportBoolean(true);
        CacheUtils.put(getPageCache(), reportOrTaskPojo);
    }


    /**
     * Builds a dynamic spread manager on a one-sheet book for the process period. It carries the
     * process id and type, and, when the template has system-time variable dimensions, the member
     * numbers and views chosen for them, so that views and filter ids match the real report.
     */
    @NotNull
    private IEbSpreadManager buildDynamicSpreadManager(ReportProcess reportProcess, ITemplateModel templateModel, String processType, Long processId) {
        IEbSpreadManager spreadManager = EbSpreadManagerHelper.getSpreadManager(templateModel,
                templateModel.getTemplateBaseInfo().getBizModel(), reportProcess.getPeriodId());
        spreadManager.setProcessId(processId);
        spreadManager.setVarFlagStr("1");
        spreadManager.setProcessType(processType);
        spreadManager.initModelObj(templateModel);
        IEBook ieBook = new EBook(new String[]{"Sheet1"});
        spreadManager.setEbook(ieBook);
        // 设置系统时间缓存
        if (CollectionUtils.isNotEmpty(templateModel.getSysCurVarDims())) {
            Map<String, List<MemberCondition>> memberCacheMap = getReportProcessPlugin().getSysCurVarMemberMap();
            if (MapUtils.isNotEmpty(memberCacheMap)) {
                Map<String, Set<String>> sysCurVarValueMap = new HashMap<>(16);
                Map<String, Long> sysCurVarViewMap = new HashMap<>(16);
                for (Map.Entry<String, List<MemberCondition>> entry : memberCacheMap.entrySet()) {
                    String dimNum = entry.getKey();
                    List<MemberCondition> memberConditions = entry.getValue();
                    sysCurVarValueMap.put(dimNum,
                            memberConditions.stream().map(MemberCondition::getNumber).collect(Collectors.toCollection(LinkedHashSet::new)));
                    sysCurVarViewMap.put(dimNum, IDUtils.toLong(memberConditions.get(0).getViewId()));
                }
                spreadManager.setSysCurVarValueMap(sysCurVarValueMap);
                spreadManager.setSysCurVarViewMap(sysCurVarViewMap);
            }
        }

        // The manager is built only after every setter above, because building uses the model
        // object and the variable values.
        spreadManager.buildReportManager(templateModel);
        return spreadManager;
    }

    /**
     * 清理虚拟填报记录
     * @param processIds
     */
    private void cleanVirtualReportProcess(List<Long> processIds) {
        // Removes the cached last-selected Entity of each process, keyed as the id followed by
        // lastselect_Entity, so reopened reports start from their own entity.
        if (CollectionUtils.isNotEmpty(processIds)) {
            for (Long processId : processIds) {
                getPageCache().remove(processId.toString() + "lastselect_" + SysDimensionEnum.Entity.getNumber()) ;
            }
        }
    }

    /**
     * Opens a batch of report processes as tabs. It keeps the order the ids were given in, skips
     * reports whose entity the user may not read, and splits reports tied to central bills into
     * one tab per bill. The limiter guards only the data preparation.
     */
    public void batchOpenReports(List<Long> processIds, Object orgViewId) {
        // 锁保护并发
        LimiterLock limiter = null;
        try {
            limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
            cleanVirtualReportProcess(processIds);
            List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessDynamicList(new QFilter("id", "in", processIds));
            if (reportProcessList != null && reportProcessList.size() > 0) {
                // 按照ID的顺序排序
                AtomicInteger seq = new AtomicInteger(0);
                // Each id maps to its position starting at 1, and a repeated id keeps its later
                // position. For example, [7,3,7] gives 7→3 and 3→2, so the sorted order is 3 then
                // 7. Ids missing from the map sort last.
                Map<Long, Integer> keyToSeq = processIds.stream()
                        .collect(Collectors.toMap(k -> k, v -> seq.incrementAndGet(),(o1,o2)->o2));
                reportProcessList.sort((o1,o2)->{
                    Integer leftSeq = keyToSeq.getOrDefault(o1.getId(), Integer.MAX_VALUE);
                    Integer rightSeq = keyToSeq.getOrDefault(o2.getId(), Integer.MAX_VALUE);
                    return Integer.compare(leftSeq, rightSeq);
                });


                boolean isApproveBill = isApproveBill();
                // Approval-bill pages skip the organisation permission check entirely.
                Set<Long> noPermMap = isApproveBill ? new HashSet<>(16) : checkNoOrgPerm(reportProcessList, IDUtils.toLong(orgViewId));
                // The map's keys are process ids as strings and its values are the central bill
                // ids of each process. Entity names are loaded for all those bills in one query.
                Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
                List<TabInfo> tabInfos = new ArrayList<TabInfo>(reportProcessList.size());
                Map<Long, String> centralBillEntityMap =  new HashMap<>(16);
                if(processBillMap.size() != 0) {
                    Set<Long> centralBills = new HashSet<>(16);
                    processBillMap.values().forEach(centralBills::addAll);
                    centralBillEntityMap.putAll(CentralOptimization.getInstance().getCentralBillEntityMap(centralBills, getModelId()));
                }
                String readOnlyReport = ResManager.loadKDString("报表分析:", "RptPluginCommonLogic_2", "epm-eb-formplugin");
                for (ReportProcess reportProcess : reportProcessList) {
                    Long processId = reportProcess.getId();
                    if (noPermMap.contains(processId)) {
                        continue;
                    }
                    List<Long> centralBills = processBillMap.get(String.valueOf(processId));
                    // A process without central bills gets one tab keyed by its id. A read-only
                    // report gets the localized analysis prefix before its entity and template
                    // names.
                    if(centralBills == null){
                        String tabName = reportProcess.isReadOnly() ? readOnlyReport
                                + reportProcess.getEntityName() + ' '
                                + reportProcess.getTemplateName()
                                : reportProcess.getEntityName() + ' '
                                        + reportProcess.getTemplateName();
                        TabInfo tabInfo = new TabInfo(String.valueOf(processId), tabName);
                        tabInfo.putUserObject("reportProcess", reportProcess);
                        tabInfo.putUserObject("orgViewId", orgViewId);
                        tabInfos.add(tabInfo);
                    }else{
                        for (Long centralBill : centralBills) {
                            String entityName = centralBillEntityMap.getOrDefault(centralBill, "");
                            String tabName = reportProcess.isReadOnly() ? readOnlyReport
                                    + reportProcess.getEntityName() + ' '
                                    + reportProcess.getTemplateName()
                                    : reportProcess.getEntityName() + ' '
                                    + reportProcess.getTemplateName();
                            if(StringUtils.isNotEmpty(entityName)){
                                tabName = String.format("%s 【%s】", tabName, entityName);
                            }
                            // 每个集中单据创建单独的TabInfo
                            String tabKey = String.valueOf(processId);
                            // Each central bill gets its own tab, keyed as the process id, an
                            // exclamation mark and the bill id. The bill's entity is appended in
                            // 【】 when known, so one process can be open several times.
                            tabKey = tabKey + "!" + centralBill;
                            TabInfo tabInfo = new TabInfo(tabKey, tabName);
                            tabInfo.putUserObject("reportProcess", reportProcess);
                            tabInfo.putUserObject("orgViewId", orgViewId);
                            tabInfo.putUserObject(CentralOptimization.CENTRAL_BILL, centralBill);
                            tabInfo.putUserObject("centralEntity", entityName);
                            tabInfos.add(tabInfo);
                        }
                    }
					
                }
                // The left panel is shown only when no tab will open.
                formPlugin.switchShowLeftPanel((tabInfos.size() == 0));
                // 提前释放锁
                LimiterLock.release(limiter);
                limiter = null;
                handleTabs(tabInfos);
                statusTabReLoad(getTabManager());
                // Refused reports are reported in one tip after the others have opened.
                if(!isApproveBill && !noPermMap.isEmpty()){
                    getView().showTipNotification(ResManager.loadKDString("部分报表无组织权限，不能打开报表。",
                            "ReportPreparationListPlugin_9", "epm-eb-formplugin"));
                }

                // A cached currentFloatId means a floating designer was showing, and it is
                // reopened for the current report.
                String json = getPageCache().get("currentFloatId");
                if (StringUtils.isNotEmpty(json)) {
                    formPlugin.showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getReportProcessPlugin().getProcessId()));
                }
            }
        } finally {
            LimiterLock.release(limiter);
        }
    }

    /**
     * Maps each template to its dataset's business model, gets the readable Entity ids for each
     * template, and refuses a report whose entity is not among them.
     */
    private Set<Long> checkNoOrgPerm(List<ReportProcess> reportProcessList, Long orgViewId) {
        Set<Long> result = new HashSet<>(16);
        Set<Long> _tempIds = new HashSet<>(16);
        reportProcessList.forEach(e -> _tempIds.add(e.getTemplateId()));
        String selectFields = "id,dataset.businessmodel_id";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity", selectFields, new QFilter("id", "in", _tempIds).toArray());
        Map<Long, Long> tempBusMap = new HashMap<>(16);
        dynamicObjectCollection.forEach(e -> {
            Long aLong = tempBusMap.put(e.getLong("id"), e.getLong("dataset.businessmodel_id"));
        });
        Map<Long, Set<Long>> map = checkNoOrgPerm(tempBusMap, orgViewId);
        for (ReportProcess reportProcess : reportProcessList) {
            // A null set (no restriction, or a report whose template row is missing) refuses
            // nothing.
            Set permIds = map.get(reportProcess.getTemplateId());
            if(permIds != null && !permIds.contains(reportProcess.getEntityId())){
                result.add(reportProcess.getId());
            }
        }
        return result;
    }

    /**
     * Runs one permission lookup per template rather than per report.
     */
    private Map<Long, Set<Long>> checkNoOrgPerm(Map<Long, Long> tempBusMap, Long orgViewId) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        tempBusMap.forEach((k, v) -> {
            // This returns the Entity member ids readable in the given view for the template's
            // business model; null means no restriction.
            Set<Long> set = EpmThreadLocalUtils.getPermMembIds("Entity", getModelId(), v, orgViewId, DimMembPermType.READ, false);
            result.put(k, set);
        });
        return result;
    }

    /**
     * LastActiveTab is compared in handleTabs and statusTabSelected. selectTab is called only when
     * the tab being activated equals it.
     */
    public void cacheLastActiveTab(String tabKey) {
        getPageCache().put("LastActiveTab", tabKey);
    }

    public String getCachedLastActiveTab() {
        return getPageCache().get("LastActiveTab");
    }

    /**
     * 处理打开的tab页
     *
     * @param tabInfos
     */
    private void handleTabs(List<TabInfo> tabInfos) {
        // Rebuilds the whole reporttab control from the tab manager, not only the new tabs,
        // because updateControlMetadata replaces the control's items. Tabs already present keep
        // their existing TabInfo.
        if (tabInfos == null || tabInfos.isEmpty()) {
            return;
        }

        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);// 默认是1,表示占据所有空间；设置为0，表示占用的空间由自己控制

        TabManager tabManager = getTabManager();
        String tabKey = null;
        // After the loop, tabKey holds the last opened tab, and that tab is the one selected and
        // activated.
        for (TabInfo t : tabInfos) {
            tabKey = t.getTabKey();
            TabInfo tabInfo = tabManager.searchTab(tabKey);
            if (tabInfo == null) {
                tabManager.addTabInfo(t);
            }
        }

        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }

        // The busy tip is supplied for zh_CN only.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。",
                "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap<>(1);
        closeMap.put("closable", true);
        // Each tab page is made closable separately, because the tab metadata does not carry it.
        keys.forEach(key -> getView().updateControlMetadata(key, closeMap));

        // 缓存选中的tabkey
        TabInfo selectedTabInfo = tabManager.getSelectedTabInfo();
        // pervSelectKey remembers the selection before this call when it differs from the tab
        // about to be selected. Otherwise the key is removed.
        if (selectedTabInfo != null && !StringUtil.equals(selectedTabInfo.getTabKey(), tabKey)) {
            getPageCache().put("pervSelectKey", selectedTabInfo.getTabKey());
        } else {
            getPageCache().remove("pervSelectKey");
        }
        tabManager.setSelectTabInfo(tabKey);
        // The manager is persisted so later requests, which get new plugin instances, see the same
        // tabs.
        getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(tabManager));

        Tab reporttab = (Tab)this.formPlugin.getView().getControl("reporttab");
        log.info("handleTabs start：{}", reporttab);
        if (reporttab != null) {
            log.info("handleTabs tabKey:{} activeTab:{}",tabKey, getCachedLastActiveTab());
            if (StringUtil.equals(tabKey, getCachedLastActiveTab())) {
                reporttab.selectTab(tabKey);
            }
            reporttab.activeTab(tabKey);
        }
    }

    /**
     * Lazily loaded copy of the cached tab manager for this instance. closeTabs and handleTabs
     * change it and then write it back.
     */
    private TabManager tabManager = null;

    public TabManager getTabManager() {
        if (tabManager != null) {
            return tabManager;
        }

        // Falls back to an empty manager when nothing is cached, so callers never get null.
        String str = getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(str)) {
            tabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        }

        if (tabManager == null) {
            tabManager = new TabManager();
        }
        return tabManager;
    }

    /**
     * 缓存tabManager到pageCache
     */
    public void cacheTabManager() {
        // Serializes the field as it is, without loading it first, so clearTabManager stores the
        // null field.
        getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(tabManager));
    }


    /**
     * 清理tabManager
     */
    public void clearTabManager() {
        this.tabManager = null;
        this.cacheTabManager();
    }


    /**
     * 关闭tab页
     *
     * @param keys
     */
    public void closeTabs(Set<String> keys) {
        // Closes tabs by key. It cleans version-comparison, adjustment and period-distribution
        // state and per-report caches, rebuilds the reporttab control, moves the selection when
        // the current tab closes, and returns to the list when no tab is left.
        if (keys == null || keys.isEmpty()) {
            return;
        }

        tabManager = getTabManager();
        // When some tabs stay open, the report-open limiter is acquired and released at once, with
        // nothing run in between.
        if (keys.size() < tabManager.getTabCount()) {
            LimiterLock limiter = null;
            try {
                limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
            } finally {
                LimiterLock.release(limiter);
            }
        }

        // 关闭版本对比
        new VersionConstrastHelper().closeTab(formPlugin, keys);
        // 关闭调整记录
        AdjustRecordHelper.closeTab(formPlugin, keys);
        // 清理期间分布
        PeriodDistributionHelper.closeTab(formPlugin.getView(), keys);

        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);// 默认是1,表示占据所有空间；设置为0，表示占用的空间由自己控制

        List<TabInfo> removedTabs = new LinkedList<>();
        List<String> removedReportIds = new LinkedList<>();
        // Releasing removes the tab from the manager. Each key's filter cache is dropped at the
        // same time.
        keys.forEach(k -> {
            removedTabs.add(tabManager.releaseTabByKey(k));
            getPageCache().remove(k + "filterMemberCache");
        });


        // Only tabs that actually existed and carried user objects have their cached F7 choices
        // and loaded-report markers removed. Central-bill tab keys are passed as they are.
        for (TabInfo tabInfo : removedTabs) {
            if (tabInfo != null && tabInfo.getUserObjects() != null) {
                removedReportIds.add(tabInfo.getTabKey());
            }
        }
        BgTaskExecuteHelper.removeUserSelectF7FromCache(getView(), removedReportIds);
        BgTaskExecuteHelper.removeLoadedReportIdFromCache(getView(), removedReportIds);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            tabap.getItems().add(page);
        }

        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。",
                "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("reporttab", features);
        // These caches are cleared for the current report id whether or not it is among the closed
        // keys.
        String currentTabKey = getPageCache().get("current_report_id");
        getPageCache().remove("openByHyperLink_" + currentTabKey);
        getPageCache().remove(currentTabKey+"cellMemberInfo");
        getPageCache().remove(currentTabKey+"cellMemberInfoOld");

        String activeTabKey = null;
        // When the current tab is closed, the first remaining tab becomes selected and is the one
        // activated below.
        if (keys.contains(currentTabKey)) {

            TabInfo firstTabInfo = tabManager.getFirstTabInfo();
            if (firstTabInfo != null) {
                tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
                activeTabKey = firstTabInfo.getTabKey();
            }
        }
        cacheTabManager();

        // Remaining tabs are marked closable again after the control metadata was replaced, and
        // the active tab changes only when the current tab was closed.
        if (tabManager.getTabCount() > 0) {
            tabManager.iterator().forEachRemaining(tabInfo -> {
                Map<String, Object> closeMap = new HashMap<>(1);
                closeMap.put("closable", true);
                getView().updateControlMetadata(tabInfo.getTabKey(), closeMap);
            });

            Tab reporttab = (Tab)this.formPlugin.getView().getControl("reporttab");
            if (reporttab != null && activeTabKey != null) {
                reporttab.activeTab(activeTabKey);
            }
        } else {
            // With no tab left, a central-list page that opened all reports closes itself;
            // otherwise it shows the central list again. Then the tree-panel switch is clicked to
            // bring back the report list.
            if (CentralOptimization.getInstance().isFromCentralList(getView())) {
                if (CentralOptimization.getInstance().isCentralOpenAll(getView())) {
                    getView().close();
                    return;
                }
                invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
            }
            BeforeClickEvent evt = new BeforeClickEvent(
                    getView().getControl("treepanelswitchrpt"));
            clearSelects(keys);
            this.formPlugin.click(evt);
        }

        // Batch-selection cleanup runs again. Removing ids that are already gone changes nothing.
        clearSelects(keys);

        // 客户端关闭Tab页
        getView().executeClientCommand("closeTab", new Object[]{keys});

        // Any floating page-dimension form belongs to the closed report, so it is closed as well.
        closeFloatPageDimForm();

        // The side status tabs mirror reporttab, so they are closed with the same keys, after each
        // key's examine-on-open flag and filter cache are cleared.
        if (isOpenStatusTab() && CollectionUtils.isNotEmpty(keys)) {
            for (String key : keys) {
                CacheUtils.remove(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + key);
                getPageCache().remove(key + "filterMemberCache");
            }
            closeStatusTabs(getStatusTabControlKey(), keys, activeTabKey);
        }
    }


    /**
     * The examine-on-open flag is cleared for the current report id, not for the key being closed.
     */
    public void closeTab(String key) {
        CacheUtils.remove(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + getPageCache().get("current_report_id"));
        closeTabs(Collections.singleton(key));
    }

    /**
     * Sets button state from the approval-bill state. EMPTY and REJECT enable editing and show
     * commit, SUBMIT shows cancel commit, COMPLETED shows approved, and recalc follows editing
     * only when the model shows that button.
     */
    public void workFlowStatusChangedRpt_new(ApproveBillExistInfo existApproveBill) {
        final boolean btn_recalcVisable = CommonUtils.btnReCalcVisible(getModelId());
        switch (existApproveBill) {
            case EMPTY :
                getView().setEnable(true, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
                getView().setVisible(true, new String[]{"commit", "btn_export_template", "currency_convert"});
                getView().setVisible(false, new String[]{"cancelcommit", "approved"});
                    if (btn_recalcVisable) {
                        getView().setVisible(true, new String[]{"btn_recalc"});
                    }
                break;
            case SUBMIT :
                getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data"});
                getView().setVisible(true, "cancelcommit");
                getView().setVisible(false, new String[]{"commit", "approved", "btn_export_template", "currency_convert", ""});
                    if (btn_recalcVisable) {
                        getView().setVisible(false, new String[]{"btn_recalc"});
                    }
                break;
            case COMPLETED :
                getView().setVisible(true, "approved");
                getView().setVisible(false, new String[]{"commit", "cancelcommit", "btn_export_template", "currency_convert"});
                getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "approved"});
                    if (btn_recalcVisable) {
                        getView().setVisible(false, new String[]{"btn_recalc"});
                    }
                break;
            case REJECT :
                getView().setEnable(true, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
                getView().setVisible(false, new String[]{"cancelcommit", "approved"});
                getView().setVisible(true, new String[]{"btn_export_template", "currency_convert", "commit"});
                    if (btn_recalcVisable) {
                        getView().setVisible(true, new String[]{"btn_recalc"});
                    }
                break;
            default :
                throw new KDBizException("Invalid approve bill status.");
        }
    }

    /**
     * 工作流状态已改变,改变按钮可用状态
     */
    public void workFlowStatusChangedRpt(int existApproveBill) {

        // Int version of the button states: 0 is no bill, 1 submitted, 2 completed and 3 rejected.
        // Any other code throws. When rejected, commit stays hidden on approval-bill pages.
        switch (existApproveBill) {
            case 0 :
                getView().setEnable(true, new String[]{"save", "delattachement",
                        "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
                getView().setVisible(true, "commit");
                getView().setVisible(false, new String[]{"cancelcommit", "approved"});
                break;
            case 1 :
                getView().setEnable(false, new String[]{"save", "delattachement",
                        "btn_import_data", "btn_export_template","currency_convert"});
                getView().setVisible(true, "cancelcommit");
                getView().setVisible(false, new String[]{"commit", "approved"});
                break;
            case 2 :
                getView().setVisible(true, "approved");
                getView().setVisible(false, new String[]{"commit", "cancelcommit"});
                getView().setEnable(false, new String[]{"save", "delattachement",
                        "btn_import_data", "btn_export_template", "approved", "currency_convert"});
                break;
            case 3 :
                getView().setEnable(true, new String[]{"save", "delattachement",
                        "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
                getView().setVisible(false, new String[]{"cancelcommit", "approved"});
                if (this.isApproveBill()) {
                    getView().setVisible(false, "commit");
                } else {
                    getView().setVisible(true, "commit");
                }
                break;
            default :
                throw new KDBizException("Invalid approve bill status.");
        }
    }


    /**
     * 获取报表插件
     *
     * @return
     */
    private AbstractReportPlugin getReportProcessPlugin() {

        // The report plugin belongs to the host and can change when loadReport initializes a new
        // one, so it is fetched on every call instead of being stored.
        return formPlugin.getReportProcessPlugin();
    }


    private IPageCache getPageCache() {

        // Every cache key in this class lives in the host view's page cache.
        return formPlugin.getView().getPageCache();
    }

    @Override
    public IFormView getView() {
        return formPlugin.getView();
    }


    /**
     * 清理批量选择缓存
     * @param keys
     */
    public void clearSelects(Set<String> keys) {
        // totalSelect holds a Base64-serialized set of selected process ids. The ids parsed from
        // the closed keys are removed and the set is written back even when nothing changed.
        if (keys == null || keys.isEmpty()) {
            return;
        }

        String totalSelectStr = getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(totalSelectStr)) {
            processIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelectStr);
        }

        if (processIds != null) {
            processIds.removeAll(IDUtils.toLongs(keys));
            String cache = SerializationUtils.serializeToBase64(processIds);
            getPageCache().put("totalSelect", cache);
        }
    }


    /**
     * 清理单个tab页的选择缓存
     *
     * @param key
     */
    public void clearSelect(String key) {
        // Single-key form of clearSelects.
        clearSelects(Collections.singleton(key));
    }


    /***
     * 缓存选中单元格位置到Cache
     * @param processId
     */
    public void cacheLastSelectCell(String processId) {
        // Remembers the top-left cell of the current selection per process under LAST_SELECT_CELL
        // plus the id. A selection starting at A1 is not stored, so it does not overwrite an
        // earlier position.
        AbstractReportPlugin processPlugin = getReportProcessPlugin();
        SpreadSelector selector = null;
        String startPos = null;
        if (processPlugin != null && StringUtils.isNotEmpty(processId)) {

            if ((selector = processPlugin.getSpreadSelector()) != null && !"A1".equals(startPos = selector.getStartPosition())) {
                getPageCache().put("LAST_SELECT_CELL" + processId, startPos);
            }
        }
    }

    /**
     * The report-query form is identified by its entity id.
     */
    private boolean isReportQuery() {
        String entityId = getView().getEntityId();
        if ("eb_reportquery_new".equals(entityId)) {
            return true;
        }
        return false;
    }

    /**
     * A relation graph counts whether it is this view or its parent.
     */
    private boolean isGraphRelation() {
        String entityId = getView().getEntityId();
        IFormView parentView = getView().getParentView();
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId);
    }

    /***
     * 获取当前报表实例状态
     * @return
     */
    private int getReportProcessStatus() {
        // Status lookup order: hyperlink-opened reports give 9. Without a last-selected entity and
        // a failed check, the status comes from the approval bill. With a last-selected entity,
        // the process for that entity is looked up. Otherwise a virtual process id is resolved
        // through the spread manager. If none is found, -1 is returned.
        Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
        Long reportLastSelectEntity = IDUtils.toLong(getPageCache().get(reportProcessId + "lastselect_" + SysDimensionEnum.Entity.getNumber()));
        if (isFromHyperLink(IDUtils.toLong(getPageCache().get("current_report_id"))))
            return 9;
        Long approveBillId = getApproveBillId();
        if (IDUtils.isNull(reportLastSelectEntity) && !ReportProcessUtil.checkReportProcessStatus(reportProcessId, approveBillId)) {

            return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);
        }
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long viewId = IDUtils.toLong(getPageCache().get("CURRENT_ORG_VIEW"));
        Long periodId = IDUtils.toLong(getPageCache().get("CURRENT_PERIOD"));
        Long versionId = IDUtils.toLong(getPageCache().get("CURRENT_VERSION"));
        Long dataTypeId = IDUtils.toLong(getPageCache().get("CURRENT_DATATYPE"));
        // Missing period, version or data-type ids in the cache are filled from the stored report
        // process, which loadSingleFromCache reads.
        if (IDUtils.isNull(periodId) || IDUtils.isNull(versionId) || IDUtils.isNull(dataTypeId)) {
            kd.epm.eb.common.utils.QFBuilder builder = new kd.epm.eb.common.utils.QFBuilder();
            builder.add("id", "=", reportProcessId);
            DynamicObject reportProcess = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess",
                    "version.id,datatype.id,period.id", builder.toArrays());
            if (reportProcess != null) {
                periodId = reportProcess.getLong("period.id");
                versionId = reportProcess.getLong("version.id");
                dataTypeId = reportProcess.getLong("datatype.id");
            }

        }
        // When the user switched entity, the matching process decides, by its own status if it has
        // one, and otherwise by the virtual-process check for that entity.
        if (IDUtils.isNotNull(reportLastSelectEntity)) {
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(
                    getModelId(),
                    templateId,
                    reportLastSelectEntity,
                    periodId,
                    dataTypeId,
                    versionId
            );

            if (reportProcess != null && StringUtils.isNotEmpty(reportProcess.getStatus())) {
                return Integer.parseInt(reportProcess.getStatus());
            }
            reportProcessId = ReportProcessUtil.checkVimReportProcessStatus(getModelId(),
                    templateId,
                    reportLastSelectEntity,
                    null,
                    periodId,
                    versionId,
                    dataTypeId,
                    viewId
            );
            if (IDUtils.isNotNull(reportProcessId)) {
                return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId);
            }
            return -1;
        }

        // Without a last-selected entity, the spread manager can map the cached process to a
        // virtual one for the current page members.
        if(getReportProcessPlugin() != null){
            IEbSpreadManager spreadManager = getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(templateId, periodId,versionId,dataTypeId,viewId);
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId,spreadManager, processQInfo);
        }

        // A resolved id of 0 means no process, so -1 is returned.
        if (reportProcessId!=0) {
            int status = ApproveBillQuery.getInstance().getProcessStatus(reportProcessId,approveBillId);
            return status;
        }
        return -1;
    }

    /**
     * 恢复单元格选择区域
     *
     * @param processId
     */
    public void restoreCellSelect(String processId) {
        // Turns a cached position such as the start cell saved by cacheLastSelectCell into a
        // point, then selects that single cell. Nothing happens when no position was cached for
        // the process.
        AbstractReportPlugin processPlugin = getReportProcessPlugin();
        String lastSelectCell = null;
        if (processPlugin != null && processPlugin.getSpreadContainer() != null && StringUtils.isNotEmpty(processId) &&
                (lastSelectCell = getPageCache().get("LAST_SELECT_CELL" + processId)) != null) {

            Point point = ExcelUtils.pos2Point(lastSelectCell);

            processPlugin.getSpreadContainer().setSelections(new CellArea(point.y, point.x, 1, 1), true);
        }
    }

    /**
     * 显示或隐藏明细标签
     */
    public void showOrHideDetailLabelClick() {
       WorkbenchReportViewHelper.showOrHideDetailLabelClick(getView());
    }

    public void openFloatPageDimForm(String pageId) {
       WorkbenchReportViewHelper.openFloatPageDimForm(getView(),pageId,getReportProcessPlugin(), formPlugin, getModelId());
    }

    /**
     * 当前页面的维度取值
     */
    public Map<String, Long> getPageDimValues() {
        // Maps each page-dimension F7 key to its dimension and reads the selected member id. Empty
        // fields are left out. For example, an F7 on Entity holding member 55 gives {Entity=55}.
        Map<String, String> dimMapping = getReportProcessPlugin().getDimMapping();
        Map<String, Long> pageDimValues = new HashMap<>(dimMapping.size());
        for (Map.Entry<String, String> entry : dimMapping.entrySet()) {
            String f7key = entry.getKey();
            String dimNumber = entry.getValue();
            DynamicObject value = (DynamicObject) getView().getModel().getValue(f7key);
            if (value != null) {
                pageDimValues.put(dimNumber, value.getLong("id"));
            }
        }
        return pageDimValues;
    }

    public void dealMsg(CommandParam com) {
        // Handles commands from the client page by operation name. The param list is positional,
        // with the field or dimension first and the value second.
        String operation = com.getOperation();
        List<Object> param = com.getParam();
        if("f7ChangeValue".equals(operation)){
            getView().getModel().setValue((String)param.get(0),param.get(1));
        }else if("filterValueChange".equals(operation)){
            // 报表维度过滤
            DynamicObjectCollection returnData = (DynamicObjectCollection)param.get(1);
            // An empty filter return clears the field and reloads with no conditions for that
            // dimension. A filled return caches the conditions and shows their joined text.
            if(CollectionUtils.isEmpty(returnData)){
	            String filterKey = getFilterKey((String) param.get(0));
	            if (StringUtils.isNotEmpty(filterKey)) {
		            getView().getModel().setValue(filterKey, null);
		            // 清空过滤值后重新加载
		            buildFilterMemShowname((String) param.get(0), null);
	            }
            }else{
	            String showtext= buildFilterMemShowname((String)param.get(0),returnData);
	            String filterKey = getFilterKey((String) param.get(0));
	            if (StringUtils.isNotEmpty(filterKey)) {
		            getView().getModel().setValue(filterKey, showtext);
	            }
            }
        }else if("remarkColor".equals(operation)){
            // The first parameter is passed as a string and the second as is, for the examine
            // remark.
            formPlugin.examineRemark(param.get(0).toString(),(String)param.get(1));
        }else if("versionConstrastRemarkColor".equals(operation)){
            formPlugin.versionConstrastRemark(param.get(0));
        }else if("float".equals(operation)){
            // 以浮动方式展示检查结果
            String json = formPlugin.getView().getPageCache().get(formPlugin.getReportProcessPlugin().getProcessType() + formPlugin.getReportProcessPlugin().getProcessId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
                List<Long> examineReportProcessIds = (List<Long>) SerializationUtils.fromJsonString(json, List.class);
                formPlugin.showInContainerDesigner(ShowType.Floating, examineReportProcessIds);
            }
            // Opening the result list, selecting a tab or closing tabs all mark the examine panel
            // as hidden.
            getPageCache().put("isExamineVisible","false");

        }else if("openList".equals(operation)){
            showExamineResult();
            getPageCache().put("isExamineVisible","false");

        }else if("tabSelect".equals(operation)){
            getPageCache().put("isExamineVisible","false");
        }else if("closeTab".equals(operation)|| "closeTabs".equals(operation)){
            getPageCache().put("isExamineVisible","false");
        }else if("collapseSplRule".equals(operation)){
            // 收起规则面板
            SplitContainer splRptRule = (SplitContainer) this.formPlugin.getView().getControl("split_rpt_rule");
            if(splRptRule!=null){
                splRptRule.setCollapse("split_rule",true);
            }
        }
    }

    /**
     * 打开勾稽检查结果弹窗
     */
    private void showExamineResult() {
        // Opens the examine result form only when check reports exist for the current process. The
        // page id is derived from the host page, and the model id cast requires the host to be a
        // BgTaskExecutePlugin.
        String reportsIds = formPlugin.getView().getPageCache().get(getReportProcessPlugin().getProcessType() + getReportProcessPlugin().getProcessId());


        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(formPlugin.getReportProcessPlugin().getProcessId());
        if (CollectionUtils.isEmpty(examineCheckReportV1List)){
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        if (StringUtils.isNotEmpty(reportsIds)) {
            formShowParameter.setCustomParam("reportIds", reportsIds);
        }
        String reportOrTaskPojoJsonString = CacheUtils.get(formPlugin.getView().getPageCache(), ReportOrTaskPojo.class.getName());
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }
        // The key parameter is commit when commitType is commit in the cache; otherwise it is
        // examine_remark.
        if ("commit".equals(formPlugin.getView().getPageCache().get("commitType"))) {
            formShowParameter.setCustomParam("key", formPlugin.getView().getPageCache().get("commitType"));
        } else {
            formShowParameter.setCustomParam("key", "examine_remark");
        }
        formShowParameter.setCustomParam("model", ((BgTaskExecutePlugin) formPlugin).getModelId());
        formShowParameter.setFormId("eb_examine_result");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(formPlugin.getView().getPageId());
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "examineCheckResult"));
        formShowParameter.setPageId(formPlugin.getView().getPageId() + "eb_examine_result");
        // The host type decides the process type: a report-preparation list means REPORT, anything
        // else means TASK.
        formShowParameter.setCustomParam("processType",  formPlugin instanceof ReportPreparationListPlugin ? ProcessTypeEnum.REPORT : ProcessTypeEnum.TASK);
        formPlugin.getView().showForm(formShowParameter);
    }

    private String getFilterKey(String dimNumber) {
        // Reverse lookup in filterToDimCache from dimension number to filter field key. The first
        // match wins, and null means no cache or no field.
        String filterToDimMapStr = getPageCache().get("filterToDimCache");
        if (StringUtils.isEmpty(filterToDimMapStr)) {
            return null;
        }
        Map<String, String> filterToDimMap = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
        String filterKey = null;
        for (Map.Entry<String, String> entry : filterToDimMap.entrySet()) {
            if (dimNumber.equals(entry.getValue())) {
                filterKey = entry.getKey();
                break;
            }
        }
        return filterKey;
    }

    /**
     * 关闭浮动页面维度窗口
     */
    public void closeFloatPageDimForm() {
        // floatPageDimPageId is the page id of the floating page-dimension form. The close is sent
        // to the client through sendFormAction so it takes effect in this response.
        String cachePageDimPageId = getView().getPageCache().get("floatPageDimPageId");
        if (cachePageDimPageId != null) {
            IFormView pageDimFormView = getView().getView(cachePageDimPageId);
            if (pageDimFormView != null) {
                pageDimFormView.close();
                getView().sendFormAction(pageDimFormView);
            }
        }
    }

    /**
     * 是否打开状态页签面板
     */
    public boolean isOpenStatusTab() {
        // The status-tab panel is enabled by the isOpenStatusTab field. Forms without that control
        // always return false.
        if (getView().getControl("isOpenStatusTab") == null) {
            return false;
        }

		return (Boolean) getView().getModel().getValue("isOpenStatusTab");
    }

    /**
     * 初始化页签状态
     *
     * （针对打开页面有关闭页签逻辑时，可覆写该方法，重新定义当前打开页面创建的页签）
     */
    @Override
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        // Builds the initial side tabs from the tab manager, focusing the selected tab, and
        // registers them under the status-tab control key.
        Map<String, CustomStatusTabAp> map = new HashMap<>(1);
        CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();
        TabManager tabManager = getTabManager();
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        customStatusTabAp.setCustomStatusTabs(customStatusTabs);
        if (tabManager.getSelectedTabInfo()!=null) {
            customStatusTabAp.setFocusTabId(tabManager.getSelectedTabInfo().getTabKey());
        }
        // 添加独立自定义控件到当前页面
        map.put(getStatusTabControlKey(), customStatusTabAp);
        return map;
    }

    @Override
    public void statusTabCloseClick(String cusControlKey, Set<String> tabIds) {
        // Closing side tabs is turned into a closeTabs custom event whose payload is a JSON list
        // of {id, closable:true} maps, so the host closes them the same way as reporttab closes.
        if (CollectionUtils.isEmpty(tabIds)) {
            return;
        }
        // 关闭Tab，更新ReportTab
        List<Map<String, Object>> closeInfo = new ArrayList<>(tabIds.size());
		for (String tabId : tabIds) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", tabId);
            map.put("closable", true);
            closeInfo.add(map);
        }
        formPlugin.customEvent(new CustomEventArgs(getView().getControl(getStatusTabControlKey()),
                cusControlKey, "closeTabs", SerializationUtils.toJsonString(closeInfo)));
    }

    @Override
    public void afterDelStatusTabs(String controlKey) {
        // After side tabs are deleted, the one now selected is sent back as a selection event, so
        // reporttab follows it.
        String curSelStatusTabId = getCurSelStatusTabId(controlKey);
        if (StringUtils.isNotEmpty(curSelStatusTabId)) {
            // 选中当前的页签
            formPlugin.customEvent(new CustomEventArgs(getView().getControl("reporttab"),
                    controlKey, CustomEventEnum.STATUS_TAB_SELECTED.getEventName(), getCurSelStatusTabId(controlKey)));
        }
    }

    /**
     * 更新ReportTab页签当前选中项
     */
    @Override
    public void statusTabSelected(String cusControlKey, String statusTabId) {
        // Activating the report tab keeps the two tab strips in step. Hyperlink-opened reports
        // stop here and are never marked as read.
        Tab reportTab = (Tab)this.formPlugin.getView().getControl("reporttab");
        if (reportTab != null) {
            if (StringUtil.equals(statusTabId, getCachedLastActiveTab())) {
                reportTab.selectTab(statusTabId);
            }
            reportTab.activeTab(statusTabId);
            // 更新当前报表状态为阅读中
            boolean fromHyperLink = isFromHyperLink(IDUtils.toLong(statusTabId));
            if (fromHyperLink) {
                return;
            }
            updateCurReportReadStatus(cusControlKey, statusTabId);
        }
    }

    /**
     * 更新当前报表状态为阅读中
     */
    public void updateCurReportReadStatus(String cusControlKey, String statusTabId) {
        // Clears the status label of the selected side tab, marking it read. This applies only
        // when the panel is on and initialized and the page's approval bill is in process.
        if (!isOpenStatusTab()
                || !curCustomInitialized(cusControlKey)
                || !isInProcessApproveBill()) {
            return;
        }

        CustomStatusTab tabItemInfo = getCustomStatusTabItemInfo(cusControlKey, statusTabId);
        if (tabItemInfo != null && StringUtils.isNotEmpty(tabItemInfo.getTabName())) {
            tabItemInfo.setTabStatusName("");
            updateStatusTabs(cusControlKey, tabItemInfo, tabItemInfo.getTabId());
        }
    }

    /**
     * Any bill status other than "A" counts as in process. A page without the approveBill
     * parameter, or a bill that cannot be found, counts as not in process.
     */
    public boolean isInProcessApproveBill() {
        String param = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(param)) {
            Long approveBillId = getApproveBillId();
            DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus",
                    new QFilter("id", "=", approveBillId).toArray());
            if (approveBill != null) {
                return !"A".equals(approveBill.getString("billstatus"));
            }
        }
        return false;
    }

    /**
     * Bills that cannot be found are missing from the map, and updateStatusTabStatus reads a
     * missing entry as false.
     */
    public Map<Long, Boolean> isInProcessApproveBills(Collection<Long> approveBillIds) {
        Map<Long, Boolean> approveBillStatus = new HashMap<>(16);
        String param = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(param)) {
            DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                    "id, billstatus", new QFilter("id", "in", approveBillIds).toArray());
            if (approveBills.size() == 0) {
                return approveBillStatus;
            }
            approveBills.forEach(e -> {
                Boolean previous = approveBillStatus.put(e.getLong("id"),
                        !"A".equals(e.getString("billstatus")));
            });
        }
        return approveBillStatus;
    }

    public Long getApproveBillId() {
        return ApproveBillHelper.getAppBillIdFromPage(getView());
    }

    private String getCentralOrgName() {
        return null;
    }

    /**
     * 重加载侧边状态页签
     */
    public void statusTabReLoad(TabManager tabManager) {
        // Reloading needs the panel on and initialized. A non-empty result implies the manager has
        // tabs, and the selected tab is then assumed to be set.
        if (!isOpenStatusTab() || !curCustomInitialized(getStatusTabControlKey())) {
            return;
        }
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        if (CollectionUtils.isNotEmpty(customStatusTabs)) {
            statusTabReLoad(getStatusTabControlKey(), customStatusTabs, tabManager.getSelectedTabInfo().getTabKey());
        }
    }

    /**
     * 取状态侧边状态页签信息集合
     */
    private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {
        // 公司名称是否显示缩写
        String reportTitleShowType
                = ParamQueryServiceHelper.getChildString(getModelId(), ParamEnum.BG012, "reporttitle");
        // 是否显示报表状态
        boolean isShowReportStatus = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG013);

        // Read records and in-process flags are fetched first for the page's own bill. From a
        // central list each tab instead carries its central bill, which replaces approveBillId,
        // and both lookups are repeated for those bills after the loop.
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());
        Map<Long, List<Long>> readReportProcessIds = ApproveUtils.getInstance()
                .queryUserApproveBillReadRecords(Sets.newHashSet(approveBillId), UserUtils.getUserId());
        Map<Long, Boolean> inProcessApproveBill = isInProcessApproveBills(Sets.newHashSet(approveBillId));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<TabInfo> tabs = tabManager.getTabs();
        Map<Long, List<Long>> billRefProcessIds = new HashMap<>(16);
        Set<Long> centralBills = new HashSet<>(16);
        Set<Long> processIds = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(tabs)) {
            Map<String, CustomStatusTab> reportProcessStatusTabs = new HashMap<>(tabs.size());
            boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
            // Report check statuses are fetched in one query for all tab processes. Tabs without a
            // process are skipped.
            List<Long> reportProcessIds = tabs.stream().map(tabItem -> {
                ReportProcess tabReportProcess = (ReportProcess) tabItem.getUserObject("reportProcess");
                return tabReportProcess == null ? null : tabReportProcess.getId();
            }).filter(Objects::nonNull).collect(Collectors.toList());
            DynamicObjectCollection reports
                    = ExamineCheckDataServiceImpl.getInstance().getReportStatus(reportProcessIds);
            List<CustomStatusTab> customStatusTabs = new ArrayList<>(tabs.size());
            for (TabInfo tab : tabs) {
                if (fromCentralList) {
                    Long centralBill = ConvertUtils.toLong(tab.getUserObject(CentralOptimization.CENTRAL_BILL));
                    centralBills.add(centralBill);
                    approveBillId = centralBill;
                }
                ReportProcess reportProcess = (ReportProcess) tab.getUserObject("reportProcess");
                if (reportProcess != null) {
                    Object orgViewId = tab.getUserObject("orgViewId");
                    Member member = modelCacheHelper.getMember("Entity", IDUtils.toLong(orgViewId), reportProcess.getEntityId());
                    String entityName = "";
                    if (member != null) {
                        // A reporttitle setting of "1" shows the entity's short name when it has
                        // one, and otherwise the full name.
                        entityName = "1".equals(reportTitleShowType) && StringUtils.isNotEmpty(member.getSimpleName())
                                ? member.getSimpleName() : member.getName();
                    }
                    String tabName = entityName +" " + reportProcess.getTemplateName();
                    String centralEntity = (String) tab.getUserObject("centralEntity");
                    if (StringUtils.isNotEmpty(centralEntity)) {
                        tabName = String.format("%s 【%s】", tabName, centralEntity);
                    }
                    CustomStatusTab customStatusTab = new CustomStatusTab();
                    customStatusTab.setTabId(tab.getTabKey());
                    customStatusTab.setTabName(tabName);
                    customStatusTab.setShowClose(true);
                    List<DynamicObject> reportStatus = reports.stream().filter(e -> reportProcess.getId().longValue() == e.getLong("reportprocess"))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(reportStatus)) {
                        // The icon reflects the first matching check status in the order 50, 45,
                        // 40, and any other status gets the last icon. A report with no check rows
                        // gets no icon.
                        if (reportStatus.stream().anyMatch(e -> 50 == e.getInt("status"))) {
                            customStatusTab.setIconClass("kdfont kdfont-jinzhi AqJLx0Mm _2QnPOn2h");
                            customStatusTab.setIconColor("#f56c6c");
                        } else if (reportStatus.stream().anyMatch(e -> 45 == e.getInt("status"))) {
                            customStatusTab.setIconClass("kdfont kdfont-bianji AqJLx0Mm _2QnPOn2h");
                            customStatusTab.setIconColor("#409EFF");
                        } else if (reportStatus.stream().anyMatch(e -> 40 == e.getInt("status"))) {
                            customStatusTab.setIconClass("kdfont kdfont-Toast-jinggao AqJLx0Mm _2QnPOn2h");
                            customStatusTab.setIconColor("#E6A23C");
                        } else {
                            customStatusTab.setIconClass("kdfont kdfont-danliexuanze AqJLx0Mm _2QnPOn2h");
                            customStatusTab.setIconColor("#5CB87A");
                        }
                    }
                    customStatusTabs.add(customStatusTab);
                    Long processId = reportProcess.getId();
                    // Tabs are keyed as the process id, an exclamation mark and the bill id, the
                    // same key updateStatusTabStatus builds. billRefProcessIds lists each bill's
                    // processes once.
                    reportProcessStatusTabs.put(processId +"!" + approveBillId, customStatusTab);
                    processIds.add(processId);
                    List<Long> processIdList = billRefProcessIds.computeIfAbsent(approveBillId, k -> new ArrayList<>(16));
                    if (!processIdList.contains(processId)) {
                        processIdList.add(processId);
                    }
                }
            }
            if (fromCentralList) {
                readReportProcessIds = ApproveUtils.getInstance()
                                .queryUserApproveBillReadRecords(centralBills, UserUtils.getUserId());
                inProcessApproveBill = isInProcessApproveBills(centralBills);
            }
            // Status labels are added only when the model enables report status display.
            if (isShowReportStatus) {
                updateStatusTabStatus(tabManager, readReportProcessIds, inProcessApproveBill, billRefProcessIds,
                        reportProcessStatusTabs, processIds);
            }
            return customStatusTabs;
        } else {
            return new ArrayList<>(0);
        }
    }

    public void updateStatusTabStatus(TabManager tabManager, Map<Long, List<Long>> readReportProcessIds, Map<Long, Boolean> inProcessApproveBill, Map<Long, List<Long>> billRefProcessIds, Map<String, CustomStatusTab> reportProcessStatusTabs, Set<Long> processIds) {
        // Central-list pages return at once, so no status labels are set in that case.
        if (CentralOptimization.getInstance().isFromCentralList(getView())) {
            return;
        }
        if (billRefProcessIds == null || reportProcessStatusTabs == null || inProcessApproveBill == null || readReportProcessIds == null) {
            return;
        }
        // A process with no stored status keeps its tab unchanged.
        Map<Long, String> reportProcessStatus = getReportProcessStatus(processIds);
        for (Map.Entry<Long, List<Long>> entry : billRefProcessIds.entrySet()) {
            Long approveBill = entry.getKey();
            List<Long> _processIds = entry.getValue();
            Boolean isInProcess = inProcessApproveBill.getOrDefault(approveBill, false);
            List<Long> hasReadProcessIds = readReportProcessIds.getOrDefault(approveBill, new ArrayList<>(16));
            for (Long processId : _processIds) {
                String status = reportProcessStatus.get(processId);

                if (status == null) {
                    // 不再更新设置状态
                    continue;
                }

                // 如果是运行中的审批流，则查询该审批流下，哪些报表没有读取
                CustomStatusTab customStatusTab = reportProcessStatusTabs.get(processId + "!" + approveBill);
                // In a running bill a tab shows unread only when the user has not read that report
                // and it is not the tab now open. Otherwise the label is cleared by passing a null
                // status.
                if (isInProcess) {
                    boolean isOpening = customStatusTab != null && tabManager.getSelectedTabInfo() != null && tabManager.getSelectedTabInfo().getTabKey().equals(customStatusTab.getTabId());
                    status = !hasReadProcessIds.contains(processId) && !isOpening ? BgTaskStateEnum.UNREAD.getNumber() : null;
                }

                // Hyperlink-opened reports always show the link read-only state, overriding the
                // approval states above.
                if (isFromHyperLink(processId)) {
                    status = BgTaskStateEnum.REPORT_LINK_READONLY.getNumber();
                }

                if (customStatusTab != null) {
                    customStatusTab.setTabStatusName(BgTaskStateEnum.getNameByNumber(status));
                    customStatusTab.setTabStatusBackColor(BgTaskStateEnum.getColorByNumber(status));
                }
            }
        }
    }

    /**
     * 初始化自定义页签
     */
    public void initStatusTabs() {
        // Initializes the side tabs once, only when the panel is on and a model is known.
        if (isOpenStatusTab()
                && IDUtils.isNotEmptyLong(getModelId())
                && !curCustomInitialized(getStatusTabControlKey())) {
            initStatusTabAp();
        }
    }

    public void tabCustomEvent(CustomEventArgs e) {
        // 侧边页签自定义事件：关闭、选中
        statusTabCustomEvent(e);
    }

    public String getStatusTabControlKey() {
        return "customcontrolap";
    }

    /**
     * 更新页签状态
     */
    public void updateReportTabStatus() {
        // Recomputes labels and icons for all side tabs and pushes them to the existing control,
        // keeping the current selection.
        if (!isOpenStatusTab() || !curCustomInitialized(getStatusTabControlKey())) {
            return;
        }
        TabManager tabManager = getTabManager();
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        if (CollectionUtils.isNotEmpty(customStatusTabs)) {
            updateStatusTabs(getStatusTabControlKey(), new HashSet<>(customStatusTabs), tabManager.getSelectedTabInfo().getTabKey());
        }
    }

    /**
     * 获取报表处理流程当前状态
     */
    public Map<Long, String> getReportProcessStatus(Set<Long> reportProcessIds) {
        // Reads each process's own status, except under a central bill, where every process takes
        // the bill's report status. No rows gives an empty map.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess",
                "id,status", new QFilter("id", "in", reportProcessIds).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(getApproveBillId());
            if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
                String status = approveBillInfo.getStatus4Rpt();
                return query.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> status));
            }
            return query.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("status")));
        }
        return new HashMap<>(0);
    }

    /**
     * 点击维度过滤值F8弹窗
     */
    public void filterClick(String key) {
        // Opens the multi-select filter picker for a filter field. Nothing happens when the
        // field-to-dimension cache, the field's dimension or the report plugin is missing.
        String filterToDimMapStr = getPageCache().get("filterToDimCache");
        if( StringUtils.isEmpty(filterToDimMapStr) || StringUtil.isEmptyString(key)){
            return;
        }
        Map<String, String> filterToDimMap
                = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
        if( filterToDimMap == null || getReportProcessPlugin() == null
                || !(this.formPlugin instanceof EbMembPerm)){
            return;
        }
        String dimNumber = filterToDimMap.get(key);
        if(StringUtils.isEmpty(dimNumber)){
            return;
        }

        BgTemplate templateBaseInfo = getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
        Long modelId = getModelId();
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId,
                NewF7Utils.getDimension(modelId,dimNumber), DynamicObject.class.getName());
        f8Param.setBusModelId(templateBaseInfo.getBizModel());
        f8Param.setDatasetId(templateBaseInfo.getDatasetID());
        f8Param.setReturnAllData(true);
        f8Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        // The filter picker offers all seven listed ranges, from the member alone up to all
        // non-detail members.
        f8Param.setCusRange(Arrays.asList(RangeEnum.ONLY.getIndStr(),
                RangeEnum.DIRECTSUB_EXCLUDE.getIndStr(),
                RangeEnum.DIRECTSUB.getIndStr(),
                RangeEnum.ALL_EXCLUDE.getIndStr(),
                RangeEnum.ALL.getIndStr(),
                RangeEnum.ALL_DETAIL.getIndStr(),
                RangeEnum.ALL_NOTDETAIL.getIndStr()
        ));
        f8Param.setEnableView(true);
        f8Param.setShowCustomProperty(true);
        f8Param.setShowDisableVisible(true);
        f8Param.setMustSelected(false);
        f8Param.setHideDecompose(false);
        //设置当前维度被选定的成员。以维度缓存
        Long viewId = getReportProcessPlugin().getSpreadManager().getDimemsionViews().get(dimNumber);
        if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
            viewId = IDUtils.toLong(getReportProcessPlugin().getCurrentEntityViewId());
        }
        String defaultMemberStr = getPageCache().get("defaultMember" + getReportProcessPlugin().getProcessId());
        Map<String,Long> defaultMember=new HashMap<>(16);
        if(StringUtils.isNotEmpty(defaultMemberStr)){
            defaultMember = (Map<String,Long>)ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
        }
        String memberCacheStr = getPageCache().get(getReportProcessPlugin().getProcessId() + "filterMemberCache");
        if (StringUtils.isNotEmpty(memberCacheStr)) {
            Map<String, List<MemberCondition>> memberCacheMap = (Map<String, List<MemberCondition>>)ObjectSerialUtil.deSerializedBytes(memberCacheStr);
            List<MemberCondition> conditionList = memberCacheMap.get(dimNumber);
            if (conditionList != null) {
                IModelCacheHelper modelCache = getReportProcessPlugin().getModelCacheHelper();
                CustomF7utils.loadSelectedData(conditionList, f8Param, modelCache.getDimension(dimNumber));
            }
            if (conditionList != null && conditionList.size() > 0) {
                String viewIdStr = conditionList.get(0).getViewId();
                if (StringUtils.isNotEmpty(viewIdStr)) {
                    viewId = IDUtils.toLong(viewIdStr);
                }
            }
            if(dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                if (IDUtils.isNull(viewId)) {
                    AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
                    viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
                }
            }
        }else if(dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
            AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
            viewId = IDUtils.toLong(reportProcessPlugin.getCurrentEntityViewId());
        }
        // Selectable ids are limited to the allowed filter ids for the default members, and the
        // left tree search and tree are cut to the same range.
        f8Param.setSelectRangeIds(ReportDimFilterUtils.getFilterId(viewId,dimNumber,defaultMember, getReportProcessPlugin().getTemplateModel(),
                getReportProcessPlugin().getSpreadManager(), getReportProcessPlugin().getTaskProcessId(), getReportProcessPlugin().getProcessType()));
        f8Param.setSelectRangeAffectLeftTreeSearch(true);
        f8Param.setViewId(viewId);
        f8Param.setCutTree(true);
        // 默认范围值 ALL_DETAIL
        if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            f8Param.setDefRangeValue(RangeEnum.ALL_DETAIL);
        }
        // The callback id is the field key, so closedCallBack handles the result only when the key
        // starts with filter_.
        NewF7Utils.openF8(getView(), f8Param, new CloseCallBack(this.formPlugin, key));
    }

    /**
     * 处理维度过滤值返回
     * @param key
     * @param returnData
     */
    private void handleFilterF7Return(String key, Object returnData) {
        // Only a DynamicObjectCollection return is handled. Other return types, such as a cancel,
        // leave the filter unchanged.
        if (returnData instanceof DynamicObjectCollection) {
            String filterToDimMapStr = getPageCache().get("filterToDimCache");
            Map<String, String> filterToDimMap = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            String dimNumber = filterToDimMap.get(key);
            if(StringUtils.isEmpty(dimNumber)){
                return;
            }
            if (CollectionUtils.isEmpty((DynamicObjectCollection)returnData)){
                getView().getModel().setValue(key, null);
                // 空值触发重新加载
                buildFilterMemShowname(dimNumber, null);
            }else{
                String showText= buildFilterMemShowname(dimNumber, (DynamicObjectCollection)returnData);
                getView().getModel().setValue(key, showText);
            }
        }
    }

    /**
     * 处理系统时间F7返回
     * @param key
     * @param returnData
     */
    private void handleSysCurVarF7Return(String key, Object returnData) {
        // Works like the filter return but uses sysCurVarToDimCache and has no separate empty
        // case; an empty pick caches an empty list.
        if (returnData instanceof DynamicObjectCollection) {
            String filterToDimMapStr = getPageCache().get("sysCurVarToDimCache");
            Map<String, String> filterToDimMap = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            String dimNumber = filterToDimMap.get(key);
            if(StringUtils.isEmpty(dimNumber)){
                return;
            }
            String showText= buildSysCurVarMemShowName(dimNumber, (DynamicObjectCollection)returnData);
            getView().getModel().setValue(key, showText);
        }
    }

    /**
     * 点击系统时间F7弹窗
     * @param key
     */
    public void sysCurVarClick(String key) {
        // Opens a multi-select picker limited to single members (ONLY) for a system-time variable
        // field. The view comes from the first cached condition and defaults to 0.
        String filterToDimMapStr = getPageCache().get("sysCurVarToDimCache");
        if( StringUtils.isEmpty(filterToDimMapStr) || StringUtil.isEmptyString(key)){
            return;
        }
        Map<String, String> filterToDimMap
                = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
        if( filterToDimMap == null || getReportProcessPlugin() == null
                || !(this.formPlugin instanceof EbMembPerm)){
            return;
        }
        String dimNumber = filterToDimMap.get(key);
        if(StringUtils.isEmpty(dimNumber)){
            return;
        }

        BgTemplate templateBaseInfo = getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, dimNumber), DynamicObject.class.getName());
        f7Param.setBusModelId(templateBaseInfo.getBizModel());
        f7Param.setDatasetId(templateBaseInfo.getDatasetID());
        f7Param.setReturnAllData(true);
        f7Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        f7Param.setCusRange(Collections.singletonList(RangeEnum.ONLY.getIndStr()));
        f7Param.setEnableView(true);
        f7Param.setShowCustomProperty(false);
        f7Param.setShowDisableVisible(false);

        //设置当前维度被选定的成员。以维度缓存
        Long viewId = 0L;
        Map<String, List<MemberCondition>> memberCacheMap = getReportProcessPlugin().getSysCurVarMemberCache();
        if (MapUtils.isNotEmpty(memberCacheMap)) {
            List<MemberCondition> conditionList = memberCacheMap.get(dimNumber);
            if (CollectionUtils.isNotEmpty(conditionList)) {
                IModelCacheHelper modelCache = getReportProcessPlugin().getModelCacheHelper();
                CustomF7utils.loadSelectedData(conditionList, f7Param, modelCache.getDimension(dimNumber));
                String viewIdStr = conditionList.get(0).getViewId();
                if (StringUtils.isNotEmpty(viewIdStr)) {
                    viewId = IDUtils.toLong(viewIdStr);
                }
            }
        }

        f7Param.setViewId(viewId);
        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this.formPlugin, key));
    }

    /**
     * 缓存过滤成员并刷新报表，返回显示文本
     */
    private String buildFilterMemShowname(String key, DynamicObjectCollection returnData) {
        // Turns picked members into conditions and display text, caches them per process,
        // re-renders the report and returns the text joined by ";". For example, two picks "A" and
        // "B", both with the VALUE_10 scope, give "A;B"; any other scope appends that range's name
        // to the member name.
        List<String> list = new ArrayList<>(returnData == null ? 16 : returnData.size());
        List<MemberCondition> conditionList = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(returnData)){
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
                MemberCondition memberCondition = new MemberCondition(dyna.getString("number"), dyna.getString("name"), "", dyna.getString("scope"));
                memberCondition.setId(dyna.getString("id"));
                // A type of "2" marks the pick as a property rather than a member.
                memberCondition.setProp("2".equals(dyna.getString("type")));
                memberCondition.setViewId(dyna.getString("viewId"));
                conditionList.add(memberCondition);
                list.add(showtext);
            }
        }
        // 缓存至本地
        String memberCacheStr = getPageCache().get(getReportProcessPlugin().getProcessId() + "filterMemberCache");
        Map<String,List<MemberCondition>> memberCacheMap = new HashMap<>(16);
        if(StringUtils.isNotEmpty(memberCacheStr)){
            memberCacheMap = (Map<String, List<MemberCondition>>)ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        // Clearing Entity swaps in the default entity conditions under Entity$default and removes
        // Entity. Clearing any other dimension removes its key. A real Entity pick drops
        // Entity$default.
        memberCacheMap.put(key,conditionList);
        if(CollectionUtils.isEmpty(conditionList)) {
            if (key.equals(SysDimensionEnum.Entity.getNumber())) {
                String orgViewId = getReportProcessPlugin().getCurrentEntityViewId();
                List<MemberCondition> defaultFilterEntity = ReportDimFilterUtils.getDefaultFilterEntity(formPlugin.getReportProcessPlugin().
                                getModelCacheHelper(), formPlugin.getReportProcessPlugin().getCurrentEntityNumber(),
                        formPlugin.getReportProcessPlugin().getTemplateModel(), IDUtils.toLong(orgViewId));
                if (CollectionUtils.isNotEmpty(defaultFilterEntity)) {
                    memberCacheMap.put(SysDimensionEnum.Entity.getNumber() + "$default", defaultFilterEntity);
                }
                memberCacheMap.remove(SysDimensionEnum.Entity.getNumber());
            } else {
                memberCacheMap.remove(key);
            }
        }else if(key.equals(SysDimensionEnum.Entity.getNumber())){
			memberCacheMap.remove(SysDimensionEnum.Entity.getNumber() + "$default");
        }
        // An empty map removes the cache entry instead of storing an empty map.
        if(memberCacheMap.size()>0){
            getPageCache().put(getReportProcessPlugin().getProcessId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(memberCacheMap));
        }else {
            getPageCache().remove(getReportProcessPlugin().getProcessId() + "filterMemberCache");
        }
        // Default members are reread from the page F7 fields before rendering, so the render uses
        // the current page selection.
        getReportProcessPlugin().setDefaultDimMember(this.getPageDimValues());
        getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(memberCacheMap));
        getReportProcessPlugin().afterCreateNewData(null);
        // 过滤维度不显示的控制
        getReportProcessPlugin().handleFilterHidden(getFilterWithFilterAndCentralized());
        return String.join(";", list);
    }

    /**
     * 缓存系统时间成员并刷新报表，返回显示文本
     */
    private String buildSysCurVarMemShowName(String key, DynamicObjectCollection returnData) {
        // Same conversion as buildFilterMemShowname, without property flags or Entity defaults.
        // The map is always written to the process's sysCurVarMemberCache key before the report is
        // re-rendered.
        List<String> list = new ArrayList<>(returnData == null ? 16 : returnData.size());
        List<MemberCondition> conditionList = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(returnData)){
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
                MemberCondition memberCondition = new MemberCondition(dyna.getString("number"), dyna.getString("name"), "", dyna.getString("scope"));
                memberCondition.setId(dyna.getString("id"));
                memberCondition.setViewId(dyna.getString("viewId"));
                conditionList.add(memberCondition);
                list.add(showText);
            }
        }
        // 缓存至本地
        Map<String, List<MemberCondition>> memberCacheMap = getReportProcessPlugin().getSysCurVarMemberCache();
        memberCacheMap.put(key, conditionList);
        getPageCache().put(getReportProcessPlugin().getProcessId() + "sysCurVarMemberCache",
                ObjectSerialUtil.toByteSerialized(memberCacheMap));

        // 刷新报表
        getReportProcessPlugin().setDefaultDimMember(this.getPageDimValues());
        getReportProcessPlugin().afterCreateNewData(null);
        return String.join(";", list);
    }

    /**
     * Delegates to the report plugin; the result feeds handleFilterHidden.
     */
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        return getReportProcessPlugin().getFilterWithFilterAndCentralized();
    }

    public void invokeParentOperation(String operateKey) {
        invokeParentOperation(operateKey, true);
    }

    /**
     * Passes the operation to the central-list parent view, checking audit unless told not to.
     */
    public void invokeParentOperation(String operateKey, boolean needCheckAudit) {
        CentralOptimization.getInstance().invokeParentOperation(operateKey, getView(), needCheckAudit);
    }

    /**
     * Checks the submit button permission on eb_approvebill.
     */
    public void checkPerm() {
        checkPerm("btn_submit");
    }

    /**
     * Checks the unaudit button permission on eb_approvebill.
     */
    public void checkUnApprovePerm() {
        checkPerm("btn_unaudit");
    }

    public void checkPerm(String button) {
        String formId = "eb_approvebill";
        checkPerm(button, formId);
    }

    /**
     * The page's own app id is used only when it is BGRP; any other value falls back to getAppId.
     * The permission service is called with the model, the user, the app's metadata id, the form
     * and the button.
     */
    public void checkPerm(String button, String formId) {

        // 优先使用页面参数中的应用
        String appid = null;
        IFormView view = getView();
        if (view != null) {
            appid = view.getFormShowParameter().getAppId();
        }
        if (appid == null || !appid.equals(ApplicationTypeEnum.BGRP.getAppnum())) {
            appid = getAppId();
        }
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService",
                "checkPermission", new Object[]{this.getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId, button});
    }

    /**
     * Chooses the EB app for new-style models and the BGM app for others.
     */
    public String getAppId() {
        if (NewEbAppUtil.isNewEbModel(this.getModelId())) {
            return ApplicationTypeEnum.EB.getAppnum();
        } else {
            return ApplicationTypeEnum.BGM.getAppnum();
        }
    }

}
