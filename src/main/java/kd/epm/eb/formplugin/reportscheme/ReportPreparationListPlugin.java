package kd.epm.eb.formplugin.reportscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.ViewFlowChartHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.tree.EbTreeNode;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.BosUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.utils.lock.LimiterLockException;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheck;
import kd.epm.eb.formplugin.asynctask.helper.ReportJobHelper;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormDynamicReportProcess;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormFixReportProcess;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.reportscheme.helper.OpenReportParamHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 报表准备界面插件
 *
 */
@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener ,BeforeF7SelectListener,AfterF7SelectListener,ClickListener
        ,ItemClickListener ,TreeNodeClickListener,IReportBySchemePlugin, IRptMutexSupport,FilterContainerInitListener,EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    protected AbstractReportPlugin abstractReportPlugin = null;
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private final List<ReportProcess> reportProcessList = new ArrayList<>(16);

    public List<ReportProcess> getReportProcessList() {
        return reportProcessList;
    }
    private static final int maxIncludeEntityCount = 1000;//启用【显示所有下级】时，是否弹出提示窗口的临界值
    private TemplateEntityPermHelper templateEntityPermHelper = null;
    private ReportPreparationListHelper reportPreparationListHelper = null;
    /**
     * 组织视图缓存
     */
    private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<String, TreeNode>(16);
	private Map<String, TreeNode> templateTreeNodesCacheMap = new LinkedHashMap<>(16);
	private Map<String, TreeNode> templateCataLogTreeNodeCacheMap = new LinkedHashMap<>(16);
    private TemplateUserQueryResult userTemplatePermDetails = null;
	// 默认状态下不需要驳回的按钮
	private static final String[] BTNKEY_STATUS_NOTREJECT = new String[]{"commit", "approved", "cancelcommit", "addrow", "drillthrough", "btn_import_data","btn_export_template", "delattachement"};
	// 默认状态下，需要驳回的按钮
	private static final String[] BTNKEY_STATUS_REJECT = new String[]{"approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "delattachement"};
    private static final String[] CACHE_PROPERTIES = {"schemeassign", "schemecondition", "year", "version", "datatype"};
    private static final Set<String> MUTEX_REPORT_STATUS = Sets.newHashSet(new String[]{BgTaskStateEnum.UNPREPARED.getNumber(),
            BgTaskStateEnum.UNSTARTED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber(),
            BgTaskStateEnum.INCOMPLETE.getNumber()});

    private TemplateEntityPermHelper getTemplateEntityPermHelper() {
        if (templateEntityPermHelper == null) {
            templateEntityPermHelper = new TemplateEntityPermHelper();
        }
        return templateEntityPermHelper;
    }

    private ReportPreparationListHelper getReportPreparationListHelper() {
        if (reportPreparationListHelper == null) {
            reportPreparationListHelper = new ReportPreparationListHelper();
            // The list helper reuses this plugin's single TemplateEntityPermHelper instance
            // instead of creating its own.
            reportPreparationListHelper.setTemplateEntityPermHelper(getTemplateEntityPermHelper());
        }
        return reportPreparationListHelper;
    }

	private Map<String, TreeNode> getOrgTreeNodesCacheMap() {
		return orgTreeNodesCacheMap;
	}

	private void setOrgTreeNodesCacheMap(Map<String, TreeNode> params) {
		this.orgTreeNodesCacheMap = params;
	}

	private void setTemplateTreeNodesCacheMap(Map<String, TreeNode> params) {
		this.templateTreeNodesCacheMap = params;
	}

	private Map<String, TreeNode> getTemplateTreeNodesCacheMap() {
		return this.templateTreeNodesCacheMap;
	}

    public Map<String, TreeNode> getTemplateCataLogTreeNodeCacheMap() {
        return templateCataLogTreeNodeCacheMap;
    }

    public void setTemplateCataLogTreeNodeCacheMap(Map<String, TreeNode> templateCataLogTreeNodeCacheMap) {
        this.templateCataLogTreeNodeCacheMap = templateCataLogTreeNodeCacheMap;
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // Restores the checkbox from page cache before binding; with nothing cached it shows
        // false.
        getModel().setValue("orgallchilden", getOrgAllChildChkValue());
    }

    /**
     * Set to false around programmatic changes to "orgallchilden".
     */
    private boolean isNeedPropertyChange = true;


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(!isNeedPropertyChange) {
            return;
        }
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object ob = e.getChangeSet()[0].getNewValue();
        if ("orgallchilden".equals(key)) {
            // Unticking never prompts; it always rebuilds the catalog tree and the report list at
            // once.
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Integer totalEntityCount = getCurrentEntityCount();
            if(newVal) {
                // Only a count strictly above 1000 asks for confirmation: 1001 entities prompt,
                // 1000 apply at once. When it prompts, nothing is cached or rebuilt here; that
                // waits for the "showAllReportProcess" callback, so the old flag stays in force if
                // the user cancels.
                if (totalEntityCount > maxIncludeEntityCount) {
                    getView().showConfirm(ResManager.loadKDString("显示所有下级报表需要较长的加载时间，是否确定选择？", "ReportPreparationListPlugin_39", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showAllReportProcess", this));
                } else {
                    putOrgAllChildChkValue(true);
                    reBuildTemplateCatalogTreeBySelOrg();
                    searchRenderReportList();
                }
            } else {
                putOrgAllChildChkValue(false);
                reBuildTemplateCatalogTreeBySelOrg();
                searchRenderReportList();
            }
        } else if ("model".equals(key)) {
            updateModelLables();
            handleExamineReportMsg();
            // modelId stays 0 when the change set is empty. The new value may be a DynamicObject
            // or a raw id.
            Long modelId = 0L;
            if(e.getChangeSet() != null && e.getChangeSet().length>0 && e.getChangeSet()[0] != null)
            {
                if(e.getChangeSet()[0].getNewValue() instanceof DynamicObject)
                {
                    modelId = ((DynamicObject)e.getChangeSet()[0].getNewValue()).getLong("id");
                }else
                {
                    modelId = IDUtils.toLong(e.getChangeSet()[0].getNewValue());
                }
            }
            IBgTaskExecutePlugin.hideNoBgmdItem(getView(),modelId,getOnlyBgmd());
        } else if (ob instanceof DynamicObject && ((DynamicObject) ob).getString("id") != null
                && BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
            getRptPluginCommonLogic().propertyChanged(e);
        } else if ("schemeassign".equals(key)) {
            //修改方案后，需要调整可操作报表状态调整
            handleExamineReportMsg();
        } else if (key.startsWith("filter_")) {
            // Only a reset to null or an empty string triggers this. Unsaved edits to a savable
            // report get a prompt whose callback key is the field key plus "$reset"; otherwise the
            // report refreshes straight away.
            if (ob == null || "".equals(ob)) {
                if (isModified() && canSaveReport()) {
                    showConfirm(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                            "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), key + "$reset");
                } else {
                    RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(key);
                }
            }
        }
        //缓存下所选的头
        Map<String, Long> cacheMap = new HashMap<>(4);
        for (String properties : CACHE_PROPERTIES) {
            Object value = getView().getModel().getValue(properties);
            if (value != null) {
                // Every header property in CACHE_PROPERTIES must hold a DynamicObject; any other
                // non-null value would throw ClassCastException.
                DynamicObject obj = (DynamicObject) value;
                cacheMap.put(properties, IDUtils.toLong(obj.get("id")));
            }
        }
        // With four of the five header values chosen, nothing is saved.
        if (cacheMap.size() == CACHE_PROPERTIES.length) {   //头部分完全选择后，进行用户选择引用存储
            UserSelectUtils.saveWholeUserSelect(getView(), getModelId(), cacheMap);
        }
        // Runs after every handled property change, so the cached "canAddReportProcessMap" is
        // always rebuilt on next use. The early return above skips this, the parent handler and
        // the header caching.
        getPageCache().remove("canAddReportProcessMap");
    }

    private void handleExamineReportMsg() {
        Map<String, Object> showCondition = new HashMap<>(16);
        showCondition.put("period", getPeriodId());
        showCondition.put("version", getVersionId());
        showCondition.put("datatype", getDataTypeId());
        showCondition.put("model", getModelId());
        showCondition.put("bizModelId", getSchemeBizRange());
        CommandParam commandParam = new CommandParam(getView().getEntityId(), "eb_examine_report_list", "refreshPageData", new Object[]{SerializationUtils.serializeToBase64(showCondition)});
        sendMsg(commandParam);
    }

    public void putOrgAllChildChkValue(Boolean value) {
        // A null value is stored as "false".
        getPageCache().put(getOrgAllChildCacheKey(), value == null ? "false" : value.toString());
    }

    public Boolean getOrgAllChildChkValue() {
        String s = getPageCache().get(getOrgAllChildCacheKey());
        Boolean.valueOf(s);
        // A missing or blank cache entry counts as false.
        return StringUtils.isBlank(s) ? false : Boolean.valueOf(s);
    }

    private String getOrgAllChildCacheKey() {
        // The key includes the current user id, so each user keeps their own flag.
        return "orgallchilden:" + RequestContext.get().getCurrUserId();
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            return;
        }
        super.hyperLinkClick(hyperLinkClickEvent);

        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            return;
        }
        Object yearObj = getModel().getValue("year");
        Object versionObj = getModel().getValue("version");
        Object datatypeObj = getModel().getValue("datatype");
        Object schemeObj=getModel().getValue("schemecondition");
        // All four header values must be chosen before any link opens a report.
        if (yearObj == null || versionObj == null || datatypeObj == null||schemeObj==null) {
            getView().showTipNotification(ResManager.loadKDString("请选择条件",
                    "ReportPreparationListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", rowIndex);
        if (StringUtils.equals("reportname", fieldName)) {
            // With a selection cached, clicking one report name opens the whole selection through
            // the batch-open toolbar action.
            String totalSelect = getPageCache().get("totalSelect");
            if (StringUtils.isNotEmpty(totalSelect)) {
                itemClick(new ItemClickEvent(getView().getControl("toolbarap"),
                        "btn_batchopen", null));
            } else {
                //设置状态索引键
                getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
                // Opens only the clicked row's process.
                getRptPluginCommonLogic().batchOpenReports(Collections.singletonList(entryRowEntity.getLong("process.id")), getOrgViewId());
            }
        } else if (StringUtils.equals(fieldName, "splitbills")) {
            getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l",
                    getView().getFormShowParameter().getFormId());
            EntryGrid entryGrid = (EntryGrid) getControl("billlist_entity");
            // The process is read from the grid's focused row, not from the clicked row index.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            Object processObj = this.getModel().getValue("process", focusRow);

            // processId stays 0 when the row has no process object. A null or 0 bill id for it
            // means nothing is opened.
            long processId = 0;
            if(processObj instanceof DynamicObject) {
                processId = ((DynamicObject) processObj).getLong("id");
            }
            Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
            if (null == billId || 0L == billId) {
                return;
            }
            Map<Long, Long> approveMap = new HashMap<>(16);
            approveMap.put(processId, billId);
            CentralOptimization.getInstance().openCentralApproveList(this.getView(), getModelId(), approveMap, getPluginName(), true);
        }
    }

    /**
     * 按钮显示隐藏
     */
    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    /**
     * 自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        if ("closeTab".equals(name)) {
            //删除选中
            getRptPluginCommonLogic().closeTab(key);
            getRptPluginCommonLogic().clearSelect(key);
			// 释放互斥锁
			if (isNeedMutexLock()) {
                // The lock key comes from page cache entry "eb_rpt_mutexkey".
                getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
			}
            clearAjdustCache();
        } else if ("closeTabs".equals(name)) {
            //删除选中
            Set<String> keys = new HashSet<>(16);
            // The argument is expected as a JSON array of objects carrying "id". Anything else, or
            // items without "id", is ignored; with no ids left, only the adjust cache is cleared.
            Object keys_obj = JSONUtils.parse(key, Object.class);
            if (keys_obj instanceof List) {
                List key_list = (List) keys_obj;
                for (Object item : key_list) {
                    Object id_obj;
                    if (item instanceof Map && (id_obj = ((Map) item).get("id")) != null) {
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }
            if (keys.size() > 0) {
                clearAjdustCache();
                getRptPluginCommonLogic().closeTabs(keys);
                getRptPluginCommonLogic().clearSelects(keys);
			    // 释放互斥锁
			    if (isNeedMutexLock()) {
                    getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
			    }
            }
            clearAjdustCache();
        } else if (name.startsWith("statusTab")) {
            //点击报表、页签关闭按钮进行判断
            if("statusTabCloseClick".equals(name)) {
                // Runs before the save prompt, so the dimension detail view closes even if the
                // user then cancels the tab close.
                closeDimDetailChildView();
            }
            if("statusTabCloseClick".equals(name) && canSaveReport() && isModified()) {
                Map<String, String> map = new HashMap<>(3);
                map.put("key", e.getKey());
                map.put("eventName", e.getEventName());
                map.put("eventArgs", e.getEventArgs());
                // The original tab event is kept so the "tabclose" confirm callback can replay it
                // after the save decision.
                getPageCache().put("eventMap", ObjectSerialUtil.toByteSerialized(map));
                showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化," +
                        "确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "tabclose");
            } else {
                getRptPluginCommonLogic().tabCustomEvent(e);
            }
        }
    }

    private boolean isApproveBill() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only "1" or "2" count as an approve bill; any other value, or none, gives false.
        if (customParams.get("approveBill") != null
                && ("1".equals(customParams.get("approveBill"))
                || "2".equals(customParams.get("approveBill")))) {
            return true;
        }
        return false;
    }
    private boolean isFromRelationGraph() {
        String idstr = (String)getView().getFormShowParameter().getCustomParam("relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }
    private boolean isFromHyperLink(Long processId) {
        String s = getPageCache().get("openByHyperLink_" + processId);
        return StringUtils.isNotEmpty(s);
    }
    private boolean isFromExamineCheckReport() {
        String sign = (String)getView().getFormShowParameter().getCustomParam("examineExamineReport");
        return StringUtils.isNotEmpty(sign);
    }

    private String getApproveBill() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("approveBill") != null) {
            return String.valueOf(customParams.get("approveBill"));
        }
        // Falls back to "2" when the parameter is absent, even though isApproveBill then returns
        // false.
        return "2";
    }

    /**
     * F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getProperty().getName().startsWith("ebf7_")) {
            // Keys prefixed "ebf7_" go to the shared report logic; of the rest, only
            // "schemeassign" is handled here.
            getRptPluginCommonLogic().beforeF7Select(e);
        } else {
            String name = e.getProperty().getName();
            if ("schemeassign".equals(name)) {
                openSchemeAssignPage(e);
            }
        }
    }

    private void openSchemeAssignPage(BeforeF7SelectEvent e) {
        String sourceMethod = e.getSourceMethod();
        // Opens only on a direct click; every other source is cancelled, so the field cannot be
        // filled by typing or lookup.
        if (!"click".equals(sourceMethod)) {
            e.setCancel(true);
            return;
        }
        Long modelId = getModelId();
        // Lists assignments of the current model whose scheme is not disabled and whose applyscope
        // is not "2".
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
        qFilter.and(new QFilter("scheme.applyscope", "!=", "2"));

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bgm_rpt_assignscheme");
        showParameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        showParameter.setCustomParam("qfilter", SerializationUtils.serializeToBase64(qFilter));
        showParameter.setCustomParam("model", modelId);
        Object value = getModel().getValue("schemeassign");
        // Preselects the current assignment whether the field holds a DynamicObject or a raw Long
        // id.
        if (value instanceof DynamicObject) {
            showParameter.setSelectedRow(((DynamicObject) value).getLong("id"));
        } else if (value instanceof Long) {
            showParameter.setSelectedRow(value);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "schemeassign"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);

        // Always cancelled, so only the modal above opens and the value comes back through the
        // "schemeassign" close callback.
        e.setCancel(true);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // For "spreadf7" the dimension number comes from page cache entry "spreadf7_dimNumber";
        // every other key is resolved from the F7 key itself.
        if (controlKey.equals("spreadf7")) {
            return getPageCache().get("spreadf7_dimNumber");
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(getView(), controlKey);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
        if (f7Keys.contains(name)) {
            // The attachment button is enabled when the report status check passes or when a
            // template attachment exists for the current page members.
            getView().setEnable(checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(getModelId(), getCurrentReportProcessId(),
                    getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null, "btn_attachement");
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt)
    {
        Object nodeId = evt.getNodeId();
        TreeView source = (TreeView) evt.getSource();
        // The pre-click check gets the node id as a string; a true result cancels the click.
        if (beforeTreeNodeClickCheck(source, nodeId + ""))
        {
            evt.setCancel(true);
            return;
        }
        String key = source.getKey();
        // Only String node ids go on to the admin-mode check and the node handling.
        if (nodeId instanceof String)
        {
            if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView()))
            {
                evt.setCancel(true);
                return;
            }
            treeNodeClick(String.valueOf(nodeId), key, false);
        }
    }

    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    /**
     * Returns true only when the check must be rejected: the node has already been unchecked and a
     * tip shown, so the caller just cancels the event. Returns false, with no limit applied, when
     * the org commit check status is off.
     */
    private boolean beforeTreeNodeClickCheck(TreeView source, String nodeId) {
        if (!ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
            return false;
        }
        // at most 100 organisations may be checked at once when submitting
        if ("orgtree".equals(source.getKey()) && source.getTreeState().getCheckedNodeIds().size() > 100) {
            source.uncheckNode(nodeId + "");
            getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u540c\u65f6\u63d0\u4ea4\u8d85\u8fc7100\u4e2a\u7ec4\u7ec7\u7684\u62a5\u8868\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u63d0\u4ea4\u7ec4\u7ec7\u8303\u56f4\u3002", "", "", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView source = (TreeView) treeNodeCheckEvent.getSource();
        Object nodeId = treeNodeCheckEvent.getNodeId();
        // Cancelling here keeps the rejected check from refreshing the list.
        if (beforeTreeNodeClickCheck(source, nodeId + "")) {
            treeNodeCheckEvent.setCancel(true);
            return;
        }
        String key = source.getKey();
        // Only String node ids lead to a refresh; checks carrying any other id type pass through
        // unchanged.
        if (nodeId instanceof String) {
            if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
                treeNodeCheckEvent.setCancel(true);
                return;
            }
            // isCheck is true so a check never overwrites the cached focus id, which only clicks
            // may set.
            treeNodeClick(String.valueOf(nodeId), key, true);
        }
    }

    private void cacheCurrentSelectedRows() {
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        List<Integer> rows = new ArrayList<>(selectRows.length);
        if(selectRows.length > 0) {
            for (int selectRow : selectRows) {
                rows.add(selectRow);
            }
            cacheSelectIds(rows);
        }

    }

    /**
     * Focuses a base clone of the node; as with clicks, the catalog tree's focus is never cached.
     */
    private void focusLeftTreeNode(TreeView treeView, TreeNode node) {
        if (node != null && treeView != null) {
            treeView.focusNode(TreeNodeUtils.getBaseClone(node));
            String key = treeView.getKey();
            if (!StringUtils.equals("templatecatalogtree", key)) {
                getPageCache().put(key + "leftTreeFocusId", node.getId());
            }
        }
    }

    private void treeNodeClick(String nodeId, String key, boolean isCheck) {
        if(nodeId == null) {
            return;
        }

        // The focused node is remembered per tree under key + "leftTreeFocusId", except for the
        // catalog tree.
        if (!StringUtils.equals("templatecatalogtree", key) && !isCheck ) {
            getPageCache().put(key + "leftTreeFocusId", nodeId);
        }
        // Examine-report mode handles the click on its own and skips the export button, panel and
        // cache updates below.
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        setExportBtnEnableByNodeId(nodeId);
        this.setItemvisible(true, "lefttreepanel", "flexpanelap", "splitpanelap2");
        this.setItemvisible(false, "multrptpanel");
        // An empty selection leaves the previously cached rows untouched.
        this.cacheCurrentSelectedRows();
        if (StringUtils.equals("templatecatalogtree",key)) {
            cacheTemplateEntityId(nodeId);
        }
        // The catalog tree is only rebuilt for org clicks with include-all-children off, and only
        // when the model has more than one catalog.
        if(StringUtils.equals("orgtree", key) && !getOrgAllChildChkValue() && hasMultiTemCatalog()) {
            this.reBuildTemplateCatalogTreeBySelOrg();
        }
        searchRenderReportList();
    }

    /**
     * Counts all catalogs of the current model; a null result, or one with zero or one rows, gives
     * false.
     */
    private boolean hasMultiTemCatalog() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id", new QFilter[]{modelFilter});
        if(query != null && query.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Narrows the catalog tree to the catalogs holding templates of the selected entity. With
     * include-all-children off, the local template set is replaced by the templates of that
     * entity's report processes.
     */
    private void reBuildTemplateCatalogTreeBySelOrg() {
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        if (!getOrgAllChildChkValue()) {
            List<ReportProcess> reportProcessList;
            if (!isApproveBill() && !isFromRelationGraph()) {
                reportProcessList = this.getCurrentEntityAllReportProcessList();
            } else {
                reportProcessList = getReportProcessFromApprove(null);
                // keep only the processes of the entity selected in the left tree
                reportProcessList = reportProcessList.stream().filter(e -> e.getEntityId().longValue() == getLeftCurrentEntityId()).collect(Collectors.toList());
            }
            if (reportProcessList != null) {
                templateIdSet = reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            cacheTemplateCataLog(templateIdSet);
        } else {
            // An empty set is still stored, so the tree is built from it rather than from a
            // catalog set left by an earlier selection.
            String s = SerializationUtils.serializeToBase64(templateIdSet);
            getPageCache().put("templatecatalog", s);
        }
        buildTemplateCatalogTree();
        // The rebuilt tree no longer matches any earlier catalog click, so that click's template
        // filter is dropped.
        getPageCache().remove("templateEntityIds");
    }

    /**
     * Caches the ids of the templates below the clicked template catalog node.
     */
    private void cacheTemplateEntityId(String nodeId) {
        DynamicObject dynamicObject;
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "eb_templatecatalog");
        if (null == dynamicObject) {
            return;
        }
        String number = dynamicObject.getString("number");
        if (StringUtils.equals("root", number)) {
            getPageCache().remove("templateEntityIds");
        } else {
            Set<Long> catalogIds = new HashSet<>(16);
            TreeNode catalogNode = getTreeNode("templatecatalogtree");
            if (catalogNode != null) {
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                this.findAllChildren(treeNode, catalogIds);
            }
            DynamicObjectCollection objects = QueryServiceHelper.query("eb_templateentity", "id,templatecatalog",
                    new QFilter("templatecatalog", "in", catalogIds).toArray());
            if (objects.size() == 0) {
                return;
            }
            Set<Long> ids = objects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }
    }

    /**
     * Collects the node's own id plus every descendant id, depth first; ids must parse as long.
     * For example, catalog 1 with children 2 and 3, where 3 has child 4, yields {1, 2, 3, 4}.
     */
    private Set<Long> findAllChildren(TreeNode node, Set<Long> ids) {
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                this.findAllChildren(child, ids);
            }
        }
        ids.add(Long.parseLong(node.getId()));
        return ids;
    }

    /**
     * Maps templates to their distinct catalog ids. If the query returns nothing, the cached
     * catalog set is not replaced.
     */
    private void cacheTemplateCataLog(Set<Long> templateIdSet) {
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            DynamicObjectCollection load = QueryServiceHelper.query("eb_templateentity", "templatecatalog.id",
                    new QFilter("id", "in", templateIdSet).toArray());
            if (load.size() > 0) {
                Set<Long> templatecatalog = load.stream().map(e -> e.getLong("templatecatalog.id"))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(templatecatalog)) {
                    String s = SerializationUtils.serializeToBase64(templatecatalog);
                    getPageCache().put("templatecatalog", s);
                }
            }
        }
    }

    private void searchRenderReportList() {
        // Left entity ids are refreshed only on the org tab; the template tab renders with the ids
        // already held.
        if ("orgtab".equalsIgnoreCase(getCurrentTab())) {
            Boolean orgAllChildChkValue = getOrgAllChildChkValue();
            List<Long> leftTreeNodeIds = getLeftTreeNodeIds(orgAllChildChkValue);
            getReportPreparationListLocalSmall().setCurrentLeftEntityIds(new HashSet<>(leftTreeNodeIds));
            ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
            this.setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
        }
        renderRightList();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Node caches are rebuilt first so the search sees the trees as currently built.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        String lefttab = getCurrentTab();
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        String text = searchEnterEvent.getText();
        if (StringUtils.isNotEmpty(text)) {
            if(StringUtils.equals("searchap", key) || StringUtils.equals("searchap1", key)) {
                if ("orgtab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getOrgTreeNodesCacheMap();
                    // A missing or empty node cache ends the search silently, with no tip.
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    searchTree(text, "orgtree", treeNodesMap);
                } else if ("templatetab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getTemplateTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    searchTree(text, "templatetree", treeNodesMap);
                }
            } else if(StringUtils.equals("tsearchap", key)) {
                Map<String, TreeNode> treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
                if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                    return;
                }
                searchTree(text, "templatecatalogtree", treeNodesMap);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u6216\u540d\u79f0\u540e\u6309\u56de\u8f66\u952e\u3002",
                    "ReportSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The base close handling runs before this page's child view and caches are cleaned up.
        super.beforeClosed(e);
        closeDimDetailChildView();
        removeRelationCache();
        clearAjdustCache();
    }

    private boolean isNeedTabSelect = true;

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// Either the field or a one-shot "false" page cache flag skips a tab event. The cache flag
		// is cleared here, so only the single event that follows it is suppressed.
		if (!isNeedTabSelect || "false".equals(getPageCache().get("isNeedTabSelect"))) {
			getPageCache().remove("isNeedTabSelect");
			return;
		}
		String tabKey = tabSelectEvent.getTabKey();
		setExportBtnEnableByNodeId(getFocusNodeId());
		//切换的是左侧树所属的组织和模板页签
		if ("orgtab".equals(tabKey) || "templatetab".equals(tabKey)) {
			SplitContainer splitContainer = this.getControl("splitcontainerap");

			//模板页签，隐藏左侧树
			if ("templatetab".equals(tabKey)) {
				splitContainer.hidePanel(SplitDirection.left, true);
				this.getPageCache().put("templateEntityIds", "");
				ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
				this.getView().setVisible(false, "btn_exportbyorg");

			} else {
				splitContainer.hidePanel(SplitDirection.left, false);
				// 如果当前是提交范围指定模式，则需要切换回指定模式
				if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
					ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(), "orgtree", false, false, null);
					ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), false);
				}
				this.getView().setVisible(true, "btn_exportbyorg");
			}
			//选中树节点相关缓存信息清理
			this.getPageCache().put("totalSelect", "");
			this.getPageCache().put("currentPageIndex", "");

			//如果切到templatetab，点击过一次才出模板树并搜索列表
			if ("templatetab".equals(tabKey)
					&& this.getTemplateTreeNodesCacheMap().size() == 0) {
				String hasBuildTemplateTree = getPageCache().get("hasBuildTemplateTree");
				if (StringUtils.isBlank(hasBuildTemplateTree)) {
					buildLeftTree();
					getPageCache().put("hasBuildTemplateTree", "true");
				}
				searchRenderReportList();
			} else {
				//默认组织下搜索报表列表
				searchRenderReportList();
			}

			return;
		}

		//只处理报表页签的切换
		if (tabKey == null || !"reporttab".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
			return;
		}

		//加锁
		LimiterLock limiter = null;
		try {
			//限制报表打开并发数
			limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);

			if (isModified() && canSaveReport()) {
				// In this branch only the target key is stored and a confirm is shown. The tab
				// switch itself is finished by the "tabSelectedCallback" handler, so none of the
				// loading below runs now.
				this.getPageCache().put("pendingSwitchTabKey", tabKey);
				this.showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
						"tabSelectedCallback");
			} else {
				//重置下按钮
				this.getView().setEnable(true,  "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough","btn_import_data", "btn_export_template","btn_attachement","delattachement", "approve");
				this.getView().setVisible(true, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough","btn_import_data", "btn_export_template","btn_attachement","delattachement", "approve");
				this.getView().setVisible(false, "adjustremark");

				TabInfo tabInfo = null;
				//获取上一个tab
				TabInfo prevSelectedTab = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
				//之前活动tab
				String proSelectProcossKey = null;
				if(prevSelectedTab != null){
					proSelectProcossKey = prevSelectedTab.getTabKey();

					//当相同tab切换时，判断pervSelectKey是否设置值
					if(prevSelectedTab.getTabKey().equals(tabKey)){
						//被切换为上一个选中的key
						proSelectProcossKey = getPageCache().get("pervSelectKey");
						getPageCache().remove("pervSelectKey");
					}
				}

				// This must run before setSelectTabInfo, while the tab manager still points at the
				// previously selected tab.
				getRptPluginCommonLogic().cacheLastSelectCell(proSelectProcossKey);

				//设置新的选中
				getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);

				getRptPluginCommonLogic().cacheTabManager();

				//缓存当前 tab
				getRptPluginCommonLogic().cacheLastActiveTab(tabKey);

				//获取当前tab
				tabInfo = getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
				if (tabInfo != null) {

					//第一步 获取中央审核单ID
					Object centralBillObj = tabInfo.getUserObject(CentralOptimization.CENTRAL_BILL);
					if(centralBillObj != null){
						this.cacheApproveBillId(ConvertUtils.toLong(centralBillObj));
					}

					Object reportProcessObj = tabInfo.getUserObject("reportProcess");
					if (reportProcessObj instanceof ReportProcess) {
						ReportProcess reportProcess = (ReportProcess) reportProcessObj;

						//第二步 获取审核流状态（审核单主控单状态以及工作流下汇总审核状态）--- 审核单状态高于报表状态
						String reportProcessStatus = reportProcess.getStatus();

						//需要从数据库读取一次最新的状态
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(reportProcess.getId(),"eb_reportprocess", "status");
						if (dynamicObject != null) {
							reportProcessStatus = dynamicObject.getString("status");
						}

						//是否是中央审核单
						ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
						boolean isCentralBill = notEmpty(approveBillInfo) && approveBillInfo.isCentralBill();

						// 任务列表状态刷新 都是基于审核流状态
						reportProcessStatus = isEmpty(approveBillInfo) ? reportProcessStatus : approveBillInfo.getStatus4Rpt();

						if (isCentralBill) {
							reportProcess.setApproveBillId(approveBillInfo.getBillId());
							reportProcessStatus = switch4SubmitBill(reportProcessStatus, reportProcess.getId());
						}

						//本身报表自己的processid
						Long schemeAssignId = getCurrentSchemeAssignId();
						Long schemeOrgViewId = getSchemeOrgViewId();
						Long schemeId = getSchemeId();

						// A report opened through a hyperlink is forced to READONLY. It uses the
						// scheme ids from its quote; if no quote is found, the current ids stay.
						if (isFromHyperLink(reportProcess.getId())) {
							//如果是超链接跳转，状态为已报
							reportProcessStatus = BgTaskStateEnum.READONLY.getNumber();

							//如果是超链接跳转，需要用取到引用的
							ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(reportProcess.getId());
							if (hyperLinkQuote != null) {
								schemeAssignId = hyperLinkQuote.getSourceId2();
								schemeOrgViewId = hyperLinkQuote.getSourceId3();
								schemeId = hyperLinkQuote.getSourceId();
							}
						}

						//如果报表方案改变，需更新appId
						getRptPluginCommonLogic().setAppId();

						// These cache entries are written before loadReport runs. For hyperlink
						// reports they hold the quote's ids, not the current scheme's.
						getPageCache().put("current_report_status", reportProcessStatus);

						//缓存组织视图id
						getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));

						//流程调整 设置CurrentProcessId
						getPageCache().put("current_processid", String.valueOf(schemeAssignId));

						//审核单状态
						String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId(), getApproveBillId());
						// This is true only for a non-empty bill status other than SAVE. Otherwise
						// null is stored, which removes the page cache value.
						boolean inProcessApproveBill = !StringUtil.isEmptyString(approveBillStatus) && !ApproveBillStatus.SAVE.getNumber().equals(approveBillStatus);
						//是否在审核单过程中
						this.getPageCache().put("inProcessApproveBill", inProcessApproveBill ? Boolean.TRUE.toString() : null);

						// 设置ReportProcessQuote
						reportProcess.setProcessQuote(
								new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(), schemeId, schemeAssignId, schemeOrgViewId));
						try {
							// 此处左侧菜单栏图标显示
							getView().setVisible(true,"flexpanelap9","flexpanelap10");
							// The limiter only covers the setup before loading. It is released
							// before loadReport and set to null so the finally block does not
							// release the same lock a second time.
							LimiterLock.release(limiter);
							limiter = null;

							getRptPluginCommonLogic().loadReport(reportProcess);

							//如果切换页签，更新版本对碰和本期编辑面板
							new VersionConstrastHelper().tabSelected(this, getReportProcessPlugin());
							AdjustRecordHelper.tabSelected(this, getReportProcessPlugin());
							PeriodDistributionHelper.tabSelected(this, getReportProcessPlugin());

						}catch (KDBizException e){
							getView().setVisible(false,"flexpanelap9","flexpanelap10");
							getView().showErrorNotification(e.getMessage());
							return;
						}

						cacheMutexKey(reportProcess);
						// 处理互斥
						processMutex();

						// 右键菜单
						getRptPluginCommonLogic().addContextMenuItems();

						Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
						ApproveBillExistInfo existApproveBillInfo = BgTaskExecuteHelper.getExistApproveBillInfo(reportProcessId, approveBillInfo);

						// 工作流审批状态报表通知校验
						getRptPluginCommonLogic().workFlowStatusChangedRpt_new(existApproveBillInfo);

						//模型id
						Long modelId = getModelId();

						//去审批的父实体不可编辑
						ApproveOptimization approveOptimization = ApproveOptimization.getInstance();
						Boolean parentEntityInApprove = approveOptimization.isParentEntityInApprove(getView(), getTemplateId(), modelId);
						if (parentEntityInApprove) {
							this.getView().setEnable(false, "save");
						}

						//批注按钮显隐依据报表状态
						this.getView().setVisible(
								BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus)
								|| BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus)
								|| BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportProcessStatus)
								, "btn_approveopinion");

						//附件按钮可用性
						Boolean attachmentBoolean = checkReportProcessStatus();
						// The attachment button is enabled when the status check passes or when a
						// template attachment already exists for the current page members.
						boolean enable = attachmentBoolean || getReportProcessPlugin().getAttachementPk(modelId, reportProcess.getId(), getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null;
						this.getView().setEnable(enable, "btn_attachement");

						//报表状态管理 已报状态 上报和导入按钮隐藏，保存不可用
						if (BgTaskStateEnum.READONLY.getNumber().equals(reportProcessStatus)) {
							this.getView().setVisible(false, "commit", "btn_import_data");
							this.getView().setEnable(false, "save", "currency_convert");
						}
						//报表只读
						if(isRptReadonly()){
							this.getView().setVisible(false,  "btn_import_data");
							this.getView().setEnable(false, "save", "currency_convert");
						}

						//隐藏审核按钮
						BgTaskExecuteHelper.hideExamineBtn(getView(), modelId);

						// 仅动态报表显示展开所有
						getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess, "btn_expandall");

						// 判断是来自中央审核单的报表
						boolean isApproveBill = getRptPluginCommonLogic().isApproveBill();
						//填报说明：屏蔽审核回顾按钮
						if(isApproveBill) {
							getView().setVisible(false,"btn_auditreview");
						}else if (isFromRelationGraph()) {//来自关联图，按钮都不显示
							getView().setVisible(false, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow",
									"drillthrough", "btn_import_data","btn_export_template", "btn_attachement","delattachement", "btn_auditreview");
							//来自关联图，不显示审核
							getView().setVisible(false, "approve");

						} else if (isFromHyperLink(reportProcess.getId())){
							//超链接类型的，不能编辑，审核单也不能编辑
							getView().setEnable(false, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow",
									"drillthrough", "btn_import_data","btn_export_template", "btn_attachement","delattachement", "approve");

							getView().setVisible(false, "btn_auditreview");
						}else {
							getView().setVisible(false,"btn_auditreview");
						}

						//是否审核调整
						boolean approveAdjust = CommonUtils.approveAdjust(modelId);

						//中央审核单
						Long approveBillId = reportProcess.getApproveBillId();
						//非关联图来的报表，启用审核流
						if (!isFromRelationGraph()) {

							//审批按钮的显示与隐藏
							boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
							//需要确认是从中央审核单房间创建
							if(isApproveBill){
								Long approveBill = approveBillId;
								// Null and 0 both mean no bill id on the process, so the id is
								// taken from the view instead.
								if (approveBill==null || approveBill==0) {
									approveBill = approveOptimization.getApproveId(getView());
								}
								DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill","billstatus", new QFilter[]{new QFilter("id","=",approveBill)});
								if(bill != null){
									String billStatus = bill.getString("billstatus");
									// Both arrays share approved, addrow, drillthrough,
									// btn_import_data, btn_export_template and delattachement, so
									// these are hidden in either branch. For "C" or "A", commit
									// and cancelcommit are hidden as well; otherwise examine_check
									// and currency_convert are.
									if (!(StringUtils.equals(billStatus, "C") || StringUtils.equals(billStatus, "A"))) {
										this.getView().setVisible(false, BTNKEY_STATUS_REJECT);
									} else {
										this.getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
									}
								}
								if (fromWfApp) {
									this.getView().setVisible(false, "cancelcommit");
								}
							}


							//审核调整
							RejectStatus rejectStatus;
							if ((approveBillInfo != null)) {
								rejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillInfo);
								// A null result is replaced by a default RejectStatus so the
								// getCanEdit, isSubmitNode and other calls below never hit null.
								if (rejectStatus == null) {
									rejectStatus = new RejectStatus();
								}

								//判断是否创建过审核流并且不在审核流中，显示上报按钮 -- 不在审核流中或者审核流被驳回，显示上报按钮
								if (ApproveBillExistInfo.EMPTY == existApproveBillInfo || ApproveBillExistInfo.REJECT == existApproveBillInfo) {
									this.getView().setVisible(true, "commit");
								}

							} else {
								rejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillId);
							}

							//审核流调整
							if (rejectStatus.getCanEdit() && approveAdjust) {
								this.getView().setEnable(true,"save","delattachement");
								this.getView().setVisible(true,"save");
								this.getView().setEnable(true,"adjustremark");
								this.getView().setVisible(true,"adjustremark");
								this.getView().setEnable(true,"btn_attachement");
								// Even when adjustment is allowed, hyperlink and read-only reports
								// keep save disabled.
								if(isFromHyperLink(reportProcess.getId()) || isRptReadonly()){
									this.getView().setEnable(false,"save");
								}
							}
							//填报说明：审核调整备注显示问题
							if(approveAdjust){
								getView().setVisible(true,"adjustremark");
								if(rejectStatus.getCanAdjust()){
									// Any non-null value other than "false" under this key counts
									// as locked.
									if(getPageCache().get("reoportIsLock")!= null && !"false".equals(getPageCache().get("reoportIsLock"))){
										// 锁定，不允许编辑
										getView().setEnable(false,"adjustremark");
									}else {
										getView().setEnable(true,"adjustremark");
									}
								}else if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportProcessStatus)){
									// 不完整
									getView().setEnable(true,"adjustremark");
								}else {
									getView().setEnable(false,"adjustremark");
								}
								// 未准备 or 待填报
								if(BgTaskStateEnum.UNPREPARED.getNumber().equals(reportProcessStatus) || BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportProcessStatus)){
									getView().setEnable(false,"adjustremark");
								}
							}

							// 驳回到报表且开启参数时，调整上报与撤销上报按钮
							if ((!fromWfApp || isFromHasDealPage())
									&& rejectStatus.isRejectOnReport() && (rejectStatus.isReportCurDeal() || rejectStatus.isSubmitNode()) &&
									ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034)) {
								if(rejectStatus.isSubmitNode()){
									this.getView().setVisible(true, "commit");
								}
								this.getView().setVisible(false, "cancelcommit");
							}

							if (isFromHasDealPage()){
								this.getView().setVisible(false, "btn_approve");
							}

							//按钮切换，审核／驳回 切换
							// 当前审核流是工作流审核
							boolean isWorkFlowApprove = ApproveBillServiceHelper.isWorkflowApprove(approveBillId);
							// 当前报表已上报，但未审核
							boolean commited4Unaudit = BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus);

							// Approve is visible only outside the workflow app. It also needs
							// either an auditor who is not on the submit node, or a non-workflow
							// bill whose report is UNDERWAY.
							this.getView().setVisible(!fromWfApp && ((rejectStatus.isAuditor() && !rejectStatus.isSubmitNode())
									|| (!isWorkFlowApprove && commited4Unaudit)),
									"approve");
							//非工作流下，审核单审核完成时，显示反审核按钮
							if (!fromWfApp && existApproveBillInfo == ApproveBillExistInfo.COMPLETED) {
								this.getView().setVisible(true, "approve");
								//不允许再审
								this.getView().setEnable(false, "approve");
								this.getView().setVisible(true, "unaudit");
							} else {
								this.getView().setVisible(false, "unaudit");
								this.getView().setEnable(true, "approve");
							}
							log.info("ReportPreparationListPlugin_rejectStatus: " + rejectStatus);
						}

						// 判断是否为报表优化功能中的审核单，记录审核单阅读信息 - 记录最近阅读时间，和阅读类型为报表
						if (getRptPluginCommonLogic().isInProcessApproveBill()) {
							ApproveUtils.getInstance().saveCurApproveBillReadRecord(approveBillId, reportProcess.getId());
						}
						getRptPluginCommonLogic().restoreCellSelect(tabKey);
						//解锁按钮始终隐藏
						this.getView().setVisible(false,"unlock");
						setWeaveVisible();
						//按审核单状态设置导入导出按钮显隐
						if (StringUtils.isNotBlank(approveBillStatus)) {
							// Import and export are hidden when the bill status is "B" or "E",
							// ignoring case. A blank status leaves them as set above.
							this.getView().setVisible(!"B".equalsIgnoreCase(approveBillStatus)&&
									!"E".equalsIgnoreCase(approveBillStatus), "btn_import_data", "btn_export_template");
						}
						//从“编制报表”还是“填报”入口进来，操作按钮是不一样的
						Object openSourceParam = getView().getFormShowParameter().getCustomParam("openSourceParam");
						if("applyViewRelBudgetReport".equals(openSourceParam)){
							getView().setVisible(false, "btn_import_data", "btn_export_template");
						}
						//中央审核单
						if (isCentralBill()) {
							this.getView().setVisible(false, "btn_import_data", "btn_export_template");

							if (approveBillInfo != null && ApproveBillStatus.REJECT.getNumber().equals(approveBillInfo.getBillStatus())) {
								getView().setVisible(false, "approve");
							}
						} else if (isFromHyperLink(reportProcess.getId())) {
							//超链接跳转的报表，不能导入
							getView().setVisible(false, "btn_import_data");
							//超链接来，审核也不显示
							getView().setVisible(false, "approve");
							getView().setVisible(false, "unaudit");

							//如果是超链接跳转，超链接接收方进来，不可修改。不可审核
							if(approveAdjust){
								getView().setEnable(false, "adjustremark");
								getView().setVisible(true,"adjustremark");
							}

						}

						//重新计算按钮显隐
						boolean reCalcVisible = !isCentralBill && !isApproveBill && !ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())
								&& CommonUtils.btnReCalcVisible(this.getModelId()) && !BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus)
								&& !BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus);
						this.getView().setVisible(reCalcVisible, "btn_recalc");

						lockItem4MutexLock();
					}
				}

				// This runs only when no save confirm was shown, including when no tab info was
				// found.
				setParentPageItemVisible(false);
			}

			//tab2中打开表单后，试图切换到tab1时设置这个参数，tab2中打开表单，试图切回到tab2时，需要回显关联表单
			String json = getPageCache().get("currentFloatId");
			// A non-empty float id that differs from the current process id means a form was
			// opened from another tab. It is shown again in the container.
			if(StringUtils.isNotEmpty(json) && !this.getReportProcessPlugin().getProcessId().toString().equals(json)){
				this.showInContainerDesigner(ShowType.InContainer, Collections.singletonList(this.getCurrentReportProcessId()));
			}
		} catch (LimiterLockException e) {
			getView().showErrorNotification(e.getMessage());
			//回到之前选中的页签
			TabInfo prevSelectedTab = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
			if (prevSelectedTab != null) {
				// Setting this flag before re-activating the previous tab makes the tabSelected
				// event raised by activeTab return early at the top guard. Without it, that event
				// would try to take the limiter again and could fail in a loop.
				getPageCache().put("isNeedTabSelect", "false");
				getRptPluginCommonLogic().focusStatusTab(getRptPluginCommonLogic().getStatusTabControlKey(), prevSelectedTab.getTabKey());
				Tab reportTab = getView().getControl("reporttab");
				reportTab.activeTab(prevSelectedTab.getTabKey());
			}
		} finally {
			// This is reached on every path, including the early returns. The limiter is null here
			// if it was already released before loadReport.
			LimiterLock.release(limiter);
		}
	}

    private RptPluginCommonLogic rptPluginCommonLogic = null;

    /**
     * Routes each message-box result by its callback id. The finally block ends the spread proxy
     * on every path, including the early returns.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        try {
            String callBackId = e.getCallBackId();
            if ("exit".equals(callBackId)) {
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    //如果有脏数据要先保存
                    if (isModified() && canSaveReport()) {
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]),
                                "confirmexit");
                    } else{
                        // Closing with nothing to save: caches are cleared before the view closes.
                        removeRelationCache();
                        clearAjdustCache();
                        this.getView().close();
                    }
                }

            } else if ("callback_delete_attachement".equals(callBackId) || "callback_delete_cell_attachement".equals(callBackId)) {
                getRptPluginCommonLogic().confirmCallBack(e);
            } else if ("orgcommit".equals(callBackId)) {
                //组织维提交
                if(e.getResult().equals(MessageBoxResult.Yes)) {
                    this.doOrgCommit();
                }
            }  else if("repeat_confirm".equals(callBackId) || "confirmSort".equals(callBackId)) {
                //重复执行确认
                repeatConfirmAction(e);
            } else if ("showAllReportProcess".equals(callBackId)) {
				// isNeedPropertyChange is off only while this code sets the checkbox itself, so
				// that change is not treated as a user edit.
				if (MessageBoxResult.Yes == e.getResult()) {
					isNeedPropertyChange = false;
					this.getModel().setValue("orgallchilden", true);
					isNeedPropertyChange = true;
					putOrgAllChildChkValue(true);
					reBuildTemplateCatalogTreeBySelOrg();
					searchRenderReportList();
				} else {
					isNeedPropertyChange = false;
					this.getModel().setValue("orgallchilden", false);
					isNeedPropertyChange = true;
				}
			} else if ("sortInfoConfirm".equals(callBackId)) {
                if (MessageBoxResult.Yes == e.getResult()) {
                    // Marks the save as started from this prompt. No skips saving and goes
                    // straight to commit.
                    this.getView().getPageCache().put("isFromItemClickSave", "true");
                    // 保存按钮
                    new SaveCommand().execute(this);
                } else {
                    handleCommit("commit");
                }
                //保存调整记录的回调
            }else if("saveAdjustActionId".equals(callBackId)){
            	// The adjustment record is written on either answer; any other answer first goes
            	// through the save path.
            	if (e.getResult().equals(MessageBoxResult.No)) {
            		AdjustRecordHelper.adjudtRecord(this,getReportProcessPlugin(),AdjustRecordPlugin.PageModel.ADJRECORD.getCode(),false);
            	} else {
            		specialCallBack(e, callBackId);
            		AdjustRecordHelper.adjudtRecord(this,getReportProcessPlugin(),AdjustRecordPlugin.PageModel.ADJRECORD.getCode(),false);
            	}

			}
            // These ids are all save-before-action prompts, handled in specialCallBack. The return
            // stops the checks further down from running for them.
            if ("tabSelectedCallback".equals(callBackId)
                    || "confirmexit".equals(callBackId)
                    || "btn_close".equals(callBackId)
                    || "treepanelswitchrpt".equals(callBackId)
                    || "saveTipCallback".equals(callBackId)
                    || "itemclose".equals(callBackId)
                    || "tabclose".equals(callBackId)) {
                // 保存后确认回调
                // 判断不同动作， 进行不同处理
                specialCallBack(e, callBackId);
                return;
            }
            if(callBackId != null && callBackId.startsWith("viewdimchange_")){
                this.getReportProcessPlugin().confirmCallBack(e);
                return;
            }
            if("btn_batchunapprove".equals(callBackId)){
            	// Only whether the cache key exists matters; its value is not read.
            	boolean isLocalApprove = getPageCache().get("isLocalApprove")!=null;
				ApproveOptimization.getInstance().batchUnAuditBills(this.getView(), e.getResult(),
						this.getSchemeOrgViewId(), this.getAppId(), isLocalApprove);
            	this.clickRefresh();
                return;
            }
            // Filter and system-variable prompts: Yes saves, No discards the edits and their
            // adjustment cache and redraws, and Cancel leaves without applying the filter.
            if(callBackId != null && (callBackId.startsWith("filter_") || callBackId.startsWith("syscurvar_"))){
                if(e.getResult().equals(MessageBoxResult.Yes)){
                    this.getReportProcessPlugin().saveReportData();
                }else if(e.getResult().equals(MessageBoxResult.No)){
                    this.getReportProcessPlugin().setModified(false);
                    // The adjustment-record cache key is the page id and the report process id
                    // joined by "#".
                    AdjustRecordCacheHelper.clearCache(this.getView().getPageId()+"#"+getCurrentReportProcessId());
                    this.getReportProcessPlugin().cacheSpreadManager();
                    refreshReport();
                } else {
                    return;
                }
                // A "$reset" suffix marks a reset instead of a new value. For example,
                // "filter_a$reset" becomes "filter_a" before the reset is applied.
                if(callBackId.endsWith("$reset")) {//重置操作
                    String $reset = callBackId.replace("$reset","");
                    RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset($reset);
                    return;
                }
                RptPluginCommonLogic.getInstance(this).filterClick(callBackId);
                return;
            }
            if("unauditReport".equals(callBackId)) {
                if(e.getResult().equals(MessageBoxResult.Yes)){
                    Long reportId = getCurrentReportProcessId();
                    Long approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
                    boolean existBill = QueryServiceHelper.exists("eb_approvebill", approveBillId);
					// Checks run in order: the superior organization must not have committed, then
					// no parent-organization bill may be handled, and on the workflow path no sub
					// bill may exist. Any failure stops before anything is unaudited.
					boolean canOperation=new CommitCheck().checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign(getCurrentSchemeAssignId(), null,false, getCurrentOrgId());
					if(!canOperation){
						this.getView().showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveOptimization_41", "epm-eb-formplugin", new Object[0]));
						return;
					}
					//判断是否上级组织已提交或已审批
					Set<Long> reportIds = new HashSet<>(1);
					reportIds.add(reportId);
					boolean hasHandledBillsForParentOrg = ApproveBillServiceHelper.hasHandledBillsForParentOrg(reportIds,this.getModelId(),getSchemeOrgViewId());
					if(hasHandledBillsForParentOrg){
						this.getView().showTipNotification(ResManager.loadKDString("上级组织已经提交或已审核，不允许反审核。", "ApproveOptimization_43", "epm-eb-formplugin", new Object[0]));
						return;
					}
					// With no approval bill the report is unaudited locally; otherwise the
					// approval-bill path is used.
					if(!existBill){
						ApproveBillServiceHelper.unauditReportsForLocal(reportIds);
					}else {
						Set<Long> approveBillIds = new HashSet<>(1);
						approveBillIds.add(approveBillId);
						boolean hasSubBills = ApproveBillServiceHelper.hasSubBills(approveBillIds);
						if(hasSubBills){
							this.getView().showTipNotification(ResManager.loadKDString("归口子单或驳回审批单不允许执行该操作。", "ApproveOptimization_42", "epm-eb-formplugin", new Object[0]));
							return;
						}
						ApproveBillServiceHelper.unauditReportsForWF(approveBillIds, reportIds);
					}
					this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功",
					"ReportPreparationListPlugin_51", "epm-eb-formplugin", new Object[0]));
					// The tab of the unaudited report is closed after success.
					String tabKey = this.getView().getPageCache().get("current_report_id");
					//删除已关闭的tab
					this.getRptPluginCommonLogic().closeTab(tabKey);
					MultiLangEnumBridge opName =	new MultiLangEnumBridge("报表反审核","ReportPreparationListPlugin_60", "epm-eb-formplugin");
					MultiLangEnumBridge opDesc =	new MultiLangEnumBridge("报表%1$s反审核成功","ReportPreparationListPlugin_56", "epm-eb-formplugin");
					this.writeLog("unauditReport", "", opName, opDesc, new String[]{reportId.toString()});
				}
				return;
            }
            // 状态栏旁查询确认
            if ("confirmSave".equals(callBackId)) {
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.getReportProcessPlugin().saveReportData();
                }
                // The approval check runs whatever the answer was; only Yes saves first.
                Long processId = getCurrentReportProcessId();
				Long _approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
				Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
				String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
				DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[] {
						new QFilter("id", "=", _approveBillId)});
				// If no bill is found the info map stays empty, but the bill id is still passed
				// on.
				if (bill != null) {
					approveInfos.put(_approveBillId, bill);
				}
                ApproveOptimization.getInstance().checkAuditAndShowApprovePage(this.getView(), new int [1],
						Collections.singletonList(_approveBillId), Collections.singletonList(processId),
						approveInfos, "", this.getPluginName(), this.getModelId(), false, true);
            }
        } finally {
            if(this.getReportProcessPlugin() != null) {
                this.getReportProcessPlugin().endSpreadProxy();
            }
        }

    }

	/**
	 * Shared follow-up for save prompts. Yes saves first and runs the pending action only if the
	 * save succeeds. No drops the unsaved changes and runs the action. Any other result puts back
	 * the last status tab and skips the action.
	 */
	private void specialCallBack(MessageBoxClosedEvent e, String callBackId) {
		boolean needRepeatConfirm = false;
		if (e.getResult().equals(MessageBoxResult.Yes)) {

			// 设置重复提交或执行的动作，保持与确认动作一致
			AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();

			// The callback id is stored on the fixed report process so the same action is run
			// again through repeatConfirmAction once the save finishes.
			if(reportProcessPlugin instanceof FixReportProcess){
				((FixReportProcess) reportProcessPlugin).setRepeatConfirmAction(callBackId);		//目的为动作结束后自动递归调用该方法
				((FixReportProcess) reportProcessPlugin).setNeedCheckRepeatAndComplete(true);
			}

			boolean saveSuccess = this.getReportProcessPlugin().saveReportData();

			if (saveSuccess) {
				if("saveTipCallback".equals(callBackId)){
					handleCommit("commit");
				}else{
					updateReportStatus();
					if("tabSelectedCallback".equals(callBackId)){
						this.tabSelectCallBack(this.getPageCache().get("pendingSwitchTabKey"));
					}
				}
				this.saveReportCallBack();
			} else {
				needRepeatConfirm = true;
			}

		} else if(e.getResult().equals(MessageBoxResult.No)){
			this.getReportProcessPlugin().setModified(false);
			AdjustRecordCacheHelper.clearCache(this.getView().getPageId()+"#"+getCurrentReportProcessId());
			this.getReportProcessPlugin().cacheSpreadManager();
		}else {
			if("tabSelectedCallback".equals(callBackId)){

				RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
				final String statusTabControlKey = rptPluginCommonLogic.getStatusTabControlKey();
				final String cachedLastActiveTab = rptPluginCommonLogic.getCachedLastActiveTab();
				String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey"); // 切换的标签
				// isNeedTabSelect is set to false only when the user tried to switch to a
				// different tab. Refocusing the previous tab below then does not start the
				// switch-and-save prompt again.
				if(StringUtils.isNotEmpty(pendingSwitchTabKey) && !pendingSwitchTabKey.equals(cachedLastActiveTab)) {
					this.getPageCache().put("isNeedTabSelect", "false"); //阻断程序再一次进来的触发
				}
				rptPluginCommonLogic.focusStatusTab(statusTabControlKey, cachedLastActiveTab);
				rptPluginCommonLogic.statusTabSelected(statusTabControlKey,cachedLastActiveTab);

			}
			needRepeatConfirm = true;
		}
		// needRepeatConfirm is true after a failed save or a cancel. In those cases every action
		// below is skipped and the user stays on the current report.
		switch (callBackId) {

			case "treepanelswitchrpt":
				if(needRepeatConfirm) {
					break;
				}
				treePanelSwitchRptConfirm();
				break;

			case "tabSelectedCallback":
			    if(needRepeatConfirm) {
                    break;
                }
				fireReportTabSelectedEvent(this.getPageCache().get("pendingSwitchTabKey")); // 切换的标签
				break;
			case "itemclose":
			    if(needRepeatConfirm) {
                    break;
                }
				 itemCloseConfirm();
				break;
			case "saveTipCallback":
				if(needRepeatConfirm) {
					break;
				}
				refreshReport();
				break;
			case "btn_close":
                if(needRepeatConfirm) {
                    break;
                }
				btnCloseConfirm();
				break;
            case "tabclose":
                if(needRepeatConfirm) {
                    break;
                }
				tabCloseConfirm();
                break;
            case "confirmexit":
                if(needRepeatConfirm) {
                    break;
                }
                removeRelationCache();
                this.getView().close();
                break;
            default:
                break;
		}
	}

	/**
	 * The message box's custom value carries the callback id of the action that was waiting on a
	 * save. A Cancel result leaves that action undone.
	 */
	private void repeatConfirmAction(MessageBoxClosedEvent e) {
		String repeatConfirmAction = e.getCustomVaule();
		AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
		//报表树切换时不单独刷新表格
		if("treepanelswitchrpt".equals(repeatConfirmAction)) {
			// When switching from the report tree, the grid is not refreshed on its own.
			if(reportProcessPlugin instanceof FixReportProcess) {
				((FixReportProcess) reportProcessPlugin).setNeedRefreshSpread(false);
			}
		}
		getReportProcessPlugin().confirmCallBack(e);
		// True only for Cancel; Yes and No both let the deferred action go ahead.
		boolean result = (e.getResult().getValue() == MessageBoxResult.Cancel.getValue());

		if(StringUtils.isNotEmpty(repeatConfirmAction)) {
		    switch (repeatConfirmAction) {
                case "tabSelectedCallback":
                    String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey"); // 切换的标签
                    if(!result) {
                        updateReportStatus();
                        tabSelectCallBack(pendingSwitchTabKey);
                        fireReportTabSelectedEvent(pendingSwitchTabKey);
                    }else{
						RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
						final String statusTabControlKey = rptPluginCommonLogic.getStatusTabControlKey();
						final String cachedLastActiveTab = rptPluginCommonLogic.getCachedLastActiveTab();
						if(StringUtils.isNotEmpty(pendingSwitchTabKey) && !pendingSwitchTabKey.equals(cachedLastActiveTab)) {
							this.getPageCache().put("isNeedTabSelect", "false"); //阻断程序再一次进来的触发
						}
						rptPluginCommonLogic.focusStatusTab(statusTabControlKey, cachedLastActiveTab);
						rptPluginCommonLogic.statusTabSelected(statusTabControlKey,cachedLastActiveTab);
                    }

                    break;
                case "confirmexit":
					if(!result) {
						updateReportStatus();
						removeRelationCache();
						this.getView().close();
					}
                   break;

                case "btn_close":
                    if(!result) {
                        updateReportStatus();
                        btnCloseConfirm();
                    }
                    break;
				case "treepanelswitchrpt":
				    if(!result) {
                        updateReportStatus();
                        treePanelSwitchRptConfirm();
                    }
					break;
                // After a deferred save, commit and then redraw the report.
                case "saveTipCallback":
                    if(!result) {
                        handleCommit("commit");
                        refreshReport();
                    }
					break;
				case "itemclose":
					if(!result) {
						updateReportStatus();
						itemCloseConfirm();
					}
					break;
				case "tabclose":
					if(!result) {
						updateReportStatus();
						tabCloseConfirm();
					}
					break;
				default:
					break;
            }
		}
	}

	/**
	 * An empty tab key does nothing.
	 */
	private void tabSelectCallBack(String tabKey) {
		if(StringUtils.isNotEmpty(tabKey)){
			this.getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
			this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
			//更新状态页签
			this.getRptPluginCommonLogic().updateReportTabStatus();
		}
	}

	/**
     * 关闭
     */
    private void btnCloseConfirm(){
        // Acts as if the current report's tab in "reporttab" had been closed.
        customEvent(new CustomEventArgs(this, "reporttab", "closeTab", this.getView().getPageCache().get("current_report_id")));	//模拟层级页签的关闭动作
    }

	/**
	 * 	关闭动作传入
	 * */
	private void tabCloseConfirm() {
		// The tab-close event was cached in serialized form. With nothing cached, nothing happens.
		String eventMap = this.getPageCache().get("eventMap");
		if (StringUtils.isNotEmpty(eventMap)) {
			Map<String, String> eventArgs = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(eventMap);
			CustomEventArgs customEventArgs = new CustomEventArgs(this.getView(),
					eventArgs.get("key"), eventArgs.get("eventName"), eventArgs.get("eventArgs"));
			this.getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
		}

	}

    private void treePanelSwitchRptConfirm(){
        // A central bill closes the whole view instead of showing the left panel.
        if (isCentralBill()) {
            this.getView().close();
        } else {
            switchShowLeftPanel(true);
        }
    }

    /**
     * Tab close: the tab is removed first, then the mutex lock, sort cache, dimension detail view
     * and related caches are released.
     */
    private void itemCloseConfirm(){
		String tabKey = this.getPageCache().get("pendingSwitchTabKey");
		//删除已关闭的tab
		this.getRptPluginCommonLogic().closeTab(tabKey);

		// 释放互斥
		if(isNeedMutexLock()) {
			// The lock key is the one cached under "eb_rpt_mutexkey".
			this.getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
		}
		selectRow();
		// 取消该报表排序信息缓存
		this.getView().getPageCache().remove(this.getSortInfoKey());
		// 关闭OrgTree对应的组织明细维度树
		closeDimDetailChildView();
		//删除缓存中的数据
		removeRelationCache();
		//清除一下缓存的业务数据
		clearAjdustCache();
    }

	private void handleCommit(String commit){
    	handleCommit(commit, false);
	}

	/**
	 * A modified report is saved first; the "saveTipCallback" answer calls handleCommit again
	 * after the save. A page opened from handled items cancels the commit instead of making one.
	 */
	private void handleCommit(String commit, boolean notCheckExamine){
		if(isModified() && canSaveReport()){
			//先提示保存
			showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
					"BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "saveTipCallback");

		}else if(isFromHasDealPage()){
			//已处理页面，取消提交
			ApproveUtils.getInstance().updateRejectStatusByProcessId(this.getCurrentReportProcessId(), this.getApproveBillId());
			this.getView().setVisible(false, "commit");
			this.getView().setVisible(true, "cancelcommit");
		}else if ("needCheckMetricNotNull".equals(commit)){
			this.getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
			CommitCommandBGMTask bgmTask;
			// The batch commit command is used only when the cached submit type is "batchCommit".
			if ("batchCommit".equals(getPageCache().get("submitType"))) {
				bgmTask = getCommitPlugin("batch_commit");
			} else {
				bgmTask = getCommitPlugin("commit");
			}
			bgmTask.setNotCheckExamine(notCheckExamine);
			bgmTask.execute(this);
		}else{
			this.getPageCache().put("submitType", "commit");
			updateReportStatus();
			// needCheckMetricNotNull is set only while this commit runs and is removed right after
			// it.
			this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
			CommitCommandBGMTask bgmTask = getCommitPlugin("commit");
			bgmTask.setNotCheckExamine(notCheckExamine);
			bgmTask.execute(this);
			this.getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
		}
	}

    /**
     * Raises tabSelected as if the user had picked the tab on "reporttab".
     */
    private void fireReportTabSelectedEvent(String tabKey){
        TabSelectEvent event = new TabSelectEvent(
        		this.getView().getControl("reporttab"),
        		tabKey);
        tabSelected(event);
    }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    try {
      String key = evt.getActionId();
      log.info("closedCallBack:{}", key);
      if ("modelclick".equals(key)) {
        if (evt.getReturnData() instanceof ListSelectedRowCollection) {
          ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
          // An empty selection ends here; the finally block still runs.
          if (returnData == null || returnData.size() <= 0) {
            return;
          }
          Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
          // Picking the model already cached under "modelid" changes nothing; only a different
          // model clears the tab manager, selection caches and filters and reloads the page.
          if (!modelId.toString().equals(getPageCache().get("modelid"))) {
            getRptPluginCommonLogic().clearTabManager();
            clearSelectCache();
            removeLastSelectCache();
            // The flag is held false only while values are set from code here and at the
            // org-all-children reset below, and is set back to true right after each block.
            isNeedPropertyChange = false;
            // 更新后清空筛选条件
            setSearchValue(null, null, null, null, null);
            isNeedPropertyChange = true;
            
            getModel().setValue("model", modelId);
            getPageCache().put("modelid", modelId.toString());
            ((Label) getControl("modellabel")).setText(returnData.get(0).getName());
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);

            // 刷新页面数据
            BgTaskExecuteHelper.hideExamineBtn(getView(), this.getModelId());
            clearFilterConditionValue();
            Tab lefttab = (Tab) this.getControl("lefttab");
            lefttab.activeTab("orgtab");
            getPageCache().put("currentTab", "orgtab");
            
            isNeedPropertyChange = false;
            getModel().setValue("orgallchilden", Boolean.valueOf(false));
            putOrgAllChildChkValue(Boolean.valueOf(false));
            isNeedPropertyChange = true;
            
            initPageData(true, true);
            // 放在initPageData后再恢复
            getPageCache().put("currentTab", ""); 
            ReportHelper.setLongNameNumDisVisible(this.getModelId(), getView());
          }
        }
      } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
        getReportProcessPlugin().closedCallBack(evt);
        return;
      } else if ("callback_upload_attchement".equals(key) || "currency_convert".equals(key) || "exportReport".equals(key)) {
        getRptPluginCommonLogic().closedCallBack(evt);
        return;
      } else if ("callback_upload_cell_attchement".equals(key)) { // 批注
        Object backData = evt.getReturnData();
        setCellTag(backData);
        return;
      } else  if ("DIM_FORM_CLOSE".equals(key)) {
        Object res = evt.getReturnData();
        // Return data, when present, must be a Boolean; only true shows the notice, while the
        // workflow status refresh runs either way.
        if (res != null && (boolean)res) {
          getView().showSuccessNotification(ResManager.loadKDString("审批单创建成功。",
                  "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
        }
        workFlowStatusChanged();
        return;
      } else if ("importData".equals(key)) {
        handleImportCloseCallBack(evt);
        return;
      } else if ("refreshCell".equals(key)) {
        if (abstractReportPlugin != null) {
          clickRefresh();
        }
        return;
      }else if ("commit".equals(key)) {
        Object returnData = evt.getReturnData();
        afterCommitRpt(returnData);
        return;
      }else if ("closeTip".equals(key)) {
        this.getView().close();
        return;
      }else if ("importDataCloseCallBack".equals(key)) {
        endImportDataCloseCallBack(evt);
      }else if ("exportReportList".equals(key)) {
          exportReportList(evt);
          return;
      }else if ("exportCloseCallBack".equals(key)) {
        handleExportCloseCallBack(evt.getReturnData());
        return;
      }else if ("examineCheckReport".equals(key)) {
        examineCheckReportCallBack(evt);
        return;
      }
      else if ("exportReportByOrg".equals(key)) {
        exportReportByOrg(evt);
        return;
      } else if ("callback_float_pagedim".equals(key)) {
        RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        return;
      } else if ("examineCheckResult".equals(key)) {
        String returnData = (String)evt.getReturnData();
        // The designer is shown again whatever the result; the commit only continues on "success"
        // and with a bill cached under "currBill".
        showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
        if (!"success".equals(returnData)) {
          return;
        }
        String currBill = getPageCache().get("currBill");
        if (StringUtils.isEmpty(currBill)) {
          return;
        }
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        // A central bill commits directly; any other bill is read from the cached JSON and
        // confirmed through the dimension range form.
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
          handleCommit("commit", true);
          return;
        }
        ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
        CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, getView(), "bgm_dimrangeselect", this);
        return;
      } else if ("needCheckMetricNotNull".equals(key)) {
        Object returnData = evt.getReturnData();
        if (returnData != null && "needCheckMetricNotNull".equals(returnData)) {
          this.handleCommit("needCheckMetricNotNull");
        }
        return;
      } else if ("btn_batchcancel".equals(key)) {
        ApproveOptimization.getInstance().batchCancelBills(this.getView(), evt.getReturnData(), this.getPluginName());
        return;
      } else if ("OperationResult".equals(key)) {
        clickRefresh();
        return;
      } else if ("btn_batchapprove".equals(key)) {
        if (ApproveOptimization.getInstance().isApproveConfirm(evt.getReturnData())) {
          this.getView().showSuccessNotification(ResManager.loadKDString("审批成功", "ReportPreparationListPlugin_46", "epm-eb-formplugin", new Object[0]));
          this.clickRefresh();
        }
        return;
      } else if ("btn_reject".equals(key)) {
        if (ApproveOptimization.getInstance().needRejectClose(evt.getReturnData())) {
          this.getView().returnDataToParent("rejectAndClosePage");
          this.getView().close();
        }
        return;
      } else if (key.startsWith("filter_") || key.startsWith("syscurvar_")) {
        RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        return;
      } else if ("btn_batchapprove_tip".equals(key)) {
        Object retData = evt.getReturnData();
        if (retData == null) {
          return;
        }
        // Return data is a JSON string read back as a map; null or empty means there is nothing to
        // approve.
        Map<String,String> approveMap = (Map<String, String>) SerializationUtils.fromJsonString(retData.toString(), HashMap.class);
        if (approveMap == null || approveMap.size() == 0) {
          return;
        }
        // Permission for the central report view is checked before the approval list opens.
        getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l", getView().getFormShowParameter().getFormId()); // 权限验证
        CentralOptimization.getInstance().openCentralApproveList(this.getView(), approveMap, this.getPluginName(), this.getModelId(), true); 
        return;
      } else if ("notpromptconfirm".equals(key)) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
          Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
          CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, this.getModelId(), this.getUserId(), this.getPageCache(), this.getView(), this);
        }
        return;
      } else if ("orgcommit_notpromptconfirm".equals(key)) {
        // 组织树提交不再提示
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
          Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
          ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(), this.getUserId());
          String result = (String)returnDataMap.get("result");
          if ("true".equals(result)) {
            this.doOrgCommit();
          }
        }
        return;
      } else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
        if (getReportProcessPlugin() == null) {
          return;
        }
        this.getPageCache().remove("currentFloatId");
        this.changeSplRuleStatus(true);
        return;
      }else if ("reportExportAddActionId".equals(key)){
        ApproveOptimization.getInstance().handleCloseCallback(getView(), getModelId(), evt.getReturnData());
        return;
      } else if ("batch_examine".equals(key)) {
        ListSelectedRowCollection retData = (ListSelectedRowCollection) evt.getReturnData();
        if (retData == null) {
          return;
        }
        // The selected org ids are cached as JSON for the examine command; the entry is removed
        // when the report commit task callback arrives.
        getPageCache().put("examineOrgIds", JsonUtils.getJsonString(retData.getPrimaryKeyValues()));
        getCommitPlugin("examinecheck_inlist").execute(this);
        return;
      }
      else if ("submitRangeCallBackId".equals(key)) {
        // 选择指标范围回调
        Object returnData = evt.getReturnData();
        if (returnData instanceof String) {
          RptSubmitResult rptSubmitResult = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
          OperationResult operationResult = SerializationUtils.fromJsonString(rptSubmitResult.getOpResult(), OperationResult.class);
          getView().showOperationResult(operationResult);
          if (org.apache.commons.lang3.StringUtils.isNotEmpty(rptSubmitResult.getPassiveCommitMsg())) {
            getView().showMessage("", rptSubmitResult.getPassiveCommitMsg(), MessageTypes.Default);
          }
          // 刷新指标范围选择：只有成功的提交，才会刷新
          if (operationResult.isSuccess()) {
            TreeNode treeNode = getOrgTreeFocusNode();
            ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", true, true, treeNode);
            ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
          }
          refreshReportList();
        }
        return;
      }else if ("batchcommit_notpromptconfirm".equals(key)) {
        // 批量提交 不再提示
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
          Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
          ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(), this.getUserId());
          String result = (String)returnDataMap.get("result");
          if ("true".equals(result)) {
            this.doSingleOrgListCommit("btn_batchcommit");
          }
        }
        return;

      } else if ("batchcommit_multi_notpromptconfirm".equals(key)) {
        Object returnData = evt.getReturnData();
        if (!(returnData instanceof Map)) {
          return;
        }
        Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
        ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(), this.getUserId());
        String result = (String) returnDataMap.get("result");
        if (!"true".equals(result)) {
          return;
        }
        MyEntryGridControl control = (MyEntryGridControl) getControl("billlist_entity");
        int[] selectRowsIndex = control.getSelectRows();
        // An empty selection shows a tip and commits nothing.
        if (selectRowsIndex.length == 0) {
          this.getView().showTipNotification(ResManager.loadKDString("请选择要提交的报表。", "ReportPreparationListPlugin_59",
              "epm-eb-formplugin", new Object[0]));
          return;
        }

        // Groups the selected rows by entity; a set per entity drops repeated process ids. Rows
        // (entity 1, process 10), (1, 11), (1, 10), (2, 10) give {1: [10, 11], 2: [10]}.
        Map<Long, Set<Long>> entityReportProcessMap = new HashMap<>(16);
        for (int selectRow : control.getSelectRows()) {
          DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
          long entityId = entryRowEntity.getLong("process.entity.id");
          long reportProcessId = entryRowEntity.getLong("process.id");
          Set<Long> reportProcessIds = entityReportProcessMap.computeIfAbsent(entityId, t -> new HashSet<>(16));
          reportProcessIds.add(reportProcessId);
        }
        this.doMultiOrgCommit(entityReportProcessMap);
        return;
      } else if ("schemeassign".equals(key)) {
        // 方案分配关系作为参数填充
        refreshBySchemeAssign(evt.getReturnData());
        return;
      } else if ("btn_showsetting".equals(key)) {
          // 表格展示设置回调
          showSettingCallback(evt.getReturnData());
          return;
      } else if ("closeAdjustRecord".equals(key)) {
        // 调整记录窗口关闭后回调
        if (this.getPageCache().get("adjustrecord_page_id") == null) {
          getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
        }
        return;
      } else if ("enumSelectCloseCallBack".equals(key)) {
        getReportProcessPlugin().closedCallBack(evt);
        return;
      } else if ("ReportCommitTaskCallBack".equals(key)) {
        // 报告提交异步任务回调
        ViewPluginTaskHelper.callBack(evt.getReturnData(), getView());
        // A full refresh is triggered only when the cached flag is "1".
        if ("1".equals(this.getPageCache().get("isCentralBill"))) {
          // 刷新
          this.itemClick(new ItemClickEvent(this, "refresh", ""));
        }
        this.getPageCache().remove("examineOrgIds");
        return;
      } else if ("ReportSaveTaskCallBack".equals(key)) {
        // 保存异步任务回调
        handleSaveTaskCallBack(evt);
        return;
      } else if ("ExamineCheckTaskCallBack".equals(key)) {
        // 审核检查异步任务回调
        ViewPluginTaskHelper.callBack(evt.getReturnData(), getView());
        showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
        return;
      }
    } finally {
      if (this.getReportProcessPlugin() != null) {
        this.getReportProcessPlugin().endSpreadProxy();
      }
    }
  }

  /**
   * 表格展示设置回调
   */
  private void showSettingCallback(Object returnData) {
      // Anything but a Map is ignored; each value is passed as an item key to the report process
      // plugin, in the map's iteration order.
      if (!(returnData instanceof Map)) { return;}
      Map<String, String> map = (Map<String, String>) returnData;
      AbstractReportPlugin plugin = getReportProcessPlugin();
      if (plugin != null){
        map.values().forEach(key -> plugin.itemClick(new ItemClickEvent(this, key, "")));
      }
  }

  /**
   * 方案分配关系界面选择后，需要刷新界面
   */
  private void refreshBySchemeAssign(Object returnData) {
    // 为空不处理
    if (returnData == null) {
      return;
    }
    // 设置方案分配关系
    this.getModel().setValue("schemeassign", returnData);

    // 方案分配关系未变化时不刷新
    Long schemeAssignId = IDUtils.toLong(returnData);
    Long currSchemeAssignId = getCurrentSchemeAssignId();
    if (!IDUtils.isNotNull(schemeAssignId) || schemeAssignId.equals(currSchemeAssignId)) {
      return;
    }

    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign",
        "id, scheme, year, datatype, version", new QFilter[] {new QFilter("id", "=", schemeAssignId)});
    if (dynamicObject == null) {
      return;
    }
    
    isNeedPropertyChange = false;
    // 方案变更时清空下级勾选情况
    this.getModel().setValue("orgallchilden", Boolean.valueOf(false));
    putOrgAllChildChkValue(Boolean.valueOf(false));
    isNeedPropertyChange = true;

    // orgtree切换至组织树
    isNeedTabSelect = false;
    Tab lefttab = (Tab) this.getControl("lefttab");
    lefttab.activeTab("orgtab");
    getPageCache().put("currentTab", "orgtab");

    Long yearId = dynamicObject.getLong("year");
    Long versionId = dynamicObject.getLong("version");
    Long datatypeId = dynamicObject.getLong("datatype");
    long schemeId = dynamicObject.getLong("scheme");
    // All five search values come from the one scheme-assign record and the returned id.
    setSearchValue(yearId, versionId, datatypeId, schemeId, schemeAssignId);
    
    clearSelectCache();
    removeLastSelectCache();
    
    // 强制重新加载
    initPageData(true, true);
    getRptPluginCommonLogic().clearTabManager();
    isNeedTabSelect = true;
    getPageCache().put("currentTab", "");
  }

  /**
   * 获取组织树的点击节点
   */
  private TreeNode getOrgTreeFocusNode() {
    TreeNode root = getTreeNode("orgtree");
    if (root != null) {
      // The focused node id is read from the page cache; with no org tree root the result is null.
      return root.getTreeNode(getPageCache().get("orgtreeleftTreeFocusId"));
    }
    return null;
  }

  private void doOrgCommit() {
    // Set before the command runs so the commit sees the metric check request.
    this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
    CommitCommandBGMReportOrg commitCmd = new CommitCommandBGMReportOrg("orgcommit");
    commitCmd.execute(this);
  }

  /**
   * 设置cell tag
   */
  private void setCellTag(Object backData) {
    log.info("setCellTag:{}", backData);
    if (backData != null) {
      // Return data is a Base64 string holding a serialized map; an empty "memberskey" leaves
      // every tag as it is.
      Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
      String memberskey = (String) data.get("memberskey");
      String remark = (String) data.get("remark");
      log.info("setCellTag : memberskey:{} ,remark:{}", memberskey, remark);
      if (!kd.bos.util.StringUtils.isEmpty(memberskey)) {
        this.getReportProcessPlugin().refreCellTags(memberskey, remark, true); // 传入单元格为批注的标签
      }
    } else {
      // With no return data, the tag is cleared only if the most recently modified cell attachment
      // for this model and report, whose memberskey contains the cached key, has no remark and no
      // attachments.
      String memberskey = this.getPageCache().get("memberskey");
      if (kd.bos.util.StringUtils.isNotEmpty(memberskey)) {
        String reportProcessId = this.getPageCache().get("current_report_id");
        if (kd.bos.util.StringUtils.isNotEmpty(reportProcessId)) {
          Long modelId = getModelId();
          QFilter filter = new QFilter("modelid", "=", modelId);
          filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
          filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
          DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment",
                  "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc",1);
          if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            Iterator<DynamicObject> iterator = dynamicObjects.stream().
                filter(e -> e.getString("memberskey") !=null && e.getString("memberskey").contains(memberskey)).iterator();
            while (iterator.hasNext()) {
              DynamicObject next = iterator.next();
              String remark = next.getString("remark");
              int attachmentcount = next.getInt("attachmentcount");
              String memberskey1 = next.getString("memberskey");
              if (kd.bos.util.StringUtils.isEmpty(remark) && attachmentcount == 0) {
                this.getReportProcessPlugin().refreCellTags(memberskey1, "", false);
              }
            }
          }

        }
      }

    }

  }

    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Dispatches on the clicked control's key. The period-distribution check runs first, for every
     * key, before any branch below.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // 预算期间分配相关前置校验
        PeriodDisUtils.checkPeriodDistributionItemKey(this, key);


        switch (key) {
            case "modelswitch":
                showModelForm();
                return;
            case "treepanelswitchrpt":
                // Unsaved changes that can be saved are confirmed first, and the key is passed as
                // the confirm callback id. Only when nothing is pending does the panel switch
                // happen here.
                if (isModified() && canSaveReport()) {
                    showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1",
                            "epm-eb-formplugin", new Object[0]), "treepanelswitchrpt");
                } else {
                    // For a central bill the view is closed instead, and break skips the
                    // left-panel switch.
                    if(isCentralBill()){
                        this.getView().close();
                        break;
                    }
                    switchShowLeftPanel(true);
                }
                return;
            case "searchbefore":
                searchNext(-1, null); // 上一个定位
                return;
            case "searchnext":
                searchNext(1, null); // 下一个定位
                return;
            case "searchbefore1":
                searchNext(-1, null); // 上一个定位
                return;
            case "searchnext1":
                searchNext(1, null); // 下一个定位
                return;
            case "tsearchbefore":
                searchNext(-1, "templatecatalogtree");
                return;
            case "tsearchnext":
                searchNext(1, "templatecatalogtree");
                return;
            case "orgcommit":
                showOrgCommitView();
                return;
            case "orgbatchcommit": // 组织树内批量提交

                // Puts the org tree into batch-commit mode for the focused node and re-renders the
                // list. The cancel button below makes the same calls with the flags flipped to
                // true.
                TreeNode treeNode = getOrgTreeFocusNode();

                ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(), "orgtree", false, true, treeNode);
                ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), false);
                //批量提交时不展示审批中的分页
                showExamineReportListPanel(false);

                renderList(false);
                return;
            case "btn_orgcommit_cancel":// 组织树内取消提交
                TreeNode focusNode = getOrgTreeFocusNode();
                ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(), "orgtree", true, true, focusNode);
                ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
                renderList(false);
                return;
            case "btn_orgcommit_ok":// 组织树内确定提交
                // Checks run in this order: nothing checked, then more than 100 orgs, then orgs
                // with no committable report. The first failing check shows a tip and stops.
                final Set<Long> selectedLeftOrgIds = getCheckedLeftOrgIds();
                if(CollectionUtils.isEmpty(selectedLeftOrgIds)){
                    getView().showTipNotification(ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if(selectedLeftOrgIds.size() > 100){
                    getView().showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                //勾选的组织中是否有没有可提交报表的组织
                Set<Long> hasNotRptEntityIds = new ReportPreparationListHelper().commitOrgIsAllHaveRpt(getModelId(), getPeriodId(),
                        getDataTypeId(), getVersionId(), getModelCacheHelper(), getSchemeOrgViewId(), getSchemeId(), selectedLeftOrgIds, getReportPreparationListLocal().getTemplateIdSet());
                if(CollectionUtils.isNotEmpty(hasNotRptEntityIds)){
                    // Names are collected into a set and joined with ";", so duplicate names show
                    // once and their order is not fixed.
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree", "name", new QFilter[]{new QFilter("id", "in", hasNotRptEntityIds)});
                    getView().showTipNotification(ResManager.loadResFormat("组织“%1”没有可提交的报表。", "", "epm-eb-formplugin", String.join(";", query.stream().map(t -> t.getString("name")).collect(Collectors.toSet())) ));
                    return;
                }
                // The checked left-tree orgs limit what the submit-range view offers. The scheme
                // and assignment ids must be set before the view is opened.
                ReportSubmitRangeViewParam reportSubmitRangeViewParam = new ReportSubmitRangeViewParam(
                        ReportSubmitTypeEnum.batch_org_commit,// 提交组织树里多选（批量提交组织）
                        getModelId(), getSchemeBizRange(), getSchemeOrgViewId(), getPeriodId(), getVersionId(), getDataTypeId());
                reportSubmitRangeViewParam.setSchemeId(getSchemeId());
                reportSubmitRangeViewParam.setSchemeAssignId(getCurrentSchemeAssignId());
                // 左树勾选的组织范围
                reportSubmitRangeViewParam.setSelectedOrgIds(selectedLeftOrgIds);

                ReportSubmitRangeController.getInstance().openSubmitRangeView(this, this.getView(), reportSubmitRangeViewParam);
                break;
            case "showhidedetail":
                RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
                break;
            case "btn_pagedim_float":
                String pageId = getPageIdAndCache(this.getPageCache(), "eb_rptpagedim_float");
                RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
                break;
            default:
                // Filter and current-variable keys follow the same save-confirm rule as the panel
                // switch. Any other unknown key is ignored.
                if (key.startsWith("filter_")) {
                    if (isModified() && canSaveReport()) {
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), key);
                    } else {
                        RptPluginCommonLogic.getInstance(this).filterClick(key);
                    }
                } else if (key.startsWith("syscurvar_")) {
                    if (isModified() && canSaveReport()) {
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), key);
                    } else {
                        RptPluginCommonLogic.getInstance(this).sysCurVarClick(key);
                    }
                }
                break;
        }
    }

    /**
     * Commits all uncommitted reports of the focused org and its subordinates, after the user
     * confirms.
     */
    private void showOrgCommitView() {
        if (ReportHelper.isRptSchemeClosed(this.getCurrentSchemeAssignId())) {
            getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeView orgtree = (TreeView) this.getView().getControl("ORGTREE");
        // The submit type is cached before any validation, so it stays set even when a check below
        // stops the commit.
        this.getPageCache().put("submitType", "batchCommit");
        // Without the org tree control this method does nothing beyond the cache write.
        if (orgtree != null) {
            TreeNode focusNode = getOrgTreeFocusNode();
            if (focusNode == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("请选择一个组织。", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                return;
            }


            // Scheme, period, version and data type are checked in that order. The first empty one
            // shows a message and stops.
            DynamicObject schemecondition = (DynamicObject) this.getView().getModel().getValue("schemecondition");
            if (schemecondition == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("请选择一个编制方案。", "ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject year = (DynamicObject) this.getView().getModel().getValue("year");
            if (year == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("请选择一个预算期间。", "ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject version = (DynamicObject) this.getView().getModel().getValue("version");
            if (version == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择一个版本。", "ReportPreparationListPlugin_24", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject datatype = (DynamicObject) this.getView().getModel().getValue("datatype");
            if (datatype == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("请选择一个数据类型。", "ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The focused node id is cached for the commit step that follows.
            this.getPageCache().put("select_org", focusNode.getId());

            JSONObject paramMap = ParamQueryServiceHelper.getJSON(getModelId(), ParamEnum.BG011);
            String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中编制方案为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”）", "ReportPreparationListPlugin_36", "epm-eb-formplugin",
                    focusNode.getText(), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"));
            // 取“同步锁定”参数（BG011）的值
            if (Objects.nonNull(paramMap)) {
                final IModelCacheHelper modelCacheHelper = getModelCacheHelper();
                // With data lock on, the confirm text also names the AuditTrail member from the
                // parameter.
                if (paramMap.getBooleanValue("datalockswitch") && modelCacheHelper != null) {
                    // 如果“同步锁定”打开
                    final Long audittrail = paramMap.getLong("audittrail");
                    final Member member = modelCacheHelper.getMember("AuditTrail", 0L, audittrail);
                    // If that member is not found, its name is passed as null into the message.
                    final String name = member != null ? member.getName() : null;
                    tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中编制方案为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”，对应线索为“%6”的数据同步锁定）", "ReportPreparationListPlugin_37", "epm-eb-formplugin",
                            focusNode.getText(), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"), name);
                }
            }

            CommitCommandBGMReportOrg commitCommandBGMReportOrg = new CommitCommandBGMReportOrg("orgcommit");
            // beforeExecute must run before getRptTemps, which gathers the reports to commit using
            // this command.
            commitCommandBGMReportOrg.beforeExecute(this);

            Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMReportOrg.getRptTemps("orgcommit", getView(), this, getPageCache());

            // The confirm tip built above is shown before the commit proceeds, and the org view id
            // is converted to a long.
            ApproveBillUtil.doEntityCommitClick(rptTemps, this, getView(), this.getPageCache(), this.getModelId(), this.getUserId(), tip, "orgcommit", IDUtils.toLong(this.getOrgViewId()));
        }
    }

    /**
     * 左树勾选的组织ID
     */
    private Set<Long> getCheckedLeftOrgIds() {
        // Checked node ids are treated as org numbers and mapped to member ids. The set removes
        // duplicates, and nothing checked gives an empty set.
        final List<String> checkedLeftOrgNumbers = getCheckedLeftOrgNumbers();
        final Set<Long> orgIds = new HashSet<>(checkedLeftOrgNumbers.size());

        iterateOrgMember(checkedLeftOrgNumbers,member ->{
            orgIds.add(member.getId());
        });
        return orgIds;
    }

    /**
     * 返回左树勾选的节点ID
     */
    private List<String> getCheckedLeftOrgNumbers() {
        // Never returns null. An empty or missing checked list becomes a new empty list, so
        // callers can call size() safely.
        final TreeView treeView = (TreeView)this.getControl("orgtree");
        final List<String> checkedNodeId = treeView.getTreeState().getCheckedNodeIds();
        if(CollectionUtils.isEmpty(checkedNodeId)) {
            return new ArrayList<>(16);
        }
        return checkedNodeId;
    }

    /**
     * Returns the CurrentAuditNode show parameter, or null when it is absent or empty.
     */
    private String getCurAuditNodeName(){
        String nodeName = (String) this.getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        if (kd.bos.util.StringUtils.isNotEmpty(nodeName)){
            return nodeName;
        }
        return null;
    }

    // Dispatches toolbar clicks by item key. Keys that are not listed go to the current report
    // plugin, or back to the base list when no report plugin exists.
    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //校验周期分配状态
        PeriodDisUtils.checkPeriodDistributionItemKey(this,itemKey);
        try {
            // This message is shared by the save and currency conversion cases when the report
            // status forbids the action.
            String curPageProcessErrorMsg = ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25", "epm-eb-formplugin");
            switch (itemKey) {
                case "btn_refresh":
                    refreshReportList();
                    break;
                case "btn_batchcommit": {//提交
                    // 提交检查 过滤被禁用或者被关闭的方案
                    if (ReportHelper.isRptSchemeClosed(this.getCurrentSchemeAssignId())) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin"));
                        return;
                    }
                    String sourceFrom = getPageCache().get("sourceFrom");
                    // Commits from the excel source go straight to the single-org commit and skip
                    // the row selection, the 100-organization limit and the unprepared prompt
                    // below.
                    if (StringUtils.equals("excel", sourceFrom)) {
                        doSingleOrgListCommit(itemKey);
                    } else {
                        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
                        int[] selectRowsIndex = control.getSelectRows();
                        // A commit needs at least one selected row in the report list.
                        if (selectRowsIndex.length == 0) {
                            getView().showTipNotification(ResManager.loadKDString("请选择要提交的报表。", "ReportPreparationListPlugin_59", "epm-eb-formplugin"));
                            return;
                        }
                        boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(getModelId(), UserUtils.getUserId());
                        boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(getModelId());
                        // Unprepared reports are collected only when the user has not turned off
                        // the prompt and the model parameter asks for confirmation. Otherwise
                        // rptTemps stays empty, hasUnPrepared is false, and the commit goes ahead
                        // directly.
                        boolean needCheckPrepared = (!noAgainPrompt) && isUnWeaveReportConfirm;
                        Map<Long, Set<Long>> entityReportProcessMap = new HashMap<>(16);
                        List<ApproveBillRptTemp> rptTemps = new ArrayList<>();
                        for (int selectRow : control.getSelectRows()) {
                            DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                            // Selected rows that have no entry entity are skipped and count toward
                            // neither the organization limit nor the prompt.
                            if (entryRowEntity != null) {
                                long entityId = entryRowEntity.getLong("process.entity.id");
                                long reportProcessId = entryRowEntity.getLong("process.id");
                                if (needCheckPrepared) {
                                    ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                                    approveBillRptTemp.setTempName(entryRowEntity.getString("process.template.name"));
                                    approveBillRptTemp.setStatus(entryRowEntity.getString("process.status"));
                                    approveBillRptTemp.setRptId(reportProcessId);
                                    approveBillRptTemp.setOrgId(entityId);
                                    rptTemps.add(approveBillRptTemp);
                                }
                                // Reports are grouped by organization, and the set drops duplicate
                                // report ids. Two selected reports of the same organization give
                                // one map entry of size 2, so they stay on the single-org path.
                                Set<Long> reportProcessIds = entityReportProcessMap.computeIfAbsent(entityId, t -> new HashSet<>(16));
                                reportProcessIds.add(reportProcessId);
                            }
                        }

                        // The limit counts distinct organizations, not reports. For example, 250
                        // reports spread over 80 organizations pass, but one report each for 101
                        // organizations is refused.
                        if (entityReportProcessMap.size() > 100) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin"));
                            return;
                        }
                        if (needCheckPrepared){
                            // This must run before the UNPREPARED filter below, because that
                            // filter reads the status held in each temp after this call.
                            ApproveBillUtil.updateRptInfos(rptTemps);
                        }
                        boolean hasUnPrepared = rptTemps.stream().anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
                        // The callback id mirrors the branch at the end of this case. The confirm
                        // dialog's close callback can then resume the multi-org path for more than
                        // one organization and the single-org path otherwise.
                        String closeCallBackId = entityReportProcessMap.size() > 1 ? "batchcommit_multi_notpromptconfirm" : "batchcommit_notpromptconfirm";
                        if (hasUnPrepared) {
                            List<ApproveBillRptTemp> unPreparedList = rptTemps.stream().filter(e -> (BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()))).collect(Collectors.toList());
                            CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, this.getView(),
                                    "eb_notprompt_confirm", this, "", closeCallBackId, this.getModelId(), IDUtils.toLong(this.getOrgViewId()));
                            return;
                        } else {
                            if (entityReportProcessMap.size() > 1) {
                                doMultiOrgCommit(entityReportProcessMap);
                            } else {
                                doSingleOrgListCommit(itemKey);
                            }
                        }
                    }
                }
                break;
                case "examinecheck_inlist":
                    this.getCommitPlugin(itemKey).execute(this);
                    break;
                case "btn_batchopen": //批量打开
                    String totalSelect = getPageCache().get("totalSelect");
                    List<Long> processIds = new ArrayList<>(16);
                    // With no cached selection, processIds stays empty and the tip below is shown.
                    if (StringUtils.isNotEmpty(totalSelect)) {
                        Set<Long> total = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
                        DynamicObjectCollection entryRowList = this.getModel().getEntryEntity("billlist_entity");
                        for (DynamicObject entryObj : entryRowList) {
                            Long processId = entryObj.getLong("process.id");
                            if (total.contains(processId)) {
                                processIds.add(processId);
                            }
                            // Stops once as many matches have been found as there are cached ids.
                            // The open order follows the grid rows, not the cached set, and cached
                            // ids that are not in the grid are left out.
                            if (processIds.size() >= total.size()) {
                                break;
                            }
                        }
                    }
                    if (processIds.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin"));
                        return;
                    }
                    getPageCache().put("current_taskp", String.valueOf(this.getSchemeId()));
                    getRptPluginCommonLogic().batchOpenReports(processIds, this.getOrgViewId());
                    break;
                case "refresh": {
                    this.removeRelationCache();
                    this.removeExamineRemarkColCache();
                    TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                    if (tabInfo != null) {
                        this.getRptPluginCommonLogic().updateReportTabStatus();
                        this.fireReportTabSelectedEvent(tabInfo.getTabKey());
                        // Reports that were put in the audit list by "btn_auditreview" get the
                        // save button back after a refresh.
                        if (getRptPluginCommonLogic().isApproveBill()) {
                            List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
                            if (cacheAuditList != null && cacheAuditList.contains(this.getPageCache().get("current_report_id"))) {
                                this.getView().setVisible(true, "save");
                            }
                        }
                    }
                    // 刷新报表内容显示
                    String json = this.getPageCache().get("currentFloatId");
                    // The report is shown again only when a float id is cached for this page.
                    if (StringUtils.isNotEmpty(json)) {
                        Long viewId = this.getCurrentReportProcessId();
                        this.showInContainerDesigner(ShowType.InContainer, Collections.singletonList(viewId));
                    }
                    // 刷新调差备注高亮显示
                    if (this.getView().getPageCache().get("remarkAdjrecord" + this.getCurrentReportProcessId()) != null) {
                        // The highlight styles of adjustment remarks are cached per report process
                        // as Base64 data and applied again after a refresh, because the refresh
                        // redraws the sheet.
                        List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("remarkAdjrecord" + this.getCurrentReportProcessId()));
                        if (lastAreaStyles != null && lastAreaStyles.size() > 0) {
                            this.getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                        }
                    }
                    break;
                }
                case "commit": { //提交，校验缓存的数据顺序是否改变
                    LogStats commitStats = new LogStats("report-commit-log:");
                    commitStats.addInfo("report-commit-start.");
                    // 提交检查 过滤被禁用或者被关闭的方案
                    if (ReportHelper.isRptSchemeClosed(this.getCurrentSchemeAssignId())) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin"));
                        return;
                    }
                    commitStats.add("isRptSchemeClosed end");
                    // 校验行未勾选,被禁用或者处于审核中的行
                    Boolean unCommitCheck = ApproveOptimization.getInstance().checkSelectRowType(this.getView(), false);
                    // When the selected row cannot be committed, the click is re-dispatched as
                    // "refresh" to reload the report state instead of committing.
                    if (unCommitCheck) {
                        ItemClickEvent evt1 = new ItemClickEvent(this, "refresh", "");
                        itemClick(evt1);
                    } else {
                        commitStats.add("checkSelectRowType end");
                        //校验excle的行列顺序
                        String sortInfo = (this.getView().getPageCache().get(getSortInfoKey()));
                        // A cached sort change defers the commit. handleCommit is then reached
                        // only through the "sortInfoConfirm" callback, and "handleCommit end" is
                        // not logged on this path.
                        if (StringUtils.isNotEmpty(sortInfo)) {
                            //提示顺序已改变，是否操作保存报表后再提交 复用方案选择的text"FixReportProcess_35"
                            this.getView().showConfirm(ResManager.loadKDString("数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                        } else {
                            handleCommit(itemKey);
                            commitStats.add("handleCommit end");
                        }
                    }
                    commitStats.addInfo("report-commit-end.");
                    log.info(commitStats.toString());
                    break;
                }
                case "cancelcommit": {
                    LogStats stats = new LogStats("report-cancelcommit-log:");
                    stats.addInfo("report-cancelcommit-start.");
                    stats.add("checkPerm end");
                    this.getCommitPlugin(itemKey).execute(this);
                    stats.add("execute end");
                    // The adjustment cache key is the page id and the report process id joined by
                    // "#", the same key the "adjustrecord" case reads. Clearing it together with
                    // the modified flag means no unsaved-data prompt follows a cancel commit.
                    AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getCurrentReportProcessId());
                    getView().getPageCache().remove("adjPageModel_" + this.getProcessId());
                    this.getReportProcessPlugin().setModified(false);
                    //点击反提交，不触发刷新
                    handleStatusChange();
                    stats.add("clickRefresh end");
                    stats.addInfo("report-cancelcommit-end.");
                    log.info(stats.toString());
                    break;
                }
                case "btn_auditreview": {
                    // Adding the report id to the audit list lets a later "refresh" show the save
                    // button again for this report.
                    getRptPluginCommonLogic().cacheAuditList(this.getPageCache().get("current_report_id"));
                    auditRefresh(true);
                    this.getView().setVisible(true, "save");
                    break;
                }
                case "save":
                    //判断select的行是否被禁用和关闭
                    if (!checkReportProcessStatusAndApproveEdit()) {
                        ItemClickEvent evt1 = new ItemClickEvent(this, "refresh", "");
                        itemClick(evt1);
                        this.getView().showTipNotification(curPageProcessErrorMsg);
                        return;
                    }
                    // Marks that this save came from the toolbar button, before SaveCommand runs.
                    getView().getPageCache().put("isFromItemClickSave", "true");
                    //判断报表数据是否已执行，已执行则修改对应行状态
                    updateReportStatus();
                    SaveCommand saveCommand = new SaveCommand();
                    saveCommand.execute(this);
                    break;
                case "examine_check": //执行检查
                    this.removeExamineRemarkColCache();
                    new BgExamineCheckCommand(itemKey).execute(this);
                    break;
                case "examine_report":
                    new BgExamineReportCommand(itemKey).execute(this);
                    break;
                case "examinereport_inlist":
                    showExamineReportListPanel(true);
                    new BgExamineReportCommand(itemKey).execute(this);
                    break;
                case "examine_remark":
                    this.removeExamineRemarkColCache();
                    ReportJobHelper.startExamineCheckJob(this.getView(), this.getPluginName(), itemKey);
                    break;
                case "btn_attachement":
                case "upattachement":
                    //附件
                    getRptPluginCommonLogic().showAttchement(!checkReportProcessStatus());
                    break;
                case "delattachement":
                    //删除附件
                    getRptPluginCommonLogic().deleteAttachment();
                    break;
                case "currency_convert":
                    //币种换算
                    if (!checkReportProcessStatus()) {
                        this.getView().showTipNotification(curPageProcessErrorMsg);
                        return;
                    }
                    getRptPluginCommonLogic().openCurrencyCounvertParamPage();
                    break;
                case "exportdata":
                    if (isApproveBill()) {
                        openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                        break;
                    }
                    openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                    break;
                case "btn_recalc":
                    openReportRuleExecList();
                    break;
                case "btn_export_data": {
                    openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                    break;
                }
                case "btn_exportbyorg": {
                    openExportDataByOrgPage();
                    break;
                }
                case "btn_export_template": {//导出模版
                    openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                    break;
                }
                case "btn_batch_export_template": {//批量导出模版
                    openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                    break;
                }
                case "btn_batch_import_data": {//批量导入数据
                    importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                    break;
                }
                case "btn_import_data": {//导入数据
                    importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                    break;
                }
                case "btn_exportdownloadlist":
                case "btn_exportdownloadlist_1":
                case "exportdownloadlist": {
                    //下载导出数据
                    ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                    break;
                }
                case "btn_close": //关闭工作底稿
                    removeExamineRemarkColCache();
                    if (isFromRelationGraph()) {
                        this.closeDimDetailChildView();
                        this.removeRelationCache();
                        getView().close();
                        break;
                    }
                    String tabKey = getView().getPageCache().get("current_report_id");
                    ApproveBillInfo approveBillInfo = getApproveBillInfo();
                    //集中审核的单报表关闭重新拼接tabKey
                    if (CentralOptimization.getInstance().isFromCentralList(this.getView()) || (approveBillInfo != null && approveBillInfo.isCentralBill())) {
                        Long approveBillId = this.getApproveBillId();
                        tabKey = tabKey + "!" + approveBillId;
                    }
                    // With unsaved changes, the tab key is parked in "pendingSwitchTabKey" and
                    // closing continues in the "itemclose" confirm callback. None of the cleanup
                    // below runs on this path.
                    if (isModified() && canSaveReport()) {
                        getPageCache().put("pendingSwitchTabKey", tabKey);
                        this.showConfirmWithCancel(
                                ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin"),
                                "itemclose");
                        break;
                    }
                    getRptPluginCommonLogic().closeTab(tabKey);
                    // The report mutex lock is released only after its tab has been closed.
                    if (this.isNeedMutexLock()) {
                        String lockKey = this.getPageCache().get("eb_rpt_mutexkey");
                        this.getAppCacheMutexRequestService().releaseMutexLock(lockKey, true);
                    }
                    selectRow();
                    // Clearing the sort info here keeps a closed report from triggering the
                    // sort-changed prompt on a later commit.
                    this.getView().getPageCache().remove(this.getSortInfoKey());
                    this.closeDimDetailChildView();
                    this.removeRelationCache();
                    clearAjdustCache();
                    break;
                case "exit": //退出关闭所有工作底稿
                    showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin"), itemKey);
                    break;
                case "btn_weavedesc": //关联说明
                    getRptPluginCommonLogic().openWeaveDesPage();
                    break;
                case "btn_viewchart": {
                    Long taskApproveBill = ApproveOptimization.getInstance().getApproveId(getView());
                    // When the view carries no approval bill, the first bill that the report is
                    // related to is used instead.
                    if (IDUtils.isEmptyLong(taskApproveBill)) {
                        Long reportProcessId = IDUtils.toLong(this.getView().getPageCache().get("current_report_id"));
                        Set<Long> approveIds = ViewFlowChartHelper.getReportRelBills(reportProcessId);
                        if (CollectionUtils.isNotEmpty(approveIds)) {
                            taskApproveBill = approveIds.iterator().next();
                        }
                    }
                    // An id of 0 means that no bill was found by either lookup.
                    if (taskApproveBill != 0) {
                        WorkflowServiceHelper.viewFlowchart(getView().getPageId(), taskApproveBill);
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "ReportPreparationListPlugin_47", "epm-eb-formplugin"));
                    }
                    break;
                }
                case "btn_approveopinion": {
                    ApproveOptimization.getInstance().viewApproveOpinion(getView(), this.getCurrentReportProcessId(), this.getApproveBillId(), this.getModelId(), this.getPluginName());
                    break;
                }
                //主动审核工具栏按钮转流程审核提交操作增加按钮：
                case "btn_circulation":
                    this.invokeParentOperation("circulation");
                    break;
                case "btn_circulationrecord":
                    this.invokeParentOperation("circulationrecord");
                    break;
                case "btn_allowaddsign":
                    this.invokeParentOperation("allowaddsign");
                    break;
                case "btn_transfer":
                    this.invokeParentOperation("transfer");
                    break;
                case "btn_coordinate":
                    this.invokeParentOperation("coordinate");
                    break;
                case "btn_coortransfer":
                    this.invokeParentOperation("coortransfer");
                    break;
                case "btn_tolist": {
                    //主动审核页面转审批中心流程列表
                    if (isModified() && canSaveReport()) {
                        this.showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin"), "treepanelswitchrpt");
                        break;
                    }
                    if (isCentralBill()) {
                        // Opened from the central list, and not in open-all mode, the page returns
                        // to that list instead of closing the view.
                        if (CentralOptimization.getInstance().isFromCentralList(this.getView()) && !CentralOptimization.getInstance().isCentralOpenAll(this.getView())) {
                            getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
                            return;
                        }
                        this.getView().close();
                    } else {
                        switchShowLeftPanel(true);
                    }
                    break;
                }
                case "btn_approve":
                    invokeParentOperation("openapprovepanel");
                    break;
                case "btn_batchcancel":
                    ApproveOptimization.getInstance().batchCancel(this.getView(), this.getPluginName());
                    break;
                case "btn_batchapprove":
                    ApproveOptimization.getInstance().batchApprove(this.getView(), "billlist_entity", this.getPluginName(), getModelId());
                    break;
                case "btn_batchunapprove": {
                    ApproveOptimization.getInstance().batchUnAudit(this.getView(), this.getPluginName(), this.getCurrentSchemeAssignId());
                    break;
                }
                case "btn_viewchart_l": {
                    ApproveOptimization.getInstance().viewRptFlowChart(this.getView(), "billlist_entity", "process.id");
                    break;
                }
                case "btn_approveopinion_l": {
                    Long reportId = ApproveOptimization.getInstance().getSelectReportId(this.getView(), "billlist_entity");
                    // Without a single selected report, the click does nothing.
                    if (reportId == null) return;
                    ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), reportId, this.getModelId(), this.getPluginName());
                    break;
                }
                case "btn_reject": { //驳回
                    IFormView parentView = this.getView().getParentView();
                    if (parentView == null) return;
                    Long currentReportProcessId = this.getCurrentReportProcessId();
                    //ApproveBillEditPlugin处理该操作
                    ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(), ApproveOptimization.getInstance().getApproveId(this.getView()), this.getModelId(), Sets.newHashSet(currentReportProcessId));
                    this.getView().sendFormAction(parentView);
                    break;
                }
                case "btn_rejectonreport": {
                    Long _currentReportProcessId = this.getCurrentReportProcessId();
                    ApproveOptimization.getInstance().openSingleRejectPage(this.getView(), this.getPluginName(), ApproveOptimization.getInstance().getApproveId(this.getView()), this.getModelId(), Sets.newHashSet(_currentReportProcessId));
                    break;
                }
                case "approve": {
                    Long processId = this.getCurrentReportProcessId();
                    Long _approveBillId = ApproveOptimization.getInstance().getApproveId(this.getView());
                    Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
                    // The aliases "reportname" and "status" are the field names under which the
                    // approval page reads this bill.
                    final String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
                    DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", _approveBillId)});
                    if (bill != null) {
                        approveInfos.put(_approveBillId, bill);
                        // With unsaved changes, the approval page is not opened here. The user is
                        // asked to save first through the "confirmSave" callback.
                        if (isModified() && canSaveReport()) {
                            this.showConfirm(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin"), "confirmSave");
                        } else {
                            ApproveOptimization.getInstance().checkAuditAndShowApprovePage(this.getView(), new int[1], Collections.singletonList(_approveBillId), Collections.singletonList(processId), approveInfos, "", this.getPluginName(), this.getModelId(), false, true);
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核。", "ReportPreparationListPlugin_50", "epm-eb-formplugin"));
                        return;
                    }
                    break;
                }
                case "unaudit": { //反审核，走独立的自定义方法
                    this.showConfirm(
                            ResManager.loadKDString("反审核报表会将审核调整记录清除，是否反审核？", "ReportPreparationListPlugin_58", "epm-eb-formplugin"), "unauditReport");
                    break;
                }
                case "btn_viewcentralreport_l": {
                    Map<Long, Long> selectedReportProcessIdSet = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());
                    if (selectedReportProcessIdSet.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "ReportPreparationListPlugin_52", "epm-eb-formplugin"));
                        return;
                    }
                    Set<Long> approveBills = new HashSet<>(selectedReportProcessIdSet.values());
                    // The values of this map are approval bill ids, and 0 marks a report without a
                    // bill. All selected reports must belong to exactly one bill.
                    if (approveBills.contains(0L)) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表。", "ReportPreparationListPlugin_53", "epm-eb-formplugin"));
                        return;
                    }
                    if (approveBills.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表。", "ReportPreparationListPlugin_54", "epm-eb-formplugin"));
                        return;
                    }
                    CentralOptimization.getInstance().openCentralApproveList(this.getView(), this.getModelId(), selectedReportProcessIdSet, this.getPluginName(), false);
                    break;
                }
                //通过报表提交服务提交选中的报表
                case "btn_extendsubmit": {
                    // Stores the commit type as "btn_batchcommit" so later steps treat this submit
                    // as a batch commit.
                    getPageCache().put("commitType", "btn_batchcommit");
                    ReportSubmitRequest reportSubmitRequest = new ReportSubmitRequest();
                    reportSubmitRequest.setModelId(this.getModelId());
                    reportSubmitRequest.setNeedCheckMetricNotNull(true);
                    reportSubmitRequest.setProcessId(this.getCurrentSchemeAssignId());
                    reportSubmitRequest.setSubmitEntityId(this.getLeftCurrentEntityId());
                    EntryGrid reportLs = this.getView().getControl("billlist_entity");
                    int[] selectRows = reportLs.getSelectRows();
                    Set<Long> toSubmitRptIds = new HashSet<>(16);
                    // The map is keyed by template id, so two selected rows of the same template
                    // keep one entry: the later text replaces the value at the first position.
                    Map<Long, String> rptApproveDescMap = new LinkedHashMap<>(16);
                    List<ApproveBillRptTemp> approveBillRptTemps = new ArrayList<>(16);
                    for (int selectRow : selectRows) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                        toSubmitRptIds.add(entryRowEntity.getLong("process.id"));
                        rptApproveDescMap.put(entryRowEntity.getLong("process.template.id"), ResManager.loadResFormat("批注", "", "epm-eb-formplugin", selectRow));
                        ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                        approveBillRptTemp.setOrgId(entryRowEntity.getLong("process.entity.id"));
                        approveBillRptTemp.setTempId(entryRowEntity.getLong("process.template.id"));
                        approveBillRptTemp.setRptId(entryRowEntity.getLong("process.id"));
                        approveBillRptTemps.add(approveBillRptTemp);
                    }
                    reportSubmitRequest.setRptIds(toSubmitRptIds);
                    reportSubmitRequest.setSubmitEntityViewId(this.getSchemeOrgViewId());
                    reportSubmitRequest.setTaskListId(this.getSchemeId());
                    reportSubmitRequest.setApproveNote(ResManager.loadKDString("测试审批说明", "", "epm-eb-formplugin"));
                    reportSubmitRequest.setRptApproveDescMap(rptApproveDescMap);
                    reportSubmitRequest.setExtendParamMap(new LinkedHashMap<>(16));
                    // The request is sent as a bean property map, and the service's reply is
                    // parsed back from its JSON text.
                    Object o = DispatchServiceHelper.invokeBizService("epm", "eb", "ReportSubmitService", "submit", new Object[]{new BeanMap(reportSubmitRequest)});
                    ReportSubmitResponse reportSubmitResponse = SerializationUtils.fromJsonString(o.toString(), ReportSubmitResponse.class);
                    //提交弹框--校验结果
                    if (CollectionUtils.isNotEmpty(reportSubmitResponse.getMetricNotNullCheckReports())) {
                        ApproveBillSubMitInfo approveBillSubMitInfo = new ApproveBillSubMitInfo();
                        approveBillSubMitInfo.setRptTemps(approveBillRptTemps);
                        new MetricNotNullCheck().showMetricNotNullCheck(this.getModelId(), this.getView(), this, reportSubmitResponse.getMetricNotNullCheckReports(), approveBillSubMitInfo);
                    }
                    //显示执行检查失败
                    if (CollectionUtils.isNotEmpty(reportSubmitResponse.getExamineCheckReports())) {
                        new CommitExaminCheck().showExamineResult(ExamineExecTypeEnum.Commit, this, getView(), reportSubmitResponse.getExamineCheckReports());
                    }
                    // Only SUCCESS refreshes the list. WARN shows warnings and leaves the list as
                    // it is, and any other status shows the errors followed by a generic failure
                    // message.
                    if (ReportSubmitResponse.SubmitStatusEnum.SUCCESS == reportSubmitResponse.getStatus()) {
                        if (CollectionUtils.isNotEmpty(reportSubmitResponse.getSuccessInfoList())) {
                            getView().showSuccessNotification(String.join(";", reportSubmitResponse.getSuccessInfoList()));
                        }
                        getView().showSuccessNotification(ResManager.loadKDString("提交成功", "", ""));
                        this.refreshReportList();
                    } else {
                        if (ReportSubmitResponse.SubmitStatusEnum.WARN == reportSubmitResponse.getStatus()) {
                            if (CollectionUtils.isNotEmpty(reportSubmitResponse.getWarningInfoList())) {
                                getView().showTipNotification(String.join(";", reportSubmitResponse.getWarningInfoList()));
                            }
                        } else {
                            if (CollectionUtils.isNotEmpty(reportSubmitResponse.getErrorInfoList())) {
                                getView().showErrorNotification(String.join(";", reportSubmitResponse.getErrorInfoList()));
                            }
                            getView().showErrorNotification(ResManager.loadKDString("提交失败", "", ""));
                        }
                    }
                    break;
                }
                case "batchcheck_inlist": {
                    EntryGrid reportLs = this.getView().getControl("billlist_entity");
                    int[] selectRows = reportLs.getSelectRows();
                    // Without a selected report, no entity picker is opened.
                    if (selectRows == null || selectRows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin"));
                        return;
                    }
                    Long viewId = (Long) this.getOrgViewId();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "batch_examine");
                    // The entity picker cannot select the root. It is limited to the members in
                    // range VALUE_50 of the current left entity in this org view, and the choice
                    // comes back through the "batch_examine" callback.
                    MemberF7Parameter f7Param = NewF7Utils.multipleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(), SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
                    f7Param.setCanSelectRoot(false);
                    f7Param.setViewId(viewId);
                    f7Param.setBusModelId(this.getSchemeBizRange());
                    Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(getModelCacheHelper(), viewId, getLeftCurrentEntityId(), RangeEnum.VALUE_50.getValue());
                    f7Param.setSelectRangeIds(entityIdSetByRange);
                    NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
                    break;
                }
                case "btn_versionconstrast": {
                    VersionConstrastHelper helper = new VersionConstrastHelper();
                    helper.versionconstast(this, getReportProcessPlugin());
                    break;
                }
                case "btn_exportvc": {
                    VersionConstrastExportHelper helper = new VersionConstrastExportHelper("0", true, false, getSchemeOrgViewId());
                    helper.exportBatch(this, this.getModel());
                    break;
                }
                case "btn_showsetting":
                    // 显示设置 弹框
                    this.openShowSettingPage();
                    break;
                case "btn_rpa_export":
                    // RPA 模板导出 弹框
                    this.openRpaSchemePage();
                    break;
                case "adjustremark":
                    AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJREMARK.getCode(), false);
                    break;
                case "adjustrecord":
                    List<AdjustSaveDto> adjustCache = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() + "#" + getCurrentReportProcessId());
                    // Unsaved adjustments are offered for saving first, because the record page
                    // does not show them. The page opens only through the "saveAdjustActionId"
                    // callback.
                    if (adjustCache != null && adjustCache.size() > 0) {
                        this.showConfirm(ResManager.loadKDString("未保存的调整记录不会被更新显示，是否保存？", "ReportPreparationListPlugin_57", "epm-eb-formplugin"), "saveAdjustActionId");
                    } else {
                        AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
                    }
                    break;
                default:
                    AbstractReportPlugin plugin = this.getReportProcessPlugin();
                    if (plugin != null) {
                        plugin.itemClick(evt);
                        // Empty-row display is toggled by the report plugin, and the list then
                        // needs a refresh to show the change.
                        if ("btn_showemptyrows".equals(itemKey)) {
                            clickRefresh();
                        }
                    } else {
                        super.itemClick(evt);
                    }
                    break;
            }
            // This runs only when a case ends with break. Every early return above skips it, so
            // "approveAdjust" stays in the page cache after a rejected or deferred action.
            getPageCache().remove("approveAdjust");
        } finally {
            if (this.getReportProcessPlugin() != null) {
                this.getReportProcessPlugin().endSpreadProxy();
            }
        }
    }

    //region showPage

    private void openRpaSchemePage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_rpa_scheme_inh");
        XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
        getView().showForm(showParameter);
    }

    private void openShowSettingPage() {
        // Any plugin other than DynamicReportProcess, including null, is treated as a fixed
        // template.
        String reportType = abstractReportPlugin instanceof DynamicReportProcess ?
                BgTemplateTypeEnum.DYNAMIC.getNumber() : BgTemplateTypeEnum.EBFIX.getNumber();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_report_showsetting");
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("reportType", reportType);
        showParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        DynamicObject templateDyObj = getTemplateDynamicObj();
        // "0" is sent as the default unit when no template is loaded.
        showParameter.setCustomParam("defaultUnit", templateDyObj == null ? "0" : templateDyObj.getString("dataunit"));
        showParameter.setCustomParam("dimShowType", getReportProcessPlugin().getMemberDisplayType());
        // The callback key "btn_showsetting" is what the close handler matches on when the dialog
        // returns.
        showParameter.setCloseCallBack(new CloseCallBack(this, "btn_showsetting"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    //endregion


    /**
     * 关闭维度明细子页面
     */
    private void closeDimDetailChildView() {
        String dimChildPageId = getPageCache().get("dimChildPageId");
        if (StringUtils.isNotEmpty(dimChildPageId)) {
            IFormView view = getView().getView(dimChildPageId);
            if (view != null) {
                // The child view is closed first, then its action is sent through this view so the
                // close reaches the client.
                view.close();
                getView().sendFormAction(view);
            }
        }
    }

    //region commit


    /**
     * 提交逻辑，组织方案分配上级节点
     */
    private void doMultiOrgCommit(Map<Long, Set<Long>> entityReportProcessMap) {
        ReportSubmitRangeViewParam reportSubmitRangeViewParam = new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_report_commit,
                getModelId(), getSchemeBizRange(), getSchemeOrgViewId(), getPeriodId(), getVersionId(), getDataTypeId());
        reportSubmitRangeViewParam.setSchemeId(getSchemeId());
        reportSubmitRangeViewParam.setSchemeAssignId(this.getCurrentSchemeAssignId());
        reportSubmitRangeViewParam.setSelectEntityReportProcessMap(entityReportProcessMap);
        ReportSubmitRangeController.getInstance().openSubmitRangeView(this, getView(), reportSubmitRangeViewParam);
    }

    /**
     * 提交逻辑，组织方案分配列表或者组织分配 明细节点
     */
    private void doSingleOrgListCommit(String itemKey) {
        // When the row-type check returns true, the list is only refreshed and nothing is
        // committed.
        if (ApproveOptimization.getInstance().checkSelectRowType(this.getView(), true)) {
            clickRefresh();
        } else {
            // The cached org selection is removed before the commit runs, so a selection cached
            // earlier is not carried into this batch.
            getPageCache().remove("select_org");
            getPageCache().put("submitType", "batchCommit");
            // This flag must be on the show parameter before execute, because the commit plugin
            // runs against this view.
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
            getCommitPlugin(itemKey).execute(this);
        }
    }

    //endregion

    private String getAppId() {
        return getRptPluginCommonLogic().getAppId();
    }

    /**
     * 悬浮铺满
     */
    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
        // Pages opened from Excel never show the cross-check panel.
        if ("excel".equals(this.getView().getPageCache().get("sourceFrom"))) {
            return;
        }
        if (this.getReportProcessPlugin() == null) {
            return;
        }
        // The floating process id is cached before the check results are queried, even when none
        // are found.
        getPageCache().put("currentFloatId", this.getReportProcessPlugin().getProcessId().toString());
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        if (examineCheckReportV1List != null && !examineCheckReportV1List.isEmpty()) {

            // 校验结果
            QFilter filter = new QFilter("reportprocess", "in", reportIds);
            // If the cross-check panel is already visible, the open page is told to reload with
            // the new filter instead of opening a second form.
            if (Boolean.parseBoolean(getPageCache().get("isExamineVisible"))) {
                //校验中打开勾稽校验
                this.changeSplRuleStatus(false);
                CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(), "eb_examine_cross", "loadOtherTemplate",
                        new Object[]{SerializationUtils.toJsonString(Collections.singletonList(filter))});
                this.sendMsg(this.getView(), commandParam);
                return;
            }

            if (this.getReportProcessPlugin() == null) {
                return;
            }
            // 构建参数并打开勾稽校验悬浮窗
            getPageCache().put(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId(), SerializationUtils.toJsonString(reportIds));
            this.changeSplRuleStatus(false);

            FormShowParameter showParameter = new FormShowParameter();
            this.setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
            String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
            // The target is the same "showbizrulepanel" container that changeSplRuleStatus shows
            // and hides.
            showParameter.getOpenStyle().setTargetKey("showbizrulepanel");
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("filter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
            showParameter.setCustomParam("pagination", "false");
            showParameter.setCustomParam("single", "true");
            showParameter.setCustomParam("height", "270");
            showParameter.setFormId("eb_examine_cross");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));
            showParameter.setShowClose(true);
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
            this.getView().showForm(showParameter);
        } else {
            // When there are no check results for the reports, the rule panel is hidden.
            this.changeSplRuleStatus(true);
        }


    }

    public void changeSplRuleStatus(boolean hidden) {
        // The cache holds the inverse of "hidden". showInContainerDesigner reads it to decide
        // whether the cross-check panel is already open.
        getPageCache().put("isExamineVisible", String.valueOf(!hidden));
        SplitContainer splRptRule = this.getControl("split_rpt_rule");
        if (splRptRule != null) {
            splRptRule.hidePanel(SplitDirection.down, hidden);
            splRptRule.setCollapse("split_rule", hidden);
            this.getView().setVisible(!hidden, "showbizrulepanel");
        } else {
            String formId = getView().getFormShowParameter().getFormId();
            if ("eb_reportquery_new".equals(formId)) {
                // Without the split container, only the eb_reportquery_new form toggles the panel.
                // Other forms just record the state in the cache.
                this.getView().setVisible(!hidden, "showbizrulepanel");
            }
        }
    }

    private void beforeShowDesigner(String pageId, boolean isFloatForm) {
        IFormView view = this.getView().getView(this.getCache("floatDesignerPageId"));
        if (view != null) {
            // The flag exists only while the previous floating designer is closed and its close
            // action is sent, and it is removed right after. Anything reading it during that close
            // sees it set, and nothing sees it afterwards.
            setCache("isNoExecuteShowInDesigner", "1");
            view.close();
            this.getView().sendFormAction(view);
            clearCache("isNoExecuteShowInDesigner");
        }
        // Only floating pages are remembered, so the next call closes at most the last floating
        // designer.
        if (isFloatForm) {
            this.setCache("floatDesignerPageId", pageId);
        }
    }

    private void clearCache(String cacheKey) {
        getPageCache().remove(cacheKey);
    }

    private String getCache(String cacheKey) {
        return getPageCache().get(cacheKey);
    }

    private void setCache(String cacheKey, String cacheValue) {
        getPageCache().put(cacheKey, cacheValue);
    }

    /**
     * 刷新报表
     */
    private void refreshReport() {
        TabInfo tabInfo = this.getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        if (tabInfo != null) {
            this.updateReportTabStatus();
            this.fireReportTabSelectedEvent(tabInfo.getTabKey());
            if (this.getRptPluginCommonLogic().isApproveBill()) {
                List<String> cacheAuditList = this.getRptPluginCommonLogic().getCacheAuditList();
                // The save button is only ever shown here, for an approve bill whose current
                // report id is in the cached audit list. It is never hidden here.
                if (cacheAuditList != null && cacheAuditList.contains(this.getPageCache().get("current_report_id"))) {
                    this.getView().setVisible(true, "save");
                }
            }
        }
    }

    private void removeRelationCache() {
        Long processId = getCurrentReportProcessId();
        // Dimension relation caches and report-specific entries are dropped for the current report
        // process only. "loadAllSpread" is cleared regardless of process.
        ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
        this.getView().getPageCache().remove("approveAdjust");
        this.getView().getPageCache().remove("remarkColRel" + processId);
        this.getView().getPageCache().remove("loadAllSpread");
    }

    private void clearAjdustCache() {
        Long processId = getCurrentReportProcessId();
        // The adjustment cache key is page id, "#", process id; for example page "p1" and process
        // 1001 give "p1#1001".
        AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + processId);
        if (this.getView().getPageCache().get("remarkAdjrecord" + processId) != null) {
            this.getView().getPageCache().remove("remarkAdjrecord" + processId);
        }
        // A failure to send the close message to the adjustment panel is swallowed, so the
        // remaining cache entries are still cleared.
        try {
            CommandParam commandParam = new CommandParam("bgm_rptpreparation",
                    "eb_adjustrecord",
                    "closeadjustpanel", new Object[0]);
            this.sendMsg(this.getView(), commandParam);
        } catch (Exception e) {

        }
        if (this.getView().getPageCache().get("adjPageModel_" + processId) != null) {
            this.getView().getPageCache().remove("adjPageModel_" + processId);
        }
        this.getView().getPageCache().remove("loadAllSpread");
    }

    private void removeExamineRemarkColCache() {
        Long processId = getCurrentReportProcessId();
        AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
        if (reportProcessPlugin != null) {
            // The remark column is removed only when a report plugin exists. The cached check
            // results and colors are removed either way.
            reportProcessPlugin.removeRemarkCol("remarkColpr", true);
        }
        this.getView().getPageCache().remove("examineCheckResult" + processId);
        this.getView().getPageCache().remove("examineSignColor" + processId);
        // 控制开始勾稽检查标志--
        this.getView().getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN" + processId);
    }

    //region import
    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        // Batch-style imports need the left tree node to be an organization. A single-report
        // import skips this check.
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()) {
            return;
        }
        boolean nopagenumber = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG018);//开启了“导出模板不含页面维”按钮

        long leftCurrentEntityId = getLeftCurrentEntityId();

        // With BG018 on, a batch import is refused for a non-leaf organization. A member that is
        // not found (null) is let through.
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // The member is looked up in the entity dimension under the scheme's organization
            // view.
            Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getSchemeOrgViewId(), leftCurrentEntityId);
            if (member != null && !member.isLeaf()) {
                this.getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。", "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin"));
                return;
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");

        formShowParameter.setCustomParam("modelId", getModelId());
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            // A single-report import accepts one file and targets the current report process.
            formShowParameter.setCustomParam("maxfile", 1);
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            // No import page is opened when the current template record cannot be loaded.
            if (templateDynamicObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "ReportPreparationListPlugin_excel_02", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            ITemplateModel templateModel = this.getTemplateModel();
            if (templateModel != null) {
                Map<String, Long> dimNumIdMap = new HashMap<>(16);

                Map<String, String> currentDefaultPageDimMemberMap = this.getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);

                // The map is sent as a Base64 string from SerializationUtils, so the import page
                // must decode it the same way.
                formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap));
                //金额单位
                String currentDataUnitKey = getCurrentDataUnitKey();
                if (StringUtils.isNotBlank(currentDataUnitKey)) {
                    // Only the last character of the cached data unit key is passed on, so a
                    // cached value ending in "3" sends "3". isNotBlank guarantees at least one
                    // character.
                    String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                    formShowParameter.setCustomParam("currentDataUnit", changeunit);
                } else if (templateModel.getTemplateBaseInfo() != null) {
                    formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
                }
            }
            formShowParameter.setCustomParam("currentEntityId", getCurrentOrgId());
            formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
        } else {
            // A batch import uses the scheme assignment id as the task process and the left tree
            // entity instead of the current report's org.
            formShowParameter.setCustomParam("taskprocessId", this.getCurrentSchemeAssignId());
            formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        }

        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());
        formShowParameter.setCustomParam("currentEntityViewId", getSchemeOrgViewId());
        formShowParameter.setCustomParam("bizRange", this.getSchemeBizRange());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
        // The enum is sent Base64-serialized, like the page dimension map.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    //endregion

    //region get/set

    private Long getTemplateId() {
        return IDUtils.toLong(getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj() {
        Long templateId = this.getTemplateId();
        // No load is attempted for an empty template id; callers must handle null.
        if (IDUtils.isEmptyLong(templateId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        }
        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(getPageCache().get("current_org"));
    }

    private Long getProcessId() {
        return IDUtils.toLong(getPageCache().get("current_processid"));
    }

    /**
     * An empty model id returns null without caching anything. Otherwise the helper is created on
     * first use and then reused by this plugin instance.
     */
    private IModelCacheHelper getModelCacheHelper() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return modelCacheHelper;
    }

    private Long getCurrentReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    private String getExportDataEntityName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            // An empty name is returned when there is no current report or its process record
            // cannot be loaded.
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    private String getExportDataVersionName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            // An empty name is returned when there is no current report or its process record
            // cannot be loaded.
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    private String getCurrentDataUnitKey() {
        return getPageCache().get("cacheDataUnit" + this.getCurrentReportProcessId());
    }

    /**
     * The cached text must be an integer index; non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private MemberDisplayTypeEnum getShowDimType() {
        String displayTypeText = this.getPageCache().get("MemberDisplayType" + this.getCurrentReportProcessId());
        if (displayTypeText != null) {
            int displayIndex = Integer.parseInt(displayTypeText);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == displayIndex) {
                    return value;
                }
            }
        }
        // NAME is the fallback when nothing is cached or no enum value has the cached index.
        return MemberDisplayTypeEnum.NAME;
    }
    //endregion

    /**
     * 打开导出数据
     */
    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(
                exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin", new Object[0])
                        : ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin", new Object[0]));

        //自定义参数：导出时隐藏空白行和空白列
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());

        //维度成员显示方式
        MemberDisplayTypeEnum showDimType = getShowDimType();
        // The display type is sent as its index, not as the enum.
        formShowParameter.setCustomParam("showDimType", showDimType.index);

        ITemplateModel templateModel = this.getTemplateModel();
        // Without a template model no form opens, and the parameters set so far are dropped.
        if (templateModel == null) {
            return;
        }
        String currentDataUnitKey = this.getCurrentDataUnitKey();
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            // Only the last character of the current data-unit key is passed as the unit. A key
            // ending in "4" sends "4". The isNotBlank check guarantees at least one character, so
            // the substring cannot go out of range.
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        } else {
            // With no data-unit key chosen on the page, the template's own data unit is used
            // instead.
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(getCurrentReportProcessId(), getApproveBillId()));
        Map<String, Long> dimNumIdMap = new HashMap<>(16);
        Map<String, String> defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Filter information is attached only when present, serialized to bytes.
        if (getReportProcessPlugin() != null && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        // For template export this caption replaces the one set above.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06", "epm-eb-formplugin", new Object[0]));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

    public void openReportRuleExecList() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("template", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("bizModelId", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_13", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns dimension number to member number for page dimensions that a form control occupies.
     * As a side effect it fills dimIdMap with the member ids, so the caller must pass a writable
     * map.
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel, Map<String, Long> dimIdMap) {
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            // The page cache maps F7 control keys to dimension numbers. The first control mapped
            // to this dimension supplies the value. With no cached mapping, every dimension is
            // skipped and the result is empty.
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String mappedDim = entry.getValue();
                    String key = entry.getKey();
                    if (StringUtils.equals(mappedDim, number)) {
                        value = getModel().getValue(key);
                        break;
                    }
                }
            }
            if (value == null) {
                // 表单并没有占这个维度，表单默认值不含这个维度，这里直接跳过
                continue;
            }
            // A mapped control's value is cast to DynamicObject and read for its "number" and "id"
            // fields.
            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
            dimIdMap.put(number, dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * The batch import and template export buttons are enabled and shown only under four
     * conditions together: the org tab is active, a node id is given, the org tree is cached and
     * its root has children. Otherwise both buttons are disabled and hidden.
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        String currentTab = getCurrentTab();
        boolean enable = false, visible = false;
        if (StringUtils.equals("orgtab", currentTab) && StringUtils.isNotBlank(nodeId)) {
            String orgtree = getPageCache().get("orgtree");
            if (StringUtils.isNotBlank(orgtree)) {
                TreeNode rootNode = getTreeNode("orgtree");
                if (rootNode != null) {
                    List<TreeNode> children = rootNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        enable = true;
                        visible = true;
                    }
                }
            }
        }
        getView().setEnable(enable, "btn_batch_import_data", "btn_batch_export_template");
        getView().setVisible(visible, "btn_batch_import_data", "btn_batch_export_template");
    }

    private void openExportDataByOrgPage() {
        // 打开新页面，弹出现有的页面
        if (checkCurrentLeftNodeIsOrg()) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bgm_exportbyorg");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportByOrgPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", getModelId());    // 模型
            formShowParameter.setCustomParam("period", getPeriodId());    // 期间
            formShowParameter.setCustomParam("dataType", getDataTypeId());    // 数据类型
            formShowParameter.setCustomParam("version", getVersionId());    // 版本
            formShowParameter.setCustomParam("orgViewId", getOrgViewId());
            formShowParameter.setCustomParam("schemeId", getSchemeId());

            formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());    // 下达id
            formShowParameter.setCustomParam("dataSetId", getSchemeBizRange());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportByOrg"));
            formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());
            formShowParameter.setCustomParam("currentEntity", getLeftCurrentEntityId());
            // The template id set travels as a Base64 string.
            formShowParameter.setCustomParam("templateIdSet", SerializationUtils.serializeToBase64(getReportPreparationListLocal().getTemplateIdSet()));
            this.getView().showForm(formShowParameter);
        }

    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        openExportDataPage(exportTypeEnum, true);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage) {
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSetForExport(exportTypeEnum);
        boolean isApproveBill = isApproveBill();
        // An empty selection stops here only for ordinary exports. Export by organisation and
        // approve-bill exports go on with an empty list.
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet) && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG && !isApproveBill) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        if (isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("导出报表选择", "ReportPreparationListPlugin_excel_13", "epm-eb-formplugin", new Object[0]));
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Called from the approve page, the current report process id stays 0. In that case no
            // system current-variable members are sent.
            Long currentReportProcessId = 0L;
            if (isNotFromApprovePage) {
                currentReportProcessId = getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
            // System current-variable members are sent only for a non-empty current process id.
            if (IDUtils.isNotEmptyLong(currentReportProcessId)) {
                formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
            }
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            // Outside approve bills the export form opens as a new tab in the main page rather
            // than as a modal.
            XKMerge.setMainNewTabPage(getView(), formShowParameter, getBizAppId());
            formShowParameter.setCustomParam("addItems", "true");
        }
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(getAllProcessIds()));
        formShowParameter.setCustomParam("sourceType", "eb_rptscheme");            //来源报表下达
        formShowParameter.setCustomParam("model", getModelId());            // 模型
        formShowParameter.setCustomParam("period", getPeriodId());            // 期间
        formShowParameter.setCustomParam("dataType", getDataTypeId());            // 数据类型
        formShowParameter.setCustomParam("version", getVersionId());            // 版本
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());            // 组织架构
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));            // 流程类型
        formShowParameter.setCustomParam("processId", getCurrentSchemeAssignId());            // 下达id
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_07", "epm-eb-formplugin", new Object[0]));
        }
        // Only export by organisation asks the export form for its download page.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            // 导出按组织时显示下载页面
            formShowParameter.setCustomParam("showDownloadPage", "true");
        }
        Long schemeId = getSchemeId();
        Long dataSetId = getSchemeBizRange();
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("schemeAssignId", getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("dataSetId", dataSetId);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA && this.getReportProcessPlugin() != null) {
            List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = this.getReportProcessPlugin().getFilterWithFilterAndCentralized();
            if (CollectionUtils.isNotEmpty(filterWithFilterAndCentralized)) {
                formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(filterWithFilterAndCentralized));
            }
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportExportAddActionId"));
        this.getView().showForm(formShowParameter);

    }

    /**
     * A missing cache entry means empty rows are shown. Any value other than "true" hides them.
     */
    private boolean isShowEmptyRow() {
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        if (StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * Same rule as for rows: a missing entry shows empty columns, and anything but "true" hides
     * them.
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if (StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * Returns 0 when no scheme condition is selected. Otherwise it returns the scheme's org view
     * id as a Long.
     */
    private Object getOrgViewId() {
        Object scheme = getModel().getValue("schemecondition");
        if (scheme == null) {
            return 0L;
        }
        DynamicObject schemeObject = (DynamicObject) scheme;
        return schemeObject.getLong("orgview.id");
    }

    /**
     * Collects the process ids of the selected rows. Rows with no saved process are left out, and
     * one tip is shown after the loop rather than one per row. A selection made only of unsaved
     * rows returns an empty list.
     */
    private List<Long> getSelectedReportProcessIdSetForExport(ReportExportTypeEnum exportTypeEnum) {
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        // The "select a report" tip is suppressed for approve bills and export by organisation,
        // because those callers accept an empty list.
        if (selectRows == null || selectRows.length == 0) {
            if (!isApproveBill() && ReportExportTypeEnum.EXPORT_BY_ORG != exportTypeEnum) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的报表。",
                        "ReportPreparationListPlugin_excel_11", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            boolean isExistUnProcess = false;
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                long reportProcessId = entryRowEntity.getLong("process.id");
                if (IDUtils.isEmptyLong(reportProcessId)) {
                    isExistUnProcess = true;
                    continue;
                }
                result.add(reportProcessId);
            }
            if (isExistUnProcess) {
                this.getView().showTipNotification(ResManager.loadKDString("没有保存的报表不能导出数据。",
                        "ReportPreparationListPlugin_03", "epm-eb-formplugin", new Object[0]));
            }
        }
        return result;

    }

    /**
     * 校验当前选中的是否属于组织
     */
    private boolean checkCurrentLeftNodeIsOrg() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        if (StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "ReportPreparationListPlugin_excel_08", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Yields 0 when the org tab is not active or no node has focus. It also yields 0 when the
     * model cache helper is absent or the focused node is no entity member of the scheme's org
     * view.
     */
    protected long getLeftCurrentEntityId() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        if (StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")) {
            return 0L;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (modelCacheHelper == null) {
            return 0L;
        }

        Long schemeOrgViewId = getSchemeOrgViewId();
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, focusNodeId);
        if (orgMember == null) {
            return 0L;
        }
        return orgMember.getId();
    }

    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = (SplitContainer) this.getControl("splitcontainerap1");
        // hidePanel takes "hide", so the flag is negated: true shows the left panel.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
        // 左侧面板显示的时候，右侧面板隐藏
        setItemvisible(showLeftTree, "splitpanelap2", "lefttreepanel", "flexpanelap");
        setItemvisible(!showLeftTree, "multrptpanel");
        switchLeftSplitContainer(showLeftTree);
        if (showLeftTree) {
            selectRow();

            // 清空报表区域
            ISpreadContainer spreadContainer = new SpreadContainer(getView(), "report");
            // Rebuilding with zero sheets empties the spread control in place.
            spreadContainer.rebuildSpread("{" +
                    "\"version\": \"14.2.3\"," +
                    "\"sheetCount\": 0," +
                    "\"customList\": []" +
                    "}");
            // The cached spread manager is dropped together with the cleared sheets.
            getPageCache().removeBigObject("spread_mananger_cache_key");

            getView().setVisible(Boolean.FALSE, BgTaskConstant.getInstance().getF7Keys());
            getView().setVisible(Boolean.FALSE, BgTaskConstant.getInstance().getFilterKeys());
            getView().setVisible(Boolean.FALSE, BgTaskConstant.getInstance().getSysCurVarKeys());
            refreshReportList();
            setParentPageItemVisible(true);
            // The report mutex lock is released only when locking is in use, under the key stored
            // in the page cache.
            if (isNeedMutexLock()) {
                getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
            }
        }
    }

    /**
     * 选中
     */
    public void selectRow() {
        // The selection across all pages is cached as a Base64-serialized set of process ids. When
        // nothing is cached, an empty set is used, so no row on this page matches.
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            processIds = (Set) SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        int pageRow = control.getPageRow();
        int pageIndex = 0;
        String currentPageIndex = this.getPageCache().get("currentPageIndex");
        if (StringUtils.isNotEmpty(currentPageIndex)) {
            // The cached page index is 1-based and converted to 0-based here. With no cached
            // value, the first page is assumed.
            pageIndex = Integer.parseInt(currentPageIndex) - 1;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billlist_entity");

        List<Integer> containIndex = new ArrayList<>(16);
        for (int j = 0; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);

            if (dynamicObject != null) {
                long processId = dynamicObject.getLong("process.id");
                if (processIds.contains(processId)) {
                    // This turns the row position on the page into an absolute grid row. For
                    // example, with the cached page "3", pageRow 20 and j 4, the row is 2*20+4 =
                    // 44.
                    containIndex.add(pageIndex * pageRow + j);
                }
            }
        }

        if(containIndex.size() > 0){
            int[] rows = new int[containIndex.size()];
            for (int i=0;i<containIndex.size();i++){
                rows[i] = containIndex.get(i);
            }
            // The first matched row becomes the focused row.
            control.selectRows(rows, rows[0]);
        }
        else{
            // If no row on this page is in the cached selection, any leftover selection state on
            // the grid is cleared.
            control.clearEntryState();
        }
    }

    private boolean reportPanelIsVisible() {
        return this.getView().getControl("multrptpanel") != null;
    }

    /**
     * 更新报表编报状态
     */
    private void updateReportStatus() {

        String processid = this.getPageCache().get("current_report_id");
        String orgViewId = this.getPageCache().get("CURRENT_ORG_VIEW");
        // Both cached ids are required, because each is parsed with Long.parseLong below and would
        // throw on an empty value.
        if (kd.bos.util.StringUtils.isEmpty(processid) || kd.bos.util.StringUtils.isEmpty(orgViewId)) {
            return;
        }

        // Read-only reports keep their stored status and tab state unchanged.
        if (isRptReadonly()) {
            return;
        }
        ApproveBillUtil.updateReportStatus(getModelId(),Long.parseLong(processid),Long.parseLong(orgViewId));
        updateReportTabStatus();
    }

    /**
     * 更新报表状态表头tab
     */
    protected void updateReportTabStatus(){
        this.getRptPluginCommonLogic().updateReportTabStatus();
    }

    /**
     * 是否执行审核调整
     *
     * @param isAudit
     */
    public void auditRefresh(boolean isAudit) {

        // An audit adjustment is refused while there are unsaved edits. Otherwise, or when this is
        // not an audit, the list is simply refreshed.
        if (isAudit && isModified()) {
            getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。",
                    "BgTaskExecutePlugin_75", "epm-eb-formplugin"));
            return;
        }

        clickRefresh();
    }

    protected boolean isModified() {
        try {
            // Pending adjust records are keyed by page id and report process id joined with "#".
            // Either spread edits or a non-empty adjust cache counts as modified.
            List<AdjustSaveDto> adjustRecordCache = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() + "#" + getCurrentReportProcessId());
            return (this.getReportProcessPlugin() != null && this.getReportProcessPlugin().isModified()) ||
                    (adjustRecordCache != null && !adjustRecordCache.isEmpty());
        } catch (KDBizException e) {
            // A business exception from the cache lookup is shown to the user and treated as "not
            // modified".
            log.error(e);
            getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    private Long getVirtualReportProcess () {
        Long reportProcessId = getCurrentReportProcessId();
        // Without a report process plugin there is no spread manager, so the current process id is
        // returned unchanged.
        if(this.getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = this.getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(getTemplateId(),getPeriodId(),getVersionId(),getDataTypeId(),getSchemeOrgViewId());
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(),spreadManager,processQInfo);
        }
        return reportProcessId;
    }

    private Boolean checkReportProcessStatus() {
        Long reportProcessId = getVirtualReportProcess();
        //回溯过来的不修改状态
        if (isFromHyperLink(getCurrentReportProcessId())) {
            return false;
        }
        // A process id of 0 skips the bill status lookup and counts as changeable.
        if (!reportProcessId.equals(0L)) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId, getApproveBillId());
            if (StringUtils.equals(approveBillStatus, "B") || StringUtils.equals(approveBillStatus, "E")) {
                return false;
            }
        }
        return true;
    }

    private Boolean checkReportProcessStatusAndApproveEdit() {
        Long reportProcess = getVirtualReportProcess();
        Long approveBillId = getApproveBillId();
        if (!reportProcess.equals(0L)) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess, approveBillId);
            // An audited bill blocks editing outright. Bill status "B" is editable only when the
            // reject still has to be dealt with for this view's approve id.
            if (StringUtils.equals(approveBillStatus, ApproveBillStatus.AUDIT.getNumber())) {
                return false;
            }
            if (StringUtils.equals(approveBillStatus, "B")) {
                return ApproveUtils.getInstance().isNeedToDealReject(reportProcess, ApproveOptimization.getInstance().getApproveId(this.getView()));
            }
        }
        return true;
    }

    /**
     * 是否可以编辑报表
     *
     * @return
     */
    private boolean canSaveReport() {
        // A report locked by the mutex check is never saved, whatever its approval state.
        if("true".equals(this.getPageCache().get("lockedbymutex"))) {
            return false;
        }
        if (isFromRelationGraph() || isReadonly() || isRptReadonly()) {
            return false;
        } else {
            boolean isApproveBill = this.getRptPluginCommonLogic().isApproveBill();
            if (isApproveBill) {
                ApproveBillInfo approveBillInfo = getApproveBillInfo();
                RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getProcessId(), approveBillInfo);
                // With no reject status for this process, only the current auditor may edit.
                if(null == processRejectStatus)
                    return currentUserIsAuditor();
                boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(getModelId());
                // Editing is allowed if the reject permits it, if the model allows editing
                // non-leaf cells, or if the bill is still in saved status.
                return processRejectStatus.getCanEdit() || approveEditNoLeaf || (approveBillInfo!=null&&ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus()));
            } else {
                return true;
            }
        }
    }

    private boolean currentUserIsAuditor() {
        return this.getRptPluginCommonLogic().currentUserIsAuditor();
    }

    protected void showConfirm(String msg, String callBackId) {
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void showConfirmWithCancel(String msg, String callBackId) {
        getView().showConfirm(msg, MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(callBackId, this));
    }

    private void clearFilterConditionValue() {
        initSearchValue();
    }

    /**
     * 搜索左侧树
     */
    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap) {
        TreeView treeView = (TreeView) this.getControl(treeName);
        TreeNode root = this.getTreeNode(treeName);
        Map<String, Member> memberMap = buildOrgMemberMap();
        if (root != null) {
            //先按节点文本（名称）查找，找不到再按节点id（编码）查找
            List<TreeNode> hitNode = new ArrayList<>(16);
            // Matching is tried on node text first. Ids are searched only when no text matched.
            root.getTreeNodeListByText(hitNode, text, 999);
            SearchResult result = null;
            if (CollectionUtils.isEmpty(hitNode)) {
                searchTreeByNumber(root, hitNode, text);

            }
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // The first hit is focused. The SearchResult is cached below so later searches can
                // continue from it.
                TreeNode next = result.next(1);
                if (StringUtils.equals("templatecatalogtree", treeName))
                    cacheTemplateEntityId(next.getId());
                expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap,memberMap);
                focusLeftTreeNode(treeView, next);
                this.searchRenderReportList();
                // The batch import button is shown and enabled only on the org tab.
                this.getView().setEnable(getCurrentTab().equals("orgtab"),"btn_batch_import_data");
                this.getView().setVisible(getCurrentTab().equals("orgtab"),"btn_batch_import_data");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5","epm-eb-formplugin"));
            }
            // A null entry is stored when nothing matched, so no earlier search result stays
            // cached for this tree.
            this.getPageCache().put(treeName + "search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    private void searchTreeByNumber(TreeNode root, List<TreeNode> hitNode, String text) {
        // This is a substring match on the node id, checked before the children in a depth-first
        // walk, and the root itself can match.
        if (StringUtils.isNotBlank(root.getId()) && root.getId().contains(text)) {
            hitNode.add(root);
        }
        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                searchTreeByNumber(child, hitNode, text);
            }
        }
    }

    /**
     * 搜索左侧树时展开相对应的树
     *
     * @param treeView     树控件
     * @param rootNode     根节点
     * @param node         节点模型
     * @param treeNodesMap 搜索左侧树所得节点的缓存
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode,String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap,Map<String, Member> memberMap) {
        if (node == null || treeView == null) {
            return;
        }
        // Recursion stops at a node without a parent id, which is the top of the tree.
        if (StringUtils.isEmpty(node.getParentid())) {
            return;
        }
        if (treeNodesMap == null) {
            return;
        }
        if (rootNode != null) {
            // The root is expanded only on the first call, because recursive calls pass null.
            treeView.expand(rootNode.getId());
        }
        node.getData();
        String cacheKey = node.getParentid();
        treeView.expand(node.getId());
        // The parent is looked up in the node cache by the node's parent id, and the walk
        // continues upward from it.
        TreeNode parentNode = treeNodesMap.get(cacheKey);
        if(parentNode!=null){
            treeView.expand(parentNode.getId());
            expandSearchTreeNode(treeView, null,treeName, parentNode, treeNodesMap,memberMap);
            return;
        }
        // The member-based fallback applies only to the org tree.
        if(!"orgtree".equals(treeName))
            return;
        String nodeId = node.getId();
        if(StringUtils.isBlank(nodeId)) return;
        Member entity =memberMap.get(nodeId);
        //缓存中找不到父节点时，改用组织成员的上级成员定位父节点
        Member parentMember = getOrgParentMember(entity,memberMap);
        // When the cached tree has no entry under the parent id, the parent member's number is
        // used as the cache key instead.
        if(parentMember!=null) parentNode = treeNodesMap.get(parentMember.getNumber());
        if(parentNode!=null){
            treeView.expand(parentNode.getId());
            expandSearchTreeNode(treeView, null,treeName, parentNode, treeNodesMap,memberMap);
        }

    }

    private void deleteEntryData() {
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        entryGridControl.deleteEntryData();
    }

    private void renderList( boolean userSmallCache) {
        // Model changes stay inside beginInit/endInit, and every exit path, including the empty
        // one, calls endInit.
        getModel().beginInit();
        deleteEntryData();
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        // Rendering always restarts at page 1.
        entryGridControl.getEntryState().setCurrentPageIndex(1);
        int pageRow = BosUtils.getUserConfigPageRowsInt(entryGridControl);
        List<Long> reportProcessIdList = initReportProcessList(1, pageRow, userSmallCache);
        int rowCount = getReportPreparationListLocalSmall().getTotalRowCount();
        int pageSize = reportProcessIdList.size();
        if (pageSize == 0) {
            // With no processes on the page, the grid is set to zero rows so stale paging does not
            // remain.
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            getModel().endInit();
            getView().updateView("billlist_entity");
            return;
        }
        Set<Long> ids = new HashSet<>(reportProcessIdList);
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(ids);
        // Page info is cleared before rendering. The real total row count is set only after the
        // rows are rendered.
        entryGridControl.setEntryPageInfo(pageRow, 0, 0);
        Map<String, Set<Integer>> map = new HashMap<>(16);
        int i=0;
        entryGridControl.renderEntryByPage(reportProcessDynamicList);
        for(DynamicObject processObj : reportProcessDynamicList){
            String statusStr = processObj.getString("status");
            // The map collects, for each status value, the row indices within this page. A new set
            // is stored the first time a status is seen.
            Set<Integer> statusSet = map.getOrDefault(statusStr, new HashSet<>(16));
            if(statusSet.isEmpty()){
                map.put(statusStr,statusSet);
            }
            statusSet.add(i);
            i++;
        }
        entryGridControl.setEntryPageInfo(pageRow, rowCount, 0);
        setStateColor(map);
        getModel().endInit();
        getModel().updateCache();
        getView().updateView("billlist_entity");
        // After a render, the first row is selected.
        entryGridControl.selectRow(0);
    }

    private void setStateColor(Map<String,Set<Integer>> map) {
        if(map == null || map.isEmpty()){
            return;
        }
        Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
        List<CellStyle> styleList = new ArrayList<>(16);
        for(Map.Entry<String, Set<Integer>>  set:entries){
            String key = set.getKey();
            final String[] color = new String[1];
            // Unprepared and incomplete rows share the first colour, completed rows use the
            // second, and every other status uses the third.
            if(BgTaskStateEnum.UNPREPARED.getNumber().equals(key) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[0];
            }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[1];
            }else{
                color[0] = BgConstant.COLOR[2];
            }
            Set<Integer> rowSet = set.getValue();
            rowSet.forEach((it)->{
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(it);
                style.setForeColor(color[0]);
                styleList.add(style);
            });

        }
        EntryGrid entryGrid = (EntryGrid)getView().getControl("billlist_entity");
        entryGrid.setCellStyle(styleList);

    }

    // edit model
    private IFormView formView;

    private IDataModel dataModel;

    private IPageCache pageCache;

    /**
     * 需要缓存的一些变量
     */
    protected ReportPreparationListLocal reportPreparationListLocal;

    private Map<Long, Integer> orgIdSeqOfDeep = null;

    private Map<String, Integer> orgNumberSeqOfDeep = null;

    public Map<Long, Integer> getOrgSeqOfDeep(){
        // The maps are built lazily once and reused for the lifetime of this plugin instance.
        if(orgIdSeqOfDeep != null)
            return orgIdSeqOfDeep;
        buildOrgSeqOfDeep();
        return orgIdSeqOfDeep;
    }

    private Map<String, Integer> getOrgNumberSeqOfDeep(){
        if(orgNumberSeqOfDeep != null)
            return orgNumberSeqOfDeep;
        buildOrgSeqOfDeep();
        return orgNumberSeqOfDeep;
    }

    private void buildOrgSeqOfDeep(){
        // Both maps are assigned before the model cache check. A missing cache therefore leaves
        // them empty, and the lazy getters do not rebuild them.
        orgIdSeqOfDeep = new HashMap<>(16);
        orgNumberSeqOfDeep = new HashMap<>(16);
        IModelCacheHelper modelCache = getModelCacheHelper();
        if(modelCache == null)
            return;
        List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Entity.getNumber(),
                (Long) getOrgViewId(), SysDimensionEnum.Entity.getNumber(), kd.epm.eb.common.enums.RangeEnum.ALL_EXCLUDE.getIndex());
        if (CollectionUtils.isNotEmpty(memberSort)) {
            for(int i = 0; i< memberSort.size(); i++){
                Member member = memberSort.get(i);
                // A member's sequence number is its position in the sorted entity member list,
                // excluding the view root per ALL_EXCLUDE. For example, the third member maps to
                // 2.
                orgIdSeqOfDeep.put(member.getId(), i);
                orgNumberSeqOfDeep.put(member.getNumber(), i);
            }
        }

    }

    private Map<Long, String> buildTemplateIdNumberMap(Set<Long> reportProcessIds){
        Map<Long,String> templateIdNumberMap = new HashMap<>(16);
        // Null or empty input yields an empty map without reading the grid.
        if(CollectionUtils.isEmpty(reportProcessIds))
            return templateIdNumberMap;
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(reportProcessIds);
        for(DynamicObject value : reportProcessDynamicList){
            // Processes that share a template collapse into one entry. The last process read wins.
            templateIdNumberMap.put(value.getLong("template.id"),value.getString("template.number"));
        }
        return templateIdNumberMap;
    }

    private void getAllChildren(TreeNode rootNode, List<TreeNode> allChildren) {
        if (rootNode == null ||  CollectionUtils.isEmpty(rootNode.getChildren())) {
            return;
        }
        List<TreeNode> children = rootNode.getChildren();
        // The root itself is not added. Each node's direct children are added together before
        // their descendants.
        allChildren.addAll(children);
        for (TreeNode child : children) {
            getAllChildren(child, allChildren);
        }
    }

    /**
     * 搜索下一个
     */
    private void searchNext(int i, String treeName) {

        // All three node caches are rebuilt first so the lookups below see the current trees.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();

        IPageCache pageCache = this.getPageCache();
        Map<String, Member> memberMap = this.buildOrgMemberMap();
        Tab lefttab = (Tab)this.getControl("lefttab");
        String currentTab = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);
        // An empty treeName means the search comes from the left tab, so the tree follows the
        // selected tab. A non-empty name is used as given, and its nodes are always taken from the
        // template catalog cache.
        if (StringUtils.isEmpty(treeName)) {
            if ("orgtab".equals(currentTab)) {
                treeNodesMap = this.getOrgTreeNodesCacheMap();
                // With no cached nodes there is nothing to step through, so the search stops
                // quietly.
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "orgtree";
            } else if ("templatetab".equals(currentTab)) {
                // 从缓存中取treenode
                treeNodesMap = this.getTemplateTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "templatetree";
            }
        } else {
            treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }

        // Each tree keeps its own search result under the key treeName + "search_result".
        String searchResultCache = pageCache.get(treeName + "search_result");
        if (searchResultCache != null) {
            // 如果有，取缓存，有下一个下一个就好
            SearchResult result = (SearchResult)ObjectSerialUtil.deSerializedBytes(searchResultCache);
            // A positive i steps forward and any other value steps back. A null result means the
            // search has reached the end in that direction.
            TreeNode next = result.next(i);

            TreeView tree = (TreeView)this.getControl(treeName);
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("选中的是最后一行内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("选中的是第一行内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                // 递归找到所有父，并展开树
                TreeNode root = this.getTreeNode(treeName);
                if (root != null) {
                    expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                    // 选中并聚焦
                    this.focusLeftTreeNode(tree, next);
                }
                // Only the template catalog tree records the hit as the current template entity.
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    this.cacheTemplateEntityId(next.getId());
                }
                this.searchRenderReportList();
                // The result is written back after next() so the position it holds carries over to
                // the next click.
                pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 弹出模型选择列表
     */
    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();

        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");// 单据标识
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        // The "modelclick" action id marks the value returned when this dialog closes.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
        // The model field may have no filters. An empty list is used then so the list filter
        // parameter always gets a list.
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        this.addSpecialParam(listShowParameter);
        // The current model is preselected in the list.
        listShowParameter.setSelectedRow(this.getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    private void refreshReportList() {
        // Cached ids and the stored selection are cleared before reloading, so rows picked under
        // the old data are not carried into the new list.
        this.clearCacheId();
        this.clearSelectCache();
        this.initPageData(false,false);
    }

    private void clearSelectCache() {
        // An empty string counts as "nothing selected": both readers of "totalSelect" skip
        // deserialization when the value is empty.
        this.getPageCache().put("totalSelect", "");
    }

    /**
     * 获取当前树tab页
     */
    private String getCurrentTab(){
        // A tab name held in the page cache takes precedence over the tab control's current
        // selection.
        String currentTab = this.getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(currentTab)) {
            return currentTab;
        }
        Tab lefttab = (Tab) this.getControl("lefttab");

        return lefttab.getCurrentTab();
    }

    /**
     * 获取聚焦的左树id
     */
    private String getFocusNodeId() {
        // Falls back to the focus id cached under treeName + "leftTreeFocusId" when the tree
        // reports no focused node. For any tab other than the organization or template tab, the
        // result is always "".
        String result = "";
        String currentTab = this.getCurrentTab();
        if ("orgtab".equals(currentTab)) {
            TreeView orgTree = (TreeView)this.getControl("orgtree");
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();

            if (focusNode != null && focusNode.size() != 0) {
                result = focusNode.get("id").toString();
            } else {
                result = "";
            }
            if (StringUtils.isBlank(result)) {
                log.info("getFocusNodeId:result.length:" + result.length());
                String leftTreeFocusId = this.getPageCache().get("orgtreeleftTreeFocusId");
                if (StringUtils.isNotBlank(leftTreeFocusId)) {
                    result = leftTreeFocusId;
                }
            }
        } else if ("templatetab".equals(currentTab)) {
            TreeView templateTree = (TreeView)this.getControl("templatetree");
            Map<String, Object> focusNode = templateTree.getTreeState().getFocusNode();

            if (focusNode != null && focusNode.size() != 0) {
                result = focusNode.get("id").toString();
            } else {
                result = "";
            }
            if (StringUtils.isBlank(result)) {
                log.info("getFocusNodeId:result.length:" + result.length());
                String leftTreeFocusId = this.getPageCache().get("templatetreeleftTreeFocusId");
                if (StringUtils.isNotBlank(leftTreeFocusId)) {
                    result = leftTreeFocusId;
                }
            }
        }
        log.info("leftFocusNodeId:" + result);
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        // "btn_export_data" and "btn_exportvc" are also registered as item-click sources below, so
        // both kinds of event can arrive for them.
        this.addClickListeners(new String[] {"modelswitch", "btn_export_data", "treepanelswitchrpt", "btn_refresh",
                "btn_batchcommit", "btn_batchopen", "searchbefore", "searchnext", "tsearchbefore", "tsearchnext",
                "searchbefore1", "searchnext1", "designer_float", "designer_switchlist", "btn_orgcommit_cancel", "btn_orgcommit_ok"});
        this.addItemClickListeners(new String[] {"toolbarap", "toolbaraprpt", "btn_export_data", "floatmenuap", "btn_exportvc"});
        this.addF7SelectListener(this, new String[] {"year", "datatype", "version", "schemecondition", "schemeassign"});
        this.addAfterF7SelectListener(this, new String[] {"year", "datatype", "version", "schemecondition", "schemeassign"});
        this.addAfterF7SelectListener(this, BgTaskConstant.getInstance().getF7Keys());
        this.addClickListeners(new String[] {"showhidedetail", "btn_pagedim_float"});
        this.addClickListeners(new String[] {"btn_exportvc"});

        Tab lefttab = (Tab) this.getControl("lefttab");
        lefttab.addTabSelectListener(this);
        Label label = (Label)this.getView().getControl("orgcommit");
        label.addClickListener(this);
        Label orgBatchCommitLabel = (Label)this.getView().getControl("orgbatchcommit");
        orgBatchCommitLabel.addClickListener(this);
        TreeView templateTreeView = (TreeView) this.getControl("templatetree");
        TreeView orgTreeView = (TreeView) this.getControl("orgtree");
        TreeView catalogView = (TreeView) this.getControl("templatecatalogtree");

        //添加树节点单击事件
        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeCheckListener(this);
        catalogView.addTreeNodeClickListener(this);
        //搜索框增加监听事件
        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);

        Search templateSearch = (Search)this.getControl("tsearchap");
        // The template search boxes are optional on this form and are only wired when present.
        // "searchap" is assumed to exist.
        if(templateSearch!=null){
            templateSearch.addEnterListener(this);
        }

        Search temSearch = (Search)this.getControl("searchap1");
        if(temSearch!=null){
            temSearch.addEnterListener(this);
        }

        //增加tab标签切换监听事件
        Tab reporttab = (Tab)this.getControl("reporttab");
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::tabSelected);
        }

        // Only F7 keys that exist on this form get the before-select listener. Missing controls
        // are skipped.
        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            BasedataEdit basedataEdit_eb = (BasedataEdit)this.getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
        // 过滤条件单据条件参数
        this.addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
        this.addClickListeners(BgTaskConstant.getInstance().getSysCurVarKeys());
    }

    @Override
    public void initialize() {
        super.initialize();
        // The report process plugin is rebuilt on every request from the report type kept in the
        // page cache, since fields of this instance do not survive between requests.
        initReportPlugin(getPageCache().get("current_rpt_type"));
        // Registering "billlist_entity" as a custom control makes the view ask onGetControl for
        // it, where it is replaced.
        this.getView().addCustomControls(new String[] {"billlist_entity"});

        //対象控件赋值
        FilterContainer fc = (FilterContainer)this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();

            fc.setBillFormId("eb_reportprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);

            boolean isApproveBill = this.isApproveBill();
            if (isApproveBill) {
                fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin", new Object[0])));
            }
        }

        // The plugin class name is cached so other code on the page can find which list plugin is
        // active.
        this.getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }

    @Override
    public void initReportPlugin(String reporttype) {
        // An unknown or null report type matches neither branch, so abstractReportPlugin keeps its
        // current value, which is null on a fresh instance.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {

            if (BudgetFormHelper.isBudgetForm(this.getView())) {
                abstractReportPlugin = new BudgetFormFixReportProcess(this);
            }
            else {
                abstractReportPlugin = new FixReportProcess(this);
            }
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {

            if (BudgetFormHelper.isBudgetForm(getView())) {
                abstractReportPlugin = new BudgetFormDynamicReportProcess(this);
            } else {
                abstractReportPlugin = new DynamicReportProcess(this);
            }
        }
        if (this.abstractReportPlugin != null) {
            this.abstractReportPlugin.setView(this.getView());
            this.abstractReportPlugin.initialize();

            // The template, process and task process ids are restored from the page cache so the
            // rebuilt plugin points at the report that is already open.
            this.abstractReportPlugin.setTemplateId(IDUtils.toLong(this.getPageCache().get("current_rpt")));
            this.abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            this.abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            this.abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
            // The relation graph member map arrives as a JSON string in the form's custom
            // parameters and is only set when present.
            Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if (pointMap != null) {
                this.abstractReportPlugin.setRelationGraphPointMemberMap(SerializationUtils
                        .fromJsonString((String)pointMap, Map.class));
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        if (StringUtils.equals(key, "billlist_entity")) {
            // The declared grid is swapped for a MyEntryGridControl so this plugin receives
            // hyperlink, data-bind and row-selection events. It pages by itself and reads its rows
            // through the filter list cache id.
            final MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);

            entryGrid.addHyperClickListener(this);
            entryGrid.setSplitPage(true);
            entryGrid.setCacheId(this.getFilterListCacheId());
            entryGrid.setSchemeObj(this.getSchemeObj());
            entryGrid.addDataBindListener(this);
            // Old rows are removed before new rows are added, so a row in both lists stays
            // selected. The selection is kept as a set of process ids in the "totalSelect" page
            // cache entry, so it is not tied to the rows of the current page.
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows();
                    List<Integer> oldRows = evt.getOldRows();

                    ReportPreparationListPlugin.this.clearOldSelectIds(oldRows);
                    ReportPreparationListPlugin.this.cacheSelectIds(newRows);
                }
            });
            Control oldGrid = e.getControl();

            // Some requests carry no control in the event, so the form tree is searched by key
            // instead.
            if (oldGrid == null) {
                oldGrid = this.findControl(key);
            }
            // Items, page size and init field are copied from the declared grid so the replacement
            // keeps the designed columns and paging. If no original grid is found, the new grid
            // starts with none of these.
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems()
                        .addAll(((EntryGrid)oldGrid).getItems());
                entryGrid.setPageRow((((EntryGrid)oldGrid).getPageRow()));
                entryGrid.setInitField((((EntryGrid)oldGrid).getInitField()));
            }

            e.setControl(entryGrid);
        } else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7")) {
            this.getReportProcessPlugin().onGetControl(e);
        }
    }

    private void clearOldSelectIds(List<Integer> oldRows) {
        // Does nothing when no selection is stored. Rows that no longer have an entry entity are
        // skipped.
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        if (StringUtils.isNotEmpty(totalSelect)) {
            Set<Long> totalIds = (Set<Long>)SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
                if (entryRowEntity != null) {
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            this.getView().getPageCache().put("totalSelect", SerializationUtils
                    .serializeToBase64(totalIds));
        }
    }

    private void cacheSelectIds(List<Integer> rows) {
        // Ids are merged into the stored set, so a row selected again is kept only once.
        Set<Long> ids = new HashSet<>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
            if (entryRowEntity != null) {
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }

        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> totalIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            totalIds = (Set<Long>)SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        totalIds.addAll(ids);

        this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
    }

    private Control findControl(String key) {
        FormRoot root = this.getView().getRootControl();

        return findControl(key, root.getItems());
    }

    /**
     * Depth-first search through nested containers. The first control with a matching key wins,
     * and null is returned when none matches.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container)ctl).getItems());

                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView()
                .getFormShowParameter().getCustomParams();
        Object modeIdObj = customParams.get("model");
        Object billProcessIdObj = customParams.get("BILL_PROCESSID");
        Object billOrgIdObj = customParams.get("BILL_ORGID");
        Object schemeId = customParams.get("source");
        Object status = customParams.get("status");
        if (status != null) {
            this.getPageCache().put("status", String.valueOf(status));
        }
        this.getView().setEnable(false, "year", "version", "datatype");
        this.getView().setVisible(false, "predictpanel", "versionconstrastpanel",
                "adjustrecordpanel", "perioddistributionpanel");
        this.getPageCache().put("isExamineVisible", "false");
        final boolean isApproveBill = isApproveBill();
        final boolean isCentralBill = isCentralBill();
        final boolean isBudgetForm = BudgetFormHelper.isBudgetForm(getView());
        if (isApproveBill) {
            // An approve bill needs all four parameters. If any is missing, the method returns
            // before initPageData, and the page keeps only the fields disabled and hidden above.
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Only the value "1" counts as a normal approve entry. Any other value is treated as a
            // message approval, which also locks the scheme selectors and hides the toolbar and
            // template tab.
            if ("1".equals(getApproveBill())) {
                cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
            } else {
                cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
                this.getView().setEnable(false, "year", "version", "datatype",
                        "schemecondition", "schemeassign");
                this.getView().setVisible(false, "toolbarap", "templatetab");
            }
            this.getView()
                    .setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            // This builds the same "modelid" key that getModelId reads, so it must be cached
            // before initModel runs.
            this.getPageCache().put("model" + "id", modeIdObj
                    .toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());
            // The cache entries above must be set first, because model and search initialisation
            // read them from the page cache.
            this.initModel();
            this.initSearchValueFromApprove();
            final String curAuditNodeName = this.getCurAuditNodeName();
            if (StringUtils.isNotEmpty(curAuditNodeName)) this.getPageCache().put("curAuditNodeName", curAuditNodeName);

            // An Excel source simulates a click on the examine report item. This happens before
            // initPageData runs.
            if ("excel".equals(customParams.get("sourceFrom"))) {
                this.getPageCache().put("sourceFrom", "excel");
                this.itemClick(new ItemClickEvent(this, "examinereport_inlist", ""));
            }
        } else if (isFromRelationGraph()) {
            this.getView().setEnable(false, "year", "version", "datatype",
                    "schemecondition", "schemeassign");
            this.getView().setVisible(false, "toolbarap", "templatetab");
            this.getView()
                    .setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            this.getPageCache().put("modelid", modeIdObj
                    .toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());
            this.initModel();
            this.initSearchValueFromApprove();
            // The scheme id is cached as the current task before the reports from the approve bill
            // are batch opened.
            this.getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
            getRptPluginCommonLogic().batchOpenReports(new ArrayList<>(getRptProcessIdListFromApprove()), this.getOrgViewId());
        } else if (!isFromExamineCheckReport()) {
            if (isBudgetForm) {
                this.getPageCache().put("modelid", modeIdObj
                        .toString());
                this.getPageCache().put("source", schemeId.toString());
                this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
                this.initModel();
                this.initSearchValueFromApprove();
                getRptPluginCommonLogic().batchOpenReports(new ArrayList<>(getRptProcessIdListFromApprove()), this.getOrgViewId());
            } else {
                boolean isFromEntryParam = this.isFromEntryParam(e);
                // Opening by entry parameter returns early and skips initPageData and all button
                // setup below.
                if (isFromEntryParam) {
                    this.openByEntryParam(e);
                    return;
                }
                this.getView().setVisible(true, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
                cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
                this.initModel();
                this.initSearchValue();
            }
        }

        initPageData(true, true);

        if(getRptPluginCommonLogic().isInProcessApproveBill()){
            updateApproveBillStatusLabel();
        }
        //设置按钮的显示隐藏
        setVisible();

        boolean fromAuditPage = this.isFromAuditPage();
        // 审批单据：处理左侧列表、去列表按钮和退出按钮；其他情况隐藏去列表按钮
        if (isApproveBill) {
            IFormView iFormView = this.getView().getParentView();
            // Without a parent view, the method stops here, so the approve, reject and recalc
            // button settings below are not applied.
            if (iFormView == null) return;

            String isShowList = iFormView.getPageCache().get("isShowList");
            // The left panel is collapsed when the parent has cached isShowList and this is not a
            // central bill. Otherwise the showReport parameter decides whether to hide the left
            // side or open all reports.
            if (StringUtils.isNotEmpty(isShowList) && !isCentralBill) {
                this.setCollapsible("splitcontainerap1","splitpanelap2",true);
            } else {
                Boolean showReport = (Boolean) this.getView().getFormShowParameter().getCustomParam("showReport");
                if (!showReport) {
                    switchLeftSplitContainer(false);
                } else {
                    openAllRpt();
                }
            }
            // 集中审批时，仅从集中审批列表打开且不是全部打开才显示去列表按钮
            boolean visible = !isCentralBill || (CentralOptimization.getInstance().isFromCentralList(this.getView())
                    && !CentralOptimization.getInstance().isCentralOpenAll(this.getView()));
            this.getView().setVisible(visible, "btn_tolist");

            setCollapsible("splitcontainerap", "splitpanelap", true);

            if (fromAuditPage && !ApproveUtils.getInstance().isExtClassExist()) {
                this.getView().setVisible(false, "exit");
            }
        } else {
            this.getView().setVisible(false, "btn_tolist");
        }
        // 操作的按钮，其中审批驳回按钮需要额外区分状态，其他按钮取固定设置值
        String billStatus = BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId());
        boolean rejectOpinion = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG007);
        // These buttons apply only on the audit page when the bill is not rejected. BG008 controls
        // the approve button.
        if (fromAuditPage && !ApproveBillStatus.REJECT.getNumber().equals(billStatus)) {
            this.getView().setVisible(ParamQueryServiceHelper.getBoolean(this.getModelId(),ParamEnum.BG008), "btn_approve");
            boolean rejectOnReport = ParamQueryServiceHelper.getBoolean(this.getModelId(),ParamEnum.BG034);
            boolean fromHasDealPage = this.isFromHasDealPage();

            // 只有提交状态下才可以操作审批驳回
            boolean isSubmit = ApproveBillStatus.SUBMIT.getNumber().equals(billStatus) && !fromHasDealPage;
            this.getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
            this.getView().setEnable(isSubmit && rejectOpinion, "btn_reject");

            this.getView().setVisible(isSubmit && rejectOnReport && !isCentralBill, "btn_rejectonreport");
            // 设置节点上的一些按钮可见性
            ApproveOptimization.getInstance().setWfRefBtnVisible(this.getView().getParentView(), this.getView());
        } else {
            this.getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
            this.getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
        }

        // 审批意见按钮仅审批单据显示
        this.getView().setVisible(isApproveBill, "btn_approveopinion");
        this.getView().setVisible(!isApproveBill, "btn_import_data", "btn_export_template", "audittype",
                "auditor");
        // The reject opinion fields follow BG007 alone, whatever page the view was opened from.
        this.getView().setVisible(rejectOpinion, "rejectopinion", "rejecthasmodify");

        // 预算表单打开时隐藏这两个面板
        this.setItemvisible(!isBudgetForm, "flexpanelap16", "flexpanelap62");
        // 审批单据和集中审批不显示重算按钮
        boolean reCalcVisible = !isApproveBill && !isCentralBill && CommonUtils.btnReCalcVisible(getModelId());
        this.getView().setVisible(reCalcVisible, "btn_recalc");
        ReportHelper.setLongNameNumDisVisible(this.getModelId(), this.getView());
    }

    /**
     * The default filter is chosen in this order: no assignment records gives null, then the
     * default record, then the user's saved selection, then the newest assignment, and otherwise
     * null.
     */
    private ReportPreparationSchemeAssignFilter getDefaultSchemeAssignFilter() {
        DynamicObjectCollection schemeAssignRecord = this.getSchemeAssignRecord();
        if (CollectionUtils.isEmpty(schemeAssignRecord)) { // 没有方案分配记录
            return null;
        }

        DynamicObject schemeAssignObj = this.getDefaultSchemeAssignRecord();
        if (schemeAssignObj != null) {
            return new ReportPreparationSchemeAssignFilter(schemeAssignObj.getLong("id"), schemeAssignObj.getLong("scheme"), schemeAssignObj.getLong("year"), schemeAssignObj.getLong("datatype"),
                    schemeAssignObj.getLong("version"));
        }

        Map<String, Long> userSelect = UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), this.getModelId(), Map.class);
        // The saved selection is used only when it holds a schemeassign value. The other keys may
        // be null and are passed on as they are.
        if (userSelect != null && userSelect.get("schemeassign") != null) {
            return new ReportPreparationSchemeAssignFilter(userSelect.get("schemeassign"), userSelect.get("schemecondition"), userSelect.get("year"), userSelect.get("datatype"), userSelect.get("version"));
        }

        DynamicObject newestSchemeAssign = this.getNewestSchemeAssign();
        if (newestSchemeAssign != null) {
            return new ReportPreparationSchemeAssignFilter(newestSchemeAssign.getLong("id"), newestSchemeAssign.getLong("scheme"), newestSchemeAssign.getLong("year"),
                    newestSchemeAssign.getLong("datatype"), newestSchemeAssign.getLong("version"));
        }

        return null;
    }

    /**
     * 显示审批单据状态标签
     */
    private void updateApproveBillStatusLabel() {
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());

        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter("id", "=", approveBillId).toArray());
        if (approveBill != null) {
            String billStatus = approveBill.getString("billstatus");
            // Each status B, C and E shows its own label. Any other status shows no label, but the
            // tree panel switch is still hidden.
            if ("B".equals(billStatus)) {
                this.getView().setVisible(true,"approvebillstatus" ,"unapprovestatus");
            } else if ("C".equals(billStatus)) {
                this.getView().setVisible(true,"approvebillstatus" ,"incompletestatus");
            } else if ("E".equals(billStatus)) {
                this.getView().setVisible(true,"approvebillstatus" ,"completestatus");
            }
            this.getView().setVisible(false, "treepanelswitchrpt");
        }
    }

    private void setVisible(){
        if (isApproveBill()) {
            this.getView().setVisible(true, "btn_batch_import_data");
        }
        // The scheme field is always hidden, even for approve bills.
        this.getView().setVisible(false, "scheme");
        ReportSubmitRangeController.getInstance().setVisible(this.getView());
    }

    @Override
    public Long getModelId() {
        // The cached model id wins. If the cache holds a value that converts to an empty id, a tip
        // page opens and 0 is returned, not null.
        String modelidStr = this.getPageCache().get("modelid");
        if (StringUtils.isNotEmpty(modelidStr)) {
            Long modelId = IDUtils.toLong(modelidStr);
            if(IDUtils.isEmptyLong(modelId)){
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。",  "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]), this.getView(), closeCallBack);
                return 0L;
            }
            return modelId;
        }
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if(IDUtils.isEmptyLong(modelId)){
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]), this.getView(), closeCallBack);
            return 0L;
        }
        // The resolved id is cached, so later calls skip the lookup and take the branch above.
        this.getPageCache().put("modelid", modelId + "");
        return modelId;
    }

    @Override
    public void clickRefresh() {
        workFlowStatusChanged();
    }

    @Override
    public void workFlowStatusChanged() {
        // The list is always refreshed. The report panel is refreshed only while it is visible.
        this.refreshReportList();
        if (reportPanelIsVisible()) {
            this.itemClick(new ItemClickEvent(this, "refresh", ""));
        }
    }

    @Override
    public QFilter setEntityFilter() {
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long schemeAssignId = IDUtils.toLong(this.getPageCache().get("current_processid"));
        QFilter qFilter = null;
        // A filter is built only when both the current org and the current template are set.
        // Otherwise null is returned and no restriction is added.
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId) ) {
            qFilter = new QFilter("model", "=", getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, schemeAssignId, ProcessTypeEnum.REPORT);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                // The current org is OR'ed into the template's org range so it stays selectable
                // even when it lies outside that range. If the range is empty, only the model
                // condition applies.
                QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    /**
     * 根据情况取报表插件
     *
     * @return AbstractReportPlugin
     */
    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // The plugin is kept in a field and rebuilt only when it is null or no longer fits
        // current_rpt_type. For example, after switching from a dynamic template to a fixed one,
        // the old DynamicReportProcess is replaced.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
            initReportPlugin(this.getPageCache().get("current_rpt_type"));
        }
        return abstractReportPlugin;
    }

    /**
     * Only the DYNAMIC and EBFIX types are checked. A missing or any other type counts as a match,
     * so the cached plugin is reused.
     */
    private boolean matchPluginType(AbstractReportPlugin plugin) {
        if (plugin == null) {
            return true;
        }
        String rpt_type = this.getPageCache().get("current_rpt_type");
        if (rpt_type != null) {
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
                return plugin instanceof DynamicReportProcess;
            }
            if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
                return plugin instanceof FixReportProcess;
            }
            return true;
        }
        return true;
    }

    private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
        getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
    }

    public void initTreeData() {
        Boolean aBoolean = checkSchemeAssign();
        // When the scheme assignment check fails, the export and import buttons are disabled and
        // hidden, and the entity and template id sets are left as they were.
        if (!aBoolean) {
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            return;
        }
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        Long modelId = this.getModelId();
        Long schemeId = this.getSchemeId();
        Long bizModelId = this.getSchemeBizRange();
        Long entityViewId = this.getSchemeOrgViewId();

        log.info("initTreeData modelId:{} schemeId:{} bizModelId:{} viewId:{} isApproveBill:{} isFromRelationGraph:{}", modelId, schemeId, bizModelId, entityViewId, this.isApproveBill(), this.isFromRelationGraph());

        // In normal entry, the ids come from the user's permissions. For approve bills and
        // relation graph entry, they come from the bill's report processes.
        if (!this.isApproveBill() && !this.isFromRelationGraph()) {
            Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId,schemeId,bizModelId,entityViewId);
            log.info("User getEntityTreeIdSet size:" + entityTreeIdSet.size());
            // An empty entity set only turns off the export and import buttons. The empty set is
            // still stored below.
            if (CollectionUtils.isEmpty(entityTreeIdSet)) {
                this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
                this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            }
            Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId,schemeId);
            log.info("User getTemplateTreeIdSet size:" + templateTreeIdSet.size());
            // The permission details are refreshed only in this branch. On other entries the field
            // keeps its previous value.
            userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateTreeIdSet, entityTreeIdSet, entityViewId);
            getReportPreparationListLocal().setEntityIdSet(entityTreeIdSet);
            getReportPreparationListLocal().setTemplateIdSet(templateTreeIdSet);
        } else {
            Set<Long> templatePermInScheme = getTemplateEntityPermHelper().getTemplatePermInScheme(schemeId);
            Set<Long> entityPermInScheme = getTemplateEntityPermHelper().getEntityPermInScheme(schemeId, getModelCacheHelper(), entityViewId);

            List<ReportProcess> reportProcessFromApprove = getReportProcessFromApprove(null);
            // An id is kept only if it appears both in the bill's report processes and in the
            // scheme's permissions. Templates and entities are filtered independently.
            Set<Long> entityIdFromApprove = new HashSet<>(16);
            Set<Long> templateIdFromApprove = new HashSet<>(16);
            for (ReportProcess reportProcess : reportProcessFromApprove) {
                if (templatePermInScheme.contains(reportProcess.getTemplateId())) {
                    templateIdFromApprove.add(reportProcess.getTemplateId());
                }
                if (entityPermInScheme.contains(reportProcess.getEntityId())) {
                    entityIdFromApprove.add(reportProcess.getEntityId());
                }
            }
            getReportPreparationListLocal().setEntityIdSet(entityIdFromApprove);
            getReportPreparationListLocal().setTemplateIdSet(templateIdFromApprove);
        }
    }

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
            String templateEntityIdStr = getPageCache().get("templateEntityIds");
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
        String canAddReportProcessMapStr = getPageCache().get("canAddReportProcessMap");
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

    /**
     * 按页获取组织页签下的报表流程ID
     */
    private List<Long> getOrgTabReportProcessIdListByPage(int startPage, int pageSize, Set<Long> filterEntityIds,
                                                          Map<Long, List<Map<String, Long>>> entityRowMap,
                                                          Map<Long, Set<Map<String, Object>>> templateEntityRangeMap) {
        List<Long> reportProcessIdByPage = new ArrayList<Long>(16);
        int rowIndex = -1;
        // Rows are counted across all entities in sort order, so with page 2 and size 20 the page
        // starts at row index 20 and rows 0 to 19 are skipped.
        int startRowIndex = (startPage - 1) * pageSize;

        Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();

        List<Long> entitySortIds = filterEntityIds.stream().sorted(
                (o1, o2) -> {
                    int seq = -1;
                    Integer orgSeq1 = orgSeqOfDeep.get(o1);
                    Integer orgSeq2 = orgSeqOfDeep.get(o2);
                    if (orgSeq1 == null || orgSeq2 == null) {
                        return seq;
                    }
                    seq = orgSeq1 - orgSeq2;
                    return seq;
                }).collect(Collectors.toList());
        // Shared by every canAddReportProcess call on this page, so repeated range lookups for the
        // same key are done only once per call of this method.
        Map<String, Set<Long>> entityRangeCache = new HashMap<String, Set<Long>>(16);
        for (Long entityId : entitySortIds) {

            List<Map<String, Long>> maps = entityRowMap.get(entityId);
            if (CollectionUtils.isEmpty(maps)) {
                continue;
            }

            // Checked before counting the next entity and again per row, so the loops stop as soon
            // as the page is full.
            if (reportProcessIdByPage.size() == pageSize) {
                break;
            }

            // Jumps to the index of this entity's last row, so an entity whose rows all fall
            // before the page is skipped without walking them. For example, with size 10 on page
            // 2, an entity with 4 rows moves the index from -1 to 3, which is below 10, so it is
            // skipped.
            rowIndex += maps.size();

            if (rowIndex < startRowIndex) {
                continue;
            }

            // The entity reaches into the page, so step back to just before its first row and
            // count its rows one by one.
            rowIndex -= maps.size();

            for (Map<String, Long> map : maps) {
                Long fid = map.get("id");
                Long templateId = map.get("template"); // 模板

                // Each row moves the index whether or not it is kept. Continuing the example, a
                // following entity of 8 rows restarts at 3 and counts 4 to 11, so only its rows at
                // 10 and 11 are checked.
                if (++rowIndex < startRowIndex) {
                    continue;
                }

                if (reportProcessIdByPage.size() == pageSize) {
                    break;
                }

                // A row that fails the range or permission check still uses up its index, so a
                // page can hold fewer than pageSize ids even when later rows exist.
                boolean canAddReportProcess = getReportPreparationListHelper().canAddReportProcess(
                        templateEntityRangeMap,
                        templateId,
                        entityId,
                        getModelCacheHelper(),
                        getSchemeOrgViewId(),
                        entityRangeCache, userTemplatePermDetails);

                if (canAddReportProcess) {
                    reportProcessIdByPage.add(fid);
                }
            }
        }

        return reportProcessIdByPage;
    }

    /**
     * Loads lazily from the page cache so the state survives between requests on the same page. An
     * empty cache entry gives a fresh object, never null.
     */
    public ReportPreparationListLocalSmall getReportPreparationListLocalSmall() {
        if (reportPreparationListLocalSmall == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocalSmall");
            if (StringUtils.isNotBlank(reportPreparation)) {
                reportPreparationListLocalSmall = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocalSmall.class);
            } else {
                reportPreparationListLocalSmall = new ReportPreparationListLocalSmall();
            }
        }
        return reportPreparationListLocalSmall;
    }

    /**
     * Passing null clears both the field and the page cache entry. Any other value is written back
     * as JSON, so changes made to the object are only kept after this setter is called.
     */
    public void setReportPreparationListLocalSmall(ReportPreparationListLocalSmall reportPreparationListLocalSmall) {
        this.reportPreparationListLocalSmall = reportPreparationListLocalSmall;
        if (reportPreparationListLocalSmall == null) {
            getPageCache().removeBigObject("reportPreparationListLocalSmall");
        } else {
            getPageCache().putBigObject("reportPreparationListLocalSmall",
                    SerializationUtils.toJsonString(reportPreparationListLocalSmall));
        }

    }

    public ReportPreparationListLocal getReportPreparationListLocal() {
        if (reportPreparationListLocal == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocal");
            if (StringUtils.isNotBlank(reportPreparation)) {
                reportPreparationListLocal = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocal.class);
            } else {
                reportPreparationListLocal = new ReportPreparationListLocal();
            }
        }
        return reportPreparationListLocal;
    }

    public void setReportPreparationListLocal(ReportPreparationListLocal reportPreparationListLocal) {
        this.reportPreparationListLocal = reportPreparationListLocal;

        if (reportPreparationListLocal == null) {
            getPageCache().removeBigObject("reportPreparationListLocal");
        } else {
            getPageCache().putBigObject("reportPreparationListLocal", SerializationUtils.toJsonString(reportPreparationListLocal));
        }
    }

    private void initPageData(boolean reBuildTree, boolean reRebuildCatalogTree) {
        if (reBuildTree) {
            getPageCache().remove("orgtreeleftTreeFocusId");
            getPageCache().remove("templatetreeleftTreeFocusId");
        }
        clearPageCache();
        // Clears field and cache together so the tree and list building below starts from empty
        // state instead of the stored one.
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);
        initTreeData();
        if (reBuildTree) {
            buildLeftTree();
        }
        // The catalog tree is rebuilt from the selected organization only on the organization tab.
        if (StringUtils.equals("orgtab", getCurrentTab()) && reRebuildCatalogTree) {
            reBuildTemplateCatalogTreeBySelOrg();
        }
        if (isShowExamineReportList()) {
            showExamineReportListPanel(true);
            treeNodeForExamineReport();
        } else {
            renderRightList();
        }

        // Writes back whatever the tree and list building stored in the two state objects, so the
        // next request can read it from the page cache.
        ReportPreparationListLocal reportPreparationListLocal = getReportPreparationListLocal();
        setReportPreparationListLocal(reportPreparationListLocal);

        ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
        setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
    }

    /**
     * Besides the tree caches, this drops only the last selection for the entity dimension and for
     * the current report process. Other "lastselect_" keys stay, unlike removeLastSelectCache,
     * which removes them all.
     */
    private void clearPageCache() {
        getPageCache().remove("hasBuildTemplateTree");
        getPageCache().remove("allCatalog");
        Long reportProcessId = getCurrentReportProcessId();
        getPageCache().remove("openByHyperLink_" + reportProcessId);

        // Keys are collected first and removed in one batch, so the key set is never changed while
        // it is being iterated.
        Set<String> removeKeys = new HashSet<>(16);
        Set<String> cacheKeySet = getPageCache().getAll().keySet();
        for (String key : cacheKeySet) {
            if (key.startsWith("lastselect_")
                         && SysDimensionEnum.Entity.getNumber().equals(key.replace("lastselect_", ""))) {
                removeKeys.add(key);
                continue;
            }
            if (key.equals(reportProcessId + "lastselect_")) {
                removeKeys.add(key);
            }
        }
        getPageCache().batchRemove(new ArrayList<>(removeKeys));
    }

    private void removeLastSelectCache() {
        Set<String> removeKeys = new HashSet<>(16);
        Set<String> cacheKeySet = getPageCache().getAll().keySet();
        for (String key : cacheKeySet) {
            if (key.startsWith("lastselect_")) {
                removeKeys.add(key);
            }
        }
        getPageCache().batchRemove(new ArrayList<>(removeKeys));
    }

    /**
     * View nodes and cached nodes are both cleared before the rebuild, so no stale ids remain in
     * either.
     */
    private void buildTemplateCatalogTree() {
        TreeView treeView = (TreeView) this.getControl("templatecatalogtree");
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatecatalogtree");
        TreeNode node = buildTemplateCataNodes();
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        cacheTreeNode("templatecatalogtree", node);
        focusLeftTreeNode(treeView, node);
    }

    //目录树构建
    private TreeNode buildTemplateCataNodes() {

        TreeView treeview = (TreeView) this.getControl("templatecatalogtree");

        EbTreeNode catalogRootNode = new EbTreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));

        // With no templates, or no cached catalogs, only a bare root labelled with the catalog
        // title is shown.
        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return catalogRootNode;
        }
        IPageCache pageCache = this.getPageCache();
        String templatecatalogStr = pageCache.get("templatecatalog");
        // "templatecatalog" holds a Base64 set of catalog ids and is filled on first use. If it is
        // still empty afterwards, there is nothing to build.
        if (StringUtils.isEmpty(templatecatalogStr)) {
            // 缓存模板目录
            cacheTemplateCataLog(templateIdSet);
            templatecatalogStr = pageCache.get("templatecatalog");
        }
        if (StringUtils.isEmpty(templatecatalogStr)) {
            return catalogRootNode;
        }
        String allCatalog = pageCache.get("allCatalog");
        if (StringUtils.isEmpty(allCatalog)) {
           allCatalog = cacheAllTemplateCatalog();
        }
        if (StringUtils.isEmpty(allCatalog)) {
            return catalogRootNode;
        }
        Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        Map<Long, Map<String, Object>> allCatalogMap = (Map<Long, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(allCatalog);
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        Set<Long> hasBuild = new HashSet<>(16);
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        // The model's catalog numbered "root" is loaded directly and goes first. The other
        // catalogs are gathered by walking up from each cached id.
        DynamicObject root = BusinessDataServiceHelper.loadSingleFromCache("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber,level",
                new QFilter[]{numberFilter, modelFilter});
        dynamicObjects.add(root);
        for (Long id : ids) {
            findAllNeedBuildCatalog(id, allCatalogMap, hasBuild, dynamicObjects);
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(dynamicObjects);
        // Ordered by level, then by sequence within a level.
        dynamicObjectList.sort((o1, o2) -> {
            int level = o1.getInt("level") - o2.getInt("level");
            if (level == 0) {
                return o1.getInt("sequence") - o2.getInt("sequence");
            }
            return level;
        });

        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(dynamicObjectList);
        if (childTree != null) {
            TreeModel treeModel = new TreeModel((ITreeNode) childTree);
            return treeModel.buildEntryTree(treeview);
        }

        return catalogRootNode;
    }

    /**
     * Adds the catalog and then its ancestors. The walk stops at an id missing from the map, such
     * as a top-level parent, or at one already added. hasBuild keeps each catalog to a single
     * entry and ends loops in the parent chain.
     */
    private void findAllNeedBuildCatalog(Long id, Map<Long, Map<String, Object>> allCatalogMap, Set<Long> hasBuild, List<DynamicObject> dynamicObjects) {
        Map<String, Object> map = allCatalogMap.get(id);
        if (map != null && hasBuild.add(id)) {
            DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_templatecatalog"));
            dynamicObject.set("id", map.get("id"));
            dynamicObject.set("name", map.get("name"));
            dynamicObject.set("number", map.get("number"));
            Object parent = map.get("parent");
            dynamicObject.set("parent", parent);
            dynamicObject.set("sequence", map.get("sequence"));
            dynamicObject.set("longnumber", map.get("longnumber"));
            dynamicObject.set("level", map.get("level"));
            dynamicObjects.add(dynamicObject);

            if (!hasBuild.contains(IDUtils.toLong(parent))) {
                findAllNeedBuildCatalog(IDUtils.toLong(parent), allCatalogMap, hasBuild, dynamicObjects);
            }
        }
    }

    /**
     * Reads every catalog of the model in one query and caches it under "allCatalog".
     * clearPageCache removes that key, so a page reload queries again.
     */
    private String cacheAllTemplateCatalog() {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber,level", new QFilter("model", "=", getModelId()).toArray());
        Map<Long, Map<String, Object>> allCatalogList = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> map = new HashMap<>(7);
            map.put("id", dynamicObject.get("id"));
            map.put("name", dynamicObject.get("name"));
            String number = dynamicObject.getString("number");
            map.put("number", number);
            map.put("parent", dynamicObject.get("parent"));
            map.put("sequence", dynamicObject.get("sequence"));
            map.put("longnumber", dynamicObject.get("longnumber"));
            map.put("level", dynamicObject.get("level"));
            allCatalogList.put(dynamicObject.getLong("id"), map);
        }
        String allCatalog = SerializationUtils.serializeToBase64(allCatalogList);
        this.getPageCache().put("allCatalog", allCatalog);
        return allCatalog;
    }

    /**
     * 加载模型
     */
    private void initModel() {
        // 加载模型
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", this.getModelId(), "id,number,name");
        this.getModel().setValue("model", modelObj.getLong("id"));
        updateModelLables();

        // Whether the examine button shows depends on the model loaded here.
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());
    }

    private void buildTemplateTree() {
        TreeView treeView = (TreeView) this.getControl("templatetree");
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatetab");
        TreeNode catalogRootNode = buildTemplateNodes();
        if (catalogRootNode == null) {
            return;
        }

        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());

        // LinkedHashMap keeps the order in which cacheAllNode adds nodes, and the focus loop below
        // depends on that order.
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateTreeNodesCacheMap(treeNodeMap);
        cacheTreeNode("templatetree", catalogRootNode);

        List<TreeNode> children = catalogRootNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            // Catalog nodes carry a data map and template nodes carry none. This expands catalogs
            // in order until the first template node, then focuses that node.
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode value = entry.getValue();
                Object data = value.getData();
                if (data == null) {
                    focusLeftTreeNode(treeView, value);
                    treeView.expand(value.getId());
                    break;
                }
                treeView.expand(value.getId());
            }
        } else {
            // With no child nodes, the root itself is focused, using a base clone of it.
            treeView.focusNode(TreeNodeUtils.getBaseClone(catalogRootNode));
            treeView.expand(catalogRootNode.getId());
        }

        // Batch import is not offered on the template tab.
        if (getCurrentTab().equals("templatetab")) {
            getView().setEnable(false, "btn_batch_import_data");
            getView().setVisible(false, "btn_batch_import_data");
        }
    }

    private void rebuildTemplateTreeNodeCache() {
        TreeNode catalogRootNode = getTreeNode("templatetree");
        if (catalogRootNode == null) {
            return;
        }

        // Order is not needed here, because this map is only used for lookup by id.
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateTreeNodesCacheMap(treeNodeMap);
    }

    private void rebuildTemplateCataLogTreeNodeCache() {
        TreeNode catalogRootNode = getTreeNode("templatecatalogtree");
        if (catalogRootNode == null) {
            return;
        }

        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
    }

    /**
     * 构建模板树结构
     */
    private TreeNode buildTemplateNodes() {

        // 构造目录树根节点
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();

        Long modelId = getModelId();

        // The helper's root is kept unless its id is empty. In that case the model catalog
        // numbered "root" with parent "0" replaces it, as handled below.
        TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);

        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
        if (templateIdSet.size() == 0) {
            return catalogRootNode;
        }

        Map<String, TreeNode> catalogMap = new HashMap<>(16);

        // 获取模型下所有模板分类
        QFilter filter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection templateCatalog = QueryServiceHelper
                .query("eb_templatecatalog", "id,name,number,parent",
                        filter.toArray(), "level,sequence");
        if (templateCatalog == null) {
            return catalogRootNode;
        }
        // The first pass creates every catalog node, so the second pass can link a child to a
        // parent that is listed after it.
        for (DynamicObject catalogObjValue : templateCatalog) {
            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent");
            String name = catalogObjValue.getString("name");

            EbTreeNode node = new EbTreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);

            catalogMap.put(catalogId.toString(), node);
        }

        //建立目录节点父子关系
        for (DynamicObject catalogObjValue : templateCatalog) {
            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent");
            String number = catalogObjValue.getString("number");
            TreeNode node = catalogMap.get(catalogId.toString());
            // Every catalog starts with hasTemplate "0". Only catalogs that directly hold a
            // template are set to "1" below.
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);
            TreeNode parentNode = catalogMap.get(parentId);
            if (StringUtils.equals("root", number)
                    && StringUtils.equals("0", parentId)
                    && StringUtils.isEmpty(catalogRootNode.getId())) {
                catalogRootNode = node;
                // The replacement root gets an empty parent id so it sits at the top of the tree.
                catalogRootNode.setParentid("");
            } else if (parentNode != null) {
                parentNode.addChild(node);
            }
        }

        QFilter filter1 = new QFilter("id", "in", templateIdSet);

        DynamicObjectCollection templateEntity = QueryServiceHelper.query(
                "eb_templateentity", "id,name,number,templatecatalog",
                filter1.toArray(), "number");

        for (DynamicObject templateObj : templateEntity) {
            Object templateId = templateObj.get("id");
            String templatecatalog = templateObj.getString("templatecatalog");

            EbTreeNode node = new EbTreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);
            node.setLongNumber(templateObj.getString("number"));

            // A template whose catalog is not among the model's catalogs is attached directly
            // under the root, so it is still shown.
            TreeNode catalogNode = catalogMap.get(templatecatalog);
            if (catalogNode == null) {
                catalogRootNode.addChild(node);
            } else {
                Map<String, String> data = (Map<String, String>) catalogNode.getData();
                data.put("hasTemplate", "1");
                catalogNode.addChild(node);
            }
        }
        // 删除无模板的节点
        List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
        // Every catalog node has a data map by this point, so all of them are checked here, and
        // templateCatalogNodeHasTemp decides which ones to remove.
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            if (value.getData() == null) {
                continue;
            }
            templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }

        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            catalogRootNode.getTreeNode(id, 20);
            // Removal starts from the root, so a catalog at any depth can be deleted.
            catalogRootNode.deleteChildNode(id);
        }

        return catalogRootNode;
    }

	/**
	 * 递归处理z节点所有子节点是否有分配的模板
	 * 如果没有分配的模板, 则节点需要被删除
	 */
	private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
		if (catalogNode==null || CollectionUtils.isEmpty(catalogNode.getChildren())) {
			return;
		}
		List<TreeNode> children = catalogNode.getChildren();
		for (TreeNode child : children) {
			// Post-order: the child's subtree is processed first, so a "hasTemplate" flag raised
			// on the child by its descendants is seen on the next line. A child whose data is null
			// is neither flagged up nor marked for deletion.
			templateCatalogNodeHasTemp(child, needToDeleteNodes);
			Map<String,String> data = (Map<String,String>)child.getData();
			if(data==null){
				continue;
			}
			String hasTemplate = data.get("hasTemplate");
			// One child with a template is enough to flag this node. Every child without the flag
			// goes into needToDeleteNodes.
			if(StringUtils.equals("1",hasTemplate)){
				Map<String,String> data1 = (Map<String,String>)catalogNode.getData();
				data1.put("hasTemplate","1");
			}else{
				needToDeleteNodes.add(child);
			}
		}
	}

	private void buildOrgTree(){
		TreeView orgTreeView = this.getControl("orgtree");
		orgTreeView.deleteAllNodes();
		deleteAllNodeInCache("orgtab");
		TreeNode node = this.buildOrgNodes();
		orgTreeView.updateNode(node);
		orgTreeView.addNode(node);
		orgTreeView.expand(node.getId());
		Map<String,TreeNode> treeNodesCache = new HashMap<>(16);
		// The id-to-node map must be rebuilt from the same root that is cached under "orgtree",
		// because rebuildOrgTreeCache restores it from that key.
		cacheAllNode(node,treeNodesCache);
		setOrgTreeNodesCacheMap(treeNodesCache);
		cacheTreeNode("orgtree",node);
		List<TreeNode> children = node.getChildren();
		// The first child gets focus and the export/import buttons are shown only when the scheme
		// has at least one entity node. Otherwise the root is focused and the buttons are hidden
		// and disabled.
		if (CollectionUtils.isNotEmpty(children)) {
			TreeNode treeNode = children.get(0);
			focusLeftTreeNode(orgTreeView, treeNode);
			orgTreeView.expand(treeNode.getId());
			this.getView().setEnable(Boolean.TRUE, new String[]{"btn_export_data", "btn_batch_import_data", "btn_exportbyorg"});
			this.getView().setVisible(true, new String[]{"btn_export_data", "btn_batch_import_data", "btn_exportbyorg"});
		}else{
			focusLeftTreeNode(orgTreeView,node);
			this.getView().setEnable(Boolean.FALSE, new String[]{"btn_export_data", "btn_batch_import_data", "btn_exportbyorg"});
			this.getView().setVisible(false, new String[]{"btn_export_data", "btn_batch_import_data", "btn_exportbyorg"});
		}
	}

	private void cacheTreeNode(String cacheKey, TreeNode node) {
		String compress = NewGzipUtils.compress(node);
		getPageCache().put(cacheKey, compress);
	}

	private TreeNode getTreeNode(String  cacheKey){
		String cacheData = getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(cacheData) ) {
			return null;
		}
		return (TreeNode) NewGzipUtils.unCompress(cacheData);
	}

	/**
	 * Restores the id-to-node map from the compressed root cached under "orgtree". It does nothing
	 * if that tree was never cached or was cleared.
	 */
	private void rebuildOrgTreeCache() {
		String orgTreeRootNodeStr = getPageCache().get("orgtree");
		if (StringUtils.isEmpty(orgTreeRootNodeStr) ) {
			return;
		}
		TreeNode rootNode = getTreeNode("orgtree");
		Map<String,TreeNode> treeNodesCache = new HashMap<>(16);
		cacheAllNode(rootNode,treeNodesCache);
		setOrgTreeNodesCacheMap(treeNodesCache);
	}

	/**
	 * Leaves return at the top, but every child is put into the map by its parent's loop before
	 * recursing. So every node below the root is still indexed by id, which is the member number.
	 * The root itself is indexed only when it has children.
	 */
	private void cacheAllNode(TreeNode node,Map<String, TreeNode> treeNodesCache) {
		if (node==null || CollectionUtils.isEmpty(node.getChildren())) {
			return;
		}
		treeNodesCache.put(node.getId(), node);
		List<TreeNode> children = node.getChildren();
		for (TreeNode child : children) {
			treeNodesCache.put(child.getId(), child);
			cacheAllNode(child,treeNodesCache);
		}
	}

	/**
	 * 删除缓存的树
	 */
	private void deleteAllNodeInCache(String tabName){
		 // The tab name "orgtab" clears the cache key "orgtree". The other two names clear keys of
		 // the same or matching name.
		 if ("orgtab".equals(tabName)) {
			getPageCache().remove("orgtree");
		}else if("templatetab".equals(tabName)){
			getPageCache().remove("templatetree");
		}else if("templatecatalogtree".equals(tabName)){
		   getPageCache().remove("templatecatalogtree");
		}
	}

	/**
	 * 初始化默认显示的被填报主体数据
	 */
	private TreeNode buildOrgNodes() {
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		TreeNode rootNode = getReportPreparationListHelper().getEntityRootNode(getModelCacheHelper(), getSchemeOrgViewId());
		if (modelCacheHelper==null) {
			// The root is built before the helper null check, so callers always get a root node,
			// possibly with no children.
			return rootNode;
		}
		Long schemeId = getSchemeId();
		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		if (CollectionUtils.isEmpty(entityIdSet)) {
			return rootNode;
		}
		Map<Long,TreeNode> treeNodeMap = new HashMap<>(16);
		Long schemeOrgViewId = getSchemeOrgViewId();
		Set<Long> disableMemberIds = new HashSet<>(entityIdSet.size());
		// First pass: create a node for every entity that resolves to a member. This lets the
		// second pass find a parent node no matter what order the set iterates in.
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
			if (member==null) {
				continue;
			}
			if (member.isDisable()){
				disableMemberIds.add(member.getId());
			}

			Long parentId = member.getParentId();
			TreeNode treeNode = buildOrgTreeNode(parentId, schemeId + "", entityId,member.getName(),member.getNumber());
			treeNodeMap.put(entityId, treeNode);
		}
		//找出方案对应的创建日期
		DynamicObject schemeObj = getCurrentSchemeAssign();
		// With no scheme assignment or no create date, createtime stays 0. In that case disabled
		// members are dropped only if their disable time is before the epoch.
		long createtime = 0l;
		if (schemeObj!=null) {
			Date createDate = schemeObj.getDate("createdate");
			if(createDate!=null){
				createtime = createDate.getTime();
			}
		}
		QFilter qFilter = new QFilter("id", "in", disableMemberIds);
		DynamicObjectCollection disableMembers = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,disabledate", qFilter.toArray());
		Map<Long, DynamicObject> disableMembersMap = disableMembers.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		//构建树的结构
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
			if (member==null) {
				continue;
			}
			if(member.isDisable()){
				DynamicObject memberObj = disableMembersMap.get(entityId);
				// A disabled member with no stored disable date counts as disabled at
				// Long.MAX_VALUE, so it stays in the tree.
				long disabletime = Long.MAX_VALUE;
				if (memberObj!=null) {
					Date disabledate = memberObj.getDate("disabledate");
					if (disabledate!=null) {
						disabletime = disabledate.getTime();
					}
				}
				// Example: a member disabled one day before the scheme assignment was created is
				// skipped. One disabled on the same millisecond or later is kept.
				if (disabletime < createtime) {//禁用时间 小于 方案创建日期, 则被填报主体失效, 不纳入到树形结构
					continue;
				}
			}

			Long parentId = member.getParentId();
			TreeNode parentNode = treeNodeMap.get(parentId);
			TreeNode node = treeNodeMap.get(entityId);
			node.setCheckable(true);
			if (parentNode==null) {//在本方案对应的填报主体中，不能找到父节点信息
				//向上查找直到找到方案中的父节点为止
				Member orgParentMember = null;
				// The first ancestor, in the order getParents returns them, that is also in the
				// scheme's entity set becomes the attach point.
				List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member, false);
				for (Member parent : parents) {
					if (entityIdSet.contains(parent.getId())) {
						orgParentMember = parent;
						break;
					}
				}
				// With no ancestor in the scheme, the node is hung directly under the root.
				if (orgParentMember==null){
					//如果还是找不到, 就直接将其归入根节点下
					rootNode.addChild(node);
				}else{
					TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
					if (node1==null) {
						rootNode.addChild(node);
					}else{
						node1.addChild(node);
					}
				}

			}else{
				//如果节点能找到父节点, 就直接将其组织结构放到正确的位置
				parentNode.addChild(node);
			}
		}
		//修改树结构的顺序, 保持和维度管理器上的成员顺序保持一致
		sortOrgNodeByDimManger(rootNode, getOrgNumberSeqOfDeep());

		return rootNode;
	}

	private void sortOrgNodeByDimManger(TreeNode node, Map<String, Integer> entityViewMemberSeq) {

		if(node==null||CollectionUtils.isEmpty(node.getChildren())){
			return;
		}

		List<TreeNode> children = node.getChildren();

		for(TreeNode child : children){
			if (child!=null) {
				// Nodes from buildOrgTreeNode carry no parent id, so it is filled in here, walking
				// down from the root.
				child.setParentid(node.getId());
			}
			sortOrgNodeByDimManger(child,entityViewMemberSeq);
		}
		// Siblings are ordered by the sequence that getOrgNumberSeqOfDeep gives for each node id
		// (member number). Children are sorted after their own subtrees have been handled.
		children.sort((o1, o2)->{
			String number1 = o1.getId();
			String number2 = o2.getId();
			if(number1==null||number2==null){
				return -1;
			}
			Integer seq1 = entityViewMemberSeq.get(number1);
			Integer seq2 = entityViewMemberSeq.get(number2);
			if(seq1==null||seq2==null){
				return -1;
			}

			if(seq1.compareTo(seq2)==0){
				return -1;
			}

			return seq1.compareTo(seq2);
		});
	}

	/**
	 * A hyperlink quote takes precedence over the search field: sourceId is the scheme, sourceId2
	 * the assignment and sourceId3 the org view. With neither, 0 is returned.
	 */
	public Long getSchemeId(){
		if (isFromHyperLink(getCurrentReportProcessId())) {
			ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(getCurrentReportProcessId());
			if (hyperLinkQuote!=null) {
				return hyperLinkQuote.getSourceId();
			}
		}
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition==null) {
			return 0L;
		}
		return ((DynamicObject)schemecondition).getLong("id");
	}

	private ReportProcessQuote getHyperLinkQuote(Long processId){
		String s = this.getPageCache().get("HYPERLINK_REPORTPROCESSQUOTE_" + processId);
		if (StringUtils.isNotEmpty(s)) {
			return SerializationUtils.fromJsonString(s, ReportProcessQuote.class);
		}
		return null;
	}

	private DynamicObject getSchemeObj(){
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition==null) {
			return null;
		}
		return (DynamicObject)schemecondition;
	}

	protected Long getSchemeOrgViewId() {
		if (isFromHyperLink(getCurrentReportProcessId())) {
			ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(getCurrentReportProcessId());
			if (hyperLinkQuote!=null) {
				return hyperLinkQuote.getSourceId3();
			}
		}
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition==null) {
			return 0L;
		}
		return ((DynamicObject)schemecondition).getLong("orgview.id");
	}

	public Long getSchemeBizRange(){
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition == null) {
			return 0L;
		}
		return ((DynamicObject) schemecondition).getLong("bizrange.id");
	}

	/**
	 * 构造由number和成员组成的成员map
	 */
	private Map<String, Member> buildOrgMemberMap() {
		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		Map<String, Member> orgMemberMap = new HashMap<>(16);
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		if (modelCacheHelper==null) {
			return orgMemberMap;
		}
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getSchemeOrgViewId(), entityId);
			if (member==null) {
				continue;
			}
			orgMemberMap.put(member.getNumber(), member);
		}
		return orgMemberMap;
	}

	private TreeNode buildOrgTreeNode(Long parentId,  String schemeId, Long orgId,String nodeName,String number) {
		EbTreeNode treeNode = new EbTreeNode();
		treeNode.setId(number);
		treeNode.setText(nodeName);
		return treeNode;
	}

	/**
	 * 根据流程中的被填报主体信息, 知道流程中的被填报主体的最近的被填报主值父节点
	 * @param entity 流程中的被填报主体
	 * @param orgMemberMap 方案中的被填报主体信息
	 */
	private Member getOrgParentMember(Member entity,Map<String, Member> orgMemberMap) {
		if (orgMemberMap==null||entity==null) {
			return null;
		}
		List<Member> allParentMembers = new ArrayList<>(16);
		for (Member value : orgMemberMap.values()) {
			// Only members at a smaller level than the entity can be its ancestors, so equal or
			// deeper levels are skipped.
			if (value==null||value.getId().equals(entity.getId()) || value.getLevel()>=entity.getLevel()) {
				continue;
			}
			//value的所有子级递归，找一下有没有entity，如果有的话就记录
			Member member = compareAllChildIsParent(value, entity);
			if (member==null) {
				continue;
			}
			allParentMembers.add(value);
		}
		//当所有父成员中拥有最大level的成员就是最近的父成员
		return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
	}

	/**
	 * Returns a non-null member when entity lies anywhere below parent. Only whether the result is
	 * null is used by the caller.
	 */
	private Member compareAllChildIsParent(Member parent,Member entity){
		if (parent==null||entity==null) {
			return null;
		}
		List<Member> children = parent.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return parent.getId().equals(entity.getId()) ? parent : null;
		}
		for (Member child : children) {
			if (child.getId().equals(entity.getId())) {
				return parent;
			}
			Member member = compareAllChildIsParent(child, entity);
			if (member != null) {
				return member;
			}
		}
		return null;
	}

	/**
	 * 查询框赋值
	 * @param yearId 年份
	 * @param versionId 版本
	 * @param datatypeId 数据类型
	 * @param schemeId 方案
	 * @param schemeAssignId 分配id
	 */
	private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId, Long schemeAssignId) {
		this.getModel().setValue("year", yearId);
		this.getModel().setValue("version", versionId);
		this.getModel().setValue("datatype", datatypeId);
		this.getModel().setValue("schemecondition", schemeId);
		this.getModel().setValue("schemeassign", schemeAssignId);
	}

	private void initSearchValue() {
		ReportPreparationSchemeAssignFilter listFilter = getDefaultSchemeAssignFilter();
		if (listFilter==null) {
			setSearchValue(null, null, null, null, null);
			return;
		}
		setSearchValue(listFilter.getPeriodId(),
				listFilter.getVersionId(),
				listFilter.getDataTypeId(),
					listFilter.getSchemeId(),
				listFilter.getSchemeAssignId());
	}

	/**
	 * 获取当前方案分配数据
	 */
	public Long getCurrentSchemeAssignId() {
		if (isFromHyperLink(getCurrentReportProcessId())) {
			ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(getCurrentReportProcessId());
			if (hyperLinkQuote!=null) {
				return hyperLinkQuote.getSourceId2();
			}
		}
		DynamicObject currentSchemeAssign = getCurrentSchemeAssign();
		if (currentSchemeAssign!=null) {
			return currentSchemeAssign.getLong("id");
		}
		return 0L;
	}

	private DynamicObject getDefaultSchemeAssignRecord() {
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and("defaultassign", "=", "1");
		filter.and("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber());
		filter.and("applyscope", "!=", "2");
		// Query failures are logged and turned into null, the same result as having no default
		// assignment.
		try {
            return  QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray());
        } catch (Exception exception) {
            log.error("getListFilter error:");
            log.error(exception);
            return null;
        }
	}

	private DynamicObjectCollection getSchemeAssignRecord() {
		QFilter filter = new QFilter("model", "=", getModelId()).and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
		try {
			return  QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray());
		} catch (Exception exception) {
			log.error("getListFilter error:");
			log.error(exception);
			return null;
		}
	}

	/**
	 * 从报表审批传递上来的任务，按任务重新设置查询区域
	 */
	private void initSearchValueFromApprove(){
		List<Long> rptProcessIdListFromApprove = getRptProcessIdListFromApprove();
		if(CollectionUtils.isEmpty(rptProcessIdListFromApprove)){
			return;
		}
		// Only the first process found sets period, version and data type. If no assignment
		// matches those values together with the model and scheme, the search area is left as it
		// was.
		List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptProcessIdListFromApprove));
		if(CollectionUtils.isEmpty(reportProcessList)){
			return;
		}
		//获取到第一个
		ReportProcess reportProcess = reportProcessList.get(0);
		Long schemeIdFromApprove = getSchemeIdFromApprove();

		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("scheme", "=", schemeIdFromApprove);
		qFilter.and("year", "=", reportProcess.getPeriodId());
		qFilter.and("version", "=", reportProcess.getVersionId());
		qFilter.and("datatype", "=", reportProcess.getDataTypeId());
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
		if(dynamicObject!=null){
			setSearchValue(reportProcess.getPeriodId(),
					reportProcess.getVersionId(),
					reportProcess.getDataTypeId(),
					schemeIdFromApprove,
					dynamicObject.getLong("id"));
		}
	}

	private Long getSchemeIdFromApprove(){
		// The scheme id passed from approval is read from the page cache entry "source".
		String s = this.getPageCache().get("source");
		return IDUtils.toLong(s);
	}

    // 获取右边列表的过滤条件
    private QFilter filterReportProcessListByFilter() {
        // 获取过滤方案中的过滤条件
        QFilter qFilter = null;
        String qFilterStr = this.getPageCache().get("qFilters");
        // 是否过滤了任务状态
        boolean containStatus = false;
        if (StringUtils.isNotEmpty(qFilterStr)) {
            List<QFilter> qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
            for (QFilter filter : qFilters) {
                if ("status".equals(filter.getProperty())) {
                    containStatus = true;
                }
                if (qFilter == null) {
                    qFilter = filter;
                } else {
                    // The return value of and() is ignored, so the combination relies on and()
                    // changing qFilter itself. The first cached filter becomes the carrier for the
                    // rest.
                    qFilter.and(filter);
                }
            }
        }
        // 按组织提交且未按状态过滤时，强制过滤“未准备、暂存或未完成”的执行方案状态
        if (!containStatus && ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView()) && "orgtab".equals(this.getCurrentTab())) {
            QFilter orgCommitFilter = new QFilter("status", QCP.in, new String[]{BgTaskStateEnum.UNPREPARED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber()});
            if (qFilter == null) {
                qFilter = orgCommitFilter;
            } else {
                qFilter.and(orgCommitFilter);
            }
        }
        // 获取快速过滤的过滤条件
        QFilter fastQFilter = null;
        String fastFilterStr = this.getPageCache().get("fastFilters");
        if (StringUtils.isNotEmpty(fastFilterStr)) {
            List<List<QFilter>> fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);
            // Filters inside one fast-filter group are ORed, and the groups are ANDed together.
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter qFilter1 = null;
                for (QFilter filter : fastFilter) {
                    String cp = filter.getCP();
                    if (StringUtils.equals(QCP.like, cp)) {
                        // A like value is escaped and then wrapped in %, so "a_b" becomes "%a\_b%"
                        // and matches anywhere in the field. Each call deserializes a fresh list,
                        // so the cached string is never rewrapped.
                        filter.__setValue("%" + escape(filter.getValue() + "") + "%");
                    }
                    if (qFilter1 == null) {
                        qFilter1 = filter;
                    } else {
                        qFilter1.or(filter);
                    }
                }
                if (fastQFilter == null) {
                    fastQFilter = qFilter1;
                } else {
                    fastQFilter.and(qFilter1);
                }
            }
        }
        // 获取默认过滤方案
        String needDefaultQuery = this.getPageCache().get("needDefaultQuery");
        QFilter defaultFilter = null;
        if (StringUtils.isEmpty(needDefaultQuery)) {
            List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_reportprocess");
            Optional<FilterScheme> first = filterSchemes.stream()
                    .filter(FilterScheme::isDefault)
                    .findFirst();
            if (first.isPresent()) {
                defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_reportprocess", null);
            }
        }
        // 将过滤方案、过滤条件和默认方案拼接
        if (qFilter != null) {
            if (fastQFilter != null) {
                qFilter.and(fastQFilter);
            }
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (fastQFilter != null) {
            qFilter = fastQFilter;
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (defaultFilter != null) {
            qFilter = defaultFilter;
        }
        return qFilter;
    }

    private String escape(String content) {
        if (content == null || content.trim().isEmpty()) {
            return content;
        } else {
            // Backslashes must be doubled first. Otherwise the backslashes added for _, % and '
            // would be doubled as well. For example, "50%_x" becomes "50\%\_x". Null or blank
            // input is returned unchanged.
            content = content.replaceAll("\\\\", "\\\\\\\\");
            content = content.replaceAll("_", "\\\\_");
            content = content.replaceAll("%", "\\\\%");
            content = content.replaceAll("'", "\\\\'");
        }
        return content;
    }

    // 执行方案是否被指派
    private Boolean checkSchemeAssign() {
        // An assignment exists only if model, scheme, year, version and data type all match.
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId()); // 体系
        qFilter.and("scheme", QCP.equals, getSchemeId());                 // 执行方案
        qFilter.and("year", QCP.equals, getPeriodId());                   // 年度
        qFilter.and("version", QCP.equals, getVersionId());               // 版本
        qFilter.and("datatype", QCP.equals, getDataTypeId());             // 数据类型
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        return dynamicObject != null;
    }

    /**
     * Loads the report processes whose ids came from an approval bill, narrowed by the cached list
     * filter. An empty id list returns an empty result without running a query.
     */
    private List<ReportProcess> getReportProcessFromApprove(QFilter qFilterCache) {
        // 数据过滤，如果来源于审批 则看是否存在批量的报表任务id
        List<ReportProcess> result = new ArrayList<>(16);
        List<Long> rptIdList = getRptProcessIdListFromApprove();
        if (CollectionUtils.isEmpty(rptIdList)) {
            return result;
        }
        StringBuilder stringBuilder = new StringBuilder(100);
        // 超过10000个id时分批查询
        if (rptIdList.size() > 10000) {
            Set<Long> part = new HashSet<>(16);
            List<Set<Long>> parts = new ArrayList<>(16);
            parts.add(part);
            int count = 0;
            for (Long rptId : rptIdList) {
                if (count < 10000) {
                    part.add(rptId);
                } else {
                    // 开新的数据
                    count = 0;
                    part = new HashSet<>(16);
                    part.add(rptId);
                    parts.add(part);
                }
                count++;
            }
            for (Set<Long> part1 : parts) {
                QFilter qFilter1 = new QFilter("id", QCP.in, part1);
                if (qFilterCache != null) {
                    qFilter1.and(qFilterCache);
                }
                // Rows are sorted by template number within each batch only. The results keep
                // batch order.
                DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill", qFilter1.toArray(), "template.number asc");
                for (DynamicObject dynamicObject : query) {
                    // One builder is shared across all rows, so it is cleared before each
                    // conversion.
                    stringBuilder.setLength(0);
                    result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject, stringBuilder));
                }
            }
        } else {
            QFilter qFilter1 = new QFilter("id", QCP.in, rptIdList);
            if (qFilterCache != null) {
                qFilter1.and(qFilterCache);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill", qFilter1.toArray(), "template.number asc");
            for (DynamicObject dynamicObject : query) {
                stringBuilder.setLength(0);
                result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject, stringBuilder));
            }
        }
        return result;
    }

    /**
     * Returns 0 when no year is selected, so queries built from it match id 0.
     */
    protected Long getPeriodId() {
        Object year = this.getModel().getValue("year");
        if (year == null) return 0L;
        DynamicObject periodDy = (DynamicObject) year;
        return periodDy.getLong("id");
    }

    protected Long getDataTypeId() {
        Object datatype = this.getModel().getValue("datatype");
        if (datatype == null) return 0L;
        DynamicObject datatypeDy = (DynamicObject) datatype;
        return datatypeDy.getLong("id");
    }

    protected Long getVersionId() {
        Object version = this.getModel().getValue("version");
        if (version == null) return 0L;
        DynamicObject verDy = (DynamicObject) version;
        return verDy.getLong("id");
    }

    private List<Long> getRptProcessIdListFromApprove() {
        List<Long> result = new ArrayList<>(16);
        // The approval bill's process ids are cached as a JSON list. A blank value means the page
        // was not opened from an approval.
        String billProcessId = this.getPageCache().get("BILL_PROCESSID");
        if (StringUtils.isBlank(billProcessId)) {
            return result;
        }
        return SerializationUtils.fromJsonString(billProcessId, List.class);
    }

    /**
     * 获得过滤列表缓存Id
     */
    private String getFilterListCacheId() {
        return this.getPageCache().get("filterListCacheId");
    }

    /**
     * 清除缓存引用
     */
    private void clearCacheId() {
        // Both cached list references are cleared together, so the full and small lists cannot get
        // out of step.
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);
    }

    public List<Long> getLeftTreeNodeIds(Boolean isAllNode) {

        String focusNodeId = getFocusNodeId();
        // With no focused tree node there is nothing to list, so an empty list is returned on
        // either tab.
        if (StringUtils.isBlank(focusNodeId)) {
            return new ArrayList<>(16);
        }

        String currentTab = getCurrentTab();

        // root节点下的所有子节点
        List<TreeNode> children = new ArrayList<>(16);
        List<Long> nodeIds = new ArrayList<>(16);

        ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();

        // 查看汇报范围的左边树
        if ("orgtab".equals(currentTab)) {

            this.getSchemeId();
            Map<String, TreeNode> orgTreeNodesCacheMap = this.getOrgTreeNodesCacheMap();

            // 没有缓存，重载下缓存
            if (orgTreeNodesCacheMap == null || orgTreeNodesCacheMap.size() == 0) {
                rebuildOrgTreeCache();
            }

            // 先获取当前执行方案的组织范围
            Map<String, TreeNode> treeNodesMap = this.getOrgTreeNodesCacheMap();
            IModelCacheHelper modelCacheHelper2 = this.getModelCacheHelper();
            // 组织树为空
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }

            if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)) {
                TreeNode entityRootNode = reportPreparationListHelper.getEntityRootNode(modelCacheHelper2, this.getSchemeOrgViewId());
                focusNodeId = entityRootNode.getId();
            }

            // 点击左边树某个节点展示右边单据
            TreeNode rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }

            // 按组织提交时，取左边树勾选的组织
            boolean isCheckStatus = ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView());
            if (isCheckStatus) {
                List<String> checkedLeftOrgIds = this.getCheckedLeftOrgNumbers();
                for (String checkedLeftOrgNumber : checkedLeftOrgIds) {
                    rootNode = treeNodesMap.get(checkedLeftOrgNumber);
                    if (rootNode == null) {
                        continue;
                    }

                    children.add(rootNode);

                    // Descendants are added when the "all children" option is on or the caller
                    // asks for all nodes.
                    if (BooleanUtils.isTrue(getOrgAllChildChkValue()) || isAllNode) {
                        getAllChildren(rootNode, children);
                    }
                }
            } else {
                children.add(rootNode);
                if (BooleanUtils.isTrue(getOrgAllChildChkValue()) || isAllNode) {
                    getAllChildren(rootNode, children);
                }
            }

            // Org tree node ids are member numbers. They are resolved to member ids in the
            // scheme's org view, and numbers with no member are skipped.
            final List<String> orgNumbers = children.stream().map(TreeNode::getId).collect(Collectors.toList());
            this.iterateOrgMember(orgNumbers, member -> nodeIds.add(member.getId()));

        } else if ("templatetab".equals(currentTab)) {

            // The template cache is rebuilt before every read. Unlike the org tab, the template
            // tab always includes every descendant of the focused node.
            this.rebuildTemplateTreeNodeCache();
            // 获取表样树缓存
            Map<String, TreeNode> treeNodesMap = this.getTemplateTreeNodesCacheMap();
            // 重试下
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.rebuildTemplateTreeNodeCache();
            }
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }

            // 点击左边树某个节点展示右边单据
            TreeNode rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }
            children.add(rootNode);
            this.getAllChildren(rootNode, children);

            for (TreeNode child : children) {
                // Template tree node ids are parsed directly as record ids.
                nodeIds.add(IDUtils.toLong(child.getId()));
            }
        }
        return nodeIds;
    }

    // 渲染右边列表
    private void renderRightList() {
        this.renderList(true);
    }

    // 遍历组织编码对应的组织成员
    public void iterateOrgMember(Collection<String> orgNumbers, Consumer<Member> memberConsumer) {
        // Does nothing for an empty number list or when there is no model cache helper.
        if (CollectionUtils.isNotEmpty(orgNumbers)) {
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();

            if (modelCacheHelper != null) {
                Long schemeOrgViewId = this.getSchemeOrgViewId();
                for (String number : orgNumbers) {
                    Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, number);
                    if (orgMember != null) {
                        memberConsumer.accept(orgMember);
                    }
                }
            }
        }
    }

    /**
     * Latest assignment by assign time, leaving out disabled schemes and applyscope "2". Null when
     * there is none.
     */
    private DynamicObject getNewestSchemeAssign() {
        QFilter filter = new QFilter("model", "=", getModelId())
                .and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()))
                .and(new QFilter("applyscope", "!=", "2"));
        // The limit of 1 returns only the newest row.
        DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                "id, scheme, year, datatype, version",
                filter.toArray(), "assigntime desc", 1);
        if (CollectionUtils.isEmpty(assignList)) return null;
        return assignList.get(0);
    }

    /**
     * Uses the same five-field key as checkSchemeAssign, but also returns the creation date.
     * Fields that are not selected contribute id 0.
     */
    private DynamicObject getCurrentSchemeAssign() {
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId()); // 体系
        qFilter.and("scheme", QCP.equals, getSchemeId());                 // 执行方案
        qFilter.and("year", QCP.equals, getPeriodId());                   // 年度
        qFilter.and("version", QCP.equals, getVersionId());              // 版本
        qFilter.and("datatype", QCP.equals, getDataTypeId());             // 数据类型
        return QueryServiceHelper.queryOne("eb_schemeassign", "id,createdate", qFilter.toArray());
    }

    @Override
    public void fireCurrTreeNodeClick() {
    }

    @Override
    public void filterCurrentUser(QFBuilder builder) {

    }

    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        // Turns off the default filter scheme for the rest of this page's life.
        this.getPageCache().put("needDefaultQuery", "false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = this.translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                // An empty string clears the previous search, so stale fast filters are not
                // reapplied.
                this.getPageCache().put("fastFilters", "");
            }
        } else {
            this.getPageCache().put("fastFilters", "");
        }
        if (CollectionUtils.isNotEmpty(qFilters)) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            this.getPageCache().put("qFilters", "");
        }
        this.renderRightList();
    }

    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            Object fastFilterVal = fastQFilter.getValue();
            if (fastFilterVal instanceof String) {
                String valueStr = (String) fastFilterVal;
                if (StringUtils.isNotEmpty(valueStr)) {
                    String property = valueStr.substring(0, valueStr.indexOf("#"));
                    String value = valueStr.substring(valueStr.indexOf("#") + 1);
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            // The "\b" (backspace) character separates several search words. Every
                            // word against every listed property becomes its own like filter. For
                            // example, "template.name,entity.name#a\bb" gives four filters, which
                            // are ORed together later.
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, "like", string);
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, "like", value);
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, "like", value);
                            filters.add(qFilter);
                        }
                    }
                }

            } else if (fastFilterVal instanceof Collection) {
                filters.add(fastQFilter);
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 继承父类的方法
        super.filterContainerBeforeF7Select(args);
        // 获取到字段的key
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        // F7 choices for template and organization are limited to the current model. They are
        // further limited to the ids cached for this page when such a list exists. The user fields
        // are limited only by their cached id lists.
        if (StringUtils.equals("template.name", fieldName)) {
            filters.add(new QFilter("model", QCP.equals, this.getModelId()));
            String templateIdStr = this.getPageCache().get("templateIds");
            if (StringUtils.isNotEmpty(templateIdStr)) {
                List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
                QFilter qFilter = new QFilter("id", QCP.in, templateIds);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("entity.name", fieldName) || StringUtils.equals("entity.shownumber", fieldName)) {
            filters.add(new QFilter("model", QCP.equals, this.getModelId()));
            String entityStr = this.getPageCache().get("entityIds");
            if (StringUtils.isNotEmpty(entityStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
                QFilter qFilter = new QFilter("id", QCP.in, ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("submituser.name", fieldName)) {
            String submitUserIdStr = this.getPageCache().get("submitUserIds");
            if (StringUtils.isNotEmpty(submitUserIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
                QFilter qFilter = new QFilter("id", QCP.in, ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("modifier.name", fieldName)) {
            String modifierIdStr = this.getPageCache().get("modifierIds");
            if (StringUtils.isNotEmpty(modifierIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
                QFilter qFilter = new QFilter("id", QCP.in, ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }

    private void setWeaveVisible() {
        boolean exist = false;
        String templateId = this.getPageCache().get("current_rpt");
        // The weave description button is shown only when the current template has a weave
        // description record.
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", QCP.equals, IDUtils.toLong(templateId))});
        }
        this.getView().setVisible(exist, new String[]{"btn_weavedesc"});
    }

    private void updateModelLables() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // With no model selected, a tip page opens with the "closeTip" callback and the labels are
        // left unchanged.
        if (model == null) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin"), this.getView(), closeCallBack);
            return;
        }
        String modelname = model.getString("name");
        ((Label) this.getControl("modellabel")).setText(modelname);
        ((Label) this.getControl("modellabelrpt")).setText(modelname);
    }

    /**
     * Created on first use and reused afterwards.
     */
    public RptPluginCommonLogic getRptPluginCommonLogic() {
        if (rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    @Override
    public String getMutexKey() {
        // The mutex key is read from the page cache and is null if it was never stored.
        return this.getPageCache().get("mutexKey");
    }

	/**
	 * Builds the mutex key for a report and caches it under "mutexKey". Without an exclusive
	 * dimension the key is entity, template, version, data type and period, e.g. "1,2,3,4,5". With
	 * one it adds the dimension and its page member number, e.g. "1,2,3,4,5,D,M01". If the report
	 * plugin or its spread manager is absent, the key stays null before addCentralBillInfo.
	 */
	private void cacheMutexKey(ReportProcess process) {
		if (process != null) {
			String mutexKey = null;
			String exclusiveDim = TemplateUtils.queryExclusiveDim(getModelId(), process.getTemplateId());
			if (StringUtils.isEmpty(exclusiveDim)) {
				mutexKey = String.format("%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId());
			} else {
				// The page member for the exclusive dimension can only be read from a loaded
				// spread.
				if (getReportProcessPlugin() != null && getReportProcessPlugin().getSpreadManager() != null) {
					Map<String, PageViewDimMember> pageViewDims = getReportProcessPlugin().getSpreadManager().getPageViewDims();
					PageViewDimMember pageViewDimMember = pageViewDims.get(exclusiveDim);
					mutexKey = String.format("%s,%s,%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId(), exclusiveDim, pageViewDimMember.getNumber());
				}
			}
			mutexKey = addCentralBillInfo(mutexKey);
			getPageCache().put("mutexKey", mutexKey);
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Runs after the parent release and frees the lock stored under "eb_rpt_mutexkey" only
		// when this page uses mutex locking.
		if (isNeedMutexLock()) {
			getAppCacheMutexRequestService().releaseMutexLock( getPageCache().get("eb_rpt_mutexkey"), true);
		}
	}

	/**
	 * 按状态设置列表状态列的字体颜色
	 * @param e
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		List<RowDataEntity> rows = e.getRows();
		if(rows != null){
			// Row indexes start at the event's start index, so styles land on the right rows when
			// only part of the grid is bound.
			int i = e.getStartIndex();
			List<CellStyle> styleList = new ArrayList(16);
			for (RowDataEntity rowDataEntity : rows) {
				DynamicObject dataEntity = rowDataEntity.getDataEntity();
				String status = dataEntity.getString("status");
				String color;
				// Statuses are matched by their display names, including the localized rejected
				// text. Unprepared or rejected uses COLOR[0], completed uses COLOR[1] and every
				// other status uses COLOR[2].
				if (BgTaskStateEnum.UNPREPARED.getName().equals(status)
						|| ResManager.loadKDString("审核未通过", "ReportPreparationListPlugin_55", "epm-eb-formplugin", new Object[0]).equals(status)) {
					color = BgConstant.COLOR[0];
				}else if(BgTaskStateEnum.COMPLETED.getName().equals(status)){
					color = BgConstant.COLOR[1];
				}else{
					color = BgConstant.COLOR[2];
				}
				CellStyle style = new CellStyle();
				style.setFieldKey("status");
				style.setRow(i);
				style.setForeColor(color);
				styleList.add(style);
				i++;
			}
			EntryGrid entryGrid = this.getView().getControl("billlist_entity");
			entryGrid.setCellStyle(styleList);
		}

	}

	/**
	 * 根据缓存的状态，设置过滤组件默认显示值
	 * @param event
	 */
	public void filterContainerInit(FilterContainerInitEvent event) {
		// The cached status is consumed once. It is cleared after use so later filter inits show
		// no default, and the matching filter is kept serialized under "qFilters".
		String status = getPageCache().get("status");
		if(StringUtils.isNotEmpty(status)){
			List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
			for(FilterColumn commonFilterColumn : commonFilterColumns){
				String fieldName = commonFilterColumn.getFieldName();
				if("status".equals(fieldName)){
					List<QFilter> qFilters = new ArrayList<>(1);
					qFilters.add(new QFilter("status", "=",status));
					getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
					commonFilterColumn.setDefaultValue(status);
					getPageCache().put("status","");
				}
			}
		}
	}

	@Override
	public void destory() {
		if(abstractReportPlugin!=null){
			abstractReportPlugin.destory();
		}
	}

	@Override
	public String getBGRPSpecialEntity() {
		return null;
	}

	/**
	 * Handles the background import job result. A "status" key in the job data closes the view
	 * with no further handling. Otherwise a success or error notice is shown and the report is
	 * refreshed in both cases.
	 */
	private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
		Object returnData = event.getReturnData();
		if (returnData == null) {
			return;
		}
		Map<String, Object> returnMap = (Map<String, Object>) returnData;

		if (MapUtils.isNotEmpty(returnMap)) {
			Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
			if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
				Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
				if(data.containsKey("status")){
					this.getView().close();
					return;
				}
				boolean success = (Boolean) data.get("success");
				if (success) {
					// On success, "errorMessage" carries an informational text that replaces the
					// default success notice when it is not blank.
					Object infoMsg = data.get("errorMessage");
					if(Objects.nonNull(infoMsg) && StringUtils.isNotBlank(infoMsg.toString())){
						this.getView().showSuccessNotification(infoMsg.toString(),10000);
					}else{
						this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin", new Object[0]));
					}
				} else {
					String errorMessage = (String) data.get("errorMessage");
					String errorFileId = (String) data.get("errorFileId");
					if (StringUtils.isNotEmpty(errorFileId)) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
						if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
							// The temp file check is registered only when the report type is
							// cached. Task reports use "eb_executetask" and all others use
							// "bgm_rptpreparation".
							String processType = getPageCache().get("current_rpt_type");
							if(StringUtils.isNotEmpty(processType)) {
								ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),ProcessTypeEnum.TASK.getNumber().equals(processType)?"eb_executetask":"bgm_rptpreparation" , ApplicationTypeEnum.BGM.getAppnum(), 10000);
							}

							this.getView().getService(IClientViewProxy.class).addAction("download", dynamicObject.getString("url"));
							// Each download raises the file's download count by one.
							int download = dynamicObject.getInt("downloadcount") + 1;
							dynamicObject.set("downloadcount", download);
							// The stored message is capped at 2000 characters, so a 2500-character
							// message keeps its first 2000.
							dynamicObject.set("errormsg", errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
							SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
						}
					}
					this.getView().showErrorNotification(StringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin", new Object[0]) : errorMessage);
				}
				this.refreshReport();
			}
		}
	}

	private void handleImportCloseCallBack(ClosedCallBackEvent event) {
		Object backData = event.getReturnData();
		if(backData == null){
			return;
		}
		Map<String, Object> returnMap = (Map<String, Object>) backData;
		// A background import job is dispatched only when both the file URL and the custom params
		// come back. Its result returns under the callback id "importDataCloseCallBack".
		if(returnMap.containsKey("fileUrl")  && returnMap.containsKey("customParams")){
			JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, this.getView(),getModelId());
			CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
			jobFormInfo.setCloseCallBack(closeCallBack);
			JobForm.dispatch(jobFormInfo, this.getView());
		}
	}

	private void exportReportList(ClosedCallBackEvent event) {

		Object returnData = event.getReturnData();
		if(returnData != null){
			List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
			Map<String,String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,this.getView(),new CloseCallBack(this,"exportCloseCallBack"));
			if(returnTipsMap != null){
				String success = returnTipsMap.get("success");
				String failed = returnTipsMap.get("failed");
				// A success text takes precedence over a failure text, and only success opens the
				// download page.
				if(StringUtils.isNotBlank(success)){
					this.getView().showSuccessNotification(success);
					ApproveOptimization.getInstance().openDownloadPage(this.getView(),getModelId());
				}else if(StringUtils.isNotBlank(failed)){
					this.getView().showTipNotification(failed);
				}
			}

		}
	}

	private void exportReportByOrg(ClosedCallBackEvent event){
		Object returnData = event.getReturnData();
		if(returnData != null){
			Map<String,String> returnTipsMap = (Map<String,String>) returnData;
			String success = returnTipsMap.get("success");
			String failed = returnTipsMap.get("failed");
			// A success text takes precedence over a failure text, and only success opens the
			// export data page.
			if(StringUtils.isNotBlank(success)){
				this.getView().showSuccessNotification(success);
				openExportDataPage(ReportExportTypeEnum.EXPORT_BY_ORG);
			}else if(StringUtils.isNotBlank(failed)){
				this.getView().showTipNotification(failed);
			}


		}
	}

	/**
	 * Handles the export job result. An error message wins over a file id, so no download starts
	 * when both are present.
	 */
	private void handleExportCloseCallBack(Object returnData) {
		if(returnData == null){
			return;
		}
		Map<String, Object> returnMap = (Map<String, Object>) returnData;
		if (MapUtils.isNotEmpty(returnMap)) {
			Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
			if (taskInfo != null && taskInfo.size() > 0) {
				Map<String, String> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
				if (data != null && data.size() > 0) {
					String errorMessage = data.get("errorMessage");
					String exportFileId = data.get("exportFileId");

					if (StringUtils.isNotEmpty(errorMessage)) {
						this.getView().showErrorNotification(errorMessage);
					} else if (StringUtils.isNotEmpty(exportFileId)) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
						if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
							String processType = getPageCache().get("current_rpt_type");
							if(StringUtils.isNotEmpty(processType)) {
								ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),ProcessTypeEnum.TASK.getNumber().equals(processType)?"eb_executetask":"bgm_rptpreparation" , ApplicationTypeEnum.BGM.getAppnum(), 10000);
							}
							this.getView().getService(IClientViewProxy.class).addAction("download", dynamicObject.getString("url"));
							this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10", "epm-eb-formplugin", new Object[0]));
							// The download count is incremented only after the download action and
							// the notice have been issued.
							int download = dynamicObject.getInt("downloadcount") + 1;
							dynamicObject.set("downloadcount", download);
							SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
						}
					}
				}
			}
		}
	}

	private void treeNodeForExamineReport() {
		new BgExamineReportCommand("examinereport_inlist").execute(this);
	}

	private void examineCheckReportCallBack(ClosedCallBackEvent evt){
		Object returnData = evt.getReturnData();
		// Closing the check dialog without a result closes this whole view.
		if (returnData == null) {
			this.getView().close();
			return;
		}
		showExamineReportListPanel(false);
		this.refreshReportList();
	}

	/**
	 * The examine list panel and the "flexpanelap" panel are always shown opposite to each other.
	 * The cache holds "1" only while the examine list is shown.
	 */
	private void showExamineReportListPanel(boolean isShowExamineReportListPanel){
		this.getView().setVisible(isShowExamineReportListPanel,new String[]{"flexpanelexalist"});
		this.getView().setVisible(!isShowExamineReportListPanel,new String[]{"flexpanelap"});
		getPageCache().put("isShowExamineReportList",isShowExamineReportListPanel?"1":null);
	}

	private boolean isShowExamineReportList(){
		return "1".equals(getPageCache().get("isShowExamineReportList"));
	}

	@Override
	public void sendMsg(CommandParam com) {
		sendMsg(this.getView(), com);
	}

	@Override
	public void dealMsg(CommandParam com) {
		try {
			// Clears the modified flag before refreshing, so the reload is not treated as unsaved
			// edits.
			if ("refreshData".equals(com.getOperation())) { // 刷新报表
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if(abstractReportPlugin!=null) {
					abstractReportPlugin.setModified(false);
				}
				this.refreshReport();
			} else if ("switchFloating".equals(com.getOperation())) {
				// Parameter 0 is the data string and parameter 1 is the option map.
				String data = (String) com.getParam().get(0);
				Map<String, Object> param = (Map<String, Object>) com.getParam().get(1);
				ForecastHelper.switchFloating(data,param,this.getView(),this);
			} else if ("switchFloatingVersion".equals(com.getOperation())){
				VersionConstrastHelper.switchFloating(com,this.getView(),this);
			}else if("switchFloatingAdjustRecord".equals(com.getOperation())){
				AdjustRecordHelper.switchFloating(com,this.getView(),this);
			}else if ("adjustRecordChanged".equals(com.getOperation())) {
				//报表联动修改单元格数据
				int row = (Integer) com.getParam().get(0);
				int col = (Integer) com.getParam().get(1);
				Object value = com.getParam().get(2);

				Map<String, Object> valMap = new HashMap<>(16);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
				valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
				getReportProcessPlugin().getSpreadContainer().updateCellValue(Collections.singletonList(valMap));
			}else if ("showAdjustRecord".equals(com.getOperation())) {
				//更新报表显示调整记录
				getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
				Boolean isShowAll=Convert.toBool(com.getParam().get(0));
				String jsonStr = this.getView().getPageCache().get("basePageJson_" + getCurrentReportProcessId());
				Map<String,String> pageJson= JSONUtils.parse(jsonStr,HashMap.class);
				pageJson.put("isShowAll", String.valueOf(isShowAll));
				AdjustRecordHelper.showAllRecords(this,getReportProcessPlugin(), pageJson);
			}else if("adjustRecordClick".equals(com.getOperation())){
				//调整记录单击事件处理
				AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
				int row = Convert.toInt(com.getParam().get(0));
				int col = Convert.toInt(com.getParam().get(1));
				// Selects the single clicked cell without firing selection events.
				abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
			}else if("adjustRecordHasChanged".equals(com.getOperation())){
				//标记报表数据有修改
				getReportProcessPlugin().setModified(true);
			}else if("refreshVersionConstrast".equals(com.getOperation())){
				//版本对比
				new VersionConstrastHelper().versionconstast(this,getReportProcessPlugin(),true);
			} else if ("remarkVersionConstrastColor".equals(com.getOperation()) && !com.getParam().isEmpty() && com.getParam().get(0) instanceof VersionConstrastCheckDto) {
				//单元格色标
				getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows"+getReportProcessPlugin().getProcessId(),"");
				getReportProcessPlugin().updateCellColorByVersionConstrast((VersionConstrastCheckDto) com.getParam().get(0), true);
			}else if ("versionConstrastRowClick".equals(com.getOperation()) && com.getParam().size() >= 2) {
				//版本对比浮动行单击操作
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if (abstractReportPlugin != null) {
					int row = Convert.toInt(com.getParam().get(0));
					int col = Convert.toInt(com.getParam().get(1));
					abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
				}
			}else if ("clearVersionConstrast".equals(com.getOperation())) {
				//清除版本对比结果
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if (abstractReportPlugin != null) {
					abstractReportPlugin.clearVersionConstrastResult();
				}
			}else if("removeVersionMark".equals(com.getOperation())){
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if (abstractReportPlugin != null) {
					abstractReportPlugin.removeVersionMark();
				}
			}  else {
				//其余命令交由通用逻辑处理
				RptPluginCommonLogic.getInstance(this).dealMsg(com);
			}
		}finally {
			// Runs even when a branch throws, so the spread proxy is always ended whenever a
			// report plugin exists.
			if (getReportProcessPlugin()!= null) {
				//结束Spread代理
				getReportProcessPlugin().endSpreadProxy();
			}
		}
	}

    @Override
    public void examineRemark(String number, String reportId) {
        // Without a report plugin and its spread manager there is no sheet to mark, so nothing is
        // queried or changed.
        if (getReportProcessPlugin() == null || getReportProcessPlugin().getSpreadManager() == null) {
            return;
        }
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance()
                .queryCheckReportByReportProcessV1(getCurrentReportProcessId());
        // On a null or empty result the existing remark column and cell colours are left as they
        // are.
        if (examineCheckReportV1List != null && !examineCheckReportV1List.isEmpty()) {
            // A non-blank number keeps only that examine's results. The report id narrows them
            // further only inside this branch, so a report id given with a blank number is
            // ignored.
            if (StringUtils.isNotBlank(number)) {
                examineCheckReportV1List = examineCheckReportV1List.stream()
                        .filter(x -> x.getExamineNumber().equals(number)).collect(Collectors.toList());
                Long reportLongId = IDUtils.toLong(reportId);
                // An id that is null or empty after conversion skips the report filter and keeps
                // every result for the number.
                if (IDUtils.isNotEmptyLong(reportLongId)) {
                    examineCheckReportV1List = examineCheckReportV1List.stream()
                            .filter(x -> IDUtils.equals(reportLongId, Long.valueOf(x.getId()))).collect(Collectors.toList());
                }
            }
            Set<String> examineNumbers = examineCheckReportV1List.stream().map(x -> x.getExamineNumber()).collect(Collectors.toSet());
            Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());
            // The previous remark column is removed before recolouring, so marks from an earlier
            // check do not stay next to the new ones.
            getReportProcessPlugin().removeRemarkCol();
            getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
        }
    }

    @Override
    public void versionConstrastRemark(Object versionConstrastDto) {
        new VersionConstrastHelper().versionConstrastRemark(versionConstrastDto);
    }

    private String getSortInfoKey() {
        // The sort info key is kept per report process so that each open report keeps its own
        // sort.
        return "sortInfo" + getCurrentReportProcessId();
    }

    protected CommitCommandBGMReport getCommitPlugin(String key) {
        return new CommitCommandBGMReport(key);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The exit buttons are excluded from the admin-mode check so the page can always be left.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("exit", "btn_exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Model switching and the tree panel toggle are excluded from the admin-mode click check.
        AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), this.getView(), Sets.newHashSet("modelswitch", "treepanelswitchrpt"));
    }

    /*
    * 设置分割容器中面板的折叠状态
    * */
    private void setCollapsible(String containerKey, String panelKey, boolean collapsible) {
        SplitContainer splitContainerAp = (SplitContainer) this.getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    private boolean isFromAuditPage() {
        return ApproveUtils.getInstance().isFromAuditPage(this.getView());
    }

    private boolean isFromHasDealPage() {
        return ApproveUtils.getInstance().isFromHasDealPage(this.getView());
    }

    private void setParentPageItemVisible(boolean visible) {
        if (isApproveBill()) {
            IFormView parentView = this.getView().getParentView();
            parentView.setVisible(visible, new String[]{"flexpanelap"});
            Set<String> visibleKeys = new HashSet<>(16);
            Set<String> inVisibleKeys = new HashSet<>(16);
            //已办审批页面控制
            if (isFromHasDealPage()) {
                inVisibleKeys.add("btn_cancel");
                inVisibleKeys.add("btn_submit");
            }
            //审核页面控制
            if (isFromAuditPage()) {
                inVisibleKeys.add("btn_cancel");
                // The bill status is read with 0 as the first argument and the approve bill id as
                // the second, and only the REJECT status re-enables submit.
                if (ApproveBillStatus.REJECT.getNumber().equals(BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId()))) {
                    visibleKeys.add("btn_submit");
                } else {
                    inVisibleKeys.add("btn_submit");
                }
            }
            //默认需要设置的部分
            if (inVisibleKeys.size() != 0) parentView.setVisible(!visible, inVisibleKeys.toArray(new String[0]));
            if (visibleKeys.size() != 0) parentView.setVisible(visible, visibleKeys.toArray(new String[0]));
            // The parent is a separate page, so its visibility changes only reach the client when
            // sent explicitly.
            this.getView().sendFormAction(parentView);
            setCollapsible("splitcontainerap1", "splitpanelap2", visible);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "refresh":
                refreshReportList();
                break;
            case "open":
                //打开选中的报表
                openSelectRpt(args);
                break;
            case "export":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
                break;
            case "reject":
                final IFormView reject_parentView = this.getView().getParentView();
                // Bill-level reject is opened on the parent page, so it does nothing without one.
                // Report-level reject below opens on this view instead.
                if (reject_parentView == null) return;
                Map<Long, Long> reject_selectedReportProcessIdMap = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());
                ApproveOptimization.getInstance().openRejectPage(reject_parentView, new ApproveBillEditPlugin().getPluginName(),
                        ApproveOptimization.getInstance().getApproveId(this.getView()), getModelId(), reject_selectedReportProcessIdMap.keySet());
                this.getView().sendFormAction(reject_parentView);
                break;
            case "rejectonreport":
                final Map<Long, Long> rejectonreport_selectedReportProcessIdMap = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());
                ApproveOptimization.getInstance().openSingleRejectPage(this.getView(), this.getPluginName(),
                        ApproveOptimization.getInstance().getApproveId(this.getView()), getModelId(), rejectonreport_selectedReportProcessIdMap.keySet());
                break;
            default:
                break;
        }
    }

    //打开所有报表
    private void openAllRpt() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("billlist_entity");
        entryGrid.clearEntryState();
        List<Integer> selectRows = new ArrayList<>(16);
        int rowCount = getModel().getEntryRowCount("billlist_entity");
        boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
        if (fromCentralList) {
            Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
            // From the central list only rows whose process id appears as a key in the
            // process-bill map are selected. Otherwise every row is selected.
            for (int i = 0; i < rowCount; i++) {
                Long processId = ConvertUtils.toLong(getEntryValue("process", "id", i));
                // The map keys are strings, so the Long id is converted before the lookup. A null
                // id becomes "null" and does not match.
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
        } else {
            for (int i = 0; i < rowCount; i++) {
                selectRows.add(i);
            }
        }
        // The row selection is changed before the batch open runs, because the open acts on the
        // selected rows.
        entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
        openSelectRpt();
    }

    //打开中央选择的单据
    private void openSelectRpt(AfterDoOperationEventArgs args) {
        Donothing operate = (Donothing) args.getSource();
        OperateOption option = operate.getOption();
        String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM, "");
        // With an empty parameter the selection is not reset, and the rows already selected are
        // opened.
        if (StringUtils.isNotEmpty(params)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("billlist_entity");
            entryGrid.clearEntryState();
            List<Integer> selectRows = new ArrayList<>(16);
            // The JSON parameter deserialises with string keys, matching the lookup by
            // String.valueOf below.
            Map<String, List<Long>> processBillMap = (Map) SerializationUtils.fromJsonString(params, HashMap.class);
            DynamicObjectCollection entity = getModel().getEntryEntity("billlist_entity");
            for (int i = 0; i < entity.size(); i++) {
                DynamicObject row = entity.get(i);
                Long processId = row.getLong("process.id");
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
            entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
            // The raw map is kept in the page cache under PROCESS_BILL_MAP so later steps on this
            // page can read which bills were chosen.
            this.getPageCache().put(CentralOptimization.PROCESS_BILL_MAP, params);
        }
        openSelectRpt();
    }

    //打开选择的报表
    private void openSelectRpt() {
        IFormView view = this.getView();
        Tab leftTab = (Tab) view.getControl("reporttab");
        leftTab.addTabSelectListener(this);
        // A synthetic click on btn_batchopen reuses the batch-open handling instead of duplicating
        // it.
        ItemClickEvent event = new ItemClickEvent(this, "btn_batchopen", null);
        itemClick(event);
    }

    private List<Long> getAllProcessIds() {
        List<Long> processIds = new ArrayList<>(16);
        DynamicObjectCollection entity = getModel().getEntryEntity("billlist_entity");
        if (entity == null) {
            return processIds;
        }
        entity.forEach(e -> {
            Object fieldValue = e.get("process");
            // The process field may hold the referenced object or a bare id, and both end up as a
            // Long.
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject) fieldValue).getLong("id");
            }
            processIds.add(ConvertUtils.toLong(fieldValue));
        });
        return processIds;
    }

    private void invokeParentOperation(String operateKey) {
        getRptPluginCommonLogic().invokeParentOperation(operateKey);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getRptPluginCommonLogic().initStatusTabs();
        hideNoBgmdItem();
    }

    //只有填报中才显示的按钮
    @Override
    public Set<String> getOnlyBgmd() {
        Set<String> items = new HashSet<>();
        items.add("btn_exportvc");
        items.add("btn_versionconstrast");
        return items;
    }

    /**
     * 提交后刷新状态，并展示提交结果
     */
    @Override
    public void afterCommitRpt(Object returnData) {
        if (returnData != null) {
            RptSubmitResult returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            String submitType = returnDataMap.getSubmitType();

            // Only a plain "commit" refreshes the selected tab's status. Any other submit type
            // goes through the workflow status refresh.
            if (!"commit".equals(submitType)) {
                workFlowStatusChanged();
            } else {
                handleStatusChange();
            }

            // A missing operation result is treated as a full success. Otherwise the detailed
            // result is shown.
            if (operationResultStr == null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin"));
            } else {
                OperationResult operationResult = SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                this.getView().showOperationResult(operationResult);
            }
            String passiveCommitMsg = returnDataMap.getPassiveCommitMsg();
            // A passive-commit message is shown in addition to the success notice or result.
            if (StringUtils.isNotEmpty(passiveCommitMsg)) {
                this.getView().showMessage("", passiveCommitMsg, MessageTypes.Default);
            }
        }
    }

    @Override
    public boolean isNeedMutexLock() {
        // Model configuration can turn locking off regardless of report status.
        if (!needMutexLockFromConfig(getModelId())) {
            return false;
        }

        //未准备、未开始、暂存、未完整状态的报表加互斥锁
        if (!"false".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("isNeedMutexLock"))
                && MUTEX_REPORT_STATUS.contains(getPageCache().get("current_report_status"))) {
            return true;
        }

        return false;
    }

    private boolean isReadonly() {
        return "1".equals(this.getPageCache().get("isreadonly"));
    }

    private boolean isRptReadonly() {
        String rptReadOnly = this.getPageCache().get("rptreadonly");
        // An empty cache entry is worked out from the template each call and is not written back.
        // A null template means not read-only.
        if (kd.bos.util.StringUtils.isEmpty(rptReadOnly)) {
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                rptReadOnly = "0";
            } else {
                // A template that is already read-only as a whole is never reported as
                // rpt-read-only.
                boolean isRptReadOnly = !templateDynamicObj.getBoolean("isreadonly") && templateDynamicObj.getBoolean("rptreadonly");
                rptReadOnly = isRptReadOnly ? "1" : "0";
            }
        }
        return "1".equals(rptReadOnly);
    }

    private boolean isFromEntryParam(EventObject e) {
        Object entryParamObj = ((FormDataModel) e.getSource()).getContextVariable("CUSTOM_PARAM");
        if (entryParamObj instanceof JSONObject) {
            JSONObject entryParam = (JSONObject) entryParamObj;
            // All three of model, schemeAssignId and entity must be present to open from entry
            // parameters.
            return entryParam.containsKey("model") && entryParam.containsKey("schemeAssignId") && entryParam.containsKey("entity");
        }
        return false;
    }

    private void openByEntryParam(EventObject e) {
        Object entryParamObj = ((FormDataModel) e.getSource()).getContextVariable("CUSTOM_PARAM");
        if (!(entryParamObj instanceof JSONObject)) {
            return;
        }
        JSONObject entryParam = (JSONObject) entryParamObj;
        Pair<Long, Long> pair = OpenReportParamHelper.checkModelParam(entryParam);
        Long modelId = pair.getLeft();
        Long schemeAssignId = pair.getRight();
        // The model id from the parameters is cached and the model panel switch is hidden, so the
        // page stays bound to that model.
        getPageCache().put("modelid", modelId + "");
        this.getView().setVisible(false, new String[]{"treepanelswitchrpt"});
        initModel();
        refreshBySchemeAssign(schemeAssignId);

        // 组织参数校验
        long orgViewId = IDUtils.toLong(getOrgViewId());
        // The entity check uses the org view of the model just initialised, so it must run after
        // initModel and refreshBySchemeAssign.
        Member entityMem = OpenReportParamHelper.checkEntityParam(modelId, orgViewId, entryParam);
        Long periodId = getPeriodId();
        Long dataTypeId = getDataTypeId();
        Long versionId = getVersionId();
        Set<Long> filterTemplateIds = OpenReportParamHelper.checkTemplateParam(modelId, entryParam);
        Set<Long> filterEntityIds = Sets.newHashSet(entityMem.getId());

        Map<Long, Set<Map<String, Object>>> TempEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(getSchemeId());
        // A scheme with no template-entity range has nothing to show, so opening stops with an
        // error.
        if (null == TempEntityRangeMap) {
            throw new KDBizException(ResManager.loadKDString("下达方案所属的编制方案没有可展示的报表。", "ReportPreparationListPlugin_64", "epm-eb-formplugin"));
        }
        // 查询权限范围内的报表流程
        List<Long> reportProcessIds = queryReportProcessByThreadPool(0, 1000, modelId, periodId, versionId, dataTypeId, filterEntityIds, filterTemplateIds, null, TempEntityRangeMap, true);
        // No process within the entity, template and permission filters also aborts the open with
        // an error, so batchOpenReports is never given an empty list.
        if (CollectionUtils.isEmpty(reportProcessIds)) {
            throw new KDBizException(ResManager.loadKDString("没有可打开的报表，请检查模板参数与编制方案和用户数据权限是否有交集。", "ReportPreparationListPlugin_68", "epm-eb-formplugin"));
        }
        // current_taskp records the scheme id of the reports being opened.
        getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
        getRptPluginCommonLogic().batchOpenReports(reportProcessIds, orgViewId);
    }

    /**
     * 处理保存任务的回调
     */
    private void handleSaveTaskCallBack(ClosedCallBackEvent event) {
        // The task result is handled before the report-level refresh that follows.
        ViewPluginTaskHelper.callBack(event.getReturnData(), this.getView());
        saveReportCallBack();
    }

    private void saveReportCallBack() {
        // In an approve bill, saving clears the audit id of the current report. Otherwise edit
        // rights come from the process reject status.
        if (getRptPluginCommonLogic().isApproveBill()) {
            getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
        } else {
            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getCurrentReportProcessId());

            if (processRejectStatus.getCanEdit() && CommonUtils.approveAdjust(getModelId())) {
                // Save is re-enabled only when the process may be edited but not adjusted, and
                // only when the model allows approve adjustment. Attachments are re-enabled
                // whenever editing is allowed.
                if (!processRejectStatus.getCanAdjust()) {
                    this.getView().setEnable(true, new String[]{"save"});
                    this.getView().setVisible(true, new String[]{"save"});
                }
                this.getView().setEnable(true, new String[]{"btn_attachement"});

            }
        }
        ApproveUtils.getInstance().updateRejectOpinionStatus(getCurrentReportProcessId(), getApproveBillId());
        //中央调整，自动保存后，重新展示报表上的调整痕迹
        if (this.getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
            List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils
                    .deSerializeFromBase64(this.getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
            if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles); // 设置样式
            }
        }
    }

    private void handleStatusChange() {
        TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        // With no selected tab there is nothing to refresh.
        if (tabInfo != null) {
            getRptPluginCommonLogic().updateReportTabStatus();
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
            ApproveBillExistInfo existApproveBillInfo = BgTaskExecuteHelper.getExistApproveBillInfo(reportProcessId, approveBillInfo);
            getRptPluginCommonLogic().workFlowStatusChangedRpt_new(existApproveBillInfo);
            // The spread style is refreshed last, after the tab status and workflow state have
            // been updated.
            getReportProcessPlugin().refreshSpreadStyle();
        }
    }

}
