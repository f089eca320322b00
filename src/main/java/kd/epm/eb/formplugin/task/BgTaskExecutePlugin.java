package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JavaType;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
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
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approveBill.ViewFlowChartHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.business.userselect.TaskExecuteUserSelect;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.utils.lock.LimiterLockException;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.asynctask.helper.ReportJobHelper;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormDynamicReportProcess;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormFixReportProcess;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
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
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.epm.eb.formplugin.task.control.BgTaskEntryGridControl;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;
import kd.epm.eb.formplugin.task.dto.TaskReportStatusDto;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.EbBaseDataEditUtil;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * List plugin for executing budget tasks. The methods shown open export, rule-execution and
 * submit-detail pages, passing the current model, task pack and selected rows as custom
 * parameters.
 */
@SuppressWarnings("unchecked")
public class BgTaskExecutePlugin
        extends AbstractListPlugin
        implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant,
                HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
                EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport,
                IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {
    /**
     * Per-instance memo of the deserialized tree. After the first getCacheLeftRoot call, every
     * getter on this instance returns the same object, so in-place edits such as icons or open
     * flags reach every later caller and the next cacheLeftRoot write.
     */
    private TreeNode cacheLeftRoot = null;

    /**
     * Null until a report plugin is attached; openShowSettingPage treats null the same as any
     * plugin that is not a DynamicReportProcess.
     */
    protected AbstractReportPlugin abstractReportPlugin=null;
	 
    /**
     * Used only to write the timing summary of "cancelcommit".
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);
	private final static Log log1 = LogFactory.getLog(BgTaskExecutePlugin.class);

	private static final String EXPAND_ALL = "expand_all";
	private static final String SHRINK_ALL = "shrink_all";
	private static final String EXPAND_CURRENT = "expand_current";
	private static final String SHRINK_CURRENT = "shrink_current";
	private static final int MAXLEVEL = 20;
	private static final String BATCH_COMMIT = "batch_commit";

	private static final String[] BTNKEY_STATUS_REJECT={"commit","flexpanelap5"
			,BATCH_COMMIT,"submits1","addrow","drillthrough"
			,"btn_import_data","btn_export_template"};

	private static final String[] BTNKEY_STATUS_NOTREJECT={"flexpanelap5",BATCH_COMMIT,"submits1","addrow","drillthrough"
			,"btn_import_data","btn_export_template" ,"examine_check","commit","approved","cancelcommit"
			,"delattachement","submits","currency_convert"};

    /**
     * The order drives label iteration. Each key is also looked up in ReportQueryStatusEnum for
     * its count and text.
     */
    private static final String[] LAB_KEYS = {
            "lab_all",
            "lab_notprepared",
            "lab_prepared",
            "lab_submitted",
            "lab_checked",
            "lab_overdue",
            "lab_readonly",
            "lab_incomplete"};

	private TabManager taskTabManager = null;
	
    private static final String[] STATUSPANEL_CONTROL_KEYS = {"submittedpanel", "notsubmittedpanel", "allpanel",
            "overduepanel"};

    /**
     * 互斥占用的流程状态,只有此状态下才打开锁
     */
    private static final Set<String> MUTEX_REPORT_STATUS = Sets.newHashSet(
            BgTaskStateEnum.UNPREPARED.getNumber(),
            BgTaskStateEnum.UNSTARTED.getNumber(),
            BgTaskStateEnum.TEMPSAVE.getNumber(),
            BgTaskStateEnum.INCOMPLETE.getNumber()
    );
	@Override
	public void initialize() {
		super.initialize();
		this.getView().addCustomControls(new String[]{"entryentity"});
		// The report processor is rebuilt on each initialize from the report type kept in the page
		// cache.
		initReportPlugin(getPageCache().get("current_rpt_type"));
		TreeView tree = this.getControl("tasktree");
		if(tree!=null) {
			tree.addTreeNodeClickListener(new TreeNodeClickListener() {
				@Override
				public void treeNodeClick(TreeNodeEvent evt) {
					String searchClick = getPageCache().get("searchClick");
					String needCheckSelect = getPageCache().get("needCheckSelect");
					// The range check runs only when neither the search flag nor the
					// needCheckSelect flag is set in the page cache.
					boolean needNodeCheck = StringUtils.isEmpty(searchClick) && StringUtils.isEmpty(needCheckSelect);

					// needCheckSelect is cleared on every click, so it skips the check for one
					// click only.
					getPageCache().remove("needCheckSelect");
					if (needNodeCheck && !beforeNodeClickCheck((TreeView) evt.getSource(),evt.getNodeId()+"",false)) {
						evt.setCancel(true);
						return;
					}
					if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
						evt.setCancel(true);
						return;
					}
					// A click on the current node does nothing unless it came from search; a
					// search-driven click goes on and clears the searchClick flag.
					if (isClickedTheSameNode(evt) && StringUtils.isEmpty(searchClick)) {
						return;
					}
					getPageCache().remove("searchClick");
					// With unsaved changes, the target node and its parent are kept in the page
					// cache, and the switch goes ahead in treeNodeClickCallback after the user
					// confirms. A null parent is stored as an empty string.
					if (isModified() && canSaveReport()) {
						getPageCache().put("nodeId", evt.getNodeId().toString());
						getPageCache().put("parentId",
								evt.getParentNodeId() == null ? "" : evt.getParentNodeId().toString());
						showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "treeNodeClickCallback");
					} else {
						clickTreeNode(evt);
					}
				}
			});

			tree.addTreeNodeCheckListener(evt -> {
				if(!ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())){
					return;
				}
				if(evt.getChecked()){
					if (!beforeNodeClickCheck((TreeView) evt.getSource(),evt.getNodeId()+"",true)) {
						evt.setCancel(true);
						return;
					}
				}

				if(evt.getChecked()){
					getPageCache().put("current_node_id", evt.getNodeId()+"");
					TreeNode leftFocusNode = getLeftFocusNode();
					tree.focusNode(leftFocusNode);
					tree.checkNode(leftFocusNode);
				}
				// The view is refreshed after both checking and unchecking; focus is reset only on
				// a check.
				doRefresh();
			});
			tree.addTreeNodeQueryListener(this);
		}

		FilterContainer fc = this.getControl("filtercontainerap");
		if (fc != null) {
			fc.getContext();
			fc.setBillFormId("eb_taskprocess");
			fc.addFilterContainerInitListener(this);
			fc.addSearchClickListener(this::filterContainerSearchClick);
			fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
			boolean isApproveBill = this.isApproveBill();
			if (isApproveBill) {
				fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin", new Object[0])));
			}
		}
        this.getPageCache().put("thisPluginNameKey", this.getClass().getName());

		EntryGrid eg = getControl("entryentity");
		if (eg != null) {
			eg.addDataBindListener(this);
		}
	}

	private boolean beforeNodeClickCheck(TreeView source, String nodeIdStr,boolean showTips) {

		// With the org commit check status off, every node passes and the tree state is not read.
		if(!ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())){
			return true;
		}

		// The candidate node is added to the checked ids before the limits are counted, so a new
		// check that would break a limit is refused before the tree state shows it.
		List<String> checkedNodeIds = source.getTreeState().getCheckedNodeIds();
		checkedNodeIds.add(nodeIdStr);
		Set<String> selectOrgIds = new HashSet<>(16);
		Set<String> taskListIds = new HashSet<>(16);
		for (String checkedNodeId : checkedNodeIds) {
			if (StringUtils.isEmpty(checkedNodeId)) {
				continue;
			}
			String nodeType = getNodeType(checkedNodeId);
			if ("2".equals(nodeType)) {
				// Org node ids split on "_" into the task list id at index 0 and the org id at
				// index 1; duplicates collapse in the sets, so only distinct orgs and task lists
				// are counted.
				selectOrgIds.add(checkedNodeId.split("_")[1]);
				taskListIds.add(checkedNodeId.split("_")[0]);
			}
		}
		// Only type "2" (org) nodes may be checked; any other type is unchecked, and the tip is
		// shown only when showTips is true.
		String nodeType = getNodeType(nodeIdStr);
		if(!"2".equals(nodeType)){
			source.uncheckNode(nodeIdStr+"");
			source.focusNode(getLeftFocusNode());
			if(showTips){
				this.getView().showTipNotification(ResManager.loadKDString("请勾选组织节点。", "", "epm-eb-formplugin", new Object[]{}));
			}
			return false;
		}
		// More than 100 distinct orgs, counting the candidate, is refused: the node is unchecked
		// and focus returns to the left focus node.
		if (CollectionUtils.isNotEmpty(selectOrgIds)&&selectOrgIds.size()>100) {
			source.uncheckNode(nodeIdStr+"");
			source.focusNode(getLeftFocusNode());
			if(showTips){
				this.getView().showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin", new Object[]{}));
			}
			return false;
		}
		// All checked orgs must come from a single task list.
		if(taskListIds.size()>1){
			source.uncheckNode(nodeIdStr);
			source.focusNode(getLeftFocusNode());
			if(showTips){
				this.getView().showTipNotification(ResManager.loadKDString("不允许勾选不同任务包下的组织进行提交，请重新选择提交组织范围。", "", "epm-eb-formplugin", new Object[]{}));
			}
			return false;
		}
		return true;
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		String nodeId = kd.epm.eb.common.utils.StringUtils.toNoEmptyString(evt.getNodeId());
		if(kd.epm.eb.common.utils.StringUtils.isEmpty(nodeId)){
			log1.error("cacheLeftRoot-node-id-isnull");
			return;
		}
		// Lazy expansion: children are built into the cached root, which is stored again so later
		// clicks and searches see them.
		TreeNode root = getCacheLeftRoot();
		final TreeNode treeLevelNode = root.getTreeNode(nodeId);
		if (treeLevelNode == null) {
			log1.error("levelThreeNode-node-isnull: "+nodeId);
			return;
		}
		queryTreeNodeChild(root, Lists.newArrayList(treeLevelNode),true);
		cacheLeftRoot(root);
	}

	private void queryTreeNodeChild(TreeNode root, List<TreeNode> threeNodes,boolean isExpand) {
		TaskTreePanelDraw taskTreePanelDraw =
				new TaskTreePanelDraw(getModelId(), getUserRole(), getPageCache().get("filterCache"), getView());

		// The root argument is not passed on: buildTreeNode gets a new "#" root, and callers cache
		// their own root afterwards.
		root = new TreeNode(null, "#", ResManager.loadKDString("全部", "TaskTreePanelDraw_0", "epm-eb-formplugin", new Object[0]));
		taskTreePanelDraw.buildTreeNode(root, threeNodes);
		TreeView treeview = (TreeView) getControl("tasktree");
		if (treeview != null && threeNodes != null && !threeNodes.isEmpty()) {
			if (threeNodes != null) {
				threeNodes.forEach(currNode -> treeview.updateNode(currNode));
			}
			// Only the first node is expanded, and only when isExpand is true; selectNode loads
			// children without expanding.
			if (isExpand) {
				treeview.expand(threeNodes.get(0).getId());
			}
		}
	}

	@Override
	public List<TreeNode> startSearch(TreeNode node, String text, boolean isQueryNumber){
		List<TreeNode> resultList = new ArrayList<>(16);
		if (node == null || node.getChildren()==null||node.getChildren().isEmpty()) {
			return resultList;
		}
		Set<Long> taskIds = new HashSet<>(10);
		for (TreeNode child: node.getChildren()) {
			if (child.getChildren() == null) {
				continue;
			}
			for (TreeNode o: child.getChildren()) {
				if (o.getChildren() == null) {
					continue;
				}
				// Task ids come from nodes three levels below the search root, taken from the
				// second "_" segment of their ids.
				for (TreeNode t: o.getChildren()) {
					taskIds.add(IDUtils.toLong(t.getId().split("_")[1]));
				}
			}
		}
		TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(), getUserRole(), this.getPageCache().get("filterCache"), this.getView());
    	Map<Long, String> reportProcessStatusMap = Maps.newLinkedHashMap();
    	List<Map<String, Object>> rst = taskTreePanelDraw.getTaskProcessMapList(reportProcessStatusMap, this.getView(), null, null, null, false, null, taskIds, text);
    	Map<String, List<Map<String, Object>>> rptMap = new HashMap<>(16);
		if (rst != null) {
			for (Map<String, Object> row : rst) {
				// The key has the same form as a type "3" node id, e.g. orgid 10 and taskid 20
				// give "10_20_3", so seekChildren can find the rows for a node.
				String key = row.get("orgid") + "_" + row.get("taskid") + "_" + 3;
				rptMap.computeIfAbsent(key, f -> new ArrayList<>(10)).add(row);
			}
		}
		for (List<Map<String, Object>> subList : rptMap.values()) {
			// Rows within a group are ordered by tempseq; a missing or unparseable value sorts as
			// 0.
			subList.sort((f1, f2) -> Integer.compare(Convert.toInt(f1.get("tempseq"), 0), Convert.toInt(f2.get("tempseq"), 0)));
		}
		seekChildren(resultList, text, node, rptMap);
		return resultList;
	}

	@Override
	public void selectNode(TreeNode fnode, TreeView tree, TreeNode root) {
		if (fnode == null || tree == null || root == null) {
			return;
		} else {
			String type = getNodeType(fnode.getId());
			// Search results for reports are synthesized nodes, so the real node is looked up
			// again in the cached root after the parent's children are loaded.
			if ("4".equals(type)) {
				TreeNode parent = root.getTreeNode(fnode.getParentid());
				if (parent == null) {
					log1.info("parent-is-null:" + fnode.getParentid());
					return;
				}
				// An empty but non-null child list means the children are not loaded yet; a null
				// list is left alone.
				if (parent.getChildren() != null && parent.getChildren().isEmpty()) {
					this.queryTreeNodeChild(root, Lists.newArrayList(parent),false);
					cacheLeftRoot(root);
				}
				fnode = root.getTreeNode(fnode.getId());
				if (fnode == null) {
					log1.info("fnode-is-null");
					return;
				}
			}
			// A base clone is focused, not the node from the cached tree.
			tree.focusNode(TreeNodeUtils.getBaseClone(fnode));
			TreeSearchUtil.expand(fnode.getParentid(), tree, root);
		}
	}

	private void seekChildren(List<TreeNode> resultList, String text, TreeNode node, Map<String, List<Map<String, Object>>> rptMap) {
        if (node == null) {
            return;
        }
        String nodeId = node.getId();
        String type = getNodeType(nodeId);
        // Type "3" nodes are not searched below; one report node "id_template_4" with empty text
        // is made for each matching row.
        if ("3".equals(type)) {
            List<Map<String, Object>> subList = rptMap.get(nodeId);
            if(subList != null){
				for (Map<String, Object> row : subList){
					resultList.add(new TreeNode(nodeId, row.get("id") + "_" + row.get("template") + "_4", ""));
				}
            }
        } else {
            if (node.getChildren() != null) {
	            for(TreeNode child : node.getChildren()){
	            	if (TreeSearchUtil.isMatch(child, text, false)) {
	            		resultList.add(child);
	            	}
	            	seekChildren(resultList, text, child, rptMap);
	            }
            }
        }
    }
	@Override
	public void initReportPlugin(String reporttype) {
    	// Only EBFIX and DYNAMIC pick a processor, each in a budget form variant when the view is
    	// a budget form; any other type keeps the current processor, which is then set up again.
    	if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
			if (BudgetFormHelper.isBudgetForm(getView())) {
				abstractReportPlugin = new BudgetFormFixReportProcess(this);
			}else {
				abstractReportPlugin = new FixReportProcess(this);
			}
		}else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
			if (BudgetFormHelper.isBudgetForm(getView())) {
				abstractReportPlugin = new BudgetFormDynamicReportProcess(this);
			}else {
				abstractReportPlugin = new DynamicReportProcess(this);
			}
		}
    	if(abstractReportPlugin!=null) {

    		abstractReportPlugin.setView(this.getView());
			abstractReportPlugin.initialize();
    		abstractReportPlugin.setTemplateId(getTemplateId());
			abstractReportPlugin.setProcessId(getReportProcessId());
			abstractReportPlugin.setTaskProcessId(getProcessId());
			abstractReportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
			// relationGraphMemberMap is a JSON string custom parameter, deserialized into a Map.
			Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
			if(pointMap!=null){
				abstractReportPlugin.setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String) pointMap, Map.class));
			}
    	}
    }

    /**
     * 当前模型
     */
    private Long modelId = 0L;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Model, year and version are settled before the button checks below, which read the model
        // through getModelId().
        ReportSubmitRangeController.getInstance().setVisible(getView());
        boolean isApproveBill = isApproveBill();
        boolean isCentralBill = isCentralBill();
        boolean isBudgetForm = BudgetFormHelper.isBudgetForm(getView());
        boolean isTaskFlow = TaskFlowServiceHelper.isTaskFlow(this.getView());
        if (isApproveBill || isFromRelationGraph() || isBudgetForm || isTaskFlow) {
            // 这些入口统一使用bgm应用
            this.getView().getFormShowParameter().setAppId("bgm");

            //从参数获取模型id
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));

            // 获取并缓存单据当前审批流节点名称
            String curAuditNodeName = this.getCurAuditNodeName();
            if (StringUtils.isNotEmpty(curAuditNodeName)) {
                this.getPageCache().put("curAuditNodeName", curAuditNodeName);
            }

        }

        // 获取模型id
        if (IDUtils.isEmptyLong(modelId)) {
            modelId = IDUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false));
        }

        //所有有任务的模型
        Set<Long> modelIds = null;
        if (IDUtils.isNotNull(modelId)) {
            modelIds = getModelIdsByTasks(this.modelId);
        }
        if (modelIds == null || modelIds.isEmpty()) {
            // If the given model has no tasks, the lookup is repeated across all models.
            modelIds = getModelIdsByTasks(null);
        }
        if (!modelIds.isEmpty()) {
            //usersection中查找。
            if (!modelIds.contains(modelId)) {
                //查找usersection是否已经有模型记录，有且在有任务范围内的模型中，不用再去修改
                Map<Object, DynamicObject> userSelects = UserSelectServiceHelperNew.queryUserSelectByTask(this.getView());
                boolean userSelectBreak = false;
                if (userSelects != null && !userSelects.isEmpty()) {
                    for (DynamicObject value : userSelects.values()) {
                        // The first user-select record whose model has tasks wins, in the map's
                        // iteration order.
                        if (modelIds.contains(value.getLong("model.id"))) {
                            modelId = value.getLong("model.id");
                            userSelectBreak = true;
                            break;
                        }
                    }
                }
                //usersection没有或者查找的userselect模型不在有任务范围内，则默认值赋值到模型id字段中
                if (IDUtils.isEmptyLong(modelId) || !modelIds.contains(modelId)) {
                    if (!modelIds.isEmpty() && !userSelectBreak) {
                        // Falls back to the last element in the set's iteration order; with three
                        // models this is index 2.
                        modelId = modelIds.toArray(new Long[0])[modelIds.size() - 1];
                    }
                }
            }
            DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId), "id,number,name");
            this.setModelObject(modelObj);
            cacheModelId(modelId);
            // 保存模型选择器
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }

        if (isApproveBill && isFromAuditPage() && !ApproveUtils.getInstance().isExtClassExist()) {
            // The exit button is hidden only for approval bills opened from the audit page when no
            // extension class exists.
            this.setItemvisible(false, "exit");
        }
        this.getPageCache().put("isExamineVisible", "false");
        setItemvisible(false, "lockicon", "treepanelswitchpanelrpt", "unaudit", "unlock");
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), this.getModelId());

        this.queryYear();
        // Year and versions come from the page cache filled by queryYear, so that call must come
        // first. An empty cached year gives null and missing versions give an empty array.
        this.getModel().setValue("year", getOrCacheLastYearId(null));
        this.getModel().setValue("version", getOrCacheLastVersionIds(null));

        Object showtype = this.getView().getFormShowParameter().getCustomParam("isFormBegin");
        String afterCreateNewData = "afterCreateNewData";
        CacheUtils.setBoolean(getPageCache(), afterCreateNewData);
        // An explicit isFormBegin parameter overrides the tab chosen from filter schemes.
        if (showtype != null) {
            setStatus(showtype);
        } else {
            // On the plain task list, a default filter scheme for eb_taskprocess opens the
            // "allnum" tab, and no default opens "notsubmittednum". Every other entry always opens
            // "allnum".
            if (!isApproveBill && !isFromRelationGraph() && !isBudgetForm) {
                List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_taskprocess");
                QFilter defaultFilter = null;
                Optional<FilterScheme> first = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
                if (first.isPresent()) {
                    defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_taskprocess", null);
                }
                if (defaultFilter == null) {
                    statusNumberClick("notsubmittednum");
                } else {
                    statusNumberClick("allnum");
                }
            } else {
                statusNumberClick("allnum");
            }
        }


        setVisibleAndEnable();
        //设置按钮是否可见/可用
        setVisibleAndEnableByMag();
        //根据关联方案管理参数设置关联方案按钮是否可见
        setVisibleAndEnableByRelationGraph();

        // A model id of 0 means no model could be resolved.
        if (modelId == null || modelId.longValue() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]));
        }

        if (isApproveBill && "excel".equals(this.getView().getFormShowParameter().getCustomParam("sourceFrom"))) {
            this.getPageCache().put("sourceFrom", "excel");
            // "sourceFrom" is cached before the simulated click, so it is already present when the
            // examinereport_inlist item is handled.
            ItemClickEvent evt = new ItemClickEvent(this, "examinereport_inlist", "");
            itemClick(evt);
        }

        //处理可视化报表的审批流相关状态或隐藏/显示等
        if (isInProcessApproveBill()) {
            updateApproveBillStatusLabel();
        }

        boolean fromAuditPage = this.isFromAuditPage();
        if (isApproveBill || isBudgetForm) {
            IFormView parentView = this.getView().getParentView();
            // Without a parent view the method returns here, so the button settings below never
            // run and "INITED" is never written.
            if (parentView == null) {
                return;
            }
            String isShowList = parentView.getPageCache().get("isShowList");
            if (StringUtils.isNotEmpty(isShowList) && !isCentralBill()) {
                this.setCollapsible("splitcontainerap", "splitpanelap", true);
            } else {
                Boolean showReport = (Boolean) this.getView().getFormShowParameter().getCustomParam("showReport");
                // The showReport parameter is cast to Boolean and unboxed, so callers reaching
                // this branch must pass it; a missing value throws NullPointerException.
                if (!showReport) {
                    switchLeftSplitContainer(false);
                } else {
                    openRpt(true);
                }
            }

            this.getView().setVisible(!this.isCentralBill(), "btn_tolist");

            //从集中审批列表进入时，不显示返回列表和审批按钮
            if (CentralOptimization.getInstance().isFromCentralList(this.getView())) {
                getView().setVisible(false, "btn_tolist", "approve", "unaudit");
            }
        } else {
            this.getView().setVisible(false, "btn_tolist", "approve", "unaudit");
        }
        //审批意见按钮仅在审批界面显示
        this.setItemvisible(isApproveBill, "btn_approveopinion");
        //审批界面隐藏导入数据和导出模板按钮
        this.setItemvisible(!isApproveBill, "btn_import_data", "btn_export_template");

        this.setItemvisible(!isBudgetForm, "flexpanelap16", "flexpanelap62");

        //接下来处理审批按钮是否显示，审批流的按钮主要为审批、退回、退回重编
        //非审批页面进入或单据状态为退回，则不显示这些按钮

        String billStatus = BgTaskExecuteHelper.getBillStatus(0L, this.getApproveBillId()); // 标准表的单据状态
        //退回可编辑
        boolean rejectOpinion = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG007);
        //审批，退回，退回重编只能在审批页面展示
        if (!fromAuditPage || ApproveBillStatus.REJECT.getNumber().equals(billStatus)) {
            this.getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
            this.getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
        } else {
            boolean btnAppVisible = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG008);
            this.getView().setVisible(btnAppVisible, "btn_approve");

            boolean rejectOnReport = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG034);
            boolean fromHasDealPage = this.isFromHasDealPage();
            //退回、退回重编需要按钮不禁用(审批中可点)，否则隐藏
            boolean isSubmit = ("B".equals(billStatus) && (!fromHasDealPage));
            // The reject button shows when either BG034 or BG007 is on, but is enabled only by
            // BG007. With only BG034 set it appears disabled.
            this.getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
            this.getView().setEnable(isSubmit && rejectOpinion, "btn_reject");
            // The rejectonreport button also needs BG034 and is never shown for central bills.
            this.getView().setVisible(isSubmit && rejectOnReport && !isCentralBill(), "btn_rejectonreport");
            // 设置外系统引用按钮可视性
            ApproveOptimization.getInstance().setWfRefBtnVisible(this.getView().getParentView(), this.getView());
        }
        // 设置视图“长名”显示隐藏按钮可见
        ReportHelper.setLongNameNumDisVisible(modelId, this.getView());
        // Recalculation is offered only on the plain task list, never for approval or central
        // bills.
        boolean reCalcVisible = !isCentralBill && !isApproveBill && CommonUtils.btnReCalcVisible(this.getModelId());
        this.getView().setVisible(reCalcVisible, "btn_recalc");

        // Written last, so it is present only after a complete run of this method.
        this.getPageCache().put("INITED", "true");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // 审批相关
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateApproveBillStatusLabel() {
        // B shows unapprovestatus, C shows incompletestatus and E shows completestatus. Any other
        // status shows none of them, but treepanelswitchrpt is hidden regardless.
        String billStatus = getBillStatus();
        // 未审批存单、审批中、审批完成
        if ("B".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "unapprovestatus");
        } else if ("C".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "incompletestatus");
        } else if ("E".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "completestatus");
        }
        getView().setVisible(false, "treepanelswitchrpt");
    }

    /**
     * 获取年 并且构建可选年份下的版本
     */
    private void queryYear() {
        new QFBuilder("task.model", "=", this.getModelId());
        this.initUserSelectYearAndVersion(null);
    }

    /**
     * 获取并且缓存最近选择年度
     *
     * @param yearId 年度id
     * @return 最近选择年度
     */
    private Long getOrCacheLastYearId(Long yearId) {
        // A null argument reads the cached year and returns null when it is empty. A non-null
        // argument writes it and always returns 0L, not the value.
        String cacheKey = "lastYear";
        if (yearId == null) {
            Long id = IDUtils.toLong(getPageCache().get(cacheKey));
            if (IDUtils.isEmptyLong(id)) {
                id = null;
            }
            return id;
        } else {
            getPageCache().put(cacheKey, String.valueOf(yearId));
            return 0L;
        }
    }

    private Object[] getOrCacheLastVersionIds(Object[] versionIds) {
        String cacheKey = "lastVersionIds";
        // A null argument reads the Base64-serialized cache. A non-null argument writes it, and
        // the write path always returns an empty array.
        if (versionIds == null) {
            String cache = this.getPageCache().get(cacheKey);
            if (notEmpty(cache)) {
                return (Object[]) SerializationUtils.deSerializeFromBase64(cache);
            }
        } else {
            this.getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(versionIds));
        }
        return new Object[]{};
    }

    /**
     * 初始化用户选择的年和版本
     */
    private void initUserSelectYearAndVersion(QFBuilder builder) {
        //获取年 和 版本
        SqlBuilder sql = new SqlBuilder();

        // Collects year, version and task for every task of the current model; the filters below
        // narrow this to what the user may see.
        sql.append("select D.fyearid" + " fyear, D.fversionid"
                        + " fversion,B.fid ftaskid from t_eb_tasklist D inner join t_eb_task B on B.ftasklistid  = D.fid and B.fmodelid  = ? ",
                this.getModelId());
        String idStr = (String) this.getView().getFormShowParameter().getCustomParam("taskProcessIds");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idStr)) {
            // The join is added only when task process ids are passed, because the A.* conditions
            // below refer to it.
            sql.append(" inner join t_eb_taskprocess A on A.ftaskid = B.fid", new Object[0]);
        }
        if ("supervisor".equals(this.getUserRole())) {
            sql.append(" where B.fid in ("
                    + "select ftaskid from t_eb_taskprocess tet where fid in (select fid from t_eb_taskprosupervisor where fsupervisorid = ?))", UserUtils.getUserId());
        } else if (!isApproveBill() && !BudgetFormHelper.isBudgetForm(this.getView())) {
            sql.append(" where B.fid in ("
                    + "select ftaskid from t_eb_taskprocess tet where fid in (select fid from t_eb_taskproces_executors where fbasedataid = ?))", UserUtils.getUserId());
        }
        // When neither role branch above added a WHERE clause, the " and" conditions below extend
        // the ON clause of the last join, so they still narrow the rows.
        if (StringUtils.isNotEmpty(idStr)) {
            sql.append(" and A.ftemplatetype = ?", "eb_templateentity");
            List<Long> ids = IDUtils.toLongs((List<?>) SerializationUtils.fromJsonString(idStr, List.class));
            if (CollectionUtils.isNotEmpty(ids)) {
                sql.appendIn(" and A.fid", ids.toArray());
            }
        } else {
            // 过滤不可打开的任务
            sql.append(" and B.fisclosed <> ?", SubTaskStatusEnum.UNABLE.getValue());
        }


        // LinkedHashMap keeps years in row order, which the fallback below relies on when it takes
        // the first key.
        Map<Long, Set<Long>> canSelectYearToVersionMap = new LinkedHashMap<>(16);
        Set<Long> taskIdSet = new HashSet<>(16);

        Stopwatch stopwatch = Stopwatch.createStarted();

        try (DataSet ds = DB.queryDataSet("initUserSelectYearAndVersion", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    // Groups versions by year; repeated year and version pairs from several tasks
                    // collapse into one entry.
                    Set<Long> versionIds = canSelectYearToVersionMap.computeIfAbsent(next.getLong("fyear"), (k) -> new LinkedHashSet<>(16));
                    versionIds.add(next.getLong("fversion"));

                    taskIdSet.add(next.getLong("ftaskid"));
                }
            }
        }
        log.info("initUserSelectYearAndVersion time: " + stopwatch.elapsed(TimeUnit.MILLISECONDS));

        Long lastYear = 0L;
        Set<Long> lastVersionIds = new LinkedHashSet<>(16);
        TaskExecuteUserSelect userSelect = UserSelectUtils.getWholeUserSelect(getView(), TaskExecuteUserSelect.class);
        if (userSelect != null) {
            Long periodId = userSelect.getPeriodId();
            Set<Long> versionIds = userSelect.getVersionIds();

            Set<Long> mVersionIds = canSelectYearToVersionMap.get(periodId);
            // The saved year is kept only if every saved version exists under it. Saved {v1, v2}
            // against a year offering only {v1} is rejected, leaving lastYear 0 and the version
            // set empty. An empty saved set always passes.
            if (mVersionIds != null && mVersionIds.containsAll(versionIds)) {
                lastYear = periodId;
                lastVersionIds = versionIds;
            }
            if (StringUtils.isNotEmpty(userSelect.getShowType())) {
                this.getModel().setValue("showtype", userSelect.getShowType());
            }
        }

        // 单据没有对应usersection的话，使用最新的
        if (IDUtils.isEmptyLong(lastYear) && taskIdSet.size() > 0) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select tet.fmodifydate " + "" +
                    ",TL.fyearid fyear" +
                    " from t_eb_taskprocess tet  " +
                    " inner join t_eb_task B on B.fid = tet.ftaskid  " +
                    " inner join t_eb_tasklist  TL  " +
                    "  on B.ftasklistid  = TL.fid " +
                    " where ");
            sqlBuilder.appendIn(" tet. ftaskid", new ArrayList<>(taskIdSet));
            boolean needQuery = false;
            if ("supervisor".equals(this.getUserRole())) {
                needQuery = true;
                sqlBuilder.append("and  tet.fid in ( select fid from t_eb_taskprosupervisor where fsupervisorid = ? ) ;", UserUtils.getUserId());
            } else if (!isApproveBill() && !BudgetFormHelper.isBudgetForm(this.getView())) {
                needQuery = true;
                sqlBuilder.append("and  tet.fid in ( select fid from t_eb_taskproces_executors where fbasedataid = ? );", UserUtils.getUserId());
            }

            if (needQuery) {
                // The same stopwatch is reset so the second log line times only the fallback
                // query.
                stopwatch.reset().start();
                try (DataSet ds = DB.queryDataSet("initUserSelectYearAndVersionafterNoMatch", BgBaseConstant.epm, sqlBuilder)) {
                    if (!ds.isEmpty()) {
                        DataSet dataSet = ds.orderBy(new String[]{"fmodifydate desc"});
                        // Rows are sorted by fmodifydate descending, so the year of the most
                        // recently modified task process wins.
                        lastYear = dataSet.next().getLong("fyear");
                    }
                }
                log.info("initUserSelectYearAndVersionafterNoMatch time: " + stopwatch.elapsed(TimeUnit.MILLISECONDS));
            } else {
                // For approval and budget-form entries no per-user filter applies, so the first
                // year returned by the query is used. The query has no ORDER BY, so this follows
                // database row order. A non-empty taskIdSet guarantees the map has at least one
                // key.
                lastYear = canSelectYearToVersionMap.entrySet().iterator().next().getKey();
            }
        }

        // Results are written to the page cache, where afterCreateNewData reads them back.
        getOrCacheLastYearId(lastYear);
        getOrCacheLastVersionIds(lastVersionIds.toArray());
        getOrCacheCanSelectYearToVersionMap(canSelectYearToVersionMap);
    }

    private Map<Long, Set<Long>> getOrCacheCanSelectYearToVersionMap(Map<Long, Set<Long>> canSelectYearToVersionMap) {
        String cacheKey = "canSelectYearToVersionMapCache";
        // Same read/write switch as the year cache. A miss or a write returns an empty map.
        if (canSelectYearToVersionMap == null) {
            String s = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(s)) {
                return (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(s);
            }
        } else {
            getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(canSelectYearToVersionMap));
        }
        return new HashMap<>(0);
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("floatmenuap", "toolbaraprpt", "toolbaraptask1", "toolbaraptemplate");
		this.addClickListeners("expand_all", "shrink_all", "expand_current", "shrink_current","orgcommit","lab_tasktransfer", "designer_float", "designer_switchlist");
		this.addClickListeners("searchbefore", "searchnext");
		this.addClickListeners("submittednum", "notsubmittednum", "allnum", "overduenum", "modelswitch",
				"treepanelswitch", "treepanelswitchrpt", "lockicon", "unlockicon");
		this.addClickListeners("showhidedetail", "btn_pagedim_float");
		this.addClickListeners("btn_orgcommit_cancel","btn_orgcommit_ok","btn_batchcommit","orgbatchcommit");
		this.addItemClickListeners("btn_exportvc");
		this.addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
		this.addClickListeners(BgTaskConstant.getInstance().getSysCurVarKeys());
		this.addClickListeners(LAB_KEYS);

		// Not every F7 key exists on this form, so missing controls are skipped.
		for (String key : BgTaskConstant.getInstance().getF7Keys()) {
			BasedataEdit basedataEdit_eb = this.getView().getControl(key);
			if(basedataEdit_eb !=null){
				basedataEdit_eb.addBeforeF7SelectListener(this);
				basedataEdit_eb.addAfterF7SelectListener(this::afterF7Select);
			}
		}

		BasedataEdit year = this.getControl("year");
		if (year != null) {
			year.addBeforeF7SelectListener(this);
		}

		this.addF7SelectListener(this,"version");
		Search search = this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener(){

			@Override
			public void search(SearchEnterEvent event) {
				// Empty input only shows a tip; the search text is lower-cased and trimmed first.
				if(event.getText()!=null&&!"".equals(event.getText())){
					TreeSearchUtil.TreeSearchParam searchParam = new TreeSearchUtil.TreeSearchParam("tasktree","tasktree");
					searchParam.setNodeCompress(true);
					List<TreeNode> nodes = TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), BgTaskExecutePlugin.this.getView(), BgTaskExecutePlugin.this.getPageCache(), searchParam, false, BgTaskExecutePlugin.this);
					afterSearchTree(nodes);
				}else {
					BgTaskExecutePlugin.this.getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "BgTaskExecutePlugin_9", "epm-eb-formplugin", new Object[0]));
				}
			}
		});
		EntryGrid eg = this.getControl("entryentity");
		eg.addHyperClickListener(this);

		Tab reporttab = this.getControl("reporttab");
		if (reporttab != null) {
			reporttab.addTabSelectListener(this::reportTabSelected);
		}
	}

	private void afterSearchTree(List<TreeNode> nodes){
		if (CollectionUtils.isNotEmpty(nodes)) {
			TreeView control = (TreeView)this.getControl("tasktree");
			String focusStr = this.getPageCache().get("focus");
			// The match to show is indexed by the cached "focus" value, 0 if none, so it must stay
			// within the result size.
			int focus = 0;
			if (StringUtils.isNotEmpty(focusStr)) {
				focus = Integer.parseInt(focusStr);
			}

			TreeNode treeNode = nodes.get(focus);
			String parentId = treeNode.getParentid();
			String id = treeNode.getId();
			String type = this.getNodeType(id);
			// Type "4" nodes are only focused; other nodes are clicked, with "searchClick" marking
			// the click as coming from search.
			if ("4".equals(type)) {
				control.focusNode(treeNode);
			} else {
				this.getPageCache().put("searchClick", "true");
				control.treeNodeClick(parentId, id);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Supervisor and approve-bill views are read-only, so attachment deletion and batch import
		// are turned off.
		if(isSupervisorView() || isApproveBill()){
			this.getView().setEnable(false,"delattachement");
			this.getView().setVisible(false,"delattachement","btn_batch_import_data");
		} else if (isFromRelationGraph()) {
			getView().setEnable(Boolean.FALSE,"delattachement");

			getView().setVisible(Boolean.FALSE,
					"btn_batch_export_template",
					"btn_batch_import_data",
					"orgcommit",
					"orgbatchcommit",
					"btn_attachement",
					"delattachement",
					"btn_batch_import_data");
			// Coming from the relation graph, the report of row 0 is opened directly when it has a
			// task process id.
			Object processid = getModel().getValue("ls_taskprocessid",0);
			if(processid!=null){
				// 只有taskPorcessId
				cacheSubmitInfo(0);

				openReportPage(processid.toString(), 0);
			}
		}
		initStatusTabs();
		hideNoBgmdItem();
	}

	@Override
	public Set<String> getOnlyBgmd(){
		Set<String> items = new HashSet<>();
		items.add("btn_exportvc");
		items.add("btn_versionconstrast");
		return items;
	}

	private void reportTabSelected(TabSelectEvent tabSelectEvent) {
		// A programmatic re-activation of the previous tab raises this event again, so the flag
		// set in the refusal branch makes that one echo return here without reopening anything.
		if (this.getPageCache().get("isNeedTabSelect") != null) {
			this.getPageCache().remove("isNeedTabSelect");
			return;
		}
		TabManager tabManager = this.getTaskTabManager();
		LimiterLock limiter = null;
		// The limiter is only a capacity check for opening reports; the finally block releases it
		// straight away, so it is never held while the report actually loads.
		try {
			limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
		} catch (LimiterLockException e) {
			this.getView().showErrorNotification(e.getMessage());
			// When the limit is hit, the previously selected tab is focused again, so the visible
			// tab keeps matching the tab manager's selection.
			TabInfo prevSelectedTab = tabManager.getSelectedTabInfo();
			if (prevSelectedTab != null) {
				this.getPageCache().put("isNeedTabSelect", "false");
				this.getRptPluginCommonLogic().focusStatusTab(
						this.getRptPluginCommonLogic().getStatusTabControlKey(), prevSelectedTab.getTabKey());
				Tab reportTab = this.getView().getControl("reporttab");
				reportTab.activeTab(prevSelectedTab.getTabKey());
			}
			return;
		} finally {
			LimiterLock.release(limiter);
		}

		// The target tab key is kept so the switch can be finished after the unsaved report is
		// dealt with.
		if (this.isModified() && this.canSaveReport()) {
			this.getPageCache().put("pendingSwitchTabKey", tabSelectEvent.getTabKey());
		}

		this.getPageCache().put("needCheckSelect", "false");
		this.fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());

		if (this.isApproveBill() || this.isFromRelationGraph()) {
			List<String> cacheAuditList = this.getCacheAuditList();
			if (cacheAuditList != null && cacheAuditList.contains(this.getProcessIdStr())
					|| StringUtil.equals(this.getBillStatus(), "C")) {
				this.getView().setVisible(true, "save");
			}
		}
		String json = this.getPageCache().get("currentFloatId");
		// The shown designer belongs to another report when the cached float id differs from the
		// current process id, so it is shown again for the report just selected.
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(json) && !(this.getReportProcessPlugin().getProcessId().toString().equals(json))){
			//当前showform的不是切换去的报表
			showInContainerDesigner(ShowType.InContainer, Collections.singletonList(this.getCurrentReportProcessId()));
		}
		new VersionConstrastHelper().tabSelected(this, this.getReportProcessPlugin());
		AdjustRecordHelper.tabSelected(this, this.getReportProcessPlugin());

		PeriodDistributionHelper.tabSelected(this, this.getReportProcessPlugin());

	}

	private RptPluginCommonLogic rptPluginCommonLogic = null;

	public RptPluginCommonLogic getRptPluginCommonLogic() {
		// Created lazily and reused for the life of this plugin instance.
		if (this.rptPluginCommonLogic == null) {
			this.rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
		}
		return rptPluginCommonLogic;
	}

	private void fireClickTreeNodeAndFocus(String nodeid) {
		if (nodeid == null) {
			return;
		}
		TreeNode root = this.getCacheLeftRoot();
		if (root != null) {
			TreeView tree = this.getControl("tasktree");
			TreeNode currentNode = getTreeNode(root, nodeid);
			if (currentNode == null) {
				// The node may be hidden by the active status filter, so the filter is reset to
				// all, the tree is rebuilt and the root is re-read from cache before searching
				// again.
				this.getPageCache().put("filterCache", "allnum");
				this.updateStatusNumberBC("allpanel");
				this.refreshTaskTree(false, true);
				root = this.getCacheLeftRoot();
				if(root!=null){
					currentNode = getTreeNode(root, nodeid);
				}
			}
			if (currentNode != null) {
				tree.focusNode(currentNode);
				tree.treeNodeClick(root.getId(), currentNode.getId());
			}
		}
	}

	private TreeNode getTreeNode(TreeNode root, String nodeId) {
		if(root == null || kd.epm.eb.common.utils.StringUtils.isEmpty(nodeId)) {
			return null;
		}
		// The search depth is limited to 20 levels.
		TreeNode node = root.getTreeNode(nodeId, MAXLEVEL);
		if(node != null) {
			return node;
		}
		String type = getNodeType(nodeId);
		// Type "4" nodes may not be loaded yet; their id starts with the task process id before
		// the first "_", and their parent id has the form orgId_taskId_3, e.g. "12_34_3".
		if("4".equals(type)) {
			//查找loaddata
			Long taskProcessId = IDUtils.toLong(nodeId.split("_")[0]);
			DynamicObject taskprocess = BusinessDataServiceHelper.loadSingleFromCache(taskProcessId,"eb_taskprocess","id,task.id,org.id");
			if(taskprocess != null) {
				String parentid = taskprocess.getLong("org.id")+"_"+taskprocess.getLong("task.id")+"_3";
				TreeNode parentNode = root.getTreeNode(parentid, MAXLEVEL);
				if(parentNode != null) {
					// An empty (not null) child list means the children were never loaded, so all
					// of them are loaded before searching again.
					if(parentNode.getChildren() != null && parentNode.getChildren().isEmpty()) {
						//加载所有
						loadAllChildren(root, parentNode);
					}
				}
				return root.getTreeNode(nodeId, MAXLEVEL);
			}
		}
		return null;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		String key = e.getEventArgs();
		if ("closeTab".equals(name)) {
			closeTab(key);
			if (isNeedMutexLock()) {
				this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"),
						true);
			}
			this.clearAjdustCache();
		} else if ("closeTabs".equals(name)) {
			Set<String> keys = new HashSet<String>(16);
			Object keys_obj = JSONUtils.parse(key, Object.class);
			if (keys_obj instanceof List) {
				@SuppressWarnings("unchecked")
				List<Object> key_list = (List<Object>) keys_obj;
				for (Object item : key_list) {
					Object id_obj;
					// Only list entries that are maps with a non-null "id" become tab keys; if
					// none remain, nothing is closed but the adjust cache is still cleared.
					if ((item instanceof Map) && ((id_obj = ((Map<?, ?>) item).get("id")) != null)) {
						keys.add(String.valueOf(id_obj));
					}
				}
			}
			if (keys.size() > 0) {
				closeTabs(keys);
				if (isNeedMutexLock()) {
					this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"),
							true);
				}
			}
			this.clearAjdustCache();
		} else if (name.startsWith("statusTab")) {// 自定义报表页签点击事件
			// With unsaved changes, the close event is serialized into the page cache and a
			// confirm with callback "tabclose" is shown, so the close can run after the answer.
			if ("statusTabCloseClick".equals(name) && this.canSaveReport() && this.isModified()) {
				Map<String, String> map = new HashMap<String, String>(3);
				map.put("key", e.getKey());
				map.put("eventName", e.getEventName());
				map.put("eventArgs", e.getEventArgs());
				this.getPageCache().put("eventMap", ObjectSerialUtil.toByteSerialized(map));
				this.showConfirmWithCancel(
						ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
						"tabclose");
			} else {
				this.statusTabCustomEvent(e);
			}
		}
	}

	private void closeTabs(Set<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return;
		}
		TabManager tabManager = this.getTaskTabManager();
		// The open-report limit is checked only when at least one tab stays open; closing every
		// tab goes back without it.
		if (keys.size() < tabManager.getTabCount()) {
			// 未全部关闭时校验打开报表的限流
			LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
		}
		TabAp tabap = new TabAp();
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);
		// The run-examine flags are cleared before the tabs are released, because the report
		// process ids are read from tabs still held by the manager.
		List<TabInfo> tabs = tabManager.getTabs();
		if (CollectionUtils.isNotEmpty(tabs)) {
			tabs.forEach(tabInfo -> {
				if (keys.contains(tabInfo.getTabKey())) {
					CacheUtils.remove(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + tabInfo.getUserObjects().get("reportProcessId") + "");
				}
			});
		}
		// 清缓存
		List<TabInfo> removedTabs = new LinkedList<>();
		List<String> removedReportIds = new LinkedList<>();
		// Keys with no matching tab yield null and are skipped when collecting report ids.
		keys.forEach(k -> removedTabs.add(tabManager.releaseTabByKey(k)));
		for (TabInfo tabInfo : removedTabs) {
			if (tabInfo != null && tabInfo.getUserObjects() != null) {
				removedReportIds.add(tabInfo.getUserObjects().get("reportProcessId") + "");
			}
		}
		new VersionConstrastHelper().closeTab(this, new HashSet<>(removedReportIds));
		AdjustRecordHelper.closeTab(this, keys);
		PeriodDistributionHelper.closeTab(this.getView(),removedReportIds);
		BgTaskExecuteHelper.removeUserSelectF7FromCache(this.getView(), removedReportIds);
		BgTaskExecuteHelper.removeLoadedReportIdFromCache(this.getView(), removedReportIds);
		// 重画tab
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
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5", "epm-eb-formplugin",
				new Object[0]));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata("reporttab", features);
		Map<String, Object> closeMap = new HashMap<>(16);
		closeMap.put("closable", true);
		keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
		cacheTaskTabManager();

		// Closing the last tab leaves the page through clickBack.
		if (tabManager.getTabCount() == 0) {
			this.clickBack();
		} else {
			String currentTabKey = this.getPageCache().get("current_node_id");
			String currentReportId = this.getPageCache().get("current_report_id");
			getPageCache().remove("openByHyperLink_" + currentReportId);
			getPageCache().remove(currentReportId + "cellMemberInfo");
			getPageCache().remove(currentReportId + "cellMemberInfoOld");
			// If the current tab was closed, the first remaining tab is selected and its tree node
			// clicked; otherwise only the status tabs are updated.
			if (keys.contains(currentTabKey)) {
				TabInfo firstTabInfo = tabManager.getFirstTabInfo();
				if (firstTabInfo != null) {
					tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
					this.getPageCache().put("needCheckSelect", "false");
					this.fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
				}
			} else {
				this.closeStatusTabs(this.getStatusTabControlKey(), keys, currentTabKey);
			}
		}
	}

	private void closeTab(String key) {
		// Single-key wrapper; the run-examine flag is cleared for the current report id, not
		// looked up from the key.
		CacheUtils.remove(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + this.getPageCache().get("current_report_id"));
		this.closeTabs(Collections.singleton(key));
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		// Controls with these key prefixes belong to the report area and are handled by the report
		// process plugin.
		if (e.getKey().startsWith("formult`") ||
				e.getKey().startsWith("showpath-name") ||
				e.getKey().startsWith("cellf7")) {
			this.getReportProcessPlugin().onGetControl(e);
		} else if ("entryentity".equals(e.getKey())) {
			// The entry grid is replaced by a task-specific control that gets the data-bind and
			// hyperlink listeners.
			BgTaskEntryGridControl entryGrid = new BgTaskEntryGridControl(this, e);
			entryGrid.addDataBindListener(this);
			entryGrid.addHyperClickListener(this);
		}
	}

	private void setModelObject(Object modelObject) {
		this.getModel().setValue("model", ((DynamicObject) modelObject).getLong("id"));
		updateModelLables();
	}

	private void updateModelLables() {// 更新体系名称显示
		// With no model selected, only a tip is shown and the labels keep their old text.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		if (model == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTaskExecutePlugin_24", "epm-eb-formplugin",
					new Object[0]));
			return;
		}
		String modelname = model.getString("name");
		((Label) this.getControl("modellabel")).setText(modelname);
		((Label) this.getControl("modellabelrpt")).setText(modelname);
	}

    @Override
    public void clickTreeNode(TreeNodeEvent evt) {
        // Node ids end in a one-character type code: "1", "2" and "3" are list levels, and "4" is
        // a report that opens a template.
        String nodeId = (String) evt.getNodeId();
        TreeNode root = null;

        // 获取缓存左树
        root = this.getCacheLeftRoot();
        TreeNode node = null;

        if (root != null) {
            // 获取当前点击的节点
            node = this.getTreeNode(root, nodeId);
        }

        // For central bills, the id carries a "!<centralBill>" suffix, and it is removed so the
        // last character is the type again. For example, "100_2!55" becomes "100_2", which is type
        // "2" rather than "5". This only changes the local copy; the cached id keeps the suffix.
        if (isCentralBill() && node != null && node.getData() != null) {
            Map<String, Object> data = (Map<String, Object>) node.getData();

            Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));

            if (centralBill != 0L) {
                nodeId = nodeId.replace("!" + centralBill, "");
            }
        }

        // This runs even when the tree cache or the node is missing, so the export buttons always
        // follow the latest click.
        setExportBtnEnableByNodeId(nodeId);

        if (root == null || node == null)
            return;

        // This must be read before cacheNodeInfo overwrites it, because it is the node to fall
        // back to when a report cannot be opened.
        String oldNodeId = this.getPageCache().get("current_node_id");
        // 缓存当前点击的节点信息
        cacheNodeInfo(node, root);

        // 节点类型
        String type = getNodeType(nodeId);
        // The open-report limiter is checked before any panel changes. When it refuses, the
        // previous node is clicked again, or the click is just dropped if none was cached.
        if ("4".equals(type)) {
            // 判断是否超限
            boolean flag = LimiterLock.acquireAndReleas(this.getView(), "LIMIT_REPORT_OPEN_EPM_EB",
                    LimiterBizEnum.REPORT_OPEN);
            if (!flag) {
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(oldNodeId)) {
                    // 超限时，还原原点击
                    this.fireClickTreeNodeAndFocus(oldNodeId);
                }
                return;
            }
        }

        getView().setVisible(true, "flexpanelap14");

        // 根据节点类型展示数据报表
        switch (type) {
            case "1":
            case "2":
            case "3":
                // Batch commit and examine check are only enabled below the task-list level.
                if (type.equalsIgnoreCase("1")) {
                    this.getView().setEnable(Boolean.FALSE, "batch_commit", "examinecheck_inlist");
                } else {
                    this.getView().setEnable(Boolean.TRUE, "batch_commit", "examinecheck_inlist");
                }
                if ("supervisor".equals(getUserRole())) {
                    this.getView().setVisible(false, "ls_assigner");
                } else {
                    this.getView().setVisible(false, "ls_executor");
                }
                // This reads the ids that cacheNodeInfo has just stored, so it must stay after
                // that call.
                getListPanelDraw().updateControls();

                // 刷新数据
                this.initQuery();
                this.resetOtherLab("lab_all");
                //刷新实体
                this.getView().updateView("entryentity");
                if (isShowExamineReportList()) {
                    treeNodeForExamineReport();
                }
                if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
                    //禁用组织提报按钮
                    ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), false);
                }
                break;
            case "4":

                // 数据报表原点击模块显示，并打开对应表样。

                try {
                    getView().setVisible(true, "flexpanelap9", "flexpanelap10");
                    this.showFinReport(node);
                } catch (LimiterLockException ex) {
                    log.error(ex);
                    getView().setVisible(false, "flexpanelap9", "flexpanelap10");
                    this.getView().showErrorNotification(ex.getMessage());
                    if (oldNodeId != null) {
                        // 打开表样超限时，需要定位到原树节点
                        this.fireClickTreeNodeAndFocus(oldNodeId);
                    }
                    return;
                } catch (VarException e1) {
                    log.error(e1);
                    // 根据选择的组织（报表单）无权限查看，将打开的表单关闭
                    this.closeNovalidTab(e1);
                } catch (KDBizException ex) {
                    log.error(ex);
                    getView().setVisible(false, "flexpanelap9", "flexpanelap10");
                    this.getView().showErrorNotification(ex.getMessage());
                    return;
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ThrowableHelper.getMessage(ex));
                }
                this.setParentPageItemVisible(false);
                break;


            default:
                break;

        }

        // Supervisors lose the editing and commit buttons, and everyone else loses the submit
        // buttons.
        if (this.isSupervisorView())
            setItemvisible(false, "save", "commit", "batch_commit", "cancelcommit", "approved", "examine_check", "currency_convert",
                    "btn_export_template", "btn_import_data", "btn_batch_import_data", "orgcommit", "orgbatchcommit");
        else setItemvisible(false, "submits", "submits1");

        setVisibleAndEnable();
        setWeaveVisible(node);
    }

    private ListPanelDraw getListPanelDraw() {
        // The last argument is true only for task-list nodes (id ending in "1"). In org-commit
        // check mode, the checked left-tree orgs are used in place of the cached org and filter.
        String nodeId = this.getPageCache().get("current_node_id");
        if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
            return new ListPanelDraw(this.getModelId(), this.getUserRole(),
                    this.getPageCache().get("current_taskp"), this.getCheckedLeftOrgIds(),
                    this.getPageCache().get("current_task"), this.getView(), nodeId != null && nodeId.endsWith("1"));
        }
        return new ListPanelDraw(this.getModelId(), this.getUserRole(),
                this.getPageCache().get("current_taskp"), this.getPageCache().get("current_org"),
                this.getPageCache().get("current_task"), this.getPageCache().get("filterCache"), this.getView(), nodeId != null && nodeId.endsWith("1"));
    }

    /**
     * 根据节点id,设置导入等按钮是否可用
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        // A blank id hides the export and import buttons. Without this return, getNodeType would
        // fail on the empty string.
        if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
            return;
        }

        String type = getNodeType(nodeId);
        // When opened from the relation graph, the buttons are left as they are. Otherwise they
        // are shown and enabled only for type "2" nodes.
        if (!isFromRelationGraph()) {
            this.getView().setEnable("2".equals(type), "btn_export_data", "btn_batch_import_data", "btn_batch_export_template");
            this.getView().setVisible("2".equals(type), "btn_export_data", "btn_batch_import_data", "btn_batch_export_template");
        }
    }

    /**
     * 根据选择的组织（报表单）无权限查看，将打开的表单关闭
     */
    private void closeNovalidTab(VarException e) {
        String noteid = this.getPageCache().get("current_node_id");
        this.closeTab(noteid);

        TabManager tabManager = getTaskTabManager();
        // When only one tab is open, the tab is released, the manager is re-cached, and the error
        // is thrown. When several tabs are open, only a notification is shown.
        if (tabManager != null && tabManager.getTabCount() == 1) {
            // 已无打开的表单，释放该缓存
            tabManager.releaseTabByKey(noteid);
            this.cacheTaskTabManager();
            throw new KDBizException(e.getMessage());
        } else {
            // 多标签展示时，只需提示无权限
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 更新缓存节点信息
     */
    private void cacheNodeInfo(TreeNode node, TreeNode root) {
        if (node == null || root == null)
            return;

        String nodeId = node.getId();

        IPageCache pageCache = this.getPageCache();

        // The raw id, including any central-bill suffix, is cached, and later clicks compare
        // against it.
        pageCache.put("current_node_id", nodeId);

        if (isCentralBill() && node.getData() != null) {
            Map<String, Object> data = (Map<String, Object>) node.getData();

            Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));

            if (centralBill != 0L) {
                nodeId = nodeId.replace("!" + centralBill, "");
            }
        }

        String parentId = node.getParentid();
        // The parent is searched up to 10 levels deep. Type "4" needs it to be found and to have a
        // parent id of its own.
        TreeNode parentNode = root.getTreeNode(parentId, 10);

        // 节点类型
        String type = getNodeType(nodeId);

        // Each level stores its ids and clears the keys of the levels below it, so no stale report
        // or task id survives a click higher up. Id layouts are: type 1 "taskp_…"; type 2
        // "taskp_org_…"; type 3 "org_task_…" under a task-list parent; type 4 "…_rpt_…" under a
        // type 3 parent.
        switch (type) {
            case "1":
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.remove("current_task");
                pageCache.remove("current_org");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "2":
                pageCache.put("current_org", nodeId.split("_")[1]);
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.remove("current_task");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "3":
                pageCache.put("current_taskp", parentId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.put("current_org", nodeId.split("_")[0]);
                pageCache.put("current_task", nodeId.split("_")[1]);
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "4":
                String taskp = parentNode.getParentid().split("_")[0];
                String org = parentId.split("_")[0];
                String task = parentId.split("_")[1];

                String rpt = nodeId.split("_")[1];

                pageCache.put("current_taskp", taskp);
                pageCache.put("current_org", org);
                pageCache.put("current_task", task);
                pageCache.put("current_rpt", rpt);

                // A type "4" node is expected to carry data with "rp" and "pi" entries.
                Map<String, Object> dataMpa = (Map<String, Object>) node.getData();
                pageCache.put("CURRENT_RPT_TEMPLATE_TYPE", "eb_templateentity");
                pageCache.put("current_rpt_type", (String) dataMpa.get("rp"));
                pageCache.put("current_processid", IDUtils.toString(dataMpa.get("pi")));
                break;
            default:
                break;
        }
    }

    /**
     * 根据节点ID获取节点类型
     */
    private String getNodeType(String nodeId) {
        // This returns the last character, for example "7_9_3" gives "3". An empty id throws.
        return nodeId.substring(nodeId.length() - 1);
    }

    private void openUserPage(String id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(String taskid, String templateId, String orgId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("taskId", taskid);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("orgId", orgId);
        // This relies on current_taskp having been cached by an earlier tree click.
        formShowParameter.setCustomParam("tasklistId", IDUtils.toLong(getPageCache().get("current_taskp")));
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(List<QFilter> qFilters) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        // The filters are passed as a Base64-serialized string, so the opened page must
        // deserialize them the same way.
        formShowParameter.setCustomParam("Qfilters", SerializationUtils.serializeToBase64(qFilters));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开财务报表插件
     */
    public void showFinReport(TreeNode node) {
        if (node == null)
            return;
        LimiterLock limiter = null;
        try {
            // Acquired before any lookup so that every path below, early returns included, counts
            // against the report-open limit until the finally block.
            limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
            // The examine-report list mode takes its own path and skips all task and report setup
            // below.
            if (isShowExamineReportList()) {
                treeNodeForExamineReport();
                return;
            }

            Long curTaskId = IDUtils.toLong(getPageCache().get("current_task"));
            Long currentOrgViewId = getCurrentOrgViewId();

			// A single-element set with the current task id; the pre-task check runs before any
			// report or subtask id is cached.
			Set<Long> set = Sets.newHashSet(curTaskId);
			checkPreTask(set, ReportOperationEnum.EDIT, currentOrgViewId);

            // Must run before anything reads "current_report_id" or "current_report_status"; when
            // org, task list or node data is missing, or no report process matches, it still
            // returns true and leaves the previously cached id in place.
            if (!cacheCurrentReportId(node)){
                return;
            }

            //任务子表id
            if (!cacheCurrentSubTaskId(node))
                return;

            showExamineReportListPanel(false);
            getView().setVisible(true, "floatmenuap");
            setItemvisible(true, "multrptpanel", "eb_dimpanel" ,"btn_save");
            if (!isLeftTreeLocked()) {
                switchShowLeftPanel(false);
            }
            EbBaseDataEditUtil.clearBaseDataQfilterCache(getView());
            getView().updateView("multrptpanel");
            enableAllReportToolbar();

            getView().updateView("eb_dimpanel");
            setItemvisible(false, enableToolbarItemList());
            setItemvisible(false,"flexpanelap21","flexpanelap1","flexpanelap2","fieldsetpanelap");
            // Repeated after the hides at 107 and 108 so these three items end up visible whatever
            // those hide lists contain.
            setItemvisible(true, "multrptpanel", "eb_dimpanel" ,"btn_save");
            setItemvisible(false,"adjustremark");
            loadReport(node);
            // 添加右键菜单项
            RptPluginCommonLogic.getInstance(this).addContextMenuItems();
            // 审批详情的单据状态变更事件
            workFlowStatusChanged();

            // The local value shadows the field of the same name for the rest of this method.
            Long modelId =getModelId();
            //如上级单据正在审批中，父、当前节点保存按钮不可用
            if(ApproveOptimization.getInstance().isParentEntityInApprove(getView(), getTemplateId(), modelId)){
                getView().setEnable(false, "save");
            }
            //设置附件相关操作可用状态
            Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
            boolean isCanEdit = this.checkReportProcessStatus();
            // The attachment button stays enabled when the report is not editable if a template
            // attachment already exists for the current page members.
            getView().setEnable((isCanEdit||getReportProcessPlugin().getAttachementPk(modelId, reportProcessId, getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null), "btn_attachement");
            //审批意见
            Long approveBillId = getApproveBillId();
            String status = ApproveBillQuery.getInstance().getProcessStatusStr(reportProcessId,approveBillId);
            // The approval opinion button is shown only for underway, completed or incomplete
            // status.
            getView().setVisible(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)||BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                    ||BgTaskStateEnum.INCOMPLETE.getNumber().equals(status),"btn_approveopinion");
            //end 审批意见
            //只读权限 控制tab 编辑按钮
            if (isReadonly()) {
                getView().setVisible(false, "commit");
                getView().setEnable(false, "save", "btn_import_data", "currency_convert");
            }

            //中心报表只读，保存按钮置灰
            if (isRptReadonly()) {
                getView().setEnable(false, "save", "btn_import_data", "currency_convert");
            }
            //如果执行完成，根据条件设置可编辑性
            if (BgTaskExecuteHelper.isTaskNotEnable(curTaskId) && !isInProcessApproveBill()) {
                getView().setEnable(false, "save", "commit");
            }
            setItemvisible(abstractReportPlugin instanceof DynamicReportProcess , "btn_expandall");
            //获取当前节点审批状态，控制按钮的可用状态（报表状态）
            RejectStatus  processRejectStatus = approveCanEdit(reportProcessId,approveBillId);
            Boolean approveAdjust =CommonUtils.approveAdjust(modelId);
            // Bills opened from the central list skip this branch and fall through to the final
            // else.
            if(isApproveBill() && !CentralOptimization.getInstance().isFromCentralList(getView())){
                ApproveBillExistInfo approveBillExist = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(),getApproveBillInfo());
                if(ApproveBillExistInfo.EMPTY == approveBillExist ||ApproveBillExistInfo.REJECT == approveBillExist ){
                    getView().setVisible(true, "commit","save");
                }

                if(processRejectStatus.getCanEdit()){
                    // Save, import, template export and attachment delete are re-enabled only when
                    // the node can be edited and approval adjustment is on, overriding the
                    // disables above.
                    if(approveAdjust) {//权限控制
                        getView().setEnable(true, "save", "btn_import_data", "btn_export_template", "delattachement");
                    }
                }

                getView().setVisible(false,"btn_auditreview");
                //退回后，上一级提交人提交按钮显示
                if(isFromHasDealPage() && ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034)){
                    if(processRejectStatus.isRejectOnReport() && (processRejectStatus.isReportCurDeal() || processRejectStatus.isSubmitNode())){
                        getView().setVisible(true, "commit");
                        getView().setVisible(false, "cancelcommit");
                    }
                }

                boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
                if (fromWfApp){
                    getView().setVisible(false, "cancelcommit");
                }
                getView().setVisible(!fromWfApp&&processRejectStatus.isAuditor() && !processRejectStatus.isSubmitNode(), "approve");
                // For completed bills outside the workflow app, approve is shown but disabled and
                // unaudit is offered instead.
                if (!fromWfApp&&BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                    getView().setVisible(true, "approve");
                    getView().setEnable(false, "approve");
                    getView().setVisible(true,"unaudit");

                }else {
                    getView().setVisible(false,"unaudit");
                    getView().setEnable(true, "approve");
                }
            }else if(isFromRelationGraph()){
                //关联追溯打开单据相关处理
                getView().setVisible(false, "save");
                getView().setVisible(false,"btn_auditreview");
            }else{
                getView().setVisible(false,"btn_auditreview");
            }

            // 处理可编辑区域与不可编辑区域
            processMutex();

            // 选择单元格样式
            TabInfo prevSelectedTab  = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
            // When the node being opened is already the selected tab, the key cached under
            // "pervSelectKey" is used instead and removed, so it applies only once.
            String proSelectProcossKey = null;
            if(prevSelectedTab != null){
                proSelectProcossKey = prevSelectedTab.getTabKey();
                if(prevSelectedTab.getTabKey().equals(node.getId())){
                    proSelectProcossKey = getPageCache().get("pervSelectKey");
                    getPageCache().remove("pervSelectKey");
                }
            }
            getRptPluginCommonLogic().cacheLastSelectCell(proSelectProcossKey);
            getRptPluginCommonLogic().restoreCellSelect(node.getId());

            //调整原因
            if(approveAdjust){
                getView().setVisible(true, "adjustremark");
                if(isApproveBill()) {
                    if(processRejectStatus.getCanAdjust()){
                        // Any cached lock value other than the exact string "false" counts as
                        // locked; a missing value counts as unlocked.
                        if(getPageCache().get("reoportIsLock")!=null && !"false".equals(getPageCache().get("reoportIsLock"))) {//权限控制
                            getView().setEnable(false, "adjustremark","save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                        }
                        else{
                            this.setItemvisible(true,"save");
                            getView().setEnable(true, "adjustremark","save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                        }
                    }else if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
                        this.setItemvisible(true,"save");
                        getView().setEnable(true, "adjustremark","save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                    }else{
                        getView().setEnable(false, "adjustremark","save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                    }

                }else{
                    getView().setEnable(false,  "adjustremark");
                }

                // Placed after the approve-bill branch so unprepared or temp-saved reports never
                // get an enabled adjust remark, even where the branch above enabled it.
                if(BgTaskStateEnum.UNPREPARED.getNumber().equals(status)||BgTaskStateEnum.TEMPSAVE.getNumber().equals(status)){
                    //未规划/暂存 不能输入调整原因
                    getView().setEnable(false,  "adjustremark");
                }
            }

            //重算按钮控制
            boolean reCalcVisible = !isCentralBill() && !isApproveBill() && !BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))
                    && CommonUtils.btnReCalcVisible(getModelId())
                    && !BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                    && !BgTaskStateEnum.COMPLETED.getNumber().equals(status);
            getView().setVisible(reCalcVisible,"btn_recalc");

            // Checked last so a locked report disables save, commit, conversion and import
            // regardless of what the earlier steps enabled.
            boolean isLockReport = getPageCache().get("lockReportCache") != null;
            if(isLockReport){
                getView().setEnable(false, "save", "commit", "currency_convert", "btn_import_data");
            }
        } finally {
            // Runs on every exit, including the early returns at 79, 89 and 93 and any exception,
            // so the report-open limiter is always handed back; limiter stays null if acquire
            // itself throws.
            LimiterLock.release(limiter);
        }
    }

    private boolean cacheCurrentSubTaskId(TreeNode node) {
        final Object data = node.getData();
        // Node data is treated as a Map; without a "pi" entry the cached "subtaskid" is left
        // unchanged and opening continues.
        if (data != null && ((Map) data).get("pi") != null) {
            Long processId = IDUtils.toLong(((Map) data).get("pi"));
            DynamicObject object = QueryServiceHelper.queryOne("eb_taskprocess", "task",
                    new QFilter("id", "=", processId).toArray());
            // The process row no longer exists, so a tip is shown and false stops the report from
            // opening.
            if (object == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin"));
                return false;
            }
            getPageCache().put("subtaskid", object.getString("task"));
        }
        return true;
    }

    private boolean cacheCurrentReportId(TreeNode node) {
        String orgId = getPageCache().get("current_org");
        String taskListIds = getPageCache().get("current_taskp");
        Map nodeData = (Map) node.getData();

        // All three cache values and non-empty node data are required; otherwise nothing is
        // queried or cached and the caller continues with the earlier report id.
        if (StringUtils.isNotEmpty(orgId) && StringUtils.isNotEmpty(taskListIds) && (nodeData != null) && !nodeData.isEmpty()) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(taskListIds));
            DynamicObject tasklist = QueryServiceHelper.queryOne("eb_tasklist", "id, year, version, datatype",
                    qFilter.toArray());
            if (tasklist == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin"));
                return false;
            }
            Long year = tasklist.getLong("year");
            Long version = tasklist.getLong("version");
            Long datatype = tasklist.getLong("datatype");
            Long template = IDUtils.toLong(nodeData.get("ti"));

            QFilter reportProcessFilter = new QFilter("model", "=", getModelId());
            reportProcessFilter.and("entity", "=", IDUtils.toLong(orgId));
            reportProcessFilter.and("period", "=", year);
            reportProcessFilter.and("version", "=", version);
            reportProcessFilter.and("datatype", "=", datatype);
            // 限定为当前模板关联的reportprocess
            reportProcessFilter.and("template", "=", template);
            DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id,status", reportProcessFilter.toArray());
            if (report != null) {
                getPageCache().put("current_report_id", report.getString("id"));
                String status = report.getString("status");
                //暂存状态
                if(isCentralBill()){
                    ApproveBillInfo approveBillInfo = getApproveBillInfo();
                    if(approveBillInfo != null && approveBillInfo.isCentralBill() && ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus())){
                        status = BgTaskStateEnum.TEMPSAVE.getNumber();
                    }
                }
                getPageCache().put("current_report_status", status);
            }
        }

        return true;
    }

    /**
     * 是否供数视角。
     */
    private boolean isSupervisorView(){
        // True only when the show parameter "role" is exactly "supervisor".
        return "supervisor".equals(getView().getFormShowParameter().getCustomParam("role"));
    }

    /**
     * 过滤当前用户的可编辑组织。
     * @param qb
     */
    @Override
    public void filterCurrentUser(QFBuilder qb) {
        if (qb == null)
            return;
        // The supervisor view filters by supervisor only and returns, so the executor filter is
        // never added on top.
        if(isSupervisorView()) {
            qb.add("entryentity.supervisor", "=", getUserId());
            return;
        }
        // Approve bills and budget forms get no user filter at all.
        if (!isApproveBill() && !BudgetFormHelper.isBudgetForm(getView()))
            qb.add("executors.fbasedataid_id", "=", getUserId());
    }

    private void enableAllReportToolbar() {
		SpreadContainer spreadContainer = new SpreadContainer(getView(), getSpreadKey());
		spreadContainer.lockToolbarItems(new ArrayList<>(16), ToolBarItemsEnum.getValuesNoMerge());
		spreadContainer.hideContextMenuItems(new ArrayList<>(16), Arrays.asList(ContextMenuItemsEnum.values()));
    }

	/**
	 * 加载报表，区分首次和非首次情况
	 * 首次，设置默认维度成员(F7控件) 非首次，获取上次选择的维度成员
	 * @param node
	 */
	public void loadReport(TreeNode node) {

		if (node == null) {
			return;
		}

		// With no current report id in the page cache (read as 0), a page opened from the relation
		// graph falls back to the templateId show parameter.
		Long tempId = IDUtils.toLong(this.getPageCache().get("current_rpt"));
		if(tempId == 0 && this.isFromRelationGraph()){
			tempId =IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
		}
		Pair<ITemplateModel ,String > pair= TemplateModelHelper.getTemplateModel(String.valueOf(tempId));
		ITemplateModel templateModel = pair.getLeft();
		String templateDate = pair.getRight();

		BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();

		Long busModelId = templateBaseInfo.getBizModel();
		getPageCache().put("varbaseforeb", templateBaseInfo.getVarBase());

		// Type 1 templates need both a row and a column partition. A missing partition setting or
		// an empty list on either side stops the open.
		if(templateBaseInfo.getTemplatetype()==1 &&
				(templateModel.getPartitionSetting() ==null || templateModel.getPartitionSetting().getColPartition().size() ==0
						||  templateModel.getPartitionSetting().getRowPartition().size() ==0)){
			throw new KDBizException(ResManager.loadKDString("\u62a5\u8868\u65e0\u6cd5\u6253\u5f00\uff0c\u6a21\u677f\u672a\u8bbe\u7f6e\u884c\u6216\u5217\u5206\u533a\u3002",
					"BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
		}

		// The report process must resolve as a TASK process in the template's model. An empty
		// result stops the open.
		Set<Long> set = ReportProcessQuoteService.getInstance().filterReportProcessByProcessType(
				Collections.singleton(this.getReportProcessId()), ProcessTypeEnum.TASK, templateBaseInfo.getModelID());
		if(CollectionUtils.isEmpty(set)){
			throw new KDBizException(ResManager.loadKDString("\u62a5\u8868\u5b9e\u4f8b\u6765\u6e90\u672a\u627e\u5230\uff0c\u65e0\u6cd5\u6253\u5f00\u62a5\u8868\u3002",
					"BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
		}

		Long processId = this.getReportProcessId();
		getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));

		// 如果模板设置了只读、或是从超链接进入的 则都是只读模式
		if ("1".equals(templateBaseInfo.getIsReadOnly()) || this.isFromHyperLink(processId)) {
			getPageCache().put("isreadonly", "1");
		}else {
			getPageCache().put("isreadonly", "0");
		}

		getPageCache().put("TemplateModel", templateDate);

		String taskListIds = this.getPageCache().get("current_taskp");
		DynamicObject tasklist = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(taskListIds), "eb_tasklist", "year, version, datatype");
		Long year = tasklist.getLong("year.id");
		this.getPageCache().put("CURRENT_PERIOD", String.valueOf(year));

		// isFirstOpen 首次加载该报表 则为 true
		boolean isFirstOpen = !BgTaskExecuteHelper.getLoadedReportIdsFromCache(this.getView()).contains(processId + "");
		// The id is recorded before cleanup, so later loads of the same process in this view take
		// the non-first path and keep the user's last selections.
		if (isFirstOpen)
		{
			BgTaskExecuteHelper.addLoadedReportIdToCache(this.getView(), processId + "");

			this.cleanVirtualReportProcess();// 首次加载清理VirtualReportProcess
		}

		Map<String, Long> defaultDimMember = getDefaultFromCustomParam();

		// Defaults passed in the custom param take precedence. Only when they are absent is the
		// cached F7 selection used, and the model's last-selected-member setting applies only on
		// first open.
		if (defaultDimMember == null)
		{
			defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(this.getView(), true,isFirstOpen && CommonUtils.lastSelectPageMem(this.getModelId()));
		}
		Long hasPermOrg = getHasPermOrg(busModelId, isFirstOpen);

		// In an approve bill or a budget form, the Entity default is replaced even when no
		// permitted org was found. Elsewhere it is replaced only when one was.
		if (isApproveBill() || BudgetFormHelper.isBudgetForm(getView()) || IDUtils.isNotNull(hasPermOrg))
		{
			defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), hasPermOrg);
		}

		boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(this.getView());
		boolean inProcessApproveBill = this.isInProcessApproveBill();
		// The read record is saved only inside an in-process approve bill and not when opened from
		// the central list.
		if (!fromCentralList && inProcessApproveBill)
		{
			ApproveUtils.getInstance().saveCurApproveBillReadRecord(ApproveBillHelper.getAppBillIdFromPage(this.getView()), this.getReportProcessId());
		}
		// The false case stores null, not "false", so readers should test for "true".
		this.getPageCache().put("inProcessApproveBill", inProcessApproveBill ? "true" : null);

		Map<Long, Set<Long>> lockedOrgIds = TaskFlowServiceHelper.getLockedOrgIds(Collections.singleton(processId));

		// The report counts as locked when any org is locked for this process.
		boolean isLockReport = !lockedOrgIds.isEmpty();// 判断当前报表是否为已锁定

		getPageCache().put("lockReportCache", isLockReport ? "true" : null);
		
		List<TabInfo> tabInfos = this.getTabInfos(Lists.newArrayList(node));
		this.handleTab(tabInfos);
		this.activeSelectedTab();

		this.statusTabReLoad();

		// 缺少数据类型、版本或期间时，从任务列表取默认值
		long periodId = 0L;
		// The task list is read only when data type, version or budget period is missing. Values
		// already present are never overwritten.
		if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())
				|| !defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())
				|| !defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber()))
		{
			DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(this.getPageCache().get("current_taskp")),
					"eb_tasklist", "datatype.id, datatype.number, version.id, version.number,year.id,year.number");
			periodId=taskP.getLong("year.id");

			if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber()))
				defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
			if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber()))
				defaultDimMember.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
			if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber()))
				defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);
		}

		//-----------关联关系图  关联过来的 则 定位结点成员
		if(isFromRelationGraph()) {
			Object pointMap=this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
			if(pointMap != null) {
				List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
				Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
				Set<String> pageDimember = pagemembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
				IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());

				Map<String,String> memberMap=SerializationUtils.fromJsonString((String)pointMap, Map.class);
				for( Map.Entry<String, String> entry :memberMap.entrySet()){
					if(pageDimember.contains(entry.getKey())){
						Member member = orCreate.getMember(entry.getKey(), dimemsionViews.get(entry.getKey()), entry.getValue());
						if(member!=null){
							defaultDimMember.put(entry.getKey(), member.getId());
						}
					}
				}
			}
		}

		//----------------------------------------------------------
		String orgNumber = "";
		String orgLongNumber = "";
		String orgViewId = "";
		// Node data may carry "ovi" (org view id), "on" (org number) and "orgLongNumber". Without
		// the long number it is looked up from the Entity member in that view. An unresolved long
		// number is only logged.
		if (node.getData() != null)
		{
			Map<String, Object> dataMap = (Map<String, Object>) node.getData();
			if (dataMap.containsKey("ovi"))
			{
				orgViewId = IDUtils.toString(dataMap.get("ovi"));
			}

			if (dataMap.containsKey("on"))
			{
				orgNumber = (String) dataMap.get("on");
			}
			if (dataMap.containsKey("orgLongNumber")){
				orgLongNumber = (String) dataMap.get("orgLongNumber");
			}else{
			    if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(orgNumber)){
                    IModelCacheHelper modelCache = this.getReportProcessPlugin().getModelCacheHelper();
                    Member orgMember = modelCache.getMember("Entity", IDUtils.toLong(orgViewId),orgNumber);
                    if ( orgMember!= null) {
                        orgLongNumber = orgMember.getLongNumber();
                    }
                }
			}

			if(kd.epm.eb.common.utils.StringUtils.isEmpty(orgLongNumber)){
				log.info( String.format("orgViewId=%s;orgNumber=%s",orgViewId,orgNumber) );
			}
		}

		// 系统内置固定过滤
		Map<String, QFilter> extraFilters = new HashMap<>(16);
		// 公司
		extraFilters.put(SysDimensionEnum.Entity.getNumber(), this.setEntityFilter());
		// 科目
		extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));

		// The report plugin is created on the first load. Later loads reuse it and only retarget
		// the process and template ids.
		if (abstractReportPlugin == null) {
			this.initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
		} else {
			abstractReportPlugin.setProcessId(processId);// 表格Id
			abstractReportPlugin.setTemplateId(templateBaseInfo.getId());
		}

		this.getReportProcessPlugin().setTaskProcessId(this.getProcessId());
		
		//-----------关联关系图传入的定位结点成员
		Object pointMap=this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
		if(pointMap != null) {
			// The raw relation-graph map of member numbers is passed on as well, separate from the
			// resolved ids in the defaults.
			this.getReportProcessPlugin().setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String)pointMap, Map.class));
		}

		this.getReportProcessPlugin().setExtraQfilter(extraFilters);
		this.getReportProcessPlugin().setDefaultDimMember(defaultDimMember);
		// Defaults are cached per process, under "defaultMember" plus the process id.
		this.getPageCache().put("defaultMember" + processId, ObjectSerialUtil.toByteSerialized(defaultDimMember));

		// 当前选中树节点的entity_number
		this.getReportProcessPlugin().setCurrentEntityNumber(orgNumber);
		this.getReportProcessPlugin().setCurrentEntityLongNumber(orgLongNumber);
		this.getReportProcessPlugin().setCurrentEntityViewId(orgViewId);

		// Cleared before the filter lookup below, which reads the template model back from the
		// report plugin.
		this.getReportProcessPlugin().setTemplateModel(null);

		// 取上次保存的过滤器
		String filterMemberStr = this.getPageCache().get(processId + "filterMemberCache");
		Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr, getIModelCacheHelper(), orgNumber,
				this.getReportProcessPlugin().getTemplateModel(), getPageCache(), processId, IDUtils.toLong(orgViewId));

		// 设置报表联查带来的 过滤器内容
		String cellMemberInfoStr = this.getPageCache().get(processId + "cellMemberInfo");

		Map<String, String> filterContextMap = new HashMap<>(16);
		if (StringUtils.isNotEmpty(cellMemberInfoStr))
		{
			Map<String, String> cellMember = SerializationUtils.fromJsonString(cellMemberInfoStr, Map.class);

			String oldCellMemberInfo = this.getPageCache().get(processId + "cellMemberInfoOld");

			// The filters are rebuilt only when the linked cell info differs from the value stored
			// under the "cellMemberInfoOld" key. The cell members are passed to the report plugin
			// either way.
			boolean isNewCell = !cellMemberInfoStr.equals(oldCellMemberInfo);

			this.getReportProcessPlugin().setCellMember(cellMember);

			if (CollectionUtils.isNotEmpty(templateModel.getFilterDims()) && isNewCell)
			{
				boolean modelManager = ModelServiceHelper.isModelManager(modelId);
				IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
				// 根据设置的过滤维度和单元格成员，设置过滤值
				for (String filterDim : templateModel.getFilterDims())
				{
					Long viewId = 0L;

					int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();
					IEbSpreadManager spreadManager = null;
					// Template type 1 gets a dynamic spread manager on a one-sheet book. Every
					// other type gets a fixed manager. A manager is built for each filter
					// dimension.
					if (templatetype ==1) {
					   	// periodId is still 0 here when all three defaults came from the custom
					   	// param or the F7 cache, because the task list was not read above.
					   	spreadManager = EbSpreadManagerHelper.getSpreadManager(templateModel,busModelId,periodId);//获取电子表格维度相关信息
						spreadManager.setProcessId(this.getProcessId());
						spreadManager.setVarFlagStr("1");
						spreadManager.setProcessType(this.getReportProcessPlugin().getProcessType());
						spreadManager.initModelObj(templateModel);
						IEBook ieBook = new EBook(new String[] { "Sheet1" });
						spreadManager.setEbook(ieBook);
						spreadManager.buildReportManager(templateModel);
					}
					else{
						spreadManager = new FixSpreadManager();
						spreadManager.setProcessId(this.getProcessId());
						spreadManager.setVarFlagStr("1");
						spreadManager.setProcessType(this.getReportProcessPlugin().getProcessType());
						spreadManager.initModelObj(templateModel);
						spreadManager.buildReportManager(templateModel);
					}

					if(spreadManager!=null && spreadManager.getDimemsionViews()!=null){
						viewId = spreadManager.getDimemsionViews().get(filterDim);
					}

					if (SysDimensionEnum.Entity.getNumber().equals(filterDim)){
						// Entity always uses the org view from the tree node, overriding the view
						// the spread manager reported.
						viewId =IDUtils.toLong(orgViewId) ;
					}

					Set<Long> filterId = ReportDimFilterUtils.getFilterId(viewId, filterDim, defaultDimMember, templateModel, spreadManager,
							this.getReportProcessPlugin().getTaskProcessId(), this.getReportProcessPlugin().getProcessType());
					// 展现维度视图
					Set<Long> viewIds = new HashSet<>(16);
					// 维度_sub维度，区分视图
					Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
					// A view key matches when it equals the filter dimension or starts with the
					// dimension plus "_". For "Account" this takes "Account" and "Account_1" but
					// not "AccountX", so every sub-view of the dimension is searched.
					for (Map.Entry<String, Long> stringLongEntry : dimemsionViews.entrySet()) {
						// 找出对应维度的所有维度_sub维度和单维度
						if (stringLongEntry.getKey().equals(filterDim) || stringLongEntry.getKey().startsWith(filterDim+"_")) {
							viewIds.add(stringLongEntry.getValue());
						}
					}
					Member member = null;
					if (CollectionUtils.isNotEmpty(viewIds)) {
						// 展现维度筛选器根据视图筛选成员
						for (Long id : viewIds) {
							// The first view that resolves the cell's member number wins. viewIds
							// is a HashSet, so which view is tried first is not fixed.
							if (null != (member =  orCreate.getMember(filterDim, id, cellMember.get(filterDim)))) {
								break;
							}
						}
					} else {
						member = orCreate.getMember(filterDim, null, cellMember.get(filterDim));
					}
					// 如果不包含，则不能设置为选择范围
					 if (null != member && !CollectionUtils.isEmpty(filterId) && filterId.contains(member.getId())) {
						// Model managers and dimensions that need no data permission skip this
						// check. Otherwise read permission in any one of the views is enough. No
						// readable member number removes the filter for this dimension.
						if(!modelManager && DimMembPermUtil.needCheckDataPerm(filterDim,this.getModelId())){
							Set<String> permMembs = new HashSet<>(16);
							// 任一视图拥有该成员权限即可
							if (CollectionUtils.isNotEmpty(viewIds)) {
								for (Long id : viewIds) {
									Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, this.getModelId(),
											busModelId, id, DimMembPermType.READ, true);
									if(CollectionUtils.isNotEmpty(permMembNumbers)){
										permMembs.addAll(permMembNumbers);
									}
								}
							} else {
								Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, this.getModelId(),
										busModelId, viewId, DimMembPermType.READ, true);
								if(CollectionUtils.isNotEmpty(permMembNumbers)){
									permMembs.addAll(permMembNumbers);
								}
							}
							if (CollectionUtils.isEmpty(permMembs) || !permMembs.contains(cellMember.get(filterDim))){
								// 权限没有 也不要生成筛选器
								filterMember.remove(filterDim);
								continue;
							}
						}
						//如果是公司，则清空默认过滤公司，并使用公司视图id
						if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
							// For Entity, the "$default" filter entry is removed so only the
							// cell's company applies. The view id comes from the selected tree
							// node's org view.
							filterMember.remove(filterDim + "$default");
							viewId = IDUtils.toLong(orgViewId);
						}
						MemberCondition memberCondition = new MemberCondition(member.getNumber(), member.getName(), "", RangeEnum.ALL.getIndex() + "");
						memberCondition.setId(member.getId() + "");// 不能为空值
						memberCondition.setProp(Boolean.FALSE);
						memberCondition.setViewId(viewId + "");
						List<MemberCondition> tempList = new ArrayList<>(16);
						tempList.add(memberCondition);
						filterMember.put(filterDim, tempList);
						// Display text is the member name plus the range name. It is written into
						// the matching tree filter field after data loads.
						filterContextMap.put(filterDim, member.getName() + RangeEnum.ALL.getName());
					} else {
						 filterMember.remove(filterDim);
					}

				}
			}
		}
		// The report plugin takes a list of filter maps. Here it always holds exactly one.
		this.getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(filterMember));

		// 初始化加载数据
		this.getReportProcessPlugin().afterCreateNewData(null);

		this.getReportProcessPlugin().handleFilterHidden(this.getReportProcessPlugin().getFilterWithFilterAndCentralized());

		//根据默认维度设置树过滤器显示值
		if(filterContextMap.size()>0)
		{
			String filterToDimMapStr = this.getPageCache().get("filterToDimCache");
			Map<String,String> filterToDimMap = StringUtils.isNotEmpty(filterToDimMapStr) ?
					(Map<String,String>)ObjectSerialUtil.deSerializedBytes(filterToDimMapStr) : new HashMap<String, String>(16);
			for (Map.Entry<String, String> entry :filterContextMap.entrySet()){
				// filterToDimCache maps a filter field key to its dimension, so the field is found
				// by value. Only the first match is set, and dimensions with no field are skipped.
				Optional<Map.Entry<String, String>> first = filterToDimMap.entrySet().stream().filter(x->x.getValue().equals(entry.getKey())).findFirst();
				if(first.isPresent()){
					this.getReportProcessPlugin().getView().getModel().setValue(first.get().getKey(), entry.getValue());
				}
			}
		}

		ReportOrTaskPojo reportOrTaskPojo =new ReportOrTaskPojo();
		reportOrTaskPojo.setModelIdLong(this.getModelId());
		reportOrTaskPojo.setBusinessModelIdLong(templateBaseInfo.getBizModel());
		reportOrTaskPojo.setReportProcessIdLong(processId);
		reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
		reportOrTaskPojo.setBudgetPeriodIdLong(getPeriodId());
		reportOrTaskPojo.setEnableMatchReportBoolean(true);
		reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
		reportOrTaskPojo.setTaskListIdLong(ObjUtils.getLong(taskListIds));
		CacheUtils.put(this.getPageCache(), reportOrTaskPojo);

		new VersionConstrastHelper().tabSelected(this,this.getReportProcessPlugin());// 版本对比
		AdjustRecordHelper.tabSelected(this,this.getReportProcessPlugin());// 调整记录
		// 日期分配轨迹
        PeriodDistributionHelper.tabSelected(this,this.getReportProcessPlugin());
	}

	/**
	 * 检查是否有当前维度组织的权限，如果没有，则跳到有权限的第一个下级组织
	 */
	private Long getHasPermOrg(Long busModelId, boolean isFirstOpen) {
		Long orgid = IDUtils.toLong(BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber(),isFirstOpen));
		QFilter orgFilter = new QFilter("id","=", orgid);
		orgFilter.and("model","=", getModelId());
		DynamicObject org1 = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, number, longnumber", orgFilter.toArray());
		if(org1!=null && BgTaskExecuteHelper.isNopermOrg(getModelId(), busModelId, org1.getString("number"), getCurrentOrgViewId())){
			orgid = null;
			// Matches every descendant of org1 (long numbers that start with its long number
			// followed by "!"), not only direct children; the first match in the returned order
			// wins.
			QFilter qFilter = new QFilter("longnumber", "like", org1.getString("longnumber")+"!%");
			qFilter.and("model", "=", getModelId());
			DynamicObjectCollection orgs = QueryServiceHelper.query("epm_entitymembertree", "id,number,longnumber", qFilter.toArray());
			if( CollectionUtils.isEmpty(orgs)) {
				return null;
			}
			Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
			Long processId = getProcessId();
			Set<Long> tmplOrgs = TemplateModelHelper.parseOrgIdRange(getModelId(), templateId, processId, ProcessTypeEnum.TASK);

			boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), getModelId());
			Set<String> noPermOrgs =null;
			// Users with root permission on the model skip the lookup, so noPermOrgs stays null
			// and every descendant counts as permitted.
			if (!isHasRootPerm) {
				MemberPermCacheServiceHelper helper = MemberPermCacheServiceHelper.build(null, getModelId(), busModelId, new String[]{SysDimensionEnum.Entity.getNumber()});
				noPermOrgs = helper.getNopermMems(SysDimensionEnum.Entity.getNumber(), getCurrentOrgViewId());
			}

			for(DynamicObject d : orgs ){
				if(noPermOrgs!=null && noPermOrgs.contains(d.getString("number"))){
					continue;
				}else{
					// An empty template org range means no restriction, so the first permitted
					// descendant is returned at once.
					if( CollectionUtils.isEmpty(tmplOrgs)){
						orgid = d.getLong("id");
						return orgid;
					}
					if(tmplOrgs.contains(d.getLong("id"))){
						orgid = d.getLong("id");
						return orgid;
					}
				}
			}
		}
		// Returns the cached org unchanged when it is not found or is permitted; returns null when
		// no permitted descendant fits the template range.
		return orgid;
	}

	/**
	 * 根据抓手树节点构造TabInfo
	 */
	private List<TabInfo> getTabInfos(List<TreeNode> nodes) {
		List<TabInfo> tabInfos = new ArrayList<>(16);
		//预处理集中审批的抓取树
		Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(this.getView());
		Map<Long, String> centralBillEntityMap = new HashMap<>(16);
		// Bill ids from all processes are gathered first so the entity names are fetched in one
		// call rather than once per node.
		if (processBillMap.size() != 0) {
			Set<Long> centralBills = new HashSet<>(16);
			processBillMap.values().forEach(centralBills::addAll);
			//一次性获取所有集中审批单Id和实体对应关系
			centralBillEntityMap.putAll(CentralOptimization.getInstance().getCentralBillEntityMap(centralBills, getModelId()));
		}
		//逐个抓取树节点构造tab
		for (TreeNode node : nodes) {
			if (node.getData() != null) {
				Map<String, Object> data = (Map<String, Object>) node.getData();
				String processStatus = (String) data.get("reportProcessStatus");
				String reportProcessId = data.get("reportProcessId") == null ? null:String.valueOf(data.get("reportProcessId"));
				//节点上没有这两个字段时，取缓存中当前报表的状态和id
				if(StringUtils.isEmpty(processStatus) || StringUtils.isEmpty(reportProcessId)){
					processStatus = getPageCache().get("current_report_status");
					reportProcessId = getPageCache().get("current_report_id");
				}
				String tabKey = node.getId();
				// Read-only views prefix the node text with the report analysis label.
				String tabName = isReadonly() ? ResManager.loadResFormat("报表分析:%1", "RptPluginCommonLogic_1", "epm-eb-formplugin", node.getText()) : node.getText();
				Long processId = ConvertUtils.toLong(reportProcessId);
				// The bill map is keyed by the process id as a string, so the id is turned back
				// into text for the lookup.
				List<Long> centralBills = processBillMap.get(String.valueOf(processId));
				Map<String, Object> userObjects = new HashMap<>(16);
				//如果抓取树中带有集中审批单信息,tab签的名称拼接集中审批单对象
				if (centralBills != null) {
					Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
					// With no entity name the tab keeps its plain name, but the bill id and an
					// empty entity name are still stored in the user objects.
					String entityName = centralBillEntityMap.getOrDefault(centralBill, "");
					if (StringUtils.isNotEmpty(entityName)) {
						tabName = String.format("%s 【%s】", tabName, entityName);
					}
					userObjects.put(CentralOptimization.CENTRAL_BILL, centralBill);
					userObjects.put("centralEntity", entityName);
				}
				TabInfo tabInfo = new TabInfo(tabKey, tabName);

				//把默认组织缓存上
				userObjects.put("orgNumber", data.get("on"));
				userObjects.put("reportProcessStatus", processStatus);
				userObjects.put("reportProcessId", reportProcessId);
				tabInfo.setUserObjects(userObjects);

				tabInfos.add(tabInfo);
			}
		}
		return tabInfos;
	}

	/**
	 * 根据新的TABLIST 构造TABAP，并记录切换前选中的TAB
	 */
	private void handleTab(List<TabInfo> tabInfos) {

		TabAp tabap = new TabAp();
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);

		TabManager tabManager = getTaskTabManager();
		TabInfo oldSelectedTabInfo = tabManager.getSelectedTabInfo();

		// Existing tabs keep their place and only get a new name and user objects. Each incoming
		// tab is selected in turn, so the last one in the list ends up selected.
		tabInfos.forEach( e->{
			TabInfo tabInfo = tabManager.searchTab(e.getTabKey());
			if (tabInfo == null) {
				tabManager.addTabInfo(e);
			} else {
				tabInfo.setUserObjects(e.getUserObjects());
				tabInfo.setTabName(e.getTabName());
			}
			tabManager.setSelectTabInfo(e.getTabKey());
		});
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

		TabInfo selectedTabInfo = tabManager.getSelectedTabInfo();
		// The previous key is kept only when the selection really changed; otherwise it is removed
		// so an old key does not linger.
		if (oldSelectedTabInfo != null && selectedTabInfo != null
				&& !StringUtil.equals(selectedTabInfo.getTabKey(), oldSelectedTabInfo.getTabKey())) {
			/**
			 * 两个选择的值不一样 就 记录, 如果一样 就 删除
			 */
			getPageCache().put("pervSelectKey", oldSelectedTabInfo.getTabKey());
		} else {
			getPageCache().remove("pervSelectKey");
		}

		Map<String, Object> features = tabap.createControl();
		Map<String, Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata("reporttab", features);

		Map<String, Object> closeMap = new HashMap<>(16);
		closeMap.put("closable", true);
		// Each page is made closable only after the tab control metadata holding those pages has
		// been sent.
		keys.forEach( key-> this.getView().updateControlMetadata(key, closeMap));
		// The manager is cached after all changes so the next request sees the new tab list and
		// selection.
		cacheTaskTabManager();
	}

	private void setItemvisible(boolean isVisible, String... items) {
		getView().setVisible(isVisible, items);
	}

	private String[] enableToolbarItemList() {
		return new String[]{"btn_save", "btn_commit", "btn_calculate"};
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		if ("year".equals(name)) {
			Long modelId = getModelId();
			// A model id of 0 means no model is chosen; both the year and version pickers need
			// one.
			if (modelId.longValue() == 0) {
				throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin"));
			}
			Map<Long,Set<Long>> cacheCanSelectYearToVersionMap = getOrCacheCanSelectYearToVersionMap(null);
			MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()), ListSelectedRow.class.getName());
			// The year picker offers only years that appear as keys in the cached year-to-version
			// map.
			f7Param.addCustomFilter(new QFilter("id","in",cacheCanSelectYearToVersionMap.keySet()));
			NewF7Utils.openF7(e, f7Param);
		} else if ("version".equals(name)) {
			Long modelId = getModelId();
			if (modelId.longValue() == 0) {
				throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin"));
			}
			DynamicObject year = (DynamicObject) getModel().getValue("year");
			if(null == year){
				throw new KDBizException(ResManager.loadKDString("请先选择预算期间。", "BgTaskExecutePlugin_107", "epm-eb-formplugin"));
			}

			Map<Long,Set<Long>> cacheCanSelectYearToVersionMap = getOrCacheCanSelectYearToVersionMap(null);
			// A year with no entry in the map gives an empty id set to the version filter.
			Set<Long> versionIds = cacheCanSelectYearToVersionMap.getOrDefault(year.getLong("id"),new HashSet<>(0));
			MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Version.getNumber()), ListSelectedRow.class.getName());
			f7Param.addCustomFilter(new QFilter("id","in",versionIds));
			NewF7Utils.openF7(e, f7Param);
		} else {
			RptPluginCommonLogic.getInstance(this).beforeF7Select(e);
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		String name = ((BasedataEdit)afterF7SelectEvent.getSource()).getFieldKey();
		List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
		if(f7Keys.contains(name)){
			// The attachment button is enabled if the status check passes or a template attachment
			// exists for the current page members.
			getView().setEnable(checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(getModelId(),
					getCurrentReportProcessId(), getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null,
					"btn_attachement");
		}
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// controlKey must not be null, because equals is called on it directly.
		if(controlKey.equals("spreadf7")){
			return getPageCache().get("spreadf7_dimNumber");
		}
		if("year".equals(controlKey)){
			return "BudgetPeriod";
		}
		if("version".equals(controlKey)){
			return "Version";
		}
		return BgTaskExecuteHelper.getDimNumberFromF7Key(getView(), controlKey);
	}

	public Set<Long> getModelIdsByTasks(Long modelId) {
		Set<Long> modelIds = new HashSet<>(16);
		Stopwatch stopwatch = Stopwatch.createStarted();
		if (IDUtils.isNotNull(modelId)) {
			String sql = "";
			// Insertion order keeps the parameters in the same order as the "?" placeholders in
			// each statement.
			Set<Object> params = new LinkedHashSet<>(16);
			if (isSupervisorView()) {
				// TOP 1 makes each query an existence check, so the result holds at most the given
				// modelId.
				sql = "SELECT TOP 1 C.fmodelid FROM t_eb_taskprocess A INNER JOIN t_eb_taskprosupervisor B ON B.FId=A.FId  INNER JOIN t_eb_task C ON C.FId=A.ftaskid WHERE  B.fsupervisorid = ? and  C.fmodelid = ? ;";
				params.add(getUserId());
				params.add(modelId);
			} else {
				if (isApproveBill() || BudgetFormHelper.isBudgetForm(getView())) {
					sql = " SELECT TOP 1 B.fmodelid FROM t_eb_taskprocess A INNER JOIN t_eb_task B ON B.FId=A.ftaskid  where  B.fmodelid = ? ;";
					params.add(modelId);
				} else {
					sql = "SELECT TOP 1  C.fmodelid FROM t_eb_taskprocess A INNER JOIN t_eb_task C ON C.FId=A.ftaskid INNER JOIN t_eb_taskproces_executors B ON B.FId=A.FId WHERE  C.fmodelid = ? AND B.FBasedataId = ? ;";
					params.add(modelId);
					params.add(getUserId());
				}
			}
			try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql, params.toArray())) {
				if (dataSet != null && !dataSet.isEmpty()) {
					modelIds.add(modelId);
				}
			}
		}else {
			// 查询任务，所有任务对应的体系列表。
			QFBuilder qb = new QFBuilder();
			filterCurrentUser(qb);
			// With no user filter nothing is queried; an empty set is returned and the error is
			// logged.
			if (qb.getFilters().size() > 0) {
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_taskprocess", "task.model as model", qb.toArray(), null)) {
					if (dataSet != null) {
						DataSet distinct = dataSet.distinct();
						for (Row row : distinct) {
							modelIds.add(row.getLong("model"));
						}
					}
				}
			}else {
				log.error("qfilter is null");
			}
		}
		log.info("getModelIdsByTasks time :" + stopwatch.elapsed(TimeUnit.MILLISECONDS));
		return modelIds;
	}

	/**
	 * 获取体系ID
	 */
	@Override
	public Long getModelId() {
		// Zero means "not yet known": once a nonzero id is held, the page cache is never read
		// again, so a model switch must go through cacheModelId to update both copies.
		if (modelId.longValue() !=0) {
			return modelId;
		}
		String modelIdStr = getPageCache().get("KEY_MODEL_ID");
		// Empty or "0" cache values leave the field at 0, so the next call reads the cache again
		// instead of fixing a zero.
		if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
			modelId = Long.parseLong(modelIdStr);
		}
		return modelId;
	}

	/**
	 * 缓存体系Id
	 */
	public void cacheModelId(Long modelId) {
		getPageCache().put("KEY_MODEL_ID", modelId.toString());
		this.modelId = modelId;
	}

	/**
	 * 获取当前用户ID
	 */
	@Override
	public Long getUserId() {
		return UserUtils.getUserId();
	}

	/**
	 * 获取当前用户role
	 */
	public String getUserRole() {
		return (String) this.getView().getFormShowParameter().getCustomParam("role");
	}

	/**
	 * 获取业务应用
	 */
	@Override
	public String getBizAppId() {
		String appId = getBizAppId4BGRP();
		// Only the BGRP application id passes through; every other value maps to "bgm".
		if (ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
			return appId;
		}
		return "bgm";
	}

	/**
	 * 验证权限
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		checkPermission(getView(), evt.getItemKey());
		//管理模式下检查体系权限，退出按钮除外
		AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("exit1", "exit"));
	}

	/**
	 * 验证权限
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		if (evt.getSource() instanceof Control) {
			checkPermission(getView(), ((Control) evt.getSource()).getKey());
		}
		//管理模式下检查体系权限，modelswitch/treepanelswitchrpt切换按钮除外
		AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), getView(), Sets.newHashSet("modelswitch", "treepanelswitchrpt"));
		// The adjust cache is cleared on every click, after the permission and admin mode checks.
		clearAjdustCache();
	}

	@Override
	public boolean isCheckModel() {
		return true;
	}

    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();

        // Runs for every item key before the switch, including keys that only close or refresh.
        PeriodDisUtils.checkPeriodDistributionItemKey(this, itemKey);

        try {
            // Loaded once per click because both the currency conversion and the save branches
            // show it.
            String curPageProcessErrorMsg = ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25", "epm-eb-formplugin", new Object[0]);
            switch (itemKey) {
                // 提报数据明细
                case "submits":
                    // The task, report and organization ids come from the page cache and are
                    // passed as stored, without any check here.
                    openSubmitDetailPage(this.getPageCache().get("current_task"),
                            this.getPageCache().get("current_rpt"), this.getPageCache().get("current_org"));
                    break;
                // 勾稽检查
                case "examine_check":
                    // Old remark column cache is dropped before the filter cache is rebuilt and
                    // the check runs.
                    removeExamineRemarkColCache();
                    initFilterCache();
                    new BgExamineCheckCommand(itemKey).execute(this);
                    break;
                // 审阅校验
                case "examine_report":
                    initFilterCache();
                    new BgExamineReportCommand(itemKey).execute(this);
                    break;
                // 列表报表审阅校验	
                case "examinereport_inlist":
                    // The review panel of the list is shown before the review command runs.
                    showExamineReportListPanel(true);
                    initFilterCache();
                    new BgExamineReportCommand(itemKey).execute(this);
                    break;
                // 清除批注
                case "examine_remark":
                    removeExamineRemarkColCache();
                    ReportJobHelper.startExamineCheckJob(this.getView(), this.getPluginName(), itemKey);
                    break;
                // 本币转换
                case "currency_convert":
                    // Currency conversion needs both a report that has not been submitted and an
                    // enabled task. Either failure returns before the parameter page opens.
                    if(!checkReportProcessStatus()){
                        this.getView().showTipNotification(curPageProcessErrorMsg);
                        return;
                    }
                    if (BgTaskExecuteHelper
                        .isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("该任务未启用，无法进行操作。", "SaveCommand_0",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    RptPluginCommonLogic.getInstance(this).openCurrencyCounvertParamPage();
                    break;
                // 导入数据 单张
                case "btn_import":
                    // 导出数据 单张
                case "btn_export":
                    break;
                // 提报数据明细
                case "submits1":
                    submitsDetailClick();
                    break;
                case "btn_refresh":
                    this.refreshTaskTree();
                    break;
                case "btn_close":
                    removeExamineRemarkColCache();
                    // The confirm only queues a prompt whose callback is "btncloseCallback". The
                    // view is closed right after on both paths. The filter member cache, keyed by
                    // current report id plus "filterMemberCache", is removed only when no prompt
                    // is shown.
                    if (this.isModified() && this.canSaveReport()) {
                        this.showConfirmWithCancel(ResManager
                                .loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0",
                                        "epm-eb-formplugin", new Object[0]), "btncloseCallback");
                    }
                    else {
                        getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
                    }
                    this.getView().close();
                    break;
                // 批量提报
                case "examinecheck_inlist":
                // "examinecheck_inlist" falls through to here. The selection check and the
                // unprepared-report prompt apply only to "batch_commit" opened from outside the
                // excel source. Both keys then reach the commit plugin chosen by item key.
                case "batch_commit":
                	if ("batch_commit".equals(itemKey) && !"excel".equals(getPageCache().get("sourceFrom"))) {
                		EntryGrid entryGrid = this.getView().getControl("entryentity");
                    	int[] rows = entryGrid.getSelectRows();
                    	if (rows == null || rows.length == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                    	// True means the reject-on-report handling has already dealt with the
                    	// submit. The tree is refreshed and the batch commit stops. The single
                    	// "commit" key passes false instead of true.
                    	if (RejectOnReportService.getInstance().handleRejectOnReportForSubmit(this.getView(), this.getModelId(), "task", true)) {
                    		this.refreshTaskTree();
                    		return;
                    	}
                    	// 未勾选不再提示且开启“分配报表是否需要确认”参数时，检查未准备的报表
                    	boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(getModelId(), UserUtils.getUserId());
                    	boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(getModelId());
                    	// Checking for unprepared reports happens only when the user has not
                    	// ticked "do not prompt again" and the model enables confirmation of
                    	// assigned reports.
                    	boolean needCheckPrepared = !noAgainPrompt && isUnWeaveReportConfirm;

                    	// Stays empty when no check is needed, so hasUnPrepared is false and the
                    	// commit goes straight ahead.
                    	List<ApproveBillRptTemp> rptTemps = new ArrayList<>();
                    	if(needCheckPrepared) {
	                    	for (int i : rows) {
	                    		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
	                    		ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
	                    		approveBillRptTemp.setTempName(entryRowEntity.getString("ls_reportname"));
		                    	approveBillRptTemp.setStatus(entryRowEntity.getString("ls_taskstate"));
		                    	approveBillRptTemp.setRptId(entryRowEntity.getLong("reportprocess.id"));
		                    	approveBillRptTemp.setOrgId(entryRowEntity.getLong("ls_orgid"));
		                    	rptTemps.add(approveBillRptTemp);
							}
						}
	                    // 所选报表中有未准备的报表时，提示确认是否继续提交
	                    if(needCheckPrepared) {
	                    	// The unprepared test below reads each status after this call, not the
	                    	// value first copied from the grid row.
	                    	ApproveBillUtil.updateRptInfos(rptTemps);
	                    }
	                    boolean hasUnPrepared = rptTemps.stream()
	                    		.anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
	                    if (hasUnPrepared) {
	                    	List<ApproveBillRptTemp> unPreparedList = rptTemps.stream()
		                    		.filter(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()))
		                    		.collect(Collectors.toList());
	                    	// The commit is not run here. It is left to the close callback
	                    	// "batchcommit_notpromptconfirm", and this call returns at once.
	                    	CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, this.getView(), "eb_notprompt_confirm", 
		                    		this, "", "batchcommit_notpromptconfirm", this.getModelId(), this.getCurrentOrgViewId());
	                    	return;
	                    }
					}
                	// These three steps set up the state the commit plugin reads. select_org is
                	// cleared, the submit type is marked as batch, and metric non-null checking is
                	// switched on.
                	this.getPageCache().remove("select_org");
                	this.getPageCache().put("submitType", "batchCommit");
                	this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                    getCommitPlugin(itemKey).execute(this);
                    break;
                // 从列表 点击 提交
                case "commit":
                    if (this.isApproveBill()) {
                        RptPluginCommonLogic.getInstance(this).checkPerm();
                    }

                    if (RejectOnReportService.getInstance().handleRejectOnReportForSubmit(this.getView(), this.getModelId(), "task", false)) {
                        this.doRefresh();
                        return;
                    }
                	
                    this.getPageCache().remove("select_org");
                    // 检测是否重排过序，重排过则先确认是否保存后再提交
                    String sortInfo = this.getView().getPageCache().get(getSortInfoKey());
                    // A non-empty sort record means rows were reordered. handleCommit is then left
                    // to the "sortInfoConfirm" callback instead of running now.
                    if (StringUtils.isNotEmpty(sortInfo)){
                        this.getView().showConfirm(ResManager.loadKDString("数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                    }else{
                        handleCommit(itemKey);
                    }
                    break;
                case "cancelcommit":
                    // Step timings are gathered along the way and logged once at the end. If a
                    // step throws, nothing is logged.
                    LogStats stats = new LogStats("task-cancelcommit-log:");
                    stats.addInfo("task-cancelcommit-start.");
                    if(this.isApproveBill()){
                        RptPluginCommonLogic.getInstance(this).checkPerm();
                    }
                    // This permission check runs for every cancel, after the approval-bill check
                    // that applies only to approval-bill reports.
                    checkPermission("eb_approvebill", "btn_cancel");
                    stats.add("checkPermission end");
                    getCommitPlugin(itemKey).execute(this);
                    stats.add("execute end");
                    afterCancelCommit();
                    stats.add("afterCancelCommit end");
                    stats.addInfo("task-cancelcommit-end.");
                    log.info(stats.toString());
                    break;
                case "save":
                    // 报表已提交且不可保存时，刷新后提示并退出
                    if(!checkReportProcessStatus() && !canSaveReport()){
                        itemClick(new ItemClickEvent(this, "refresh", ""));
                        this.getView().showTipNotification(curPageProcessErrorMsg);
                        return;
                    }
                    // Set before updateReportStatus and SaveCommand, so both run with the flag
                    // already present.
                    getView().getPageCache().put("isFromItemClickSave", "true");
                    updateReportStatus();
                    new SaveCommand().execute(this);
                    break;
                // 穿透
                case "drillthrough":
                    new ShowInfoCommand(itemKey).execute(this);
                    break;
                // 规则执行
                case "ruleexecution":
                    // The flag goes into the report plugin's page cache, not this page's, and is
                    // read during the refresh that follows.
                    this.getReportProcessPlugin().getPageCache().put("isRuleExecution", "true");
                    doRefresh();
                    break;
                // 刷新
                case "refresh":
                case "refresh1":
                    doRefresh();
                    break;
                // 批量打开
                case "btn_batchopen":
                    EntryGrid entryGrid = this.getView().getControl("entryentity");
                    int[] rows = entryGrid.getSelectRows();
                    if (rows == null || rows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    openRpt(false);
                    break;
                // 退出
                case "exit":
                    showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？",
                        "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]), itemKey);
                    break;
                case "exit1":
                	// Handled as a nested click on "btn_close", so the close logic lives in one
                	// place.
                	this.itemClick(new ItemClickEvent(evt.getSource(), "btn_close", ""));
                	break;
                case "btnclose":
                    removeRunExamineWhenOpenSign();
                    if (isFromRelationGraph()) {
                        removeExamineRemarkColCache();
                        removeRelationCache();
                        this.getView().close();
                    }
                    else {
                        if (isModified() && canSaveReport()) {
                            showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "rptclose");
                        }
                        else {
                            rptCloseConfirm();
                        }
                    }
                    break;
                case "exportdata":
                    if (this.isApproveBill()) {
                        openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                    }
                    else {
                        openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                    }
                    break;
                // 导出数据 单张
                case "btn_export_data":
                    openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                    break;
                // 导出模板
                case "btn_export_template":
                    openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                    break;
                // 批量刷新规则	
                case "btn_recalc":
                    openReportRuleExecList();
                    break;
                // 多张导出模板
                case "btn_batch_export_template":
                    openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                    break;
                // 多张导入数据
                case "btn_batch_import_data":
                	// Every row in the grid is collected, not only the selected ones. If a report
                	// process id repeats, the task name from the last row wins.
                	Set<Long> processIds = new HashSet<>(16);
                	Map<Long, String> reportTaskMap = new HashMap<>(16);
                	DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                	for (DynamicObject entryRowEntity : entryEntity) {
                		Long reportId = entryRowEntity.getLong("reportprocess.id");
                		processIds.add(reportId);
                		String taskName = entryRowEntity.getString("ls_taskname");
                		reportTaskMap.put(reportId, taskName);
					}
                	//判断报表是否锁定（前置任务是否启动） 
            		Map<Long, Set<Long>> lockedOrgRptMap = TaskFlowServiceHelper.getLockedOrgIds(processIds);
            		if (!lockedOrgRptMap.isEmpty()) {
            			StringBuilder tips = new StringBuilder();
            			tips.append(ResManager.loadKDString("不能导入数据：以下组织的任务未启动，请检查前置任务是否已完成。", "BgTaskExecutePlugin_112",
            					"epm-eb-formplugin", new Object[0])).append("\r\n");
            			// Organizations that this query does not return are left out of the
            			// message, but their lock still blocks the import.
            			DynamicObjectCollection orgList = QueryServiceHelper.query("epm_entitymembertree", "id,name", new QFilter[]{ new QFilter("id", "in", lockedOrgRptMap.keySet()) });
            			Set<String> names = new HashSet<>(16);
            			int i = 0;
            			for (DynamicObject org : orgList) {
							Long orgId = org.getLong("id");
							String orgName = org.getString("name");
							Set<Long> lockedRptIds = lockedOrgRptMap.get(orgId);
							for (Long lockedRptId : lockedRptIds) {
								String taskName = reportTaskMap.get(lockedRptId);
								// Duplicates are skipped on the joined text of organization name
								// and task name, and the counter only advances for new lines, so
								// an organization with two locked reports under the same task
								// yields a single line numbered 1.
								if (!names.add(orgName + taskName)) {
									continue;
								}
								tips.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。", "BgTaskExecutePlugin_111",
		            					"epm-eb-formplugin", new Object[] {++i, orgName, taskName}));
		            			tips.append("\n\r");
							}
						}
            			
            			this.getView().showTipNotification(tips.toString());
            			return;
            		}
            		importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                    break;
                // 导入数据 单张
                case "btn_import_data":
                    // A single import checks only that the task is enabled. A batch import checks
                    // front-task locks instead.
                    if (BgTaskExecuteHelper.isTaskNotEnable(
                        IDUtils.toLong(this.getPageCache().get("current_task")))) {
                        this.getView().showErrorNotification(ResManager.loadKDString(
                            "该任务未启用，无法进行操作。",
                            "BgTaskExecutePlugin_23", "epm-eb-formplugin",
                            new Object[0]));
                        return;
                    }
                    importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                    break;
                case "btn_exportdownloadlist_1":
                case "btn_exportdownloadlist":
                case "exportdownloadlist":
                    ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                    break;
                // 新增附件
                case "upattachement":
                case "btn_attachement":
                    // The attachment page is told whether the report's process status fails the
                    // check, which it reads as read-only.
                    RptPluginCommonLogic.getInstance(this).showAttchement(!checkReportProcessStatus());
                    break;
                // 删除附件
                case "delattachement":
                    RptPluginCommonLogic.getInstance(this).deleteAttachment();
                    break;
                // 按出具类型审阅
                case "btn_auditreview":
                    // Auditing by issue type re-enables save. It also re-enables import and
                    // template export outside approval-bill reports.
                    cacheAuditList(this.getProcessIdStr());
                    auditRefresh(true);
                    this.getView().setVisible(true, new String[]{"save"});
                    if(!this.isApproveBill()) {
                    	this.getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                    }
                    break;

                case "updatetask":
                    updateProcessStatus();
                    break;
                // 编制说明
                case "btn_weavedesc":
                    getRptPluginCommonLogic().openWeaveDesPage();
                    break;
                // 查看审批流程
                case "btn_viewflow":
                    ApproveOptimization.getInstance().viewRptFlowChart(this.getView(), "entryentity", "reportprocess_id");
                    break;
                // 查看流程图
                case "btn_viewchart":
                	Long taskApproveBill = getApproveBillId();
                	// With no bill on the page, the report's related bills are used. The set is
                	// unordered, so with several bills any one may be shown.
                	if (IDUtils.isEmptyLong(taskApproveBill)) {
                		Set<Long> approveBillIds = ViewFlowChartHelper.getReportRelBills(IDUtils.toLong(this.getPageCache().get("current_report_id")));
                		if (CollectionUtils.isNotEmpty(approveBillIds)) {
                			taskApproveBill = approveBillIds.iterator().next();
                		}
                	}
                    // The Long is unboxed for this comparison with 0.
                    if (taskApproveBill != 0) {
                        WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), taskApproveBill);
                    }else {
                    	this.getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "ReportPreparationListPlugin_47", "epm-eb-formplugin", new Object[0]));
                    }
                    break;
                // 查看审批意见
                case "btn_approveopinion":
                    ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), this.getCurrentReportProcessId(), this.getApproveBillId(), this.getModelId(), getPluginName());
                    break;
                // 传阅、加签、转交、协办等操作交由父页面处理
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
                // 返回列表
                case "btn_tolist":
                    this.clickBack();
                    break;
                // 单据报表：审批页面“批准”入口，将详情入口转向父页面
                case "btn_approve": {
                	this.invokeParentOperation("openapprovepanel");
                    break;
                }
                // 单据报表reject
                case "btn_reject": {
                    // Rejecting needs a parent view. Without one the click does nothing.
                    // sendFormAction pushes to the client the actions queued on the parent.
                    IFormView parentView = this.getView().getParentView();
                    if(parentView == null){
                        return;
                    }
                    Long currentReportProcessId = this.getCurrentReportProcessId();
                    ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(), getApproveBillId(),
                        getModelId(), Sets.newHashSet(currentReportProcessId));
                    this.getView().sendFormAction(parentView);
                    break;
                }
                case "btn_rejectonreport":
                    Long _currentReportProcessId = this.getCurrentReportProcessId();
                    ApproveOptimization.getInstance().openSingleRejectPage(
                        this.getView(),
                        this.getPluginName(),
                        getApproveBillId(),
                        this.getModelId(),
                        Sets.newHashSet(_currentReportProcessId)
                    );
                    break;
                case "approve":
                    Long processId = this.getCurrentReportProcessId();
                    Long _approveBillId = this.getApproveBillId();
                    Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
                    String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
                    DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                        new QFilter[]{ new QFilter("id", "=", _approveBillId) });
                    // Review is offered only when the approval bill exists. The query also aliases
                    // billno and billstatus to the names the approve page expects.
                    if (bill != null) {
                        approveInfos.put(_approveBillId, bill);
                        int[] approveStatu = new int[1];
                        ApproveOptimization.getInstance().checkAuditAndShowApprovePage(this.getView(), approveStatu, Collections.singletonList(_approveBillId), Collections.singletonList(processId),
                                approveInfos, "", this.getPluginName(), this.getModelId(), false, true);
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核。",
                                "BgTaskExecutePlugin_106", "epm-eb-formplugin", new Object[0]));
                    }
                    break;

                case "unaudit":
                    RptPluginCommonLogic.getInstance(this).checkUnApprovePerm();
                    showConfirm(ResManager.loadKDString("反审核报表会将审核调整记录清除，是否反审核？", "ReportPreparationListPlugin_58",
                            "epm-eb-formplugin", new Object[0]), "unauditReport");
                    break;

                case "btn_viewcentralreport_l":
                    List<Long> selectedProcessIds = this.getSelectedProcessIds();
                    if (selectedProcessIds.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "BgTaskExecutePlugin_102",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    Map<Long, Long> processRefApproveBillIds = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(
                            selectedProcessIds);
                    Set<Long> approveBills = new HashSet<>(processRefApproveBillIds.values());
                    // A mapped value of 0 marks a report with no bill. For example, mappings to
                    // 101, 101 and 0 are refused, and 101 and 102 are refused because they are two
                    // bills.
                    if (approveBills.contains(0L)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("选择的报表存在未关联单据的报表。", "BgTaskExecutePlugin_103",
                                        "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    if (approveBills.size() > 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("不能同时查看多个单据的归口审核表。", "BgTaskExecutePlugin_104",
                                        "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    CentralOptimization.getInstance().openCentralApproveList(this.getView(), this.getModelId(),
                            processRefApproveBillIds, this.getPluginName(), false);
                    break;
                case "batchcheck_inlist":
                	EntryGrid reportLs = this.getView().getControl("entryentity");
                	int[] selectRows = reportLs.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // An id of 0 means no organization is picked in the left tree, and the member
                    // range below is built from that organization.
                    if (this.getCurrentOrgId() == 0L) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择左树组织", "CommitCommandCommon_4", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    //弹出组织选择界面
                    Long viewId = this.getCurrentOrgViewId();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "batch_examine");
                    MemberF7Parameter f7Param = NewF7Utils.multipleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(), SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
                    // The root cannot be picked, and choices are limited to entity members found
                    // under the current organization within the current view.
                    f7Param.setCanSelectRoot(false);
                    f7Param.setViewId(viewId);
                    Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(this.getIModelCacheHelper(), viewId, this.getCurrentOrgId(), kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_50.getValue());
                    f7Param.setSelectRangeIds(entityIdSetByRange);
                    NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
                    break;
                // 报表差异
                case "btn_versionconstrast":
                    new VersionConstrastHelper().versionconstast(this, this.getReportProcessPlugin());
                    break;
                case "btn_exportvc":
                    new VersionConstrastExportHelper("0", true, false, this.getCurrentOrgViewId()).exportBatch(this, this.getModel());
                    break;
                case "btn_showsetting":
                    openShowSettingPage();
                    break;
                case "btn_rpa_export":
                    openRpaSchemePage();
                    break;
                // 调整说明
                case "adjustremark":
                    AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(),
                            AdjustRecordPlugin.PageModel.ADJREMARK.getCode(), false);
                    break;
                // 调整记录，存在未保存的调整记录时先确认是否保存
                case "adjustrecord":
                    // The cache key is the page id and the current report process id joined by
                    // "#". Pending records lead to a save prompt, and this branch ends with break
                    // rather than return.
                    List<AdjustSaveDto> adjustCache = AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + this.getCurrentReportProcessId());
                    if (null != adjustCache && !adjustCache.isEmpty()) {
                        this.showConfirm(ResManager.loadKDString("未保存的调整记录不会被更新显示，是否保存？",
                                "ReportPreparationListPlugin_57", "epm-eb-formplugin", new Object[0]), "saveAdjustActionId");
                        break;
                    }
                    AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(),
                            AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
                    break;
                default:
                	// Unknown keys go to the embedded report plugin when one exists, otherwise to
                	// the base list plugin. Showing empty rows also needs a refresh of this page.
                	AbstractReportPlugin plugin = this.getReportProcessPlugin();
                    if(plugin!=null){
                        plugin.itemClick(evt);
                        if("btn_showemptyrows".equals(itemKey)){
                            clickRefresh();
                        }
                    }else{
                        super.itemClick(evt);
                    }
                    break;
            }
            // Only branches that end with break reach this removal. Every early return skips it,
            // but the finally block below still runs for them.
            getPageCache().remove("approveAdjust");
        } finally {
            // This runs on every exit, including early returns. The nested itemClick calls made
            // for "save" and "exit1" run it once more in the inner call.
            if (this.getReportProcessPlugin() != null)
                this.getReportProcessPlugin().endSpreadProxy();
        }
    }

    /**
     * 打开RPA方案列表
     */
    private void openRpaSchemePage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_rpa_scheme_inh");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void openShowSettingPage() {
        // Only a DynamicReportProcess selects the dynamic template type; everything else,
        // including null, selects EBFIX.
        String reportType = this.abstractReportPlugin instanceof DynamicReportProcess ? BgTemplateTypeEnum.DYNAMIC.getNumber() : BgTemplateTypeEnum.EBFIX.getNumber();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_report_showsetting");
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("reportType", reportType);
        showParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        DynamicObject templateDyObj = getTemplateDynamicObj();
        // "0" is passed as the default unit when the template row cannot be loaded.
        showParameter.setCustomParam("defaultUnit", null == templateDyObj ? "0" : templateDyObj.getString("dataunit"));
        showParameter.setCustomParam("dimShowType", getReportProcessPlugin().getMemberDisplayType());

        // The key "btn_showsetting" identifies this dialog when its close callback returns.
        showParameter.setCloseCallBack(new CloseCallBack(this, "btn_showsetting"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * The tab is closed only when a tab manager and a selected tab exist. The sort, relation and
     * adjustment caches are cleared in every case.
     */
    private void rptCloseConfirm() {
        TabManager tabManager = getTaskTabManager();
        if (tabManager != null && tabManager.getSelectedTabInfo() != null) {
            // Removed before closeTab is fired, so the key is built from the "current_report_id"
            // value held at that point.
            getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
            customEvent(new CustomEventArgs(this, "reporttab", "closeTab", tabManager.getSelectedTabInfo().getTabKey()));
        }
        getView().getPageCache().remove(getSortInfoKey());
        removeRelationCache();
        clearAjdustCache();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Relation caches are cleared on close so a later page load does not reuse them.
        super.beforeClosed(e);
        removeRelationCache();
    }

    /**
     * Both branches call clickRefresh. Approve bills also show the save button again for cached
     * audit processes and reapply the cached adjustment-record cell styles.
     */
    private void doRefresh() {
        removeRelationCache();
        if (isApproveBill()) {
            clickRefresh();
            List<String> cacheAuditList = getCacheAuditList();
            if (cacheAuditList != null && cacheAuditList.contains(getProcessIdStr())) {
                this.getView().setVisible(true, new String[]{"save"});
                if (!isApproveBill()) {
                    this.getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                }
            }
            // Applied after clickRefresh, so the restored adjustment-record styles are set on the
            // refreshed sheet.
            if (this.getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
                List<AreasStyle> lastAreaStyles = SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
                if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                    getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
            }
        } else {
            clickRefresh();
        }
        // When "currentFloatId" holds a value, the container designer is opened again for the
        // current report process.
        String json = getPageCache().get("currentFloatId");
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(json)){
            showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
        }
    }

    /**
     * The relation and remark column caches are keyed by report process id, so only the current
     * report's entries go. "approveAdjust" has no suffix and is cleared whole.
     */
    private void removeRelationCache() {
        Long processId = getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);
        getView().getPageCache().remove("approveAdjust");
        getView().getPageCache().remove("remarkColRel" + processId);
    }

    private void clearAjdustCache() {
        Long processId =getCurrentReportProcessId();
        // The adjustment record cache key is the page id, "#" and the report process id; for
        // example, page "p1" and process 42 give "p1#42".
        AdjustRecordCacheHelper.clearCache(getView().getPageId()  + "#" + processId);
        if (getView().getPageCache().get("remarkAdjrecord" + processId) != null) {
            getView().getPageCache().remove("remarkAdjrecord" + processId);
        }
        try {
            // Any exception from sending the close command is dropped, so the "adjPageModel_"
            // entry below is still removed.
            CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "closeadjustpanel", new Object[0]);
            sendMsg(getView(), commandParam);
        }catch (Exception e){
        }
        if (getView().getPageCache().get("adjPageModel_" + processId) != null) {
            getView().getPageCache().remove("adjPageModel_" + processId);
        }
    }

    /**
     * Drops the "remarkColpr" column when a report plugin exists. The examine result, sign color
     * and run-on-open entries for the current report are cleared either way.
     */
    private void removeExamineRemarkColCache() {
        Long processId = getCurrentReportProcessId();
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        if (reportProcessPlugin != null) {
            reportProcessPlugin.removeRemarkCol("remarkColpr", true);
        }
        getView().getPageCache().remove("examineCheckResult" + processId);
        getView().getPageCache().remove("examineSignColor" + processId);
        removeRunExamineWhenOpenSign();
    }

    private void removeRunExamineWhenOpenSign() {
        Long processId = getCurrentReportProcessId();
        getView().getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN" + processId);
    }

    /**
     * Returns false when the report was opened from a hyperlink, or when the approve bill status
     * is submit or audit. A resolved report process id of 0 returns true without reading any bill
     * status.
     */
    private Boolean checkReportProcessStatus() {
        Long reportProcessId = getCurrentReportProcessId();
        if (isFromHyperLink(reportProcessId)) {
            return false;
        }
        Long approveBillId = getApproveBillId();
        if (getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(getTemplateId(), getPeriodId(), getVersionId(), getDataTypeId(), getCurrentOrgViewId());
            // With a report plugin present, the id is re-resolved from the spread manager and the
            // template, period, version, data type and org view of the current task.
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, approveBillId, spreadManager, processQInfo);
        }
        if (reportProcessId.longValue() != 0L) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId.longValue(), approveBillId.longValue());
            return !ApproveBillStatus.SUBMIT.getNumber().equals(approveBillStatus) && !ApproveBillStatus.AUDIT.getNumber().equals(approveBillStatus);
        }
        return true;
    }

    /**
     * A central bill returns to the central list only when opened from that list and not in
     * open-all mode. Any other central bill closes the page.
     */
    private void clickBack() {

        // 1.集中平台的回退：从集中列表进入时返回集中列表，否则关闭页面
        if (isCentralBill()) {
            //是否是集中批量审批、单据穿透跳转
            if (CentralOptimization.getInstance().isFromCentralList(getView())&&
                    !CentralOptimization.getInstance().isCentralOpenAll(getView())) {
                getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
            } else {
                getView().close();
            }
            return;
        }

        // 2.否则是执行页面的回退
        String currentNodeId = getCacheCurrentNodeID();
        TreeNode treeNode = getCacheLeftRoot();
        if (StringUtils.isNotEmpty(currentNodeId) && treeNode != null) {
            TreeNode currentTreeNode = getTreeNode(treeNode, currentNodeId);
            switchShowLeftPanel(true);

            if (currentTreeNode != null) {
                // Set before the node click is fired, so the flag is already in the cache when
                // that click is handled.
                getPageCache().put("needCheckSelect", "false");
                fireClickTreeNodeAndFocus(currentTreeNode.getParentid());

            } else if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                fireClickTreeNodeAndFocus(treeNode.getChildren().get(0).getId());

            } else {
                getView().setVisible(true, new String[]{"lefttreepanel"});
                getView().setVisible(false, new String[]{"flexpanelap14"});
            }
        }
        // Runs for every back action on the execute page, even when no node id or tree is cached.
        setParentPageItemVisible(true);
    }

    /**
     * The org view comes from the "eb_taskdispatchsave" row for this task and org, or else from
     * "eb_taskdecompose_entity". When neither exists, the report status and the tab status are
     * both left unchanged.
     */
    private void updateReportStatus() {
        if(this.isRptReadonly()) return;

        String task = getPageCache().get("current_task");
        Long taskId = IDUtils.toLong(task);
        Long orgId = IDUtils.toLong(getPageCache().get("current_org"));

        Long reportProcessId = getReportProcessId();
        QFilter qfilter = new QFilter("taskid", "=", taskId).and(new QFilter("distorg", "=", orgId));
        DynamicObject taskOrgSaveDy = BusinessDataServiceHelper.loadSingle("eb_taskdispatchsave", "id,distorg,orgview", qfilter.toArray());
        if(taskOrgSaveDy!=null){
            Long orgViewId = IDUtils.toLong(taskOrgSaveDy.getLong("orgview.id"));
            ApproveBillUtil.updateReportStatus(getModelId(), reportProcessId, orgViewId);
            updateReportTabStatus();
        }
        else{
            QFilter qf = new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId));
            DynamicObject object= BusinessDataServiceHelper.loadSingle("eb_taskdecompose_entity", "orgview", qf.toArray());
            if(object!=null){
                ApproveBillUtil.updateReportStatus(getModelId(), reportProcessId, object.getLong("orgview.id"));
                updateReportTabStatus();
            }
        }
    }

    private String getCurrentDataUnitKey() {
        return getPageCache().get("cacheDataUnit" + getCurrentReportProcessId());
    }

    /**
     * Returns "" rather than null when there is no current report process or its row cannot be
     * loaded.
     */
    private String getExportDataEntityName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    /**
     * Returns "" rather than null when there is no current report process or its row cannot be
     * loaded.
     */
    private String getExportDataVersionName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    private Long getTemplateId() {
        return IDUtils.toLong(getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj() {
        return BusinessDataServiceHelper.loadSingle(getTemplateId(), "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        }
        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(getPageCache().get("current_org"));
    }

    public Long getProcessId() {
        return IDUtils.toLong(getProcessIdStr());
    }

    private String getProcessIdStr() {
        return getPageCache().get("current_processid");
    }

    /**
     * Alias kept so callers read the same id as getReportProcessId.
     */
    private Long getCurrentReportProcessId() {
        return getReportProcessId();
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(getPageCache().get("current_entity_view_id"));
    }

    /**
     * Period, data type and version all come from the same task map; a dimension missing from it
     * gives null.
     */
    private Long getPeriodId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    private Long getDataTypeId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.DataType.getNumber());
    }

    private Long getVersionId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.Version.getNumber());
    }

    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        // Only batch-style imports need an org node selected in the left tree.
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE) {

            if (!checkCurrentLeftNodeIsOrg()) {
                getView().showTipNotification(ResManager.loadKDString("请选择组织。", "BgTaskExecutePlugin_excel_01", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        // Single import uses the cached "current_org"; other import types use the entity selected
        // in the left tree.
        long leftCurrentEntityId = importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE ?  IDUtils.toLong(getPageCache().get("current_org")) :getLeftCurrentEntityId();
        Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG018);
        // An entity that the model cache does not return passes this check; only a member that is
        // found and is not a leaf stops the import.
        if( importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            // 开启了“导出模板不含页面维”参数时，批量导入只允许明细组织
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), getCurrentOrgViewId() , leftCurrentEntityId);
            if (member != null && !member.isLeaf()) {
                getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。",
                        "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", getModelId());


        //如果是单组织导入
        if(importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE){
            // Single import accepts one file.
            formShowParameter.setCustomParam("maxfile", Integer.valueOf(1));
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            // The template row is checked before its model is parsed; either one missing ends the
            // import with a tip.
            if (templateDynamicObj == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "BgTaskExecutePlugin_excel_02", "epm-eb-formplugin", new Object[0]));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "BgTaskExecutePlugin_excel_03", "epm-eb-formplugin", new Object[0]));
                return;
            }
            formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(getCurrentDefaultPageDimMemberMap(templateModel)));

            // A data unit cached for this report takes precedence over the template's unit. When
            // neither is present, "currentDataUnit" is not set.
            String currentDataUnitKey = getCurrentDataUnitKey();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
                String changeunit = getNodeType(currentDataUnitKey);
                formShowParameter.setCustomParam("currentDataUnit", changeunit);
            } else {
                if (templateModel.getTemplateBaseInfo() != null) {
                    formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
                }
            }
            formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
        }
        else{
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前列表无报表，不允许导入。", "BgTaskExecutePlugin_excel_04", "", new Object[0]));
                return;
            }
            // Batch import takes the task process id from the first list row only.
            long taskProcessId = entryentity.get(0).getLong("ls_taskprocessid");
            formShowParameter.setCustomParam("taskprocessId", taskProcessId);
        }
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", getCurrentOrgViewId());
        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());

        formShowParameter.setCustomParam("userRole", getUserRole());
        formShowParameter.setCustomParam("current_taskp", getPageCache().get("current_taskp"));
        formShowParameter.setCustomParam("current_task", getPageCache().get("current_task"));
        formShowParameter.setCustomParam("filterCache", getPageCache().get("filterCache"));
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.TASK.getNumber());
        // The import type is passed to the dialog as a Base64-serialized enum.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "BgTaskExecutePlugin_excel_05", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        // The key "importData" identifies this dialog when its close callback returns.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        getView().showForm(formShowParameter);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        // Delegates with true as the second argument.
        openExportDataPage(exportTypeEnum, true);
    }

    /**
     * 将报表导出为excel
     *
     * @param exportTypeEnum 导出类型
     * @param isNotFromApprovePage 非审批页面
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage) {
        //审批单模式
        boolean isApproveBill = isApproveBill();
        //非审批单时
        if (!checkCurrentLeftNodeIsOrg() && !isApproveBill) {
            // Outside approval-bill mode, exporting needs an organization node selected in the
            // left tree. In approval-bill mode this check is skipped.
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7ec4\u7ec7\u3002", "BgTaskExecutePlugin_excel_06", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The selection call below fills this map as an output parameter, keyed by report process
        // id. In approval-bill mode it is replaced by the map built from every row.
        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSet(taskProcessIdMap);

        // An empty selection is accepted in approval-bill mode, because that page is given all
        // task processes instead.
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet) && !isApproveBill) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5bfc\u51fa\u6570\u636e\u7684\u62a5\u8868\u3002", "BgTaskExecutePlugin_excel_07", "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        if (isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("\u5bfc\u51fa\u62a5\u8868\u9009\u62e9", "ReportPreparationListPlugin_excel_13", "epm-eb-formplugin", new Object[0]));
            //单据模式
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 0L means there is no current report process. Only callers outside the approval page
            // supply a real one.
            Long currentReportProcessId = 0L;
            if (isNotFromApprovePage) {
                currentReportProcessId = getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
            // The variable-substitution map is sent only when a current report process exists.
            if (IDUtils.isNotEmptyLong(currentReportProcessId)) {
                //变量替换的关系
                formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
            }
            //任务单的所有进程
            taskProcessIdMap = getAllTaskProcessIds();
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        // All process ids go as JSON, while the task-process map below goes as Base64
        // serialization. The target page must decode each in the matching way.
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(getAllProcessIds(true)));
        formShowParameter.setCustomParam("schemeId", IDUtils.toLong(getPageCache().get("current_taskp")));
        formShowParameter.setCustomParam("sourceType", "eb_tasklist");
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("period", getPeriodId());
        formShowParameter.setCustomParam("dataType", getDataTypeId());
        formShowParameter.setCustomParam("version", getVersionId());
        formShowParameter.setCustomParam("orgViewId", getCurrentOrgViewId());
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));

        // HashMap iteration order is unspecified. With several entries, any one of their task
        // process ids may be passed as processId.
        if (taskProcessIdMap.size() != 0) {
            formShowParameter.setCustomParam("processId", taskProcessIdMap.entrySet().iterator().next().getValue());
        }
        formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        // The enum itself is passed, not its name or number.
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("\u6a21\u677f\u5bfc\u51fa", "BgTaskExecutePlugin_excel_08", "epm-eb-formplugin", new Object[0]));
        }
        //设置过滤条件
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA
                        && getReportProcessPlugin() != null
                        && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }

        // The page's result comes back through the close callback with this action id.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportExportAddActionId"));
        getView().showForm(formShowParameter);
    }

    /**
     * The cache key includes the current report process id, so each report keeps its own display
     * type. If the value is missing or matches no enum index, NAME is used. A non-numeric value
     * makes parseInt throw.
     */
    private MemberDisplayTypeEnum getShowDimType() {
        String str = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (str != null) {
            int i = Integer.parseInt(str);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == i) {
                    return value;
                }
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }

    /**
     * A missing or empty flag means rows are shown. Any other value than exactly "true"
     * (case-sensitive) means they are hidden.
     */
    private boolean isShowEmptyRow() {
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        if (StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * Same rule as the row flag, applied to columns.
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if (StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * 打开导出页面
     *
     * @param exportTypeEnum 导出类型
     */
    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        // These parameters are set before the template check. If there is no template model, the
        // method returns without opening anything and without a message.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", getCurrentOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("\u5bfc\u51fa\u6570\u636e", "BgTaskExecutePlugin_excel_09", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("\u5bfc\u51fa\u6a21\u677f", "BgTaskExecutePlugin_excel_10", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());
        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);

        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return;
        }
        // A selected data-unit node takes precedence over the template's default data unit.
        String currentDataUnitKey = getCurrentDataUnitKey();
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            String changeunit = getNodeType(currentDataUnitKey);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        } else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.TASK.getNumber());
        Map<String, String> defaultDimMemberMap = null;
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel);

        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        //变量替换的关系
        formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
        formShowParameter.setFormId("bgm_exportreportlist");

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //任务单的状态
        formShowParameter.setCustomParam("billstatus", getBillStatus());
        //设置过滤条件
        if (getReportProcessPlugin() != null
                && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            // Unlike the task export page, filter info here is attached for both export types.
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        // For template export this replaces the caption set above.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("\u6a21\u677f\u5bfc\u51fa", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin", new Object[0]));
        }
        // The page title is shown here, unlike the other pages opened in this class.
        formShowParameter.setShowTitle(true);
        getView().showForm(formShowParameter);
    }

    public void openReportRuleExecList() {
        // Expects the report plugin and its template model to be present. Nothing here checks them
        // for null.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        // The template is passed as "number-name", for example "T01-Budget".
        formShowParameter.setCustomParam("template", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        Map<String, Set<String>> allMembers = getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers();
        formShowParameter.setCustomParam("allMembers", JsonUtils.getJsonString(allMembers));
        Map<String,Long> viewMap = getReportProcessPlugin().getTemplateModel().getDimemsionViews();
        formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));
        formShowParameter.setCustomParam("bizModelId", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("\u89c4\u5219\u6267\u884c\u8bb0\u5f55\u5217\u8868", "BgTaskExecutePlugin_excel_13", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * 获取当前任务包的默认组织视图id
     */
    private Long getCurrentOrgViewId() {
        // The task pack id comes from the page cache. Its business model is looked up first,
        // because the default org view depends on the model, the business model and the task pack.
        Long taskListId = IDUtils.toLong(getPageCache().get("current_taskp"));
        Long bizModeId = getBizModelByTaskPack(taskListId);
        return BgTaskDeployListService.getInstance().getDefaultViewId(getModelId(),
                bizModeId, taskListId);

    }

    /**
     * 通过当前选中任务包获取数据类型/版本/期间
     */
    private Map<String, Long> getDVBByCurrentTaskp() {
        // Keys are dimension numbers. If the task pack cannot be loaded, the map is returned
        // empty.
        Map<String, Long> map = new HashMap<>(3);
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(getPageCache().get("current_taskp")), "eb_tasklist", "datatype.id,version.id,year.id");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
        }
        return map;
    }

    /**
     * 通过当前选中任务包获取数据类型/版本/期间的名称
     */
    protected Map<String, String> getDVBNameByCurrentTaskp() {
        Map<String, String> map = new HashMap<>(3);
        // Same lookup as above, but it returns names instead of ids.
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(getPageCache().get("current_taskp")), "eb_tasklist", "datatype.name,version.name,year.name");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getString("datatype.name"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getString("version.name"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getString("year.name"));
        }
        return map;
    }

    /**
     * 获得选中的行的报表进程ID
     */
    private List<Long> getSelectedReportProcessIdSet(Map<Long, Long> taskProcessIdMap) {
        // Despite the name this returns a List. A report process on two selected rows is added
        // twice, and the map keeps the task process id of the later row.
        List<Long> result = new ArrayList<>(16);
        //表体的控件
        EntryGrid control = this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return result;
        }
        //明细进程ID
        List<Long> processIds = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", selectRow);
            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            // Rows lacking either a task process id or a report process id are skipped entirely,
            // both from the list and from the map.
            if (!IDUtils.isEmptyLong(taskProcessId)) {
                long reportProcessId = entryRowEntity.getLong("reportprocess.id");
                if (!IDUtils.isEmptyLong(reportProcessId)) {
                    processIds.add(reportProcessId);
                    taskProcessIdMap.put(reportProcessId, taskProcessId);
                }
            }
        }
        return processIds;
    }

    /**
     * 获得所有的报表进程ID
     */
    private Map<Long, Long> getAllTaskProcessIds() {
        // Same skip rules as the selection version, but applied to every row of the entry,
        // selected or not.
        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);

        //将明细进程关联的表体获取出来
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        if (entity.size() == 0) {
            return taskProcessIdMap;
        }
        for (DynamicObject entryRowEntity : entity) {
            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            if (IDUtils.isEmptyLong(taskProcessId)) {
                continue;
            }
            long reportProcessId = entryRowEntity.getLong("reportprocess.id");
            if (IDUtils.isEmptyLong(reportProcessId)) {
                continue;
            }
            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }
        return taskProcessIdMap;
    }

    /**
     * 判断左侧树当前选中的节点是否为组织节点
     */
    private boolean checkCurrentLeftNodeIsOrg() {

        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.size() == 0) {
            return false;
        }
        // Tree node ids have three "_"-separated parts, and a third part of "2" marks an
        // organization node. For example, "x_1001_2" is an org node and "x_1001_5" is not.
        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if (s.length != 3) {
            return false;
        }
        if (!"2".equals(s[2])) {
            return false;
        }


        return true;
    }

    /**
     * 获取左侧树形界面当前所选的预算组织的id
     */
    private long getLeftCurrentEntityId() {
        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.size() == 0) {
            return 0;
        }
        String nodeId = focusNode.get("id").toString();
        // Uses the same id format as the org check. The middle part is the entity id, so
        // "x_1001_2" gives 1001. Anything else gives 0.
        String[] s = nodeId.split("_");
        if (s.length != 3) {
            return 0;
        }
        if (!"2".equals(s[2])) {
            return 0;
        }


        return IDUtils.toLong(s[1]);
    }

    /**
     * 整理页面维当前默认选择的值
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel) {
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();

            Object value = null;
            // The cache maps F7 field key to dimension number. It is read and deserialized again
            // for each page dimension.
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String value1 = entry.getValue();
                    String key = entry.getKey();
                    // The first field mapped to this dimension wins. Its value is expected to be a
                    // base-data object, and its number is stored. For example, a mapping
                    // {"f7a":"DimA"} with a value numbered "M01" gives {"DimA":"M01"}.
                    if (StringUtils.equals(value1, number)) {
                        value = getModel().getValue(key);
                        break;
                    }
                }
            }

            // Dimensions with no mapped field, or no chosen value, are left out of the result.
            if (value == null) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
        }
        return result;
    }

    /**
     * 获取当前模型编号
     */
    public String getMoreModelNumber() {

        QFBuilder qfBuilder = new QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", getModelId()));
        // Assumes the model exists. queryOne gives null when no row matches, and that would fail
        // on the next line.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
        return dynamicObject.getString("number");
    }

    /**
     * 提交明细查询
     */
    private void submitsDetailClick() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();

        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", "BgTaskExecutePlugin_69", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Set<Long> processids = new HashSet<>(16);
        Set<Long> templateids = new HashSet<>(16);
        Set<Long> tasks = new HashSet<>(16);
        Set<Long> orgs = new HashSet<>(16);//包含预算组织
        for (int row : rows) {

            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
            // A 0 task process id is not collected. Task and template ids, however, are collected
            // from every selected row.
            if (dynamicObject.getLong("ls_taskprocessid") != 0) {
                processids.add(dynamicObject.getLong("ls_taskprocessid"));
            }
            tasks.add((Long)dynamicObject.get("ls_taskid"));
            templateids.add((Long)dynamicObject.get("ls_reportid"));
            // ls_orgid is compared as a Long with 0L. Rows without an organization do not narrow
            // the filter.
            if(!Objects.equals(dynamicObject.get("ls_orgid"), 0L)) {
                orgs.add((Long)dynamicObject.get("ls_orgid"));
            }
        }
        List<QFilter> qFilters = new ArrayList<>(16);
        // Supervisor view restricts to the current user as supervisor within the current task
        // pack. Each id set is applied only when it is non-empty.
        if (isSupervisorView()) {
            //督导视图,过滤器
            qFilters.add(new QFilter("entryentity.supervisor", "=", getUserId()));
            qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(getPageCache().get("current_taskp"))));
            if (!tasks.isEmpty()) {
                qFilters.add(new QFilter("task", "in", tasks));
            }
            if (!templateids.isEmpty()) {
                qFilters.add(new QFilter("template.id", "in", templateids));
            }
            if (!orgs.isEmpty()) {
                //如果不存在，那么就不加org条件
                qFilters.add(new QFilter("org", "in", orgs));
            }
        } else {
            //进程视图,过滤器
            qFilters.add(new QFilter("id", "in", processids));
            // Process view restricts to the collected process ids where the current user is an
            // executor.
            qFilters.add(new QFilter("executors.fbasedataid_id", "=", getUserId()));
        }

        this.openSubmitDetailPage(qFilters);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The period distribution key check runs for every clicked control before the switch.
        PeriodDisUtils.checkPeriodDistributionItemKey(this, key);
        switch (key) {
            case "searchbefore":
                // Search before and search next differ only in direction. Both compress nodes and
                // pass the results to afterSearchTree.
                TreeSearchUtil.TreeSearchParam treeSearchParam1 = new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.LEFT);
                treeSearchParam1.setNodeCompress(true);
                List<TreeNode> resultList = TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), treeSearchParam1, this);
                this.afterSearchTree(resultList);
                break;
            case "searchnext":
                TreeSearchUtil.TreeSearchParam treeSearchParam2 = new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.RIGHT);
                treeSearchParam2.setNodeCompress(true);
                List<TreeNode> resultList1 = TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), treeSearchParam2, this);
                this.afterSearchTree(resultList1);
                break;
            case "expand_all":
                this.spreadAll();
                break;
            case "shrink_all":
                this.collapseAll();
                break;
            case "expand_current":
                this.expandCurrentNode();
                break;
            case "shrink_current":
                this.shrinkCurrentNode();
                break;
            case "submittednum":
            case "notsubmittednum":
            case "allnum":
            case "overduenum":
                this.statusNumberClick(key);
                break;
            case "modelswitch":
                this.showModelForm();
                break;
            case "treepanelswitchrpt":
            case "treepanelswitch":
                this.switchShowLeftPanel(true);
                break;
            case "lockicon":
            case "unlockicon":
                this.lockunlockLeftTree(key);
                break;
            case "hasattachementicon":
                this.getReportProcessPlugin().showAttchement("", "callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue());
                break;
            case "orgbatchcommit": {
                TreeNode focusNode = getLeftFocusNode();
                String nodeType = "";
                if (focusNode != null) {
                    // The last character of a tree node id is its type. Only an org node ("2") is
                    // passed on as the focus node; any other node is passed as null.
                    nodeType = focusNode.getId().substring(focusNode.getId().length() - 1);
                    if (!"2".equals(nodeType)) {
                        focusNode = null;
                    }
                }
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "tasktree", false, true, focusNode);
                // Refresh is skipped only when the focused node's type is "4". With no focused
                // node, nodeType stays empty and the list is still refreshed.
                if (!"4".equals(nodeType)) {
                    doRefresh();
                }
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), false);
                showExamineReportListPanel(false);
                break;
            }
            case "btn_orgcommit_cancel": {
                // 获取左侧组织树当前选中节点对象
                TreeNode currentNode = getLeftFocusNode();
                boolean isPackNode = false;
                if (currentNode != null) {
                    String currentType = currentNode.getId().substring(currentNode.getId().length() - 1);
                    // 1是任务节点，2是组织节点
                    isPackNode = "1".equals(currentType);
                    if (!"2".equals(currentType)) {
                        currentNode = null;
                    }
                }
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "tasktree", true, true, currentNode);
                doRefresh();
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
                // When the focus is a task node (type "1"), the batch commit button stays disabled
                // even after org commit is re-enabled.
                if (isPackNode) {
                    getView().setEnable(false, "batch_commit");
                }
                break;
            }
            case "btn_orgcommit_ok": {
                TreeView treeView = getView().getControl("tasktree");
                List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
                if (CollectionUtils.isEmpty(checkedNodeIds)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin",
                                            new Object[0]));
                    return;
                }
                Set<Long> selectedLeftOrgIds = new HashSet<>(16);
                String taskListId = null;
                // The first checked node fixes the task list id, which is the first "_" segment. A
                // node from another list, or a node that is not an org, aborts the whole submit.
                // The list check runs before the type check, so a mixed selection reports the list
                // message.
                for (String checkedNodeId : checkedNodeIds) {
                    String type = this.getNodeType(checkedNodeId);
                    if (taskListId == null) {
                        taskListId = checkedNodeId.split("_")[0];
                    }
                    if (!org.apache.commons.lang3.StringUtils.equals(taskListId, checkedNodeId.split("_")[0])) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("只能选择同一个任务列表下的组织节点进行提交。", "", "epm-eb-formplugin",
                                                new Object[0]));
                        return;
                    }
                    if (!"2".equals(type)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("只能选择组织节点进行提交。", "", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // The second "_" segment of an org node id is the org id. The set drops
                    // duplicates, so the 100 limit below counts distinct orgs.
                    selectedLeftOrgIds.add(IDUtils.toLong(checkedNodeId.split("_")[1]));
                }
                if (CollectionUtils.isEmpty(selectedLeftOrgIds)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin",
                                            new Object[0]));
                    return;
                }
                // The range view accepts at most 100 distinct orgs per submit.
                if (selectedLeftOrgIds.size() > 100) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
                // 获取实体模板列表
                List<Map<String, Object>> taskProcessList =
                        new ListPanelDraw(this.getModelId(), this.getUserRole(),
                                this.getPageCache().get("current_taskp"), this.getPageCache().get("current_org"),
                                this.getPageCache().get("current_task"), this.getPageCache().get("filterCache"),
                                this.getView(), false).getTaskProcessList(selectedLeftOrgIds, 0L);
                Set<Long> hasRptEntityIds = new HashSet<>(16);
                Set<Long> hasRptTemplateIds = new HashSet<>(16);
                Map<Long, List<Map<String, Object>>> entityTaskProcessListMap = new HashMap<>(16);
                Set<Long> taskIds = new HashSet<>(16);
                // 模板id和所属子任务id的映射
                Map<Long, Long> tempTaskMap = new HashMap<>(16);
                for (Map<String, Object> row : taskProcessList) {
                    Long orgid = IDUtils.toLong(row.get("orgid"));
                    Long templateid = IDUtils.toLong(row.get("template"));
                    Long taskId = IDUtils.toLong(row.get("taskid"));
                    // If a template appears under several sub-tasks, the last row wins. Task names
                    // in the tips below then come from that last mapping.
                    tempTaskMap.put(templateid, taskId);
                    hasRptEntityIds.add(orgid);
                    hasRptTemplateIds.add(templateid);
                    taskIds.add(taskId);
                    List<Map<String, Object>> maps =
                            entityTaskProcessListMap.computeIfAbsent(orgid, t -> new ArrayList<>(16));
                    maps.add(row);
                }
                // 当前任务的维度信息
                Long periodId = getPeriodId();
                Long dataTypeId = getDataTypeId();
                Long versionId = getVersionId();
                // 获取报表流程
                Map<ReportProcess, ReportProcess> reportProcessMap =
                        ReportSubmitRangeController.getInstance().getReportProcessMap(modelId, periodId, dataTypeId, versionId,
                                hasRptEntityIds, hasRptTemplateIds);
                Set<Long> reportIds =
                        reportProcessMap.keySet().stream().map(ReportProcess::getId).collect(Collectors.toSet());
                // 未报表的组织
                Set<Long> hasNotRptEntityIds = new HashSet<>(16);
                StringBuilder stringBuilder1 = new StringBuilder(100);
                // An org passes only if at least one of its template rows matches a stored process
                // whose status is in RPTFILTERSTATUS. A single org with no match stops the whole
                // submission.
                for (Map.Entry<Long, List<Map<String, Object>>> entry : entityTaskProcessListMap.entrySet()) {
                    Long orgId = entry.getKey();
                    List<Map<String, Object>> value = entry.getValue();
                    boolean flag = false;
                    for (Map<String, Object> row : value) {
                        Long templateId = IDUtils.toLong(row.get("template"));
                        // The builder is shared, so it is cleared before each key is built. The
                        // key uses the same model, period, data type and version that were passed
                        // to getReportProcessMap, so lookups hit the loaded map.
                        stringBuilder1.setLength(0);
                        ReportProcess reportProcess =
                                new ReportProcess(modelId, templateId, orgId, periodId, dataTypeId, versionId, stringBuilder1);
                        ReportProcess reportProcessFromDb = reportProcessMap.get(reportProcess);
                        if (reportProcessFromDb != null
                                && ReportSubmitRangeController.RPTFILTERSTATUS.contains(reportProcessFromDb.getStatus())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        hasNotRptEntityIds.add(orgId);
                    }
                }
                if (CollectionUtils.isNotEmpty(hasNotRptEntityIds)) {
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree",
                            "name", new QFilter[]{new QFilter("id", "in", hasNotRptEntityIds)});
                    // Names are collected into a set and joined with ";". Their order is not
                    // fixed, and orgs with the same name appear once.
                    this.getView().showTipNotification(ResManager.loadResFormat("组织”%1“没有可提交的报表。",
                            "BgTaskExecutePlugin_108", "epm-eb-formplugin", String.join(";",
                                    query.stream().map(t -> t.getString("name")).collect(Collectors.toSet()))));
                    return;
                }
                // 需要校验当前组织任务的前置任务是否已经完成
                Map<Long, Set<Long>> lockedOrgRptMap = TaskFlowServiceHelper.getLockedOrgIds(reportIds);
                if (!lockedOrgRptMap.isEmpty()) {
                    Map<Long, String> taskMap = new HashMap<>(16);
                    DynamicObjectCollection taskList = QueryServiceHelper.query("eb_task", "id,name",
                            new QFilter[] {new QFilter("id", "in", taskIds)});
                    for (DynamicObject task : taskList) {
                        taskMap.put(task.getLong("id"), task.getString("name"));
                    }
                    Map<Long, Long> reportTempMap = new HashMap<>(16);
                    DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,template",
                            new QFilter[] {new QFilter("id", "in", reportIds)});
                    for (DynamicObject report : reportList) {
                        reportTempMap.put(report.getLong("id"), report.getLong("template"));
                    }
                    StringBuilder tips = new StringBuilder();
                    tips.append(ResManager.loadKDString("提交失败：以下组织的任务未启动，请检查前置任务是否已完成。", "BgTaskExecutePlugin_110", "epm-eb-formplugin")).append("\r\n");
                    DynamicObjectCollection orgList = QueryServiceHelper.query("epm_entitymembertree",
                            "id,name", new QFilter[] {new QFilter("id", "in", lockedOrgRptMap.keySet())});
                    Set<String> names = new HashSet<>(16);
                    int i = 0;
                    // Only orgs that the query returns are listed. A locked org whose id has no
                    // row in epm_entitymembertree does not appear in the tip.
                    for (DynamicObject org : orgList) {
                        Long orgId = org.getLong("id");
                        String orgName = org.getString("name");
                        Set<Long> lockedRptIds = lockedOrgRptMap.get(orgId);
                        for (Long lockedRptId : lockedRptIds) {
                            // The chain goes report id, then template, then sub-task, then name. A
                            // link that is missing in any of these maps gives a null task name,
                            // which is printed as is.
                            Long tempId = reportTempMap.get(lockedRptId);
                            Long taskId = tempTaskMap.get(tempId);
                            String taskName = taskMap.get(taskId);
                            // Each org and sub-task pair is listed once. The counter i only
                            // advances for lines that are actually added.
                            if (!names.add(orgName + taskName)) {
                                continue;
                            }
                            tips.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。", "BgTaskExecutePlugin_111", "epm-eb-formplugin", ++i, orgName, taskName));
                            tips.append("\n\r");
                        }
                    }
                    this.getView().showTipNotification(tips.toString());
                    return;
                }
                // The range view gets the task list id from the page, not the one read from the
                // checked nodes. It also gets the sub-task ids collected from the template rows
                // above.
                ReportSubmitRangeViewParam reportSubmitRangeViewParam =
                        new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_org_commit, this.getModelId(),
                                this.getBizModelByTaskPack(this.getTaskListId()), this.getCurrentOrgViewId(), this.getPeriodId(),
                                this.getVersionId(), this.getDataTypeId());
                reportSubmitRangeViewParam.setTaskListId(this.getTaskListId());
                reportSubmitRangeViewParam.setReportSubmitEnterEnum(ProcessTypeEnum.TASK);
                reportSubmitRangeViewParam.setSelectedOrgIds(selectedLeftOrgIds);
                reportSubmitRangeViewParam.setRole(this.getUserRole());
                reportSubmitRangeViewParam.setTaskIds(taskIds);
                ReportSubmitRangeController.getInstance().openSubmitRangeView(this, this.getView(), reportSubmitRangeViewParam);
                break;
            }
            case "orgcommit": {
                TreeView orgtree = getView().getControl("tasktree");
                // The submit type is cached before the tree check, so it is set even when the
                // method returns early.
                getPageCache().put("submitType", "batchCommit");
                if (orgtree == null) {
                    return;
                }
                TreeNode leftFocusNode = this.getLeftFocusNode();
                if (leftFocusNode == null) {
                    getView().showMessage(
                            ResManager.loadKDString("请先选中组织，再点击按组织提交。", "BgTaskExecutePlugin_86", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
                String nodeId = leftFocusNode.getId();
                String type = this.getNodeType(nodeId);
                if (!"2".equals(type)) {
                    getView().showMessage(
                            ResManager.loadKDString("请先选中组织，再点击按组织提交。", "BgTaskExecutePlugin_86", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
                Long orgViewId = getCurrentOrgViewId();
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                String[] ids = nodeId.split("_");
                // An org node id must have exactly three "_" segments. The middle one is the org
                // member id, which is resolved in the Entity dimension of the current org view.
                if (ids.length != 3) {
                    getView().showMessage(
                            ResManager.loadKDString("请先选中组织，再点击按组织提交。", "BgTaskExecutePlugin_86", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
                Member member =
                        modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, Long.valueOf(ids[1]));
                getPageCache().put("select_org", member.getNumber());

                DynamicObject year = (DynamicObject) this.getModel().getValue("year");
                String yearNumber = "";
                if (year != null) {
                    yearNumber = year.getString("number");
                }
                // 数据锁定参数
                JSONObject paramMap = ParamQueryServiceHelper.getJSON(this.getModelId(), ParamEnum.BG011);

                TreeNode cacheLeftRoot = this.getCacheLeftRoot();
                StringBuilder stringBuilder = new StringBuilder();
                Set<Long> subTaskIds = new HashSet<>(16);
                if (cacheLeftRoot != null) {
                    // Sub-task ids are taken from the middle segment of the org node's
                    // three-segment child ids. Their texts are joined with "、" for the confirm
                    // tip.
                    TreeNode treeNode = getTreeNode(cacheLeftRoot, nodeId);
                    List<TreeNode> children = treeNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        for (TreeNode child : children) {
                            stringBuilder.append(child.getText()).append("、");
                            String[] split = child.getId().split("_");
                            if (split.length == 3) {
                                subTaskIds.add(IDUtils.toLong(split[1]));
                            }
                        }
                    }
                }

                // If any sub-task under the org is not enabled, nothing is submitted. This break
                // ends the click just as a return would.
                String notEnableTaskNameStr = BgTaskExecuteHelper.isTaskNotEnable(subTaskIds);
                if (StringUtils.isNotEmpty(notEnableTaskNameStr)) {
                    //任务“%1”未启用，不允许进行此操作。
                    this.getView().showErrorNotification(ResManager.loadResFormat("任务“%1”未启用，不允许进行此操作。", "SaveCommand_2", "epm-eb-formplugin", notEnableTaskNameStr));
                    break;
                }

                String taskName = "";
                if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                    // This drops the trailing "、". For example, children "A" and "B" give "A、B".
                    taskName = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
                }
                Map<String, String> dvbNameByCurrentTaskp = getDVBNameByCurrentTaskp();
                String dataType = dvbNameByCurrentTaskp.get(SysDimensionEnum.DataType.getNumber());
                String version = dvbNameByCurrentTaskp.get(SysDimensionEnum.Version.getNumber());

                String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中子任务为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”）",
                        "BgTaskExecutePlugin_90", "epm-eb-formplugin",
                        member.getName(), taskName, yearNumber, version, dataType);

                //若开启了数据锁定，提示语句中带上对应线索
                if (Objects.nonNull(paramMap) && paramMap.getBooleanValue(
                        "datalockswitch")) {
                    Long audittrail = paramMap.getLong("audittrail");
                    Member auditMember =
                            modelCacheHelper.getMember("AuditTrail", 0L, audittrail);
                    String auditName = auditMember != null ? auditMember.getName() : null;
                    tip = ResManager.loadResFormat(
                            "确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中子任务为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”，对应线索为“%6”的数据同步锁定）",
                            "BgTaskExecutePlugin_91", "epm-eb-formplugin",
                            member.getName(), taskName, yearNumber, version, dataType, auditName);
                }

                // If nothing in the tree is selected, the focused org node is marked as checked
                // before the commit command runs.
                if (CollectionUtils.isEmpty(orgtree.getTreeState().getSelectedNodes())) {
                    orgtree.getTreeState().check(Lists.newArrayList(new Map[]{ImmutableMap.of("id", nodeId)}));
                }
                CommitCommandBGMTaskOrg commitCommandBGMTaskOrg = new CommitCommandBGMTaskOrg("orgcommit");
                // beforeExecute must run before getRptTemps, because it is the first step of the
                // commit command.
                commitCommandBGMTaskOrg.beforeExecute(this);
                Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMTaskOrg.getRptTemps("orgcommit", this.getView(), this, this.getPageCache());
                // If no report templates are collected, the click ends here without committing
                // anything and without a message from this method.
                if (CollectionUtils.isEmpty(rptTemps)) {
                    break;
                }
                ApproveBillUtil.doEntityCommitClick(rptTemps, this, this.getView(), this.getPageCache(), this.getModelId(), this.getUserId(), tip, key, this.getCurrentOrgViewId());

                break;
            }
            case "showhidedetail":
                RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
                break;
            case "btn_pagedim_float": {
                String pageId = getPageIdAndCache(getPageCache(), "eb_rptpagedim_float");
                RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
                break;
            }
            case "lab_tasktransfer":
                this.showTaskTransferDialog();
                //展示人员变更dialog
                break;
            case "lab_all":
            case "lab_notprepared":
            case "lab_prepared":
            case "lab_finish":
            case "lab_submitted":
            case "lab_checked":
            case "lab_overdue":
            case "lab_readonly":
            case "lab_incomplete":
                this.clickStatusLab(key);
                break;
            default:
                // Keys with the "filter_" or "syscurvar_" prefix go to the shared report logic.
                // Any other unknown key is ignored.
                if (key.startsWith("filter_")) {
                    RptPluginCommonLogic.getInstance(this).filterClick(key);
                } else if (key.startsWith("syscurvar_")) {
                    RptPluginCommonLogic.getInstance(this).sysCurVarClick(key);
                }
                break;
        }
    }

    /**
     * Returns null when no current node id is cached.
     */
    private TreeNode getLeftFocusNode() {
        TreeNode root = getCacheLeftRoot();
        String cacheCurrentNodeID = getCacheCurrentNodeID();
        TreeNode focusNode = null;
        if (StringUtils.isNotEmpty(cacheCurrentNodeID)) {
            focusNode = getTreeNode(root, cacheCurrentNodeID);
        }
        return focusNode;
    }

    /**
     * A checked node of type "2" has an id of the form "<prefix>_<id>", and the second segment is
     * parsed. For example, "x_1001" gives 1001. Returns an empty set when nothing is checked.
     */
    private Set<Long> getCheckedLeftOrgIds() {
        Set<Long> result = new HashSet<>(16);
        TreeView treeView = (TreeView)this.getControl("tasktree");
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            return result;
        }
        for(String checkedNodeId : checkedNodeIds) {
            String nodeType = this.getNodeType(checkedNodeId);
            if("2".equals(nodeType)) {
                result.add(IDUtils.toLong(checkedNodeId.split("_")[1]));
            }
        }
        return result;
    }

    /**
     * Reads through the cache and returns 0 when no eb_tasklist row has this id.
     */
    protected long getBizModelByTaskPack(long taskPackId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_tasklist", "id,bizmodel", new QFilter("id", "=", taskPackId).toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("bizmodel.id");
        }
        return 0;
    }

    private Long getTaskListId() {
        return ConvertUtils.toLong(getPageCache().get("current_taskp"));
    }

    /**
     * 切换左树锁定图标状态
     *
     * @param key 点击的控件标识
     */
    private void lockunlockLeftTree(String key) {
        // The state is kept as a string. Clicking "lockicon" stores "false" and any other key
        // stores "true". The two icons are swapped so that one shows and the other hides.
        getPageCache().put("lockLeftTree", "lockicon".equals(key) ? "false" : "true");
        getView().setVisible(true, "lockicon".equals(key) ? "unlockicon" : "lockicon");
        getView().setVisible(false, "lockicon".equals(key) ? "lockicon" : "unlockicon");
    }

    /**
     * A missing cache entry counts as unlocked.
     */
    private boolean isLeftTreeLocked() {
        return "true".equals(getPageCache().get("lockLeftTree"));
    }

    /**
     * Expands the focused node's whole subtree, loading missing children of type "3" nodes first.
     */
    private void expandCurrentNode() {
        TreeView tree = (TreeView) this.getControl("tasktree");
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            getView().showErrorNotification(
                    ResManager.loadKDString("\u8bf7\u9009\u4e2d\u8282\u70b9\u540e\u518d\u5c55\u5f00\u5f53\u524d\u4e0b\u7ea7\u3002", "BgTaskExecutePlugin_32", "epm-eb-formplugin", new Object[0]));
        }
        TreeNode root = getCacheLeftRootContainsUnableSign();
        if (root == null) {
            return;
        }
        TreeNode currentNode = getTreeNode(root, tree.getTreeState().getFocusNodeId());
        // Children are loaded before spreading, so the nodes just loaded are opened too.
        loadAllChildren(root, currentNode);
        this.spreadOrcollapseAllNode(currentNode, true, false);
        tree.updateNode(currentNode);
        tree.focusNode(TreeNodeUtils.getBaseClone(currentNode));
    }

    /**
     * All unloaded type "3" nodes are collected first and loaded in one queryTreeNodeChild call.
     * The root is re-cached only when something was loaded, because cacheLeftRoot serializes the
     * whole tree.
     */
    private void loadAllChildren(TreeNode root, TreeNode currentNode) {
        List<TreeNode> threeLevelNodes = new ArrayList<>(16);
        loadAllChildren(root, currentNode, threeLevelNodes);
        if (!threeLevelNodes.isEmpty()) {
            this.queryTreeNodeChild(root, threeLevelNodes, false);
            this.cacheLeftRoot(root);
        }
    }

    /**
     * The recursion never descends below a type "3" node. Such a node is collected only when its
     * child list is empty but not null.
     */
    private void loadAllChildren(TreeNode root, TreeNode currentNode, List<TreeNode> threeLevelNodes) {
        if (root ==null || currentNode == null || threeLevelNodes == null) {
            return;
        }
        String type = this.getNodeType(currentNode.getId());
        if ("3".equals(type)) {
            if (currentNode.getChildren() != null && currentNode.getChildren().isEmpty()) {
                threeLevelNodes.add(currentNode);
            }
        }else {
            if (currentNode.getChildren() != null) {
                for (TreeNode child : currentNode.getChildren()) {
                    this.loadAllChildren(root, child, threeLevelNodes);
                }
            }
        }
    }

    /**
     * 收缩当前下级
     */
    private void shrinkCurrentNode() {
        // Collapses the focused node and its whole subtree without loading anything.
        TreeView tree = (TreeView) this.getControl("tasktree");
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            getView().showErrorNotification(
                    ResManager.loadKDString("\u8bf7\u9009\u4e2d\u8282\u70b9\u540e\u518d\u6536\u7f29\u5f53\u524d\u4e0b\u7ea7\u3002", "BgTaskExecutePlugin_33", "epm-eb-formplugin", new Object[0]));
        }
        TreeNode root = getCacheLeftRootContainsUnableSign();
        if (root == null) {
            return;
        }
        TreeNode currentNode = getTreeNode(root, tree.getTreeState().getFocusNodeId());
        this.spreadOrcollapseAllNode(currentNode, false, false);
        tree.updateNode(currentNode);
        tree.focusNode(TreeNodeUtils.getBaseClone(currentNode));
    }

    /**
     * 全部展开
     */
    private void spreadAll() {
        // Root is opened explicitly so the first level shows even though the recursion stops at
        // type "2", "3" and "4" nodes.
        TreeNode root = getCacheLeftRootContainsUnableSign();
        if (root == null) {
            return;
        }
        root.setIsOpened(true);
        this.spreadOrcollapseAllNode(root, true, true);
        TreeView tree = (TreeView) this.getControl("tasktree");
        tree.updateNode(root);
    }

    /**
     * 全部收起
     */
    private void collapseAll() {
        // Root stays open and each second-level node is collapsed with all its descendants, so the
        // first level remains visible.
        TreeNode root = getCacheLeftRootContainsUnableSign();
        if (root == null) {
            return;
        }
        root.setIsOpened(true);
        if (null != root.getChildren()) {
            root.setIsOpened(true);
            List<TreeNode> secondLevelNodes = root.getChildren();
            for (TreeNode node : secondLevelNodes) {
                this.spreadOrcollapseAllNode(node, false, true);
            }
        }
        TreeView tree = (TreeView) this.getControl("tasktree");
        tree.updateNode(root);
    }

    /**
     * Node properties written to the cache for each node. COMPRESS_PROPERTIES names the ones
     * Node2Array compresses.
     */
    public static final String[] PROPERTIES = {"rp", "ti", "ovi", "ona", "on", "osn", "pi", "pia", CentralOptimization.CENTRAL_BILL};

    public static final String[] COMPRESS_PROPERTIES = {"ti", "ovi"};

    /**
     * Flattens the tree into arrays of the PROPERTIES values and stores it as JSON under
     * "tasktree" in the page cache. The cache-size error code becomes a user-facing business
     * error. Any other Throwable is logged and rethrown with its message. The stats are logged on
     * every path. The cacheLeftRoot field is not reassigned here.
     */
    public void cacheLeftRoot(TreeNode rootleft) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            stats.addInfo("begin-toArray.");
            List<Object[]> arrays = Node2Array.get().toArray(rootleft, PROPERTIES, COMPRESS_PROPERTIES);
            stats.add("end-toArray.size=" + arrays.size());
            F7TreeUtils.cacheData(getPageCache(), "tasktree", SerializationUtils.toJsonString(arrays), stats);
        }catch (KDException e){
            if(e.getErrorCode() != null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u5927\u5c0f\u8d85\u51fa\u9650\u5236\uff0c\u8bf7\u51cf\u5c11\u4efb\u52a1\u4e0b\u8fbe\u5df2\u9009\u62e9\u7684\u4efb\u52a1\u6216\u5df2\u4e0b\u8fbe\u7684\u7ec4\u7ec7\u6570\u91cf\u6216\u8054\u7cfb\u8fd0\u7ef4\u4eba\u5458\u589e\u52a0\u7cfb\u7edf\u7f13\u5b58\u6700\u5927\u503c\u9650\u5236\u3002", "BgTaskExecutePlugin_100", "epm-eb-formplugin", new Object[0]));
            }
        }catch (Throwable e){
            log.error("my_task_cacheLeftRoot_error:", e);
            throw new KDBizException(e.getMessage());
        }finally{
            log.info(stats.toString());
        }
    }

    //第三层节点，关闭状态置灰
    public TreeNode getCacheLeftRootContainsUnableSign() {
        TreeNode cacheLeftRoot = getCacheLeftRoot();
        if (cacheLeftRoot == null) {
            return null;
        }
        String cache = getPageCache().get("closeTaskNodeIdsCache");
        if (StringUtils.isEmpty(cache)) {
            return cacheLeftRoot;
        }
        // The closed-node set is stored as a Base64 serialized Java object, not as JSON like the
        // tree.
        Set<String> closeSubTaskNodeIds = (Set<String>) SerializationUtils.deSerializeFromBase64(cache);
        if (CollectionUtils.isEmpty(closeSubTaskNodeIds)) {
            return cacheLeftRoot;
        }
        List<TreeNode> taskPackageNodes = cacheLeftRoot.getChildren();
        if(CollectionUtils.isEmpty(taskPackageNodes)) {
            return cacheLeftRoot;
        }
        for(TreeNode taskPackageNode : taskPackageNodes) {
            List<TreeNode> orgNodes = taskPackageNode.getChildren();
            if(CollectionUtils.isEmpty(orgNodes)) {
                return cacheLeftRoot;
            }
            for(TreeNode orgNode : orgNodes) {
                List<TreeNode> taskNodes = orgNode.getChildren();
                if(CollectionUtils.isEmpty(taskNodes)) {
                    return cacheLeftRoot;
                }
                for(TreeNode taskNode : taskNodes) {
                    if(!closeSubTaskNodeIds.contains(taskNode.getId())) {
                        continue;
                    }
                    taskNode.setIcon("kdfont kdfont-jinzhi");
                }
            }
        }
        return cacheLeftRoot;
    }

    /**
     * Returns null when nothing is cached under "tasktree". A cache-size overflow while reading is
     * reported with the same business error as writing.
     */
    public TreeNode getCacheLeftRoot() {
        if(cacheLeftRoot != null) {
            return cacheLeftRoot;
        }
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            String _cacheTreeNode = F7TreeUtils.getCacheData(getPageCache(), "tasktree", stats);
            if (_cacheTreeNode != null) {
                List nodes = SerializationUtils.fromJsonStringToList(_cacheTreeNode, Object[].class);
                stats.add("begin-fromArray.size=" + nodes.size());
                cacheLeftRoot = Node2Array.get().fromArray(nodes);
            }
        }catch (KDException e){
            if(e.getErrorCode() != null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u5927\u5c0f\u8d85\u51fa\u9650\u5236\uff0c\u8bf7\u51cf\u5c11\u4efb\u52a1\u4e0b\u8fbe\u5df2\u9009\u62e9\u7684\u4efb\u52a1\u6216\u5df2\u4e0b\u8fbe\u7684\u7ec4\u7ec7\u6570\u91cf\u6216\u8054\u7cfb\u8fd0\u7ef4\u4eba\u5458\u589e\u52a0\u7cfb\u7edf\u7f13\u5b58\u6700\u5927\u503c\u9650\u5236\u3002", "BgTaskExecutePlugin_100", "epm-eb-formplugin", new Object[0]));
            }
        }catch (Throwable e){
            log.error("my_task_getCacheLeftRoot_error:", e);
            throw new KDBizException(e.getMessage());
        }finally{
            log.info(stats.toString());
        }
        return cacheLeftRoot;
    }

    /**
     * 全部展开或者收缩
     */
    private void spreadOrcollapseAllNode(TreeNode treenode, boolean state, boolean isAll) {

        // The node itself is opened or closed before the type check. When expanding all, nodes of
        // type "2", "3" or "4" are opened, but their children keep their current state.
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(state);
        if (null != treenode.getChildren()) {
            String type = this.getNodeType(treenode.getId());
            if (isAll && state && ("3".equals(type) || "4".equals(type) || "2".equals(type))) {//全部展开时不再展开组织及其下级节点
                return;
            }
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode node : nodes) {
                this.spreadOrcollapseAllNode(node, state, isAll);
            }
        }
    }

    /**
     * "qFilters" is written only when a state is cached; otherwise the earlier value stays. Both
     * the "qFilters" and "filterCache" entries are written before refreshTaskTree runs.
     */
    private void statusNumberClick(String key) {
        List<QFilter> qFilters = new ArrayList<>(2);
        // 按缓存的单据状态构建过滤条件
        String state = getPageCache().get("state");
        if (StringUtils.isNotEmpty(state)) {
            QFilter qFilter = this.transStateFilter(state, "in");
            qFilters.add(qFilter);
        }
        if (!qFilters.isEmpty()) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        }
        String panelKey = kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil.getPanelKey(key);
        updateStatusNumberBC(panelKey);
        getPageCache().put("filterCache", key);
        refreshTaskTree();
    }

    /**
     * Exactly the panel matching the key gets the grey background, and all others are cleared with
     * an empty colour. A key not in STATUSPANEL_CONTROL_KEYS clears all four panels.
     */
    private void updateStatusNumberBC(String key) {
        Map<String, Object> parmClearBc = new HashMap<>(16);
        parmClearBc.put("bc", "");
        Map<String, Object> parmSetBc = new HashMap<>(16);
        parmSetBc.put("bc", "#e5e5e5");
        for (String ctrlKey : STATUSPANEL_CONTROL_KEYS) {
            if (ctrlKey.equals(key)) {
                getView().updateControlMetadata(ctrlKey, parmSetBc);
            } else {
                getView().updateControlMetadata(ctrlKey, parmClearBc);
            }
        }
    }

    /**
     * Does nothing without a process id or a cached current report. Opening from the relation
     * graph or a hyperlink always gives a read-only view, whatever the bill state.
     */
    @Override
    public void workFlowStatusChanged() {
        if(!notEmpty(this.getProcessId())){
            return;
        }
        if(StringUtils.isEmpty(getPageCache().get("current_rpt"))) {
            return;
        }
        if (this.isFromRelationGraph() || this.isFromHyperLink(this.getCurrentReportProcessId())) {
            getView().setEnable(false, "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement");
            getView().setVisible(false, "cancelcommit");
            getView().setVisible(false, "commit", "approved");
        }else {
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(this.getReportProcessId(),
                    this.getApproveBillInfo());
            // EMPTY and REJECT allow editing and show commit. SUBMIT locks editing and shows
            // cancel-commit. COMPLETED locks editing and shows only the disabled approved button.
            switch (existApproveBill) {
                case EMPTY:
                    getView().setEnable(true, "save", "commit", "delattachement", "btn_import_data",
                            "btn_export_template", "currency_convert", "btn_attachement");
                    getView().setVisible(true, "commit");
                    getView().setVisible(false, "cancelcommit", "approved");
                    break;
                case SUBMIT:
                    getView().setEnable(false, "save", "delattachement", "btn_import_data",
                            "btn_export_template", "currency_convert");
                    getView().setVisible(true, "cancelcommit");
                    getView().setVisible(false, "commit", "approved");
                    break;
                case COMPLETED:
                    getView().setVisible(true, "approved");
                    getView().setVisible(false, "commit", "cancelcommit");
                    getView().setEnable(false, "save", "delattachement", "btn_import_data",
                            "btn_export_template", "approved",
                            "currency_convert");
                    break;
                case REJECT:
                    getView()
                            .setEnable(true, "save", "delattachement", "btn_import_data",
                                    "btn_export_template", "currency_convert", "btn_attachement");
                    getView().setVisible(false, "cancelcommit", "approved");
                    getView().setVisible(true, "commit");
                    break;
                default:
                    throw new KDBizException("");
            }
        }
    }

    /**
     * The fallback to an empty RejectStatus applies only when approve bill info is present.
     * Otherwise the result is returned as is.
     */
    private RejectStatus approveCanEdit(Long reportProcessId, Long approveBillId) {
        RejectStatus processRejectStatus;
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        if (approveBillInfo != null) {
            processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, approveBillInfo);
            if (processRejectStatus == null) {
                processRejectStatus = new RejectStatus();
            }
        } else {
            processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId,
                    approveBillId);
        }
        return processRejectStatus;
    }

    /**
     * Dispatches every confirm dialog by callback id. The finally block ends the spread proxy even
     * when a branch returns early.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        try {
            String callBackId = e.getCallBackId();
            if ("exit".equals(callBackId)) {
                // Yes with unsaved, savable data asks once more under "confirmexit". That answer
                // comes back through the save branch below.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    if(isModified() && canSaveReport()){
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin",
                                new Object[0]), "confirmexit");
                    }else {
                        clearAjdustCache();
                        this.getView().close();
                    }
                }
            }else if ("treeNodeClickCallback".equals(callBackId) || "btncloseCallback".equals(callBackId)
                    || "confirmexit".equals(callBackId) || "saveTipCallback".equals(callBackId) || "tabclose".equals(callBackId)
                    || "rptclose".equals(callBackId) || "saveAdjustActionId".equals(callBackId)) {
                if (e.getResult().equals(MessageBoxResult.Yes)){
                    // A disabled task blocks the save and every follow-up. The return also skips
                    // the adjust-record, repeatConfirmAction and report-plugin steps at the end.
                    if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))) {
                        getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。",
                                "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
                    if (reportProcessPlugin instanceof FixReportProcess) {
                        //缓存确认动作，供动态报表保存后继续执行
                        ((FixReportProcess) reportProcessPlugin).setRepeatConfirmAction(callBackId);
                        ((FixReportProcess) reportProcessPlugin).setNeedCheckRepeatAndComplete(true);
                    }
                    // The page-cache flag is reset before saving so the save runs with
                    // "callbackflag" set to "false".
                    getView().getPageCache().put("callbackflag", "false");
                    // Nothing after this runs unless the save succeeds. "btncloseCallback" and
                    // "confirmexit" fall to the last branch, so status is updated before the view
                    // closes.
                    boolean saveSuccess = getReportProcessPlugin().saveReportData();
                    if(saveSuccess) {
                        if ("treeNodeClickCallback".equals(callBackId)) {
                            treeNodeConfirm();
                        } else if ("saveTipCallback".equals(callBackId)) {
                            // After a save prompted by commit, the commit continues.
                            handleCommit("commit");
                        } else if ("rptclose".equals(callBackId)) {
                            rptCloseConfirm();
                        } else if ("tabclose".equals(callBackId)) {
                            tabCloseConfirm();
                        } else if (!"saveAdjustActionId".equals(callBackId)) {
                            updateReportStatus();
                            this.getView().close();
                        }
                    }
                } else if (e.getResult().equals(MessageBoxResult.No)) {
                    // Clearing the modified flag first lets the actions below proceed without
                    // asking again. For example, clickRefresh would otherwise refuse to refresh.
                    if (isModified()) {
                        getReportProcessPlugin().setModified(false);
                    }
                    if ("treeNodeClickCallback".equals(callBackId)) {
                        fireClickNodeEvent();
                    } else if ("saveTipCallback".equals(callBackId)) {
                        clickRefresh();
                    } else if ("rptclose".equals(callBackId)) {
                        rptCloseConfirm();
                    } else if ("tabclose".equals(callBackId)) {
                        tabCloseConfirm();
                    } else {
                        this.getView().close();
                    }
                } else {
                    // Cancel leaves the page as it was. Only a pending tree-node switch needs the
                    // current status tab focused again.
                    if("treeNodeClickCallback".equals(callBackId)) {
                        //取消时重新聚焦当前状态页签
                        RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
                        rptPluginCommonLogic.focusStatusTab(getStatusTabControlKey(), getPageCache().get("current_node_id"));
                        rptPluginCommonLogic.statusTabSelected(getStatusTabControlKey(), getPageCache().get("current_node_id"));
                    }
                }
            }else if ("callback_delete_attachement".equals(callBackId) || "callback_delete_cell_attachement".equals(callBackId)) {
                //删除附件
                RptPluginCommonLogic.getInstance(this).confirmCallBack(e);
            }else if("orgcommit".equals(callBackId) ){//提前提交
                if (e.getResult().equals(MessageBoxResult.Yes)){
                    doOrgCommit();
                }
                // Returns before the adjust-record, repeat-action and report-plugin steps. The
                // finally block still runs.
                return;
            }else if ("sortInfoConfirm".equals(callBackId)) {
                // Yes saves through SaveCommand, flagged as coming from an item click. Any other
                // answer commits without saving.
                if (MessageBoxResult.Yes == e.getResult()) {
                    //点了确定则保存
                    getView().getPageCache().put("isFromItemClickSave", "true");
                    new SaveCommand().execute(this);
                } else {
                    handleCommit("commit");
                }
            } else if ("unauditReport".equals(callBackId)) {
                // Each check below returns before anything is changed. The report is only
                // unaudited once all of them pass.
                if (e.getResult().equals(MessageBoxResult.Yes)) {//反审核
                    Long reportId = getCurrentReportProcessId();
                    Long approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
                    //0 检查上级签批流程状态
                    boolean canOperation = new CommitCheck().checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign(getTaskListId(),
                            null, false, getCurrentOrgId());
                    if (!canOperation) {
                        getView().showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveOptimization_41",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    //1、组织本级签批中心的签批状态
                    Set<Long> reportIds = new HashSet<>(1);
                    reportIds.add(reportId);
                    boolean hasHandledBillsForParentOrg = ApproveBillServiceHelper.hasHandledBillsForParentOrg(reportIds, getModelId(), getOrgViewId());
                    if (hasHandledBillsForParentOrg) {
                        getView().showTipNotification(ResManager.loadKDString("上级组织已经提交或已审核，不允许反审核。", "ApproveOptimization_43",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    //2.审批流中，仅允许流程未发起情况，或者不存在下一级子流程才允许操作
                    boolean existBill = QueryServiceHelper.exists("eb_approvebill", approveBillId);
                    // Without an approval bill, only the local report records are unaudited.
                    if(!existBill){//工作流可能已删除
                        //反审核本地单据
                        ApproveBillServiceHelper.unauditReportsForLocal(reportIds);
                    } else {//工作流还存在
                        Set<Long> approveBillIds = new HashSet<>(1);
                        approveBillIds.add(approveBillId);
                        //如果流程已经存在子流程则不允许继续操作
                        if (ApproveBillServiceHelper.hasSubBills(approveBillIds)) {
                            getView().showTipNotification(ResManager.loadKDString("归口子单或驳回审批单不允许执行该操作。",
                                    "ApproveOptimization_42", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        //工作流末级审批，删除本地审批单，并关闭当前审批流程实例流程
                        ApproveBillServiceHelper.unauditReportsForWF(approveBillIds, reportIds);
                    }
                    // The success message is followed by closing the report's tab and writing the
                    // log entry with the report id.
                    getView().showSuccessNotification(ResManager.loadKDString("反审核成功", "ReportPreparationListPlugin_51",
                            "epm-eb-formplugin", new Object[0]));
                    //关闭当前打开报表
                    String tabKey = getView().getPageCache().get("current_node_id");
                    closeTab(tabKey);
                    //记录日志
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("报表反审核", "ReportPreparationListPlugin_60", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("报表%1$s反审核成功", "ReportPreparationListPlugin_56", "epm-eb-formplugin");
                    writeLog("unauditReport", "", opName, opDesc, new String[] {reportId.toString()});
                }
            }
            // Runs for any answer to this dialog, after the save branch above.
            if ("saveAdjustActionId".equals(callBackId)) {
                AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(),
                        AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
            }
            // Reached by every callback that did not return early. The cached repeat action runs
            // before the report plugin sees the event.
            repeatConfirmAction(e);
            getReportProcessPlugin().confirmCallBack(e);
        }finally {
            if(getReportProcessPlugin() != null){
                getReportProcessPlugin().endSpreadProxy();
            }
        }
    }

    /**
     * Replays a tab event stored serialized under "eventMap" as key, eventName and eventArgs. With
     * no cached event, nothing happens.
     */
    private void tabCloseConfirm() {
        String eventMap = getPageCache().get("eventMap");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(eventMap)) {
            Map<String, String> eventArgs = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(eventMap);
            CustomEventArgs customEventArgs = new CustomEventArgs(getView(), eventArgs.get("key"), eventArgs.get("eventName"), eventArgs.get("eventArgs"));
            getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
        }
    }

    //  按缓存的确认动作继续执行重复确认后的操作
    private void repeatConfirmAction(MessageBoxClosedEvent e) {
        // The action name comes from the dialog's custom value, which is where a cached confirm
        // action is read back.
        String repeatConfirmAction = e.getCustomVaule();
        MessageBoxResult messageBoxResult = e.getResult();
        // True only for Cancel. Yes and No both continue the cached action.
        boolean result = messageBoxResult.getValue() == MessageBoxResult.Cancel.getValue();
        if (StringUtils.isNotEmpty(repeatConfirmAction)) {
            switch (repeatConfirmAction) {
                case "treeNodeClickCallback" :
                    if(!result){
                        treeNodeConfirm();
                    }else{
                        //取消时重新聚焦当前状态页签
                        RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
                        rptPluginCommonLogic.focusStatusTab(getStatusTabControlKey(), getPageCache().get("current_node_id"));
                        rptPluginCommonLogic.statusTabSelected(getStatusTabControlKey(), getPageCache().get("current_node_id"));
                    }
                    break;
                case "saveTipCallback" :
                    if(!result){
                        // Marked unmodified before continuing so the next step does not raise the
                        // save prompt again.
                        getReportProcessPlugin().setModified(false);
                        handleCommit("commit");
                    }
                    break;
                case "rptclose" :
                    if(!result){
                        getReportProcessPlugin().setModified(false);
                        rptCloseConfirm();
                    }
                    break;
                case "tabclose" :
                    if(!result){
                        getReportProcessPlugin().setModified(false);
                        tabCloseConfirm();
                    }
                    break;
                case "btncloseCallback":
                case "confirmexit":
                    if(!result){
                        updateReportStatus();
                        this.getView().close();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The current report's status is updated before switching. A pending tab key switches the tab
     * directly, then the node click fires.
     */
    private void treeNodeConfirm(){
        updateReportStatus();//更新报表状态
        //获取缓存 待切换的tab的key
        String pendingSwitchTabKey = getPageCache().get("pendingSwitchTabKey");
        if(StringUtils.isNotEmpty(pendingSwitchTabKey)){
            //直接切换报表
            getRptPluginCommonLogic().getTabManager().setSelectTabInfo(pendingSwitchTabKey);
            updateReportTabStatus();
        }
        fireClickNodeEvent();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read.
        Object ob = e.getChangeSet()[0].getNewValue();//新值
        Object obOld = e.getChangeSet()[0].getOldValue();//旧值
        if (e.getProperty().getName().equals("model")) {//模型改变
            // A null new model means the selected model was disabled. The old model is then kept
            // and reselected.
            Long modelId = ob == null ? null : ((DynamicObject)ob).getLong("id");
            //为空说明当前选中的模型被禁用了
            if(IDUtils.isNull(modelId) && obOld != null) {
                //获取被禁用的那个模型id
                modelId = ((DynamicObject) obOld).getLong("id");
                //更新当前的模型
                setModelObject(obOld);
            }

            // modelId is still null here when both the new and old values are null.
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);

            //清除旧模型的用户选择
            if (obOld!=null) {
                Long oldModelId = ((DynamicObject) obOld).getLong("id");
                UserSelectUtils.clearUserSelectByModel(getView(), oldModelId);
            }
            //清除保留项以外的页面缓存
            Set<String> keys = new HashSet<>(16);
            // Every page-cache key not listed here is removed, including the status-tab keys added
            // next.
            Set<String> cacheToReserve = Sets.newHashSet(
                    "FormShowParameter",
                    "lockLeftTree",
                    "isPageDimsVisible",
                    "qFilters",
                    "isShowExamineReportList",
                    "filtercontainerap_cachedFilterValues");
            addStatusTabNeedReserveKey(cacheToReserve);
            // Keys are collected first and removed in a second pass, so removal does not touch the
            // set being iterated.
            getPageCache().getAll().keySet().forEach(key -> {
                if (!cacheToReserve.contains(key)) {
                    keys.add(key);
                }
            });
            keys.forEach(key -> getPageCache().remove(key));
            //隐藏多维度展开面板
            setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
            showExamineReportListPanel(isShowExamineReportList());
            cacheModelId(modelId);
            updateModelLables();

            // 切换模型，年和版本都重新查询过
            queryYear();
            // Setting values inside beginInit/endInit keeps the year and version branches of this
            // method from firing. updateView then shows the new values.
            getModel().beginInit();
            getModel().setValue("year", getOrCacheLastYearId(null));
            getModel().setValue("version", getOrCacheLastVersionIds(null));
            getModel().endInit();
            getView().updateView("year");
            getView().updateView("version");
            // 默认查询待编制状态数据
            statusNumberClick("notsubmittednum");
            ReportHelper.setLongNameNumDisVisible(modelId, getView());
            IBgTaskExecutePlugin.hideNoBgmdItem(getView(), modelId, getOnlyBgmd());
        } else if ("year".equals(e.getProperty().getName())) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            Object oldValue = changeSet[0].getOldValue();
            // 切换年份时清空版本
            getModel().beginInit();
            // Inside init, so clearing the version does not trigger the version branch.
            getModel().setValue("version", null);// 年变化后，版本清空
            getModel().endInit();
            getView().updateView("version");
            // This setValue is outside init, so the year branch runs again with a non-null value.
            // That pass clears the cache and saves the selection.
            if (newValue == null) {
                //此场景是由于年被删除，没有年份可供选择场景，如:参数设置中删除年份，清空后点击本页面
                getModel().setValue("year", ((DynamicObject) oldValue).getLong("id"));
            } else {
                //切换年份，清除状态缓存，默认查询待编制状态数据
                getPageCache().remove("TASKTAB_MANAGER_CACHEKEY");
                statusNumberClick("notsubmittednum");
                //年度，版本，展示类型是强关联的，如果修改年份和这个人之前选的版本、展示类型明显不对
                saveUserSelect((DynamicObject) newValue, null, getModel().getValue("showtype"));
            }
        } else if ("version".equals(e.getProperty().getName())) {
            statusNumberClick("notsubmittednum");
            saveUserSelect((DynamicObject) getModel().getValue("year"), (DynamicObjectCollection) getModel().getValue("version"), getModel().getValue("showtype"));
        } else if (e.getProperty().getName().startsWith("filter_")) {
            //单据过滤条件发生变化
            //若清空单据过滤条件，则直接通过该条件判断出是否需要重刷报表
            if(ob == null || "".equals(ob)){
                RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(e.getProperty().getName());
            }
        } else if ("showtype".equals(e.getProperty().getName())){
            //树形控件展示类型切换
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            showTypeChange(newValue);
            saveUserSelect((DynamicObject) getModel().getValue("year"), (DynamicObjectCollection) getModel().getValue("version"), newValue);
        }
        // Forwards only DynamicObject values whose id is not null, and only for F7 keys.
        if(ob instanceof DynamicObject){
            if (((DynamicObject) ob).getString("id") != null) {
                if (BgTaskExecuteHelper.isF7Key(e.getProperty().getName())){
                    RptPluginCommonLogic.getInstance(this).propertyChanged(e);
                }
            }
        }
    }

    /**
     * Nothing is saved without a year. Showtype and versions are set only when present.
     */
    private void saveUserSelect(final DynamicObject year,final DynamicObjectCollection version, Object showType){
        if(year == null){
            return;
        }
        TaskExecuteUserSelect userSelect = new TaskExecuteUserSelect();
        userSelect.setPeriodId(year.getLong("id"));
        if(showType != null){
            userSelect.setShowType(showType.toString());
        }
        if(CollectionUtils.isNotEmpty(version)){
            // LinkedHashSet keeps the selection order and drops repeated version ids.
            LinkedHashSet<Long> versionIds = new LinkedHashSet<>(version.size());
            version.forEach(v->versionIds.add(v.getLong("fbasedataid_id")));
            userSelect.setVersionIds(versionIds);
        }
        UserSelectUtils.saveWholeUserSelect(getView(),getModelId(),userSelect);
    }

    /**
     * Relabels the cached tree and redraws it. The focused node is read before the nodes are
     * deleted so it can be refocused.
     */
    private void showTypeChange(Object newValue){
        if(newValue==null){
            return;
        }
        TreeNode focusNode = getLeftFocusNode();
        TreeNode rootNode = getCacheLeftRoot();
        if(rootNode == null){
            //无缓存结构
            return;
        }
        doShowTypeChange(rootNode.getChildren(), String.valueOf(newValue));
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam("tasktree","tasktree"));
        // Re-cached after relabelling so later reads of the cached root carry the new texts.
        cacheLeftRoot(rootNode);
        TreeView tree = (TreeView) getView().getControl("tasktree");
        tree.deleteAllNodes();
        rootNode.setIsOpened(true);
        tree.addNode(rootNode);
        tree.focusNode(focusNode);
    }

    private void doShowTypeChange(List<TreeNode> nodeList, String value){
        if(CollectionUtils.isEmpty(nodeList)){
            return;
        }
        nodeList.forEach(node->{
            // The last character of a node id is its type. An id ending in "2" is an organization
            // node.
            String nodeType = node.getId().substring(node.getId().length()-1);
            if("2".equals(nodeType)){
                //组织节点，进行处理
                if(node.getData()!=null && node.getData() instanceof Map){
                    Map<String, Object> dataMap = (Map<String, Object>) node.getData();
                    String orgName = Objects.toString(dataMap.get("ona"),"");
                    // Unknown show-type values leave the text unchanged.
                    if(ShowTypeEnum.NAME.getValue().equals(value)){
                        //单名称
                        node.setText(orgName);
                        return;
                    }
                    String showNumber = Objects.toString(dataMap.get("osn"),"");
                    if(ShowTypeEnum.NUMBER.getValue().equals(value)){
                        //单编码
                        node.setText(showNumber);
                    }else if(ShowTypeEnum.NUMNAME.getValue().equals(value)){
                        //编码和名称
                        node.setText(showNumber+" "+orgName);
                    }
                }
                // return inside forEach only skips to the next node. Children of an organization
                // node are never visited.
                return;
            }
            //组织节点下是任务
            if(CollectionUtils.isNotEmpty(node.getChildren())){
                // Non-organization nodes are recursed into so organization nodes at any depth are
                // relabelled.
                doShowTypeChange(node.getChildren(), value);
            }
        });
    }

    /**
     * 新增状态页签的缓存key到cacheToReserve
     * @param cacheToReserve
     */
    private void addStatusTabNeedReserveKey(Set<String> cacheToReserve) {
        // For control key K this gives "cache_initialize_K" and "cache_custom_tab_info_K".
        String statusTabInitializedCache = "cache_" + "initialize_" + getStatusTabControlKey();
        String statusTabInfoCache = "cache_" + "custom_tab_info_" + getStatusTabControlKey();
        cacheToReserve.add(statusTabInitializedCache);
        cacheToReserve.add(statusTabInfoCache);
    }

    @Override
    public void clickRefresh() {
        // Unsaved, savable changes block the refresh, because reloading would replace them.
        if(isModified() && canSaveReport()){
            getView().showErrorNotification(ResManager.loadKDString("请先保存再执行刷新。", "BgTaskExecutePlugin_31", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Goes through the REPORT_OPEN limiter before the report is reloaded.
        LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
        fireCurrTreeNodeClick();//更新报表
    }

    /**
     * An empty or null message from the task monitor check means the preceding tasks allow the
     * operation. Any other text aborts it as a business exception.
     */
    public void checkPreTask(Set<Long> taskIds, ReportOperationEnum reportOperation, Long entityViewId) {
        String errInfo = BgTaskDeployListService.getInstance().checkTaskMonitor(getModelId(), taskIds, reportOperation, getCurrentOrgId(), entityViewId);
        if (StringUtils.isNotEmpty(errInfo)) {
            throw new KDBizException(errInfo);
        }
    }

    @Override
    /**
     * 弹出框关闭回调处理
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        try{
            String key = evt.getActionId();
            if("DIM_FORM_CLOSE".equals(key)){
                Object res = evt.getReturnData();
                // The dialog returns a Boolean, and only true shows the success message. The
                // refresh steps below run even when no bill was created.
                if (res != null && (Boolean) res) {
                    getView().showSuccessNotification(ResManager.loadKDString("审批单创建成功。", "BgTaskExecutePlugin_17", "epm-eb-formplugin"));
                }

                // Order matters: the workflow status is updated first, then the current node is
                // reloaded, then the status counts are rebuilt, and finally the "all" status
                // filter is selected.
                workFlowStatusChanged();

                fireCurrTreeNodeClick();
                // 重新加载左侧状态
                refreshStatusPanel();
                clickStatusAll();
                return;
            }else if("modelclick".equals(key)){
                if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                    // Only the first selected row is used as the model.
                    if (returnData.size() > 0) {
                        getModel().setValue("model", returnData.get(0).getPrimaryKeyValue());
                        // 根据模型控制审批单按钮展示
                        BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());
                    }
                }
                return;
            }else if("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)){
                getReportProcessPlugin().closedCallBack(evt);
                return;
            } else if ("currency_convert".equals(key)) {
                Object res = evt.getReturnData();
                if (res == null || StringUtils.isEmpty(res.toString())) {// winform点叉
                    return;
                }
                // A CurrencyConvertException only shows a tip and leaves the page unrefreshed. Any
                // other exception is logged and rethrown wrapped as a business exception. A
                // refresh happens only when the conversion succeeds.
                try {
                    new BgCurrencyConvertCommand(res.toString()).execute(this);
                    this.getView().showTipNotification(ResManager.loadKDString("折算完毕，请在折算表中检查数据准确性。", "BgTaskExecutePlugin_72", "epm-eb-formplugin"));
                    this.clickRefresh();
                } catch (CurrencyConvertException e) {
                    this.getView().showTipNotification(e.getMessage());
                } catch (Exception e) {
                    log.error("bg-currency-convert-log : ", e);
                    throw new KDBizException(ResManager.loadResFormat("执行货币折算出错“%1”,详情请查看货币折算日志。", "BgTaskExecutePlugin_73", "epm-eb-formplugin", e.getMessage()));
                }
                return;
            }
            else if ("callback_upload_cell_attchement".equals(key)) {
                Object backData = evt.getReturnData();
                setCellTag(backData);
                return;
            } else if ("callback_upload_attchement".equals(key)) {
                // 附件上传结果回写
                long reportProcessId = getReportProcessId();
                String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
                getReportProcessPlugin().setTaskAttachementTag(reportProcessId, pageMembersKey);
                return;
            }else if ("exportReport".equals(key)) {
                return;
            } else if (key.equals("perioddistribution")) {
                // Closing the period distribution dialog reuses the refresh toolbar path.
                itemClick(new ItemClickEvent(evt.getSource(), "refresh", ""));
                return;
            } else if ("importData".equals(key)) {
                // 正式数据导入结果回写
                handleImportCloseCallBack(evt);
                return;
            } else if (StringUtil.equals(key, "exportReportList")) {
                exportReportList(evt);
                return;
            } else if ("refreshCell".equals(key)) {
                // Reads the field instead of the getter, so no report plugin is created just to
                // refresh a cell.
                if (abstractReportPlugin != null)
                    fireCurrTreeNodeClick();
                return;
            } else if ("commit".equals(key)) {
                Object returnData = evt.getReturnData();
                afterCommitRpt(returnData);
                return;
            } else if ("importDataCloseCallBack".equals(key)) {
                endImportDataCloseCallBack(evt);
                return;
            } else if ("exportCloseCallBack".equals(key)) {
                handleExportCloseCallBack(evt.getReturnData());
            } else if ("examineCheckReport".equals(key)) {
                examineCheckReportCallBack(evt);
                return;
            } else if ("callback_float_pagedim".equals(key)) {
                RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
            }
            else if ("needCheckMetricNotNull".equals(key)) {
                Object returnData = evt.getReturnData();
                // Re-runs the commit only when the dialog echoes back this action id. Any other
                // return value cancels it.
                if (returnData !=null && "needCheckMetricNotNull".equals((String) returnData)) {
                    handleCommit("needCheckMetricNotNull");
                }
                return;
            } else if (key.startsWith("filter_") || key.startsWith("syscurvar_")) {
                RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
            } else if ("transfer_callback".equals(key)) {
                Object returnData = evt.getReturnData();
                if (returnData != null) {
                    if (isSupervisorView()) {
                        getView().showSuccessNotification(ResManager.loadKDString("任务转交成功。", "BgMyTaskTransferSettingPlugin_4", "epm-eb-formplugin"));
                    } else {
                        getView().showSuccessNotification(ResManager.loadKDString("任务转交消息已发送；接收人同意后，任务转交成功。", "BgMyTaskTransferSettingPlugin_3", "epm-eb-formplugin"));
                    }
                }
                return;
            }  else if ("examineCheckResult".equals(key)) {
                String returnData = (String) evt.getReturnData();
                if (!"success".equals(returnData)) {// winform点叉
                    return;
                }
                // The page cache holds the pending bill as ApproveBillSubMitInfo JSON. If it is
                // empty, there is nothing to submit.
                String currBill = getPageCache().get("currBill");
                if (org.apache.commons.lang3.StringUtils.isEmpty(currBill)) {
                    return;
                }
                ApproveBillInfo approveBillInfo = getApproveBillInfo();
                if (approveBillInfo != null && approveBillInfo.isCentralBill()) {// 中央审批单不走审阅和维度选择
                    handleCommit("commit", true);// 提交
                    return;
                }
                ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
                CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, getView(), "bgm_dimrangeselect", this);
                return;
            } else if ("notpromptconfirm".equals(key)) {
                Object returnData = evt.getReturnData();
                if (returnData instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap,getModelId(),getUserId(),getPageCache(),getView(),this);
                }
            } else if ("orgcommit_notpromptconfirm".equals(key)) {
                Object returnData = evt.getReturnData();
                if (returnData instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    ApproveBillUtil.saveUserSelNotPrompt(returnDataMap,getModelId(),getUserId());
                    String result = (String) returnDataMap.get("result");
                    // The user's "do not prompt" choice is saved whether or not the commit is
                    // confirmed. The result arrives as the string "true", not as a Boolean.
                    if("true".equals(result)){
                        doOrgCommit();
                    }
                }
            } else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
                // The getter builds the plugin when it is missing, so null here means no report
                // type could be initialised.
                if (getReportProcessPlugin() == null) {
                    return;
                }
                getPageCache().remove("currentFloatId");
                changeSplRuleStatus(true);
            } else if ("reportExportAddActionId".equals(key)) {
                ApproveOptimization.getInstance().handleCloseCallback(getView(),getModelId(),evt.getReturnData());
            }
            else if("batch_examine".equals(key)){
                ListSelectedRowCollection retData = (ListSelectedRowCollection) evt.getReturnData();
                // A null selection means the dialog was closed. Otherwise the selected org ids are
                // cached as JSON for the examine command. The ReportCommitTaskCallBack branch
                // removes them again.
                if (retData != null) {
                    initFilterCache();
                    getPageCache().put("examineOrgIds",JsonUtils.getJsonString(retData.getPrimaryKeyValues()));
                    getCommitPlugin("examinecheck_inlist").execute(this);
                }
            }else if ("submitRangeCallBackId".equals(key)) {
                // 报表提交范围回调
                Object returnData = evt.getReturnData();
                if(returnData instanceof String){
                    // 返回执行结果
                    RptSubmitResult rptSubmitResult = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
                    OperationResult operationResult = SerializationUtils.fromJsonString(rptSubmitResult.getOpResult(), OperationResult.class);
                    this.getView().showOperationResult(operationResult);
                    if(operationResult.isSuccess()){
                        TreeNode leftFocusNode = getLeftFocusNode();
                        ReportSubmitRangeController.getInstance().orgCommitVisible(getView(),"tasktree",true,true,leftFocusNode);
                        ReportSubmitRangeController.getInstance().orgCommitEnable(getView(),true);
                    }
                    doRefresh();
                }
                return;
            }else if("batchcommit_notpromptconfirm".equals(key)){
                Object returnData = evt.getReturnData();
                if (returnData instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                    String result = (String) returnDataMap.get("result");
                    if ("true".equals(result)) {
                        // The org selection is cleared and the submit type and metric check flag
                        // are set before the batch commit runs, because the command reads them.
                        getPageCache().remove("select_org");
                        getPageCache().put("submitType","batchCommit");
                        getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull",true);
                        getCommitPlugin("batch_commit").execute(this);
                    }
                }
            }
            // 展示设置
            else if ("btn_showsetting".equals(key)) {
                showSettingCallback(evt.getReturnData());
            }
            // 调整日志关闭动作
            else if ("closeAdjustRecord".equals(key)) {
                // The adjust record remark column is removed only when no adjust record page id
                // remains cached.
                if (getPageCache().get("adjustrecord_page_id")==null){
                    getReportProcessPlugin().removeRemarkCol("remarkAdjrecord",true);
                }
                return;
            }
            // 枚举成员多选
            else if (key.equals("enumSelectCloseCallBack")) {
                getReportProcessPlugin().closedCallBack(evt);
                return;
            }
            else if ("ReportCommitTaskCallBack".equals(key)) {
                // 报表提交任务后台回调
                ViewPluginTaskHelper.callBack(evt.getReturnData(), getView());
                // Clears the org ids cached for batch examine once the background commit task
                // reports back.
                getPageCache().remove("examineOrgIds");
                return;
            } else if ("ReportSaveTaskCallBack".equals(key)) {
                handleSaveTaskCallBack(evt);
                return;
            } else if ("ExamineCheckTaskCallBack".equals(key)) {
                // 审核检查任务后台回调
                ViewPluginTaskHelper.callBack(evt.getReturnData(), getView());
                // 重新打开报表主界面对主模板进行审批意见着色
                showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
                return;
            }
        } finally {
            // The spread proxy is always ended here. Note that this call can create the report
            // plugin if none exists yet.
            if (getReportProcessPlugin()!= null) {
                getReportProcessPlugin().endSpreadProxy();
            }
        }

    }

    /**
     * 设置展示设置的回调
     * @param returnData
     */
    private void showSettingCallback(Object returnData) {
        // Each value of the returned map is replayed as a toolbar click on the report plugin; the
        // keys are ignored. Nothing happens when no report plugin is available.
        if (!(returnData instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String, String>) returnData;
        AbstractReportPlugin plugin = getReportProcessPlugin();
        if (plugin != null) {
            map.values().forEach(key -> plugin.itemClick(new ItemClickEvent(this, key, "")));
        }

    }

    private void doOrgCommit() {
        // Enables the non-empty metric check for this commit, and the page is refreshed
        // afterwards.
        getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull",true);

        new CommitCommandBGMTaskOrg("orgcommit").execute(this);

        doRefresh();
    }

    /**
     * 刷新左侧状态条
     */
    private void refreshStatusPanel() {
        // The status counts are built from the cached filter, so they follow the current filter
        // selection.
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(),getUserRole(),getPageCache().get("filterCache"),getView());
        taskTreePanelDraw.refreshStatusPanel(); //将数据放到状态按钮上
    }

    /**
     * 刷新报表任务树
     */
    public void refreshTaskTree(boolean defaultFocus, boolean isClick) {
        // Rebuilds the task tree, caches its root and optionally clicks a default node. Both
        // defaultFocus and isClick must be true for a node to be clicked.
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(),getUserRole(),getPageCache().get("filterCache"),getView());
        taskTreePanelDraw.build();
        TreeNode root = taskTreePanelDraw.getRoot();

        // Search state is cleared because it refers to the tree that was just replaced.
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam("tasktree","tasktree"));

        cacheLeftRoot(root); //左树根节点缓存

        // An empty tree hides the toolbar items and the right-hand panels, but only when isClick
        // is true.
        if ((root == null || root.getChildren() == null || root.getChildren().size() == 0 )&& isClick) {
            setItemvisible( false, enableToolbarItemList());//如果树上面没有数据，则原有工具栏操作按钮都不可见
            // 左树没有内容，右侧全部隐藏起来
            setItemvisible(false,"flexpanelap1","flexpanelap2","flexpanelap21","multrptpanel");
        }

        // The org commit button is reset to enabled and visible with no focused node. A later node
        // click can change it.
        ReportSubmitRangeController.getInstance().orgCommitEnable(getView(),true);
        ReportSubmitRangeController.getInstance().orgCommitVisible(getView(),"tasktree",true,true,null);

        TreeView tree = this.getControl("tasktree");
        if (defaultFocus && root != null && root.getChildren() != null && root.getChildren().size() > 0 && root.getChildren().get(0) != null && isClick) {// 按单据信息切换到指定的单据

            // The cached current node is cleared before the default node is clicked.
            getPageCache().put("current_node_id", null);
            // A page opened from an approval bill or the relation graph first tries the node named
            // by its custom params. If no node matches, it falls back to the first task package.
            if ( isApproveBill() || isFromRelationGraph()) {
                if (!clickTreeNodeByApprove(root, tree)) {
                    treeNodeClick(root, tree, root.getChildren().get(0));
                }
            } else {
                // The default is the first org under the first task package, or the package itself
                // when it has no first child.
                TreeNode taskPkgNode = root.getChildren().get(0); //任务包
                TreeNode defaultClickNode = taskPkgNode;
                if (taskPkgNode.getChildren().size() > 0 && taskPkgNode.getChildren().get(0) != null) {
                    defaultClickNode = taskPkgNode.getChildren().get(0);
                }
                treeNodeClick(root, tree, defaultClickNode);
            }
        }

        Object showType = this.getModel().getValue("showtype");
        // showtype "2" skips showTypeChange; any other non-null value applies it.
        if (showType != null && !"2".equals(showType.toString())) {
            this.showTypeChange(showType);
        }
    }

    private void treeNodeClick(TreeNode root,TreeView tree,TreeNode node) {
        // The node is focused through a base clone, and the click event is then raised by id.
        tree.focusNode(TreeNodeUtils.getBaseClone(node));
        tree.treeNodeClick(root.getId(), node.getId());
    }

    /**
     * Both orgid and taskListId must be String custom params, or nothing is clicked. Package ids
     * have two "_" parts with the task list id first. Org ids have three parts with the org id in
     * the middle. For example, package "123_x" matches taskListId "123", and org "a_456_b" matches
     * orgid "456". The first package node is always the one expanded.
     */
    private boolean clickTreeNodeByApprove(TreeNode root, TreeView tree) {
        Object orgid = getView().getFormShowParameter().getCustomParam("orgid");
        Object taskListId = getView().getFormShowParameter().getCustomParam("taskListId");


        if (orgid instanceof String && taskListId instanceof String) {
            List<TreeNode> children = root.getChildren(); // 任务包
            if (children != null && children.size() > 0) {
                for (TreeNode cln : children) {
                    String[] split = cln.getId().split("_");
                    if (split.length == 2 && StringUtil.equals(split[0], (String) taskListId)) {

                        for (TreeNode orgcln : cln.getChildren()) {
                            String[] strings = orgcln.getId().split("_");
                            if (strings.length == 3 && StringUtil.equals((String) orgid, strings[1])) {
                                tree.expand(root.getChildren().get(0).getId());
                                treeNodeClick(root, tree, orgcln);
                                return true;
                            }

                        }
                    }

                }
            }
        }
        return false;
    }

    public void refreshTaskTree() {
        // Refreshes with the default node focused and clicked.
        refreshTaskTree(true,true);
    }

    /**
     * 切换左侧split container
     * @param showLeftSplit
     */
    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = this.getControl("splitcontainerap");
        // The flag is negated because hidePanel takes "hide": false hides the left panel.
        splitcontainerap.hidePanel(SplitDirection.left,!showLeftSplit);
    }

    /**
     * 左树切换
     * @param showLeftTree
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
        // Exactly one of the tree panel and the switch panel is visible at a time.
        getView().setVisible(true, showLeftTree ? "lefttreepanel" : "treepanelswitchpanelrpt");
        getView().setVisible(false, showLeftTree ? "treepanelswitchpanelrpt" : "lefttreepanel");
        switchLeftSplitContainer(showLeftTree);
    }

    /**
     * 根据缓存的节点重新触发树节点点击
     */
    private void fireClickNodeEvent() {
        // Uses the nodeId and parentNodeId cache keys, which are separate from current_node_id.
        String nodeId = getPageCache().get("nodeId");
        String parentNodeId = getPageCache().get("parentNodeId");
        TreeNodeEvent event = new TreeNodeEvent("", parentNodeId, nodeId);
        clickTreeNode(event);
    }

    /**
     * 重新加载当前树节点，触发树节点切换事件
     */
    @Override
    public void fireCurrTreeNodeClick() {
        // Does nothing when no current node is cached. The event carries an empty parent id.
        String nodeid = getPageCache().get("current_node_id");
        if (StringUtils.isNotEmpty(nodeid)) {
            TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
            clickTreeNode(event);
        }
    }

    @Override
    public QFilter setEntityFilter() {
        // Returns null, meaning no filter, unless both the current org and the current template
        // are cached. The filter is then restricted to the model. If the template yields org
        // numbers, it is further narrowed to the current org or those numbers. For example, org 10
        // with numbers {A, B} gives model = m and (id = 10 or number in {A, B}).
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long processId = getProcessId();
        QFilter qFilter = null;
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model","=",getModelId());

            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, processId, ProcessTypeEnum.TASK);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                QFilter qFilter2 = new QFilter("id", "=", current_org)
                        .or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }


        }
        return qFilter;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {

        // The plugin is rebuilt when the current template type no longer matches it, so switching
        // report type never reuses the previous plugin.
        if(abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {

            String type = getPageCache().get("current_rpt_type"); // 当前模板类型

            initReportPlugin(type);
        }
        return abstractReportPlugin;
    }

    /**
     * This returns false only when a report type is cached and the plugin is not the matching
     * class. A null plugin, no cached type, or any other type all count as a match.
     */
    private boolean matchPluginType(AbstractReportPlugin plugin) {
        String rpt_type = null;
        if (plugin != null && (rpt_type = getPageCache().get("current_rpt_type"))!=null){
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type))
                return plugin instanceof DynamicReportProcess;
            else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type))
                return plugin instanceof FixReportProcess;
            else
                return true;
        }else {
            return true;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // In admin mode the check decides the outcome, and no link is handled.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())){
            return;
        }
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        switch (key) {
            case "ls_reportname":
                //报表名称
                Object processid = getModel().getValue("ls_taskprocessid", rowIndex);
                if (processid != null) {
                    //记录待提交数量 点击配置
                    cacheSubmitInfo(rowIndex);
                    // The submit info is cached before the report opens, so the opened page can
                    // read it.
                    openReportPage(processid.toString(),rowIndex);
                }
                break;
            case "ls_assigner":
                //填报人
                Object userId = getModel().getValue("ls_assignerid", rowIndex);
                if (userId != null) {
                    openUserPage(userId.toString());
                }
                break;
            case "ls_executablecount":
            case "ls_completedcount":
                List<QFilter> qFilters = new ArrayList<>(16);
                Object templateid = getModel().getValue("ls_reportid", rowIndex);
                Object taskId = getModel().getValue("ls_taskid", rowIndex);
                Object orgId = getModel().getValue("ls_orgid", rowIndex);
                //已完成数
                if ("ls_completedcount".equals(key)){
                    qFilters.add(new QFilter("state", "=", BgTaskStateEnum.COMPLETED.getNumber()));
                }
                //未完成数
                if ("ls_executablecount".equals(key)){
                    qFilters.add(new QFilter("state", "!=", BgTaskStateEnum.COMPLETED.getNumber()));
                }
                // The task cached on the page takes precedence over the row's task id. The row
                // value is used only when nothing is cached.
                if (getPageCache().get("current_task")!=null){
                    qFilters.add(new QFilter("task", "=", IDUtils.toLong(getPageCache().get("current_task"))));
                }else if (taskId!=null){
                    qFilters.add(new QFilter("task", "=", IDUtils.toLong(taskId)));
                }
                // A row whose org is 0 gets no org filter, so the count spans every org for the
                // task.
                if (!Objects.equals(orgId,0L)){
                    qFilters.add(new QFilter("org", "=", IDUtils.toLong(orgId)));
                }
                if (getPageCache().get("current_taskp")!=null){
                    qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(getPageCache().get("current_taskp"))));
                }
                if (templateid!=null){
                    qFilters.add(new QFilter("template.id", "=", IDUtils.toLong(templateid)));
                }
                // Supervisors see rows where they are the supervisor. Everyone else sees only rows
                // where they are an executor.
                if (isSupervisorView()){
                    qFilters.add(new QFilter("entryentity.supervisor", "=", getUserId()));
                }else {
                    qFilters.add(new QFilter("executors.fbasedataid_id", "=", getUserId()));
                }
                openSubmitDetailPage(qFilters);
                break;
            case "splitbills":

                RptPluginCommonLogic.getInstance(this).checkPerm("btn_viewcentralreport_l", getView().getFormShowParameter().getFormId());//检查权限

                // The process id is read from the focused entry row, not from the clicked
                // rowIndex.
                Long processId = (Long) this.getFocusEntryValue("entryentity", "reportprocess", "id");
                Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
                // With no main approve bill for the process there is nothing to open, so the
                // method returns without a message.
                if (billId == null || billId == 0){
                    return;
                }
                Map<Long,Long> approveMap = new HashMap<>(16);
                approveMap.put(processId,billId);
                CentralOptimization.getInstance().openCentralApproveList(this.getView(), getModelId(), approveMap,getPluginName(),true);
                break;
        }
    }

    /**
     * 清除虚拟穿透节点缓存
     */
    public void cleanVirtualReportProcess(){
        // The key is the current report id followed by "lastselect_" and the entity dimension
        // number. It must match the key used when the selection was stored.
        getPageCache().remove(getPageCache().get("current_report_id") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
    }

    //打开报表页面
    public void openReportPage(String processid,int rowIndex) {
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        String currNodeId = getCacheCurrentNodeID();
        if (currNodeId==null){
            log1.info("openReportPage-currNodeId-is-null");
            return;
        }
        // The limiter is passed through before the node lookup, so every open attempt that reaches
        // here counts against REPORT_OPEN.
        LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
        TreeNode currNode = getTreeNode(root,currNodeId);
        if (currNode==null){
            return;
        }
        // Type "3" node ids have the form "org_task_3", the same form built below. So segment 0 is
        // the org and segment 1 is the task. Type "2" carries only the org in segment 1. Any other
        // type except "1" reads both from its parent, which must be a type "3" node. Type "1"
        // leaves both null so they can come from the row.
        String type = getNodeType(currNodeId);
        String orgId = null;
        String taskId = null;
        if (!"1".equals(type)){
            if ("2".equals(type)){
                orgId = currNodeId.split("_")[1];
            }else if ("3".equals(type)){
                taskId = currNodeId.split("_")[1];
                orgId = currNodeId.split("_")[0];
            }else {
                taskId = currNode.getParentid().split("_")[1];
                orgId = currNode.getParentid().split("_")[0];
            }
        }

        // The row fallback for org and task, and the lazy child load, run only for a real row. A
        // negative index relies on the node ids alone.
        if(rowIndex>=0) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
            if (entryRowEntity != null) {
                if (orgId == null) {
                    orgId = entryRowEntity.getString("ls_orgid");
                }

                if (taskId == null) {
                    taskId = entryRowEntity.getString("ls_taskid");
                }
            }
            if (orgId == null) {
                log1.info("openReportPage-orgId-is-null");
                return;
            }

            if (taskId == null) {
                log1.info("openReportPage-taskId-is-null");
                return;
            }
            currNode = root.getTreeNode(orgId + "_" + taskId + "_3");
            if (currNode==null){
                log1.info("openReportPage-currNode-is-null: " +orgId+ "_" + taskId + "_3");
                getView().showTipNotification(ResManager.loadKDString("请先选中左侧下级节点。", "BgTaskExecutePlugin_114", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Children are loaded only when the list exists but is empty. The root is cached again
            // so that the search below and later requests see the loaded nodes.
            if (currNode.getChildren()!=null  && currNode.getChildren().isEmpty()) {//没有子节点时候,查询子节点
                queryTreeNodeChild(root, Lists.newArrayList(currNode), false);
                cacheLeftRoot(root);
            }
        }
        List<TreeNode> allnodes = TreeSearchUtil.getNodeList(root);

        // This is a substring test on the string form of "pia", not an equality test. When several
        // nodes match, the first one wins unless the central-bill rule below picks another.
        List<TreeNode> nodes = allnodes.stream().filter(e -> {
            if (e.getData()!=null && e.getData() instanceof Map){
                Map dataMap = (Map) e.getData();
                return dataMap.containsKey("pia") && (dataMap.get("pia").toString().contains(processid));
            }
            return false;
        }).collect(Collectors.toList());


        if (!nodes.isEmpty()){
            cleanVirtualReportProcess();
            // This is written before the programmatic treeNodeClick below, so the click handler
            // reads "false".
            getPageCache().put("needCheckSelect", "false");
            TreeView tree = this.getControl("tasktree");
            TreeNode treeNode = nodes.get(0);
            TreeNode baseClone = TreeNodeUtils.getBaseClone(treeNode);
            // For a central bill, the node whose CENTRAL_BILL value equals the current approve
            // bill id (as a string) is preferred. Otherwise the first match is kept.
            if (isCentralBill()){
                Optional<TreeNode> isreleation = nodes.stream().filter(x ->  ((Map)x.getData()).get(CentralOptimization.CENTRAL_BILL).equals(getApproveBillId()+"")).findFirst();
                if(isreleation.isPresent()){
                    treeNode = isreleation.get();
                    baseClone = TreeNodeUtils.getBaseClone(isreleation.get());
                }
            }

            // The tree is focused through a base clone, but the click uses the real node id from
            // the cached root.
            tree.focusNode(baseClone);
            tree.treeNodeClick(root.getId(),treeNode.getId());
        }else {
            getView().showTipNotification(ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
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
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        // The model control's own filters are kept, then narrowed to models that have tasks.
        List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.add(new QFilter("id", "in", this.getModelIdsByTasks(null)));
        //这个自定义参数是为了不需要额外加默认的过滤条件qfilter
        if(listShowParameter.getCustomParams()!=null){
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter","true");
        }

        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void showConfirmWithCancel(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(callBackId, this));
    }

    public String getSpreadKey() {
        return "report";
    }

    public String getModelSign() {
        return "model";
    }

    public boolean isReportNode() {
        return getPageCache().get("current_rpt") != null;
    }

    /**
     * A KDBizException is shown to the user, and the report is then treated as unmodified.
     */
    protected boolean isModified() {
        if (isReportNode()) {//报表节点修改
            try {
                AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
                if (abstractReportPlugin==null){
                    return false;
                }
                return abstractReportPlugin.isModified();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
        return false;
    }

    /**
     * The instance is built lazily from the field, then from the page cache, then as a new one.
     * Changes survive to the next request only after cacheTaskTabManager writes it back.
     */
    public TabManager getTaskTabManager() {
        if (taskTabManager != null) return taskTabManager;
        String str = this.getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if (StringUtils.isNotEmpty(str)) {
            taskTabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            taskTabManager = new TabManager();
        }
        return taskTabManager;
    }

    protected void cacheTaskTabManager() {
        if (taskTabManager != null) {
            this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(taskTabManager));
        }
    }

    /**
     * 获取当前左侧选中节点
     */
    private  String getCacheCurrentNodeID(){
        return  getPageCache().get("current_node_id");
    }

    private boolean isClickedTheSameNode(TreeNodeEvent evt) {
        return evt.getNodeId().toString().equals(getCacheCurrentNodeID());
    }

    /**
     * "pendingnum" caches states "0,7" and "submitnum" caches "3,5". Any other value leaves the
     * cached state untouched. Every exception, including a null showtype, is rethrown as
     * KDBizException with the same message.
     */
    private void setStatus(Object showtype) {
        try {
            String status = showtype.toString();
            if ("pendingnum".equals(status)) {//待提交
                getPageCache().put("state", "0,7");
                statusNumberClick("notsubmittednum");
            } else if ("submitnum".equals(status)) {//已提交
                getPageCache().put("state", "3,5");
                statusNumberClick("submittednum");
            } else {//全部
                statusNumberClick("allnum");
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private Long getReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    /**
     * With callback data, the Base64 map supplies the members key and remark directly. Without it,
     * the newest cell attachment is reread, and its tag is cleared only if it has no remark and no
     * attachments.
     */
    private void setCellTag(Object backData) {
        if (backData != null) {
            Map<String,Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            if (!StringUtils.isEmpty(memberskey)) {
                this.getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            //获取刷新
            String memberskey = getPageCache().get("memberskey");
            if (StringUtils.isNotEmpty(memberskey)) {
                Long reportProcessId = getReportProcessId();
                if (notEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", reportProcessId));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    // Only the single most recently modified cell attachment of this model and
                    // process is fetched. It is used only if its members key equals the cached
                    // one.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> e.getString("memberskey")!=null && e.getString("memberskey").equals(memberskey)).iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            if (StringUtils.isEmpty(remark) && attachmentcount==0) {
                                this.getReportProcessPlugin().refreCellTags(memberskey1, "",false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This has a side effect: the first time the approveBill parameter is seen, "isApproveBill" is
     * set to "1" in the page cache, and nothing here removes it.
     */
    private boolean isApproveBill(){
        boolean flag = false;
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)){//审批单
            flag = true;

            getPageCache().put("isApproveBill","1");
        }
        return flag;
    }

    private boolean isFromRelationGraph(){
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("relationGraph");
        if(StringUtils.isNotEmpty(idstr)){
            return true;
        }
        return false;
    }

    /**
     * The marker is kept per process id, so each report opened by hyperlink is tracked separately.
     */
    private boolean isFromHyperLink(Long processId){
        String s = getPageCache().get("openByHyperLink_" + processId);
        if (StringUtils.isNotEmpty(s)){
            return true;
        }
        return false;
    }

    /**
     * A bill counts as in process only when the approveBill parameter is present and the bill's
     * status is not SAVE. Missing bill info means false.
     */
    private boolean isInProcessApproveBill(){
        String param = (String) getCustomFormParam("approveBill");
        if(notEmpty(param)) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if(approveBillInfo!=null){
                return !ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus());
            }
        }
        return false;
    }

    /**
     * A central bill answers with its own status. Otherwise the bill is found by the process's
     * template, entity, version, data type and period. If the process or the bill is not found,
     * the "billstatus" form parameter is returned.
     */
    private String getBillStatus(){
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        if(approveBillInfo != null && approveBillInfo.isCentralBill()){
            return approveBillInfo.getBillStatus();
        }
        Long reportProcessId = getReportProcessId();
        QFilter qFilter = new QFilter("id", "=", reportProcessId);
        DynamicObject reportprocess = QueryServiceHelper.queryOne("eb_reportprocess", "template,entity,version,datatype,period", qFilter.toArray());
        if (reportprocess==null){
            return (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        }
        QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportprocess.getLong("template"));
        approveBillQFilter.and("eborgid", "=", reportprocess.getLong("entity"));
        approveBillQFilter.and(new QFilter("dim_version", "=", reportprocess.getLong("version")));
        approveBillQFilter.and(new QFilter("dim_datatype", "=", reportprocess.getLong("datatype")));
        approveBillQFilter.and(new QFilter("dim_period", "=", reportprocess.getLong("period")));
        DynamicObject approvebill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
        if (approvebill != null) {
            return approvebill.getString("billstatus");
        }else {
            return (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        }
    }

    private void setVisibleAndEnable() {


        String billStatus = getBillStatus();
        if (isApproveBill()) {
            if (StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber()) ||
                    StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {
                // The reject set is hidden first so that commit can be shown again below;
                // reversing the order would hide it again.
                getView().setVisible(Boolean.FALSE,
                        BTNKEY_STATUS_REJECT);
                ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), getApproveBillInfo());
                if (ApproveBillExistInfo.EMPTY == existApproveBill || ApproveBillExistInfo.REJECT == existApproveBill) {
                    getView().setVisible(true, "commit");
                }
            } else {
                // cancelcommit is in this set and is shown again on the next line, so that line
                // must come after this one.
                getView().setVisible(Boolean.FALSE,
                        BTNKEY_STATUS_NOTREJECT);
                // 从审批流应用打开时不显示取消提交按钮
                getView().setVisible(!ApproveUtils.getInstance().isFromWfApp(getView()), "cancelcommit");
            }
            getView().setVisible(Boolean.FALSE, "modelswitch");
            getView().setVisible(Boolean.FALSE, "orgcommit", "orgbatchcommit");
            getView().setVisible(false, "lab_tasktransfer");
        }

        // The status comparison ignores case; in submit or audit status import is disabled and
        // export stays enabled.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(billStatus) &&
                (ApproveBillStatus.SUBMIT.getNumber().equalsIgnoreCase(billStatus) || ApproveBillStatus.AUDIT.getNumber().equalsIgnoreCase(billStatus))) {
            if (!isApproveBill()) {
                // Only non-approval-bill pages make the buttons visible again; approval bills keep
                // whatever the block above set.
                getView().setVisible(Boolean.TRUE, "btn_import_data", "btn_export_template");
            }
            getView().setEnable(Boolean.FALSE, "btn_import_data");
            getView().setEnable(Boolean.TRUE, "btn_export_template");
        }

        //集中表单打开时不允许导入导出
        if (isCentralBill()) {
            //集中表单明细打开时需要显示上一页按钮
            getView().setVisible(CentralOptimization.getInstance().isFromCentralList(getView()) && !CentralOptimization.getInstance().isCentralOpenAll(getView()),  "btn_tolist");
            // This runs last so that central bills hide import and export whatever the earlier
            // steps set.
            getView().setVisible(false, "btn_import_data", "btn_export_template");
        }
    }

    /**
     * 如果是从报表关系链过来的，则不允许编辑
     */
    private void setVisibleAndEnableByRelationGraph() {
        if (isFromRelationGraph()) {
            getView().setVisible(Boolean.FALSE, "flexpanelap5", "batch_commit", "submits1",
                    "commit", "cancelcommit", "approved", "submits", "examine_check",
                    "currency_convert", "addrow","drillthrough", "btn_import_data", "btn_export_template");
            getView().setVisible(Boolean.FALSE, "modelswitch");
        }
    }

    /**
     * 审批流页面：去除流程赋码按钮
     */
    private void setVisibleAndEnableByMag() {
        String approveBill = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        // Only the value "2" hides the flow coding tools; any other value leaves them as they are.
        if (!StringUtil.isEmptyString(approveBill) && ("2").equals(approveBill)) {
            getView().setVisible(Boolean.FALSE, "tasktool1");
            getView().setVisible(Boolean.FALSE, "orgcommit", "orgbatchcommit");
            getView().setVisible(Boolean.FALSE, "modelswitch");
        }
    }

    /**
     * 当前报表是否允许保存
     */
    private boolean canSaveReport() {
        // Any one of these conditions blocks saving before approval rules are looked at.
        if (isSupervisorView() ||
                "true".equals(getPageCache().get("lockedbymutex")) ||
                BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task"))) ||
                isFromRelationGraph() ||
                this.isReadonly() ||
                this.isRptReadonly())
            return false;

        if (isApproveBill()) {
            // 当前批次审批单
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            //打回状态
            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getReportProcessId(), approveBillInfo);
            // Without a reject status for this process, only the current auditor may save.
            if (processRejectStatus == null) {
                return this.currentUserIsAuditor();
            }
            boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(modelId);
            // 当前流程可编辑|非叶子单元格可编辑|批次为暂存状态
            return processRejectStatus.getCanEdit() || approveEditNoLeaf || (approveBillInfo != null && ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus()));
        } else {
            // 审批中不允许编辑 打回除外
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), getApproveBillInfo());
            // Only an existence value of 0 permits saving; every other value blocks it.
            return existApproveBill.getValue() == 0;
        }
    }

    /**
     * 当前审批节点名称
     */
    private String getCurAuditNodeName() {
        String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        // An empty node name is returned as null, not as an empty string.
        if (StringUtils.isNotEmpty(nodeName)) return nodeName;
        return null;
    }

    /**
     * 当前人是否有审核权限
     *
     * @return 是否有
     */
    private boolean currentUserIsAuditor() {
        return RptPluginCommonLogic.getInstance(this).currentUserIsAuditor();
    }

    /**
     * 移除待审核列表
     */
    private void removeAuditId(String taskProId) {
        if (StringUtils.isEmpty(taskProId))
            return;
        // The list is kept in the page cache as JSON and written back only when an id was actually
        // removed.
        if (getPageCache().get("clickAuditIds") != null) {
            List<String> clickAuditIds = getCacheAuditList();
            if (clickAuditIds == null)
                return;
            if (clickAuditIds.contains(taskProId)) {
                clickAuditIds.remove(taskProId);
                getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
            }
        }
    }

    private List<String> getCacheAuditList() {
        // Returns null, not an empty list, when nothing has been cached yet.
        if (getPageCache().get("clickAuditIds") == null)
            return null;
        List<String> clickAuditIds = SerializationUtils.fromJsonString(getPageCache().get("clickAuditIds"), List.class);
        return clickAuditIds;
    }

    private void cacheAuditList(String taskProId) {
        if (StringUtils.isEmpty(taskProId))
            return;
        List<String> clickAuditIds = null;
        if (getPageCache().get("clickAuditIds") != null) {
            clickAuditIds = getCacheAuditList();
            // Ids stay unique; an id already in the list does not change its order.
            if (clickAuditIds != null && !clickAuditIds.contains(taskProId)) {
                clickAuditIds.add(taskProId);
            }
        } else {
            clickAuditIds = new ArrayList<>(16);
            clickAuditIds.add(taskProId);
        }
        getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
    }

    public void auditRefresh(boolean isAudit) {
        // Auditing with unsaved changes stops here with a tip and does not refresh; every other
        // case re-fires the current tree node click.
        if (isAudit && this.isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
        } else {
            this.fireCurrTreeNodeClick();
        }
    }

    /**
     * 修复状态
     */
    private void updateProcessStatus() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Map<String, String> map = new HashMap<>();
        // Rows missing a process or template id are skipped; rows sharing a process id keep the
        // state from the last selected row.
        for (int row : rows) {
            Long taskProcessid = (Long) getModel().getValue("ls_taskprocessid", row);
            Long templateId = (Long) getModel().getValue("ls_reportid", row);
            if (taskProcessid == null || templateId == null)
                continue;
            // 1 maps to UNDERWAY, 2 to COMPLETED and every other value to UNSTARTED.
            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill((Long) getModel().getValue("reportprocess", row));
            if (existApproveBill == 1)
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.UNDERWAY.getNumber());
            else if (existApproveBill == 2)
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.COMPLETED.getNumber());
            else
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.UNSTARTED.getNumber());
        }

        Set<String> taskProcessIdSet = map.keySet();
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("eb_taskprocess").getDynamicObjectType();
        // Keys are id strings, and the match below compares them with each loaded record's id read
        // as a string.
        DynamicObject[] taskProcess = BusinessDataServiceHelper.load(taskProcessIdSet.toArray(new Object[taskProcessIdSet.size()]), dynamicObjectType);
        List<DynamicObject> taskProcessSave = new ArrayList<>(16);
        for (DynamicObject process : taskProcess) {
            String id = process.getString("id");
            // Only records whose state actually changes are saved, so an unchanged selection
            // writes nothing.
            if (StringUtils.isNotEmpty(map.get(id)) && !map.get(id).equals(process.getString("state"))) {
                process.set("state", map.get(id));
                taskProcessSave.add(process);
            }
        }

        if (taskProcessSave.size() > 0) {
            SaveServiceHelper.save(taskProcessSave.toArray(new DynamicObject[taskProcessSave.size()]));
        }

        // The success tip is shown even when no record needed saving.
        this.getView().showSuccessNotification(ResManager.loadKDString("状态修复成功", "BgTaskExecutePlugin_77", "epm-eb-formplugin", new Object[0]));
    }

    private void clickStatusAll() {
        String isBatchCommit = getPageCache().get("isBatchCommit");
        // The all-count tab is clicked only in batch commit mode; a missing cache value parses as
        // false.
        if (Boolean.parseBoolean(isBatchCommit)) {
            this.statusNumberClick("allnum");
        }
    }

    private void setWeaveVisible(TreeNode node) {
        Map<String, Object> data = (Map<String, Object>) node.getData();
        // Nodes without data hide the weave description button instead of querying with a null
        // template.
        if (data == null || data.size() == 0) {
            this.setItemvisible(false, "btn_weavedesc");
            return;
        }
        Long templateId = IDUtils.toLong(data.get("ti"));
        boolean exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", templateId)});
        this.setItemvisible(exist, "btn_weavedesc");
    }

    @Override
    public boolean isNeedMutexLock() {
        // The model-level switch is checked first, so a model that disables locking never reaches
        // the page cache or show-parameter checks.
        if (!needMutexLockFromConfig(getModelId()))
            return false;
        // A show parameter of "false" (any case) or a supervisor view turns locking off even when
        // the model enables it.
        if ("false".equalsIgnoreCase((String) getView().getFormShowParameter().getCustomParam("isNeedMutexLock")) || isSupervisorView()) {
            return false;
        }
        // The lock is taken only while the report is in one of the editable flow states in
        // MUTEX_REPORT_STATUS; submitted or finished reports are opened without a lock.
        if (MUTEX_REPORT_STATUS.contains(getPageCache().get("current_report_status")))
            return true;
        return false;
    }

    @Override
    public String getMutexKey() {
        // 被占用的前端标识(组织id,报表模板id,版本id,数据类型id,年[,互斥维度,维度成员])
        String orgId = getPageCache().get("current_org");
        String templateId = getPageCache().get("current_rpt");
        String versionId = null;
        String dataTypeId = null;
        String periodId = null;
        getPageCache().get("current_taskp");
        DynamicObject taskP = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(getPageCache().get("current_taskp")), "eb_tasklist");
        if (taskP != null) {
            versionId = taskP.getString("version.id");
            dataTypeId = taskP.getString("datatype.id");
            periodId = taskP.getString("year.id");
        }
        // current_rpt must already hold a numeric template id in the page cache, or parseLong
        // throws here.
        String exclusiveDim = TemplateUtils.queryExclusiveDim(this.getModelId(), Long.parseLong(templateId));

        // If an exclusive dimension exists but no report plugin or spread manager is available,
        // the key stays an empty string before the central bill info is added.
        String mutexKey = "";
        if (org.apache.commons.lang3.StringUtils.isEmpty(exclusiveDim)) {
            // With no exclusive dimension the key has five parts, e.g. org 1, template 2, version
            // 3, data type 4, year 5 give "1,2,3,4,5"; any missing task value appears as "null".
            mutexKey = String.format("%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId);
        } else if (getReportProcessPlugin() != null && getReportProcessPlugin().getSpreadManager() != null) {
            Map<String, PageViewDimMember> pageViewDims = getReportProcessPlugin().getSpreadManager().getPageViewDims();
            // The exclusive dimension must be one of the current page view dimensions, because its
            // member number is read without a check.
            PageViewDimMember pageViewDimMember = pageViewDims.get(exclusiveDim);
            mutexKey = String.format("%s,%s,%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId, exclusiveDim, pageViewDimMember.getNumber());
        }
        String key = addCentralBillInfo(mutexKey);
        return key;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Release uses the key stored in eb_rpt_mutexkey and is attempted only when
        // isNeedMutexLock still returns true at release time.
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void destory() {
        if (abstractReportPlugin != null) {
            abstractReportPlugin.destory();
        }
    }

    /**
     * 从自定义参数获取默认维度值
     *
     * @return 默认维度值
     */
    private Map<String, Long> getDefaultFromCustomParam() {
        String defDimMemberStr = (String) getView().getFormShowParameter().getCustomParam("defalutValue");
        if (defDimMemberStr != null && !StringUtils.isEmpty(defDimMemberStr)) {
            Map defvalueMap = SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
            return defvalueMap;
        }
        return null;
    }

    /**
     * 暂存当前报表实例ID, 当前的orgId
     *
     * @param rowIndex 选中的行
     */
    private void cacheSubmitInfo(int rowIndex) {
        // curOrgId is cached before the report process check, so it is already written when the
        // exception below is thrown.
        getPageCache().put("curOrgId", getModel().getValue("ls_orgid", rowIndex).toString());
        Object reportprocess = getModel().getValue("reportprocess", rowIndex);
        if (reportprocess == null)
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。", "BgTaskExecutePlugin_105", "epm-eb-formplugin", new Object[0]));
        DynamicObject reportProcessObj = (DynamicObject) reportprocess;
        getPageCache().put("current_report_id", reportProcessObj.getLong("id") + "");
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows == null || rows.isEmpty())
            return;

        List<CellStyle> styleList = new ArrayList<>(16);
        // Style rows start at the event's start index so that styles match the rows of the current
        // page, not row 0.
        int i = e.getStartIndex();
        Set<Long> queryids = new HashSet<>(rows.size());
        for (RowDataEntity entity : rows) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long processId = dataEntity.getLong("reportprocess.id");
            if (IDUtils.isNotNull(processId)) {
                queryids.add(processId);
            }
        }

        // The set is narrowed to the processes that have a version comparison; any such row makes
        // the grid reload its rows.
        queryids = new VersionConstrastHelper().queryHasVersionConstrast(queryids);
        boolean isReload = false;
        for (RowDataEntity entity : rows) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long processId = dataEntity.getLong("reportprocess.id");
            if (queryids.contains(processId)) {
                isReload = true;
                dataEntity.set("versionconstrast", true);
            }


            String status = dataEntity.getString("ls_taskstate");
            String color;
            // COLOR[0] marks unprepared and incomplete tasks, COLOR[1] completed ones and COLOR[2]
            // every other state.
            if (BgTaskStateEnum.UNPREPARED.getNumber().equals(status) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
                color = BgConstant.COLOR[0];
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                color = BgConstant.COLOR[1];
            } else {
                color = BgConstant.COLOR[2];
            }

            CellStyle style = new CellStyle();
            style.setFieldKey("ls_taskstate");
            style.setRow(i);
            style.setForeColor(color);
            styleList.add(style);
            i++;

        }

        if (isReload) {
            e.setReloadRows(true);
        }
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        CommonFilterColumn taskState = new CommonFilterColumn("state");
        //过滤方案
        SchemeFilterColumn schemeState = new SchemeFilterColumn("state");
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();

        schemeState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin", new Object[0])));


        // The cached state is a comma-separated list of state numbers; two numbers joined by a
        // comma become two default values.
        String state = getPageCache().get("state");
        //公共过滤器赋值
        taskState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin", new Object[0])));
        taskState.setMulti(true);
        //获取公共状态下拉列表
        List<ComboItem> combos = new ArrayList<>(10);
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if (value.isShow()) {
                ComboItem item = new ComboItem();
                // INCOMPLETE is shown with the caption "审核未通过" instead of its enum name, and the
                // same item list feeds both the scheme and the common filter.
                if (value == BgTaskStateEnum.INCOMPLETE) {
                    item.setCaption(new LocaleString(ResManager.loadKDString("审核未通过", "BgTaskExecutePlugin_98", "epm-eb-formplugin", new Object[0])));
                } else {
                    item.setCaption(new LocaleString(value.getName()));
                }
                item.setValue(value.getNumber());
                combos.add(item);
            }
        }
        //过滤方案下拉列表
        schemeState.setComboItems(combos);
        //公共下拉列表
        taskState.setComboItems(combos);
        if (StringUtils.isNotEmpty(state)) {
            String[] split = state.split(",");
            taskState.setDefaultValues(Arrays.asList(split));
            //过滤页签
            this.handleStatusLabVisible(Arrays.asList(split));
            // The cached state is used once: it is cleared and the default query is turned off so
            // that later filter inits do not apply it again.
            getPageCache().put("state", "");
            getPageCache().put("needDefaultQuery", "false");
        }
        schemeFilterColumns.add(schemeState);
        commonFilterColumns.add(taskState);
    }

    /**
     * Rewrites the state and template filters, caches the resulting filters, then reloads the list
     * by clicking a tree node.
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {

        // Marks that a search was made, so the default query is not used.
        getPageCache().put("needDefaultQuery", "false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        Iterator<QFilter> iterator = qFilters.iterator();
        List<String> reportStates = null;
        QFilter transStateFilter = null;
        List<QFilter> templateFilter = new ArrayList<>(10);
        String cp = null;

        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if ("state".equals(next.getProperty())) {
                Object value = next.getValue();
                if (value instanceof String) {
                    reportStates = new ArrayList<>(1);
                    reportStates.add((String) value);
                } else if (value instanceof List) {
                    reportStates = (List<String>) value;
                    // Overdue cannot be combined with other states in a multi-select; such a
                    // search is rejected with a business exception before any filter is changed.
                    if (reportStates.size() > 1 && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())) {
                        throw new KDBizException(ResManager.loadKDString("\u4e0d\u652f\u6301\u591a\u9009\u201c\u5df2\u903e\u671f\u201d\u3002",
                                "BgTaskExecutePlugin_96", "epm-eb-formplugin", new Object[0]));
                    }
                }
                cp = next.getCP();
                // the state filter is replaced by a filter on the task state
                String valueStr = String.valueOf(next.getValue());
                // The state filter is rebuilt on the task state, and reportStates is replaced by
                // its list. When only overdue was chosen, the rebuilt filter is null and
                // reportStates keeps the overdue entry, which is what the overdue check after the
                // loop relies on.
                transStateFilter = transStateFilter(valueStr, next.getCP());
                if (transStateFilter != null) {
                    reportStates = (List<String>) transStateFilter.getValue();
                }
                // Removing through the iterator avoids a concurrent modification. The replacement
                // state filter is only appended to qFilters after the loop ends.
                iterator.remove();
            }
            if ("template.id".equals(next.getProperty())) {
                // A nested template filter is collapsed into one flat filter with de-duplicated
                // values, so its nests are dropped.
                if (CollectionUtils.isNotEmpty(next.getNests(false))) {
                    Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                    iterator.remove();
                    templateFilter.add(qFilter);
                    continue;
                } else {
                    Object value = next.getValue();
                    // Multi base data values are unwrapped, and list entries are converted to Long
                    // ids before the filter is rebuilt.
                    if (value instanceof MultiBaseDataFilterValue) {
                        Object trueValue = ((MultiBaseDataFilterValue) value).getValue();
                        if (trueValue instanceof ArrayList) {
                            List<Long> ids = new ArrayList<>(10);
                            for (Object id : (ArrayList<?>) trueValue) {
                                ids.add(IDUtils.toLong(id));
                            }
                            trueValue = ids;
                        }
                        QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), trueValue);
                        iterator.remove();
                        templateFilter.add(qFilter);
                    }
                }
            }
        }

        // Overdue is carried in the page cache, not as a filter. A negated comparison means "not
        // overdue", so the state list becomes every state except ALL and OVERDUE and overduetype
        // is "!=". Any other comparison stores "=".
        if (reportStates != null && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())) {
            if ("!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp)) {
                reportStates.clear();
                for (ReportQueryStatusEnum status : ReportQueryStatusEnum.values()) {
                    if (ReportQueryStatusEnum.ALL != status && ReportQueryStatusEnum.OVERDUE != status) {
                        reportStates.add(status.getNumber());
                    }
                }
                getView().getPageCache().put("overduetype", "!=");
            } else {
                getView().getPageCache().put("overduetype", "=");
            }
            getView().getPageCache().put("overdue", "1");
        } else {
            getView().getPageCache().remove("overdue");
            getView().getPageCache().remove("overduetype");
        }

        // Appended only after the loop so that qFilters is not changed while it is being iterated.
        if (transStateFilter != null) {
            qFilters.add(transStateFilter);
        }
        if (CollectionUtils.isNotEmpty(templateFilter)) {
            qFilters.addAll(templateFilter);
        }

        // An empty string is stored rather than removing the key, so a previous search's fast
        // filters never survive a new one.
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                getPageCache().put("fastFilters", "");
            }

        } else {
            getPageCache().put("fastFilters", "");
        }
        // As with fast filters, an empty value overwrites the qFilters cached by the previous
        // search.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }

        // reload the list through the focused tree node, or the first child of the root if none is focused
        TreeView control = (TreeView) this.getControl("tasktree");
        TreeNode leftFocusNode = getLeftFocusNode();
        if (leftFocusNode == null) {
            TreeNode cacheLeftRoot = getCacheLeftRoot();
            if (cacheLeftRoot != null) {
                List<TreeNode> children = cacheLeftRoot.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    // With no focused node, the first child of the cached root is clicked, and the
                    // focus the tree then reports is clicked on the control to load the list.
                    this.treeNodeClick(cacheLeftRoot, control, cacheLeftRoot.getChildren().get(0));
                    Map<String, Object> focusNode = control.getTreeState().getFocusNode();
                    String parentId = (String) focusNode.get("parentId");
                    String id = (String) focusNode.get("id");

                    control.treeNodeClick(parentId, id);
                }
            }
        } else {
            String parentId = leftFocusNode.getParentid();
            String id = leftFocusNode.getId();
            String type = this.getNodeType(id);
            // Type "4" nodes do not reload the list on search. The searchClick flag is set only on
            // this path.
            if (!"4".equals(type)) {
                getPageCache().put("searchClick", "true");
                control.treeNodeClick(parentId, id);
            }
        }
        handleStatusLabVisible(reportStates);
    }

    /**
     * Builds the task state filter from the state filter value; overdue is left out and
     * negated comparisons are turned into an "in" over the remaining states.
     */
    private QFilter transStateFilter(String value, String cp) {
        // "is not null" is kept as it is on ls_taskstate and needs no value parsing.
        if ("is not null".equals(cp)) {
            return new QFilter("ls_taskstate", "is not null", null);
        }
        // The value is the string form of a list, such as "[1, 2]". The brackets are removed, the
        // value is split on commas and each item is trimmed. With cp "not in", the result is an
        // "in" over every state except ALL, OVERDUE, 1 and 2.
        value = value.replace("[", "");
        value = value.replace("]", "");
        String[] split = value.split(",");
        List<String> strings = new ArrayList<String>(10);
        for (String s : split) {
            if (!ReportQueryStatusEnum.OVERDUE.getNumber().equals(s)) {
                strings.add(s.trim());
            }
        }
        QFilter qFilter = null;
        // Returns null when overdue was the only state given. Otherwise a plain comparison also
        // becomes "in".
        if (strings.size() > 0) {
            if ((cp != null && ("!=".equals(cp) || "not in".equals(cp))) || "<>".equals(cp)) {
                List<String> _strings = new ArrayList<String>(strings);
                strings.clear();
                for (ReportQueryStatusEnum status : ReportQueryStatusEnum.values()) {
                    if (ReportQueryStatusEnum.ALL != status && ReportQueryStatusEnum.OVERDUE != status && !_strings.contains(status.getNumber())) {
                        strings.add(status.getNumber());
                    }
                }
            }

            qFilter = new QFilter("ls_taskstate", "in", strings);
        }
        return qFilter;
    }

    /**
     * Translates fast filters; a string value has the form "fields#text", where fields are
     * comma separated and search terms are separated by "\b".
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);

            Object fastFilterVal = fastQFilter.getValue();
            if (fastFilterVal instanceof String) {
                String valueStr = (String) fastQFilter.getValue();
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)) {
                    String property = valueStr.substring(0, valueStr.indexOf("#"));
                    String value = valueStr.substring(valueStr.indexOf("#") + 1);
                    // Every field is combined with every term. "name,number#a\bb" gives four LIKE
                    // filters: name a, name b, number a, number b.
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, "LiKe", string);
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, "LiKe", value);
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, "LiKe", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, "LiKe", value);
                            filters.add(qFilter);
                        }
                    }
                }
            }
            else if (fastFilterVal instanceof Collection) {
                filters.add(fastQFilter);
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        setSchemeSearchFilter(fieldName, args);
    }

    /**
     * Caches the task, template and org ids below the selected tree nodes for the filter F7 lists.
     */
    public void initFilterCache() {

        // The sets are built once, keyed on taskIdSetFilter. If no task id is found, nothing is
        // stored under that key and the sets are rebuilt on every F7 open.
        if (getPageCache().get("taskIdSetFilter") != null) {
            return;
        }

        Set<Long> taskIdSet = new HashSet<>(16);
        Set<Long> templateIdSet = new HashSet<>(16);
        Set<Long> entityIdSet = new HashSet<>(16);
        Set<Long> assignerIdSet = new HashSet<>(16);

        List<String> nodeIds = new ArrayList<>(16);
        // In org commit check mode the checked tree nodes define the range. Otherwise only the
        // current node does, and none is used if it is not cached.
        if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
            TreeView treeView = (TreeView) this.getControl("tasktree");
            nodeIds = treeView.getTreeState().getCheckedNodeIds();
        } else {
            String nodeId = getPageCache().get("current_node_id");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(nodeId)) {
                nodeIds.add(nodeId);
            }
        }


        // getCheckedNodeIds may return null, and then nothing is cached.
        if (nodeIds == null) return;

        TreeNode root = this.getCacheLeftRoot();
        for (String nodeId : nodeIds) {
            TreeNode node = root.getTreeNode(nodeId);
            dealTreeNode(node, taskIdSet, entityIdSet);
        }

        // Templates are read through the list's task process filter, not from the collected ids.
        // They are only queried when at least one org was found.
        if (!entityIdSet.isEmpty()) {
            try (DataSet ds = this.queryBySql("template", this.getListPanelDraw().getTaskProcessListQFBuilder().toArray(),
                    null, "template", -1, isSupervisorView())) {
                // The data set is closed by try-with-resources even when the query returns no
                // rows.
                while (ds != null && ds.hasNext()) {
                    templateIdSet.add(ds.next().getLong(0));
                }
            }
        }
        if (!taskIdSet.isEmpty()) {
            getPageCache().put("taskIdSetFilter", SerializationUtils.serializeToBase64(taskIdSet));
        }
        if (!templateIdSet.isEmpty()) {
            getPageCache().put("templateIdSetFilter", SerializationUtils.serializeToBase64(templateIdSet));
        }
        if (!entityIdSet.isEmpty()) {
            getPageCache().put("entityIdSetFilter", SerializationUtils.serializeToBase64(entityIdSet));
        }
        if (!assignerIdSet.isEmpty()) {
            getPageCache().put("assignerIdSetFilter", SerializationUtils.serializeToBase64(assignerIdSet));
        }
    }

    /**
     * Collects org and task ids from a node's id. Type "2" ids hold the org id after "_", and type
     * "3" ids are "orgId_taskId". Any other type takes both ids from its parent's id.
     */
    private void dealTreeNode(TreeNode node, Set<Long> taskIdSet, Set<Long> entityIdSet) {
        if (node == null) {
            return;
        }
        String currNodeId = node.getId();
        String orgId = null;
        String taskId = null;

        String type = this.getNodeType(currNodeId);
        if ("1".equals(type)) {
            // the root node carries no org or task id
        } else if ("2".equals(type)) {
            orgId = currNodeId.split("_")[1];
        } else if ("3".equals(type)) {
            // id has the form "orgId_taskId"
            taskId = currNodeId.split("_")[1];
            orgId = currNodeId.split("_")[0];
        } else {
            taskId = node.getParentid().split("_")[1];
            orgId = node.getParentid().split("_")[0];
        }
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(orgId)) {
            entityIdSet.add(IDUtils.toLong(orgId));
        }
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(taskId)) {
            taskIdSet.add(IDUtils.toLong(taskId));
        }
        // Only the root and org nodes are descended into. Task nodes and their children add no
        // further ids.
        if (node.getChildren() != null && ("1".equals(type) || "2".equals(type))) {
            for (TreeNode child : node.getChildren()) {
                dealTreeNode(child, taskIdSet, entityIdSet);
            }
        }
    }

    /**
     * Removing taskIdSetFilter makes the next initFilterCache call rebuild and store the sets.
     */
    private void cleanupFilterCache() {
        getPageCache().remove("templateIdSetFilterN");
        getPageCache().remove("taskIdSetFilter");
        getPageCache().remove("entityIdSetFilter");
        getPageCache().remove("assignerIdSetFilter");
    }

    /**
     * Restricts the filter F7 list to the cached ids of the matching field. An unknown field, or
     * one whose cache is empty, gets an empty filter list, which replaces any filters already on
     * the event.
     */
    private void setSchemeSearchFilter(String fieldName, BeforeFilterF7SelectEvent args) {
        initFilterCache();
        List<QFilter> filters = new ArrayList<>(10);
        String cacheKey = "";
        switch (fieldName) {
            case "template.name":
                cacheKey = "templateIdSetFilter";
                break;
            case "task.name":
                cacheKey = "taskIdSetFilter";
                break;
            case "org.name":
                cacheKey = "entityIdSetFilter";
                break;
            case "assigner.name":
                cacheKey = "assignerIdSetFilter";
            default:
                break;

        }
        if (StringUtils.isNotEmpty(cacheKey)) {
            String cacheStr = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(cacheStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }

    private boolean isReadonly() {
        return "1".equals(getPageCache().get("isreadonly"));
    }

    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            // The return data holds "taskinfo" as JSON, and its "data" entry is itself a JSON
            // string. Parsing stops when either level is absent.
            Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {

                if (!taskInfo.containsKey("data") || taskInfo.get("data") == null) {
                    return;
                }
            } else {
                return;
            }
            Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
            // A "status" key closes the whole view instead of reporting success or failure.
            if (data.containsKey("status")) {
                getView().close();
                return;
            }
            boolean success = (boolean) data.get("success");
            if (success) {
                Object infoMsg = data.get("errorMessage");
                if (Objects.nonNull(infoMsg) && StringUtils.isNotEmpty(infoMsg.toString())) {
                    getView().showSuccessNotification(infoMsg.toString(), 10000);
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f\u3002",
                            "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                String errorMessage = (String) data.get("errorMessage");
                String errorFileId = (String) data.get("errorFileId");
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorFileId)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
                    if (dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                        // download the error file and count the download
                        ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(), 10000);
                        // The error file URL is sent to the client as a download action, and the
                        // file's download count is raised by one.
                        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                        clientViewProxy.addAction("download", dynamicObject.getString("url"));
                        int download = dynamicObject.getInt("downloadcount") + 1;
                        dynamicObject.set("downloadcount", download);
                        // The stored error message is cut to at most 2000 characters.
                        dynamicObject.set("errormsg", errorMessage.length() > 2000 ?
                                errorMessage.substring(0, 2000) : errorMessage);
                        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                    }
                }
                getView().showErrorNotification(org.apache.commons.lang3.StringUtils.isEmpty(errorMessage) ?
                        ResManager.loadKDString("\u5bfc\u5165\u5931\u8d25", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin", new Object[0]) : errorMessage);
            }
            // The list is reloaded through the current tree node after both success and failure.
            fireCurrTreeNodeClick();
        }
    }

    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // The import job is only dispatched when both the file URL and the custom parameters
            // were returned.
            if (!returnMap.containsKey("fileUrl") || !returnMap.containsKey("customParams")) {
                return;
            }
            JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, getView(), getModelId());
            // The job form closes back to this plugin with the callback id
            // "importDataCloseCallBack".
            CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
            jobFormInfo.setCloseCallBack(closeCallBack);
            JobForm.dispatch(jobFormInfo, getView());
        }
    }

    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,
                    this.getView(), new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                // A success message wins over a failure message, and the download page is opened
                // only on success.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(success)) {
                    this.getView().showSuccessNotification(success);
                    ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)) {
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }

	private void handleExportCloseCallBack(Object returnData){

		if(returnData == null){
			return;
		}
		@SuppressWarnings("unchecked") 
		Map<String, Object> returnMap = (Map<String, Object>) returnData;
		// The return data must be a map. Its "taskinfo" entry is a JSON string whose "data" entry
		// is itself a JSON string holding errorMessage and exportFileId.
		if(returnMap != null && returnMap.size() > 0){
			Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String)returnMap.get("taskinfo"), HashMap.class);

			if(taskInfo != null && taskInfo.size() > 0){

				@SuppressWarnings("unchecked") 
				Map<String, String> data = (Map<String, String>) SerializationUtils.fromJsonString((String)taskInfo.get("data"), HashMap.class);

				if(data != null && data.size() > 0){
					String errorMessage = data.get("errorMessage");
					String exportFileId = data.get("exportFileId");
					// An error message wins over a file id. If both are empty, nothing is shown.
					if(org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)){
						getView().showErrorNotification(errorMessage);
					}else if(org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)){

						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
						// Nothing is downloaded or counted when the export record is missing or
						// has no url.
						if(dynamicObject != null &&  org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))){

							ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(), 10000);

							( this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));

							getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u51fa\u6210\u529f\u3002", "BgmReportExportDataPlugin_10", "epm-eb-formplugin", new Object[0]));

							// Each successful export callback adds one to downloadcount, for
							// example 3 becomes 4, and the record is saved at once.
							int download = dynamicObject.getInt("downloadcount")+1;

							dynamicObject.set("downloadcount", download);
							SaveServiceHelper.update(new DynamicObject[] { dynamicObject });

						}
					}
				}
			}
		}
	}

	/**
	 * 查看特定审核对象
	 */
	private void treeNodeForExamineReport() {

		showExamineReportListPanel(true);
		new BgExamineReportCommand("examinereport_inlist").execute(this);
	}

	private void examineCheckReportCallBack(ClosedCallBackEvent evt) {

		Object returnData = evt.getReturnData();
		// A null return closes this whole view. Any non-null return only switches back from the
		// check report list to the report panel.
		if (returnData == null) {

			getView().close();
			return;
		}

		showExamineReportListPanel(false);
	}

	protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {

		getView().setVisible(isShowExamineReportListPanel, new String[] { "flexpanelexalist" });
		getView().setVisible(!isShowExamineReportListPanel, new String[] { "flexpanelap1" });
		// False is stored as null, so the reader compares against "1" only. A missing entry reads
		// as not shown.
		getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
	}

	private boolean isShowExamineReportList() {

		return "1".equals(getPageCache().get("isShowExamineReportList"));
	}

	@Override
	public void sendMsg(CommandParam com) {

		sendMsg(getView(), com);
	}

	@Override
	public void dealMsg(CommandParam com) {

		try {

			if ("refreshData".equals(com.getOperation())) {
            	AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            	// The modified flag is cleared before the refresh so the reloaded data starts
            	// unmodified.
            	if(abstractReportPlugin!=null){
            		abstractReportPlugin.setModified(false);
            	}
				doRefresh();
			} else if ("switchFloating".equals(com.getOperation())) {
				String data = (String)com.getParam().get(0);
				@SuppressWarnings("unchecked")
				Map<String, Object> param = (Map<String, Object>)com.getParam().get(1);
				ForecastHelper.switchFloating(data, param, this.getView(), this);
			}
			//版本对比,切换浮动视图
			else if("switchFloatingVersion".equals(com.getOperation())){
				VersionConstrastHelper.switchFloating(com, this.getView(), this);
			}
			//版本对比,刷新版本对比结果
			else if("refreshVersionConstrast".equals(com.getOperation())){
				new VersionConstrastHelper().versionconstast(this, getReportProcessPlugin(), true);
			}
			else if("remarkVersionConstrastColor".equals(com.getOperation()) && !com.getParam().isEmpty()
					&& com.getParam().get(0) instanceof VersionConstrastCheckDto){
				//关闭版本对比表格动态联动
				getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows"+getReportProcessPlugin().getProcessId(), "");
				getReportProcessPlugin().updateCellColorByVersionConstrast((VersionConstrastCheckDto) com.getParam().get(0), true);
			}
			else if("versionConstrastRowClick".equals(com.getOperation()) && com.getParam().size() >= 2){
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if(null != abstractReportPlugin) {
					int row = Convert.toInt(com.getParam().get(0));
					int col = Convert.toInt(com.getParam().get(1));
					abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row,col,1,1), true);
				}
			} else if("clearVersionConstrast".equals(com.getOperation())) {
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if(null != abstractReportPlugin) {
					abstractReportPlugin.clearVersionConstrastResult();
				}
			} else if("removeVersionMark".equals(com.getOperation())) {
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				if(null != abstractReportPlugin) {
					abstractReportPlugin.removeVersionMark();
				}
			} 
			//调整记录，切换浮动视图
			else if("switchFloatingAdjustRecord".equals(com.getOperation())) {
				AdjustRecordHelper.switchFloating(com, this.getView(), this);
			}
			//调整记录，瘦表数据变动后，同步到后台数据包
			else if("adjustRecordChanged".equals(com.getOperation())) {
				// Plain casts are used here, so row and column must already be Integer values at
				// index 0 and 1, with the new value at index 2.
				int row = (int)com.getParam().get(0);
				int col = (int)com.getParam().get(1);
				Object value = com.getParam().get(2);
				Map<String, Object> valMap = new HashMap<>(16);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
				valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
				getReportProcessPlugin().getSpreadContainer().updateCellValue(Collections.singletonList(valMap));
			}
			//调整记录，更新数据的调整人、调整日期
			else if("showAdjustRecord".equals(com.getOperation())) {	
				getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
				Boolean isShowAll = Convert.toBool(com.getParam().get(0));
				// The cached base page JSON is keyed by the current report process id and must
				// exist for that id.
				String jsonStr = this.getView().getPageCache().get("basePageJson_" + getCurrentReportProcessId());
				@SuppressWarnings("unchecked")
				Map<String,String> pageJson = (Map<String, String>) JSONUtils.parse(jsonStr, HashMap.class);
				pageJson.put("isShowAll", String.valueOf(isShowAll));
				AdjustRecordHelper.showAllRecords(this, getReportProcessPlugin(), pageJson );
			} else if("adjustRecordClick".equals(com.getOperation())) {
				AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
				int row = Convert.toInt(com.getParam().get(0));
				int col = Convert.toInt(com.getParam().get(1));
				abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row,col,1,1), true);
			} else if("adjustRecordHasChanged".equals(com.getOperation())) {
				getReportProcessPlugin().setModified(true);
			}
			else {
				RptPluginCommonLogic.getInstance(this).dealMsg(com);
			}
		} finally {
			// This runs after every branch, including exceptions and messages passed to
			// RptPluginCommonLogic. The null check is needed because no report process plugin may
			// be open.
			if(getReportProcessPlugin()!=null) {
				getReportProcessPlugin().endSpreadProxy();
			}
		}
	}

	@Override
	public void examineRemark(String number, String reportId) {

		if(getReportProcessPlugin()!=null&&getReportProcessPlugin().getSpreadManager()!=null) {
			List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance()
					.queryCheckReportByReportProcessV1(getCurrentReportProcessId());
			if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {

				return;
			}
			// With an empty number, every check result of the process is marked. The report id
			// filter applies only together with a number and a non-empty long id.
			if(StringUtils.isNotEmpty(number)) {
				examineCheckReportV1List = examineCheckReportV1List.stream().filter(x->x.getExamineNumber().equals(number)).collect(Collectors.toList());
				Long reportLongId = IDUtils.toLong(reportId);
				if(IDUtils.isNotEmptyLong(reportLongId)) {
					examineCheckReportV1List = examineCheckReportV1List.stream().filter(x->IDUtils.equals(reportLongId,Long.valueOf(x.getId()))).collect(Collectors.toList());
				}
			}
			Set<String> examineNumbers = examineCheckReportV1List.stream().map(x->x.getExamineNumber()).collect(Collectors.toSet());
			Map<String,String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers,getModelId());
			// Old remark columns are removed before recolouring so marks from an earlier run do
			// not remain.
			getReportProcessPlugin().removeRemarkCol();
			getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
		}
	}

    @Override
    public void versionConstrastRemark(Object versionConstrastDto) {
        // 版本对比,批注并标记颜色
        new VersionConstrastHelper().versionConstrastRemark(versionConstrastDto);
    }

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {

		// Reports opened from Excel never show the check panel, and the split state is left
		// unchanged.
		Object sourceFrom = getView().getPageCache().get("sourceFrom");
		if ("excel".equals(sourceFrom)) {
			return;
		}
		// The current float id is recorded even when there are no check results.
		getPageCache().put("currentFloatId", getReportProcessPlugin().getProcessId().toString());
		List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
		if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {

			// With no check results the rule panel is hidden.
			changeSplRuleStatus(true);
			return;
		}

		QFilter filter = new QFilter("reportprocess", "in", reportIds);
		// If the panel is already visible, the open eb_examine_cross page gets the new filter
		// through "loadOtherTemplate" instead of a new form being shown.
		if (Boolean.parseBoolean(getPageCache().get("isExamineVisible"))) {
			changeSplRuleStatus(false);
			// 请求 勾稽结果 传递数据
			CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(),
					"eb_examine_cross", "loadOtherTemplate",
					new Object[]{SerializationUtils.toJsonString(Collections.singletonList(filter))});
			sendMsg(this.getView(), commandParam);
			return;
		}
		changeSplRuleStatus(false);

		FormShowParameter showParameter = new FormShowParameter();

		// 获取页面缓存 封装成FormShowParameter
		setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
		String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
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
		showParameter.setCaption(ResManager.loadKDString("\u52fe\u7a3d\u68c0\u67e5\u7ed3\u679c", "EbExamineEditPlugin_61", "epm-eb-formplugin", new Object[0]));
		getView().showForm(showParameter);
	}

    public void changeSplRuleStatus(boolean hidden) {

        // The cache flag is the inverse of hidden. It is written even when no split container
        // exists, and showInContainerDesigner reads it.
        getPageCache().put("isExamineVisible", String.valueOf(!hidden));
        SplitContainer splRptRule = (SplitContainer)getControl("split_rpt_rule");
        if (splRptRule != null) {

            splRptRule.hidePanel(SplitDirection.down, hidden);
            splRptRule.setCollapse("split_rule", hidden);
            getView().setVisible(!hidden, new String[] { "showbizrulepanel" });
        }
        else {
        	
        	String formId = getView().getFormShowParameter().getFormId();
			// Without the split container, only eb_reportquery_new toggles the rule panel.
			if("eb_reportquery_new".equals(formId)) {
				getView().setVisible(!hidden, new String[] { "showbizrulepanel" });
			}
			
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

	private String getSortInfoKey() {
		return "sortInfo"+getCurrentReportProcessId();
	}

	/**
	 * 报表正常提交
	 * @param commit
	 */
	private void handleCommit(String commit) {

		handleCommit(commit, false);
	}

	/**
	 * 报表提交
	 *
	 * @param commit 抛出事件的参数
	 * @param notCheckExamine 是否不需要检查勾稽结果
	 */
	private void handleCommit(String commit, boolean notCheckExamine) {

		// Unsaved changes take precedence. No commit runs here; the user is asked to save first,
		// and the answer arrives at "saveTipCallback".
		if (isModified() && canSaveReport()) {

			showConfirmWithCancel(
					ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u786e\u5b9a\u4fdd\u5b58\u5f53\u524d\u62a5\u8868\uff1f", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
					"saveTipCallback");

		} else if (isFromHasDealPage()) {

			ApproveUtils.getInstance().updateRejectStatusByProcessId(getReportProcessId(), getApproveBillId());
			//提交按钮不可见,取消提交可见
			getView().setVisible(false, "commit");
			getView().setVisible(true, "cancelcommit");
		} else if("needCheckMetricNotNull".equals(commit)){

			getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
			CommitCommandBGMTask bgmTask;
			if("batchCommit".equals(getPageCache().get("submitType"))){
				bgmTask = getCommitPlugin("batch_commit");
			} else {
				bgmTask = getCommitPlugin("commit");
			}
			bgmTask.setNotCheckExamine(notCheckExamine);
			bgmTask.execute(this);
		} else {

			// This records a single commit, so a later re-entry with "needCheckMetricNotNull"
			// rebuilds the "commit" command rather than "batch_commit".
			getPageCache().put("submitType", "commit");
			updateReportStatus();
			// The flag exists only while this execute call runs and is removed right after, so it
			// does not carry into later commits.
			getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
			CommitCommandBGMTask bgmTask = getCommitPlugin("commit");
			bgmTask.setNotCheckExamine(notCheckExamine);
			bgmTask.execute(this);
			getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
		}
	}

	protected CommitCommandBGMTask getCommitPlugin(String key) {
		return new CommitCommandBGMTask(key);
	}

	protected void afterCancelCommit(){
		this.workFlowStatusChanged();
		this.fireCurrTreeNodeClick();
		this.refreshTaskTree(true,false);
	}

	protected Set<Long> getTaskIds() {
		EntryGrid entryGrid = getControl("entryentity");
		// With no selected row this shows a tip and returns null, not an empty set, so callers
		// must check for null. Rows with the same task id collapse into one entry.
		int[] rows = entryGrid.getSelectRows();
		if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u884c\u3002", "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
			return null;
		}
		Set<Long> set = new HashSet<>(16);
		for (int row : rows) {
			Long taskId = (Long) getModel().getValue("ls_taskid", row);
			set.add(taskId);
		}
		return set;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey){
			case "refresh":
				this.refreshTaskTree();
				break;
			case "open":
				Donothing operate = (Donothing)args.getSource();
				OperateOption option = operate.getOption();

				// The option defaults to "". The process bill map is cached only when a value is
				// present, otherwise any earlier value stays.
				String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM,"");

				if( StringUtils.isNotEmpty(params)) {
					this.getPageCache().put(CentralOptimization.PROCESS_BILL_MAP,params);
				}

				openRpt(CentralOptimization.getInstance().isFromCentralList(getView()));
				break;
			case "export":
				openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
				break;
			case "reject":
				IFormView parentView = getView().getParentView();
				// Reject needs a parent view; without one the operation does nothing.
				if (parentView == null) {
					return;
				}
				List<Long> selectedProcessIds = getSelectedProcessIds();
				ApproveOptimization.getInstance().openRejectPage(parentView,new ApproveBillEditPlugin().getPluginName(),getApproveBillId(),getModelId(),selectedProcessIds);
				// The reject page is opened on the parent view, so its actions are pushed to the
				// parent here.
				getView().sendFormAction(parentView);
				break;
			case "rejectonreport":
				List<Long> _selectedProcessIds = getSelectedProcessIds();
				ApproveOptimization.getInstance().openSingleRejectPage(getView(),this.getPluginName(),getApproveBillId(),getModelId(),_selectedProcessIds);
				break;
			default:
				break;
		}
	}

    /**
     * Opens report tabs for the selected rows, or for every row when isAll is true. Only tree
     * nodes that pass the task, report process and central bill filters become tabs.
     */
    private void openRpt(boolean isAll) {
        Map<Long, String> taskProcessStatusMap = getTaskProcessStatus(isAll); // 取到所选行对应的任务状态
        if (taskProcessStatusMap.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        // Report process ids of every grid row. They are narrowed below to the processes that have
        // bills, when such a mapping exists.
        Set<Long> processIds = new HashSet<>(getAllProcessIds(true)); // 列表中所有行的报表过程id
        Set<Long> bills = new HashSet<>(16); // 所有的单据
        List<Long> filterProcessIds = new ArrayList<>(16); // 单据对应的过程，需与报表过程取交集
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
        // Keys are process ids as strings and values are bill ids. All bill ids are pooled, so a
        // bill is accepted for any process.
        processBillMap.forEach((key, value) -> {
            filterProcessIds.add(ConvertUtils.toLong(key));
            bills.addAll(value);
        });
        // An empty map means no bill filter. Calling retainAll with the empty list would clear
        // processIds and drop every node.
        if (processBillMap.size() != 0) {
            processIds.retainAll(filterProcessIds);
        }
        // 任务过程id到报表过程id的映射
        Map<Long, Long> taskProcessToReportProcessMap = ReportProcessUtil.getTaskProcessToReportProcessMap(
                getModelId(), taskProcessStatusMap.keySet());
        String centralBillStatus = getCentralBillStatus();

        // All children are loaded first so that getNodeList also returns nodes that were not yet
        // expanded.
        loadAllChildren(root, root);
        List<TreeNode> allNodes = TreeSearchUtil.getNodeList(root);
        List<TreeNode> nodes = allNodes.stream().filter(e -> {
            if (e.getData() instanceof java.util.Map) {
                Map<String, Object> dataMap = (Map<String, Object>) e.getData();
                // The "pia" value is text that is matched against the chosen task process ids by
                // substring. The "pi" value is the single task process id used for the lookups
                // below.
                if ((dataMap.containsKey("pia")) && contains(dataMap.get("pia").toString(), taskProcessStatusMap.keySet())) {
                    // A non-empty central bill status replaces the per-row task state on every
                    // matched node.
                    if (notEmpty(centralBillStatus)) {
                        dataMap.put("reportProcessStatus", centralBillStatus);
                    } else {
                        dataMap.put("reportProcessStatus", taskProcessStatusMap.get(IDUtils.toLong(dataMap.get("pi"))));
                    }
                    Long reportProcessId = taskProcessToReportProcessMap.get(IDUtils.toLong(dataMap.get("pi")));
                    Long bill = ConvertUtils.toLong(dataMap.get(CentralOptimization.CENTRAL_BILL));
                    // A null or zero report process id never opens a tab. A node whose bill is 0
                    // has no central bill and passes the bill check.
                    if (reportProcessId != null && reportProcessId != 0 && processIds.contains(reportProcessId)
                            && (bill == 0 || bills.contains(bill))) {
                        // The report process id is written into the node data so the tab built
                        // from this node carries it.
                        dataMap.put("reportProcessId", reportProcessId);
                        return true;
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());

        // Rows were chosen but no tree node matched them, so the grid and the tree no longer
        // agree.
        if (CollectionUtils.isEmpty(nodes)) {
            getView().showTipNotification(ResManager.loadKDString("数据已变更，请重新进入页面。",
                    "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<TabInfo> tabInfos = getTabInfos(nodes);
        handleTab(tabInfos);
        Tab reporttab = getControl("reporttab");
        TabInfo selectedTabInfo = getTaskTabManager().getSelectedTabInfo();
        if (selectedTabInfo != null) {
            String currentTab = reporttab.getCurrentTab();
            String toSelectTab = selectedTabInfo.getTabKey();
            // When the wanted tab is already current, the tree node click is fired directly
            // instead of activating the same tab again.
            if (currentTab.equals(toSelectTab)) {
                clickTreeNode(new TreeNodeEvent(getControl("tasktree"), "0", toSelectTab));
            } else {
                reporttab.activeTab(toSelectTab);
            }
        }
    }

    /**
     * 激活选中的tab
     */
    private void activeSelectedTab() {
        Tab reporttab = getControl("reporttab");
        TabInfo selectedTabInfo = getTaskTabManager().getSelectedTabInfo();
        if (selectedTabInfo != null) {
            reporttab.activeTab(selectedTabInfo.getTabKey());
            // A central bill of 0 means the tab is not tied to a central bill, so nothing is
            // cached or recorded.
            Long centralBill = ConvertUtils.toLong(selectedTabInfo.getUserObject(CentralOptimization.CENTRAL_BILL));
            if (centralBill != 0) {
                cacheApproveBillId(centralBill);        // 缓存审批单据id
                Map<Long, Boolean> inProcessApproveBills = getRptPluginCommonLogic().isInProcessApproveBills(Sets.newHashSet(centralBill));
                boolean isInProcess = inProcessApproveBills.getOrDefault(centralBill, false);
                // A read record is saved only while the bill is still in an approval process.
                if (isInProcess) {
                    ApproveUtils.getInstance().saveCurApproveBillReadRecord(centralBill, getReportProcessId());
                }
            }
        }
    }

    /**
     * Returns true when the decimal text of any id occurs in processIdAll. An empty id set gives
     * false.
     */
    private boolean contains(String processIdAll, Set<Long> processIds) {
        for (Long processId : processIds) {
            if (processIdAll.contains(processId.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 控制父窗口的控件是否可见
     *
     * @param visible 是否可见
     */
    private void setParentPageItemVisible(boolean visible) {

        // This only acts when the page is an approve bill; otherwise the parent view is left
        // untouched.
        if (isApproveBill()) {
            IFormView parentView = getView().getParentView();
            if (parentView == null) {
                return;
            }

            parentView.setVisible(visible, "flexpanelap");

            Set<String> visibleKeys = new HashSet<>(16);
            Set<String> inVisibleKeys = new HashSet<>(16);

            if (isFromHasDealPage()) {
                inVisibleKeys.add("btn_cancel");
                inVisibleKeys.add("btn_submit");
            }

            if (isFromAuditPage()) {
                inVisibleKeys.add("btn_cancel");
                // On the audit page a bill in REJECT status keeps the submit button, so an
                // approver can audit it again.
                if (ApproveBillStatus.REJECT.getNumber().equals(BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId()))) {
                    //审核界面，状态为驳回退回，要显示“审核”按钮
                    visibleKeys.add("btn_submit");
                } else {
                    inVisibleKeys.add("btn_submit");
                }
            }

            // Buttons collected here get the opposite of visible. They are hidden while the panel
            // is shown, and shown while it is hidden.
            if (inVisibleKeys.size() != 0) {
                parentView.setVisible(!visible, inVisibleKeys.toArray(new String[0]));
            }

            if (visibleKeys.size() != 0) {
                parentView.setVisible(visible, visibleKeys.toArray(new String[0]));
            }

            // The changes were made on the parent view, so its actions must be sent for them to
            // reach the client.
            getView().sendFormAction(parentView);

            // The split panel collapse state follows the same visible flag.
            setCollapsible("splitcontainerap", "splitpanelap", visible);
        }
    }

    private void setCollapsible(String containerKey, String panelKey, boolean collapsible) {
        SplitContainer splitContainerAp = getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    private boolean isFromAuditPage() {
        return ApproveUtils.getInstance().isFromAuditPage(getView());
    }

    private boolean isFromHasDealPage() {
        return ApproveUtils.getInstance().isFromHasDealPage(getView());
    }

    // 获取选中行的报表过程id
    private List<Long> getSelectedProcessIds() {
        EntryGrid entryGrid = getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        return getSelectedProcessIds(rows, true);
    }

    // 获取指定行的过程id
    private List<Long> getSelectedProcessIds(int[] rows, boolean isReportProcessId) {
        List<Long> processIds = new ArrayList<>(16);
        if (rows.length == 0) {
            return processIds;
        }
        for (int row : rows) {
            String fieldName = "ls_taskprocessid";
            String propertyName = null;
            if (isReportProcessId) {
                fieldName = "reportprocess";
                propertyName = "id";
            }
            Object fieldValue = getModel().getValue(fieldName, row);
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject)fieldValue).getLong(propertyName);
            }
            processIds.add(ConvertUtils.toLong(fieldValue));
        }
        return processIds;
    }

    // 获取所有行的过程id
    private List<Long> getAllProcessIds(boolean isReportProcessId) {
        // Builds the row indexes 0..rowCount-1, so every row is read in grid order.
        int rowCount = getModel().getEntryRowCount("entryentity");
        if (rowCount == 0) {
            return new ArrayList<>(16);
        }

        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }

        return getSelectedProcessIds(rows, isReportProcessId);
    }

    /**
     * 执行父窗口命令
     *
     * @param operateKey 操作 key
     */
    private void invokeParentOperation(String operateKey) {
        RptPluginCommonLogic.getInstance(this).invokeParentOperation(operateKey);
    }

    @Override
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        // Holds exactly one entry, keyed by the status tab control key.
        Map<String, CustomStatusTabAp> map = new HashMap<>(1);
        CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();

        TabManager tabManager = getTaskTabManager();
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        customStatusTabAp.setCustomStatusTabs(customStatusTabs);

        // The focus tab is set only when the tab manager has a selected tab.
        if (tabManager.getSelectedTabInfo() != null) {
            customStatusTabAp.setFocusTabId(tabManager.getSelectedTabInfo().getTabKey());
        }
        map.put(getStatusTabControlKey(), customStatusTabAp);
        return map;
    }

    /**
     * 报表页签选中
     *
     * @param cusControlKey 自定义控件key
     * @param statusTabId   状态页签 id
     */
    @Override
    public void statusTabSelected(String cusControlKey, String statusTabId) {
        Tab reportTab = getControl("reporttab");
        if (StringUtils.isNotEmpty(statusTabId) && reportTab != null) {
            reportTab.activeTab(statusTabId);
            updateCurReportReadStatus(cusControlKey, statusTabId);
        }
    }

    private void updateCurReportReadStatus(String cusControlKey, String statusTabId) {
        // 仅审批中的单据需要清除页签上的未读状态
        if (!isOpenStatusTab() || !curCustomInitialized(cusControlKey) || !isInProcessApproveBill()) {
            return;
        }

        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        CustomStatusTab tabItemInfo = customStatusTabInfo.getStatusTabByTabId(statusTabId);
        if (tabItemInfo != null && StringUtils.isNotEmpty(tabItemInfo.getTabName())) {
            // An empty status name removes the unread label from this tab only.
            tabItemInfo.setTabStatusName("");
            updateStatusTabs(cusControlKey, tabItemInfo, tabItemInfo.getTabId());
        }
    }

    /**
     * 报表状态页签关闭
     *
     * @param cusControlKey 自定义控件 key
     * @param tabIds        状态页签 id 集合
     */
    @Override
    public void statusTabCloseClick(String cusControlKey, java.util.Set<String> tabIds) {
        if (CollectionUtils.isEmpty(tabIds)) {
            return;
        }

        // Every tab id is sent with closable true in one closeTabs event. An empty set returns
        // before anything is sent.
        List<Map<String, Object>> closeInfo = new ArrayList<>(tabIds.size());
        for (String tabId : tabIds) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", tabId);
            map.put("closable", true);
            closeInfo.add(map);
        }

        customEvent(new CustomEventArgs(getView().getControl(getStatusTabControlKey()), cusControlKey, "closeTabs",
                SerializationUtils.toJsonString(closeInfo)));
    }

    /**
     * Maps each task process id to its ls_taskstate value. If the same id appears on two rows, the
     * later row wins. Selected rows are boxed into a set for the per-row lookup.
     */
    private Map<Long, String> getTaskProcessStatus(boolean isAll) {
        Map<Long, String> processStatusMap = new HashMap<>(16);
        int rowCount = getModel().getEntryRowCount("entryentity");
        EntryGrid entryGrid = getControl("entryentity");
        Set<Integer> selectRows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toSet());
        for (int i = 0; i < rowCount; i++) {
            if (isAll || selectRows.contains(i)) {
                String fieldName = "ls_taskprocessid";
                String propertyName = null;
                Object fieldValue = getModel().getValue(fieldName, i);
                if (fieldValue instanceof DynamicObject) {
                    fieldValue = ((DynamicObject)fieldValue).getLong(propertyName);
                }
                String processStatus = (String) getModel().getValue("ls_taskstate", i);
                processStatusMap.put(ConvertUtils.toLong(fieldValue), processStatus);
            }
        }
        return processStatusMap;
    }

    /**
     * 重新加载报表状态页签
     */
    public void statusTabReLoad() {
        // Rebuilds the status tabs from the tab manager, then picks the cheapest client update:
        // full reload, in-place update, or a focus change only.
        TabManager tabManager = getTaskTabManager();
        String statusTabControlKey = getStatusTabControlKey();

        if (!isOpenStatusTab() || !curCustomInitialized(statusTabControlKey)) {
            return;
        }

        String sourceFocusTabKey = getCurSelStatusTabId(statusTabControlKey);
        String targetFocusTabKey = (tabManager.getSelectedTabInfo() != null) ? tabManager.getSelectedTabInfo().getTabKey()
                : null;

        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        List<CustomStatusTab> sourceCustomStatusTabs = getCustomStatusTabInfo(statusTabControlKey).getCustomStatusTabs();

        boolean focusChange = !StringUtil.equals(sourceFocusTabKey, targetFocusTabKey);
        // Tab contents are compared through their JSON form rather than by object equality.
        boolean tabInfoChange = !StringUtil.equals(SerializationUtils.toJsonString(sourceCustomStatusTabs)
                , SerializationUtils.toJsonString(customStatusTabs));

        // An empty new tab list never triggers a reload, so the old tabs stay.
        if (tabInfoChange && CollectionUtils.isNotEmpty(customStatusTabs)) {
            // If compareTabIdsChange returns true, the tabs are reloaded; otherwise the existing
            // tabs are updated in place.
            if (compareTabIdsChange(customStatusTabs, sourceCustomStatusTabs)) {
                statusTabReLoad(statusTabControlKey, customStatusTabs, targetFocusTabKey);
            } else {
                updateStatusTabs(statusTabControlKey, new HashSet(customStatusTabs), targetFocusTabKey);
            }
        } else if (!tabInfoChange && focusChange) {
            focusStatusTab(statusTabControlKey, targetFocusTabKey);
        }
    }

    // 根据页签管理器生成状态页签信息
    private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {
        // A value of "1" shows the member's simple name when it has one; any other value shows the
        // full name.
        String reportTitleShowType = ParamQueryServiceHelper.getChildString(getModelId(), ParamEnum.BG012, "reporttitle");//当前方案配置的抬头展示方式
        boolean isShowReportStatus = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG013); //是否展示报表状态

        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());
        Map<Long, List<Long>> readReportProcessIds = ApproveUtils.getInstance().queryUserApproveBillReadRecords(Sets.newHashSet(approveBillId), UserUtils.getUserId());//报表已读状态集合
        Map<Long, Boolean> inProcessApproveBill = getRptPluginCommonLogic().isInProcessApproveBills(Sets.newHashSet(approveBillId));//单据是否处于审批流中
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<TabInfo> tabs = tabManager.getTabs();
        if (CollectionUtils.isNotEmpty(tabs)) {
            // Tabs opened from the central list get neither a status name nor a status color.
            boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
            // 批量获取所有报表过程任务id
            List<Long> reportProcessIds = tabs.stream()
                    .map(tab -> IDUtils.toLong(tab.getUserObject("reportProcessId")))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // 批量查询报表状态
            DynamicObjectCollection reports = ExamineCheckDataServiceImpl.getInstance()
                    .getReportStatus(reportProcessIds);

            // 批量查询过程任务状态
            Map<Long, String> reportProcessStatus = getRptPluginCommonLogic()
                    .getReportProcessStatus(Sets.newHashSet(reportProcessIds));

            List<CustomStatusTab> customStatusTabs = new ArrayList<>(tabs.size());
            String entityName = "";

            for (TabInfo tab : tabs) {
                Long reportProcessId = IDUtils.toLong(tab.getUserObject("reportProcessId"));// 报表过程id
                Member member = modelCacheHelper.getMember("Entity", getCurrentOrgViewId(), (String) tab.getUserObject("orgNumber"));// 报表页签上的实体信息
                if (member != null) {
                    entityName = ("1".equals(reportTitleShowType) && StringUtils.isNotEmpty(member.getSimpleName())) ?
                            member.getSimpleName() : member.getName();
                }
                String tabName = entityName + " " + tab.getTabName();

                String statusName;
                String statusColor;

                if(!fromCentralList) {
                    List<Long> hasReadProcessIds = readReportProcessIds.getOrDefault(approveBillId, new ArrayList<>(16));
                    Boolean isInProcess = inProcessApproveBill.getOrDefault(approveBillId, false);

                    String statusNumber;
                    // Outside approval the tab shows the report process status. In approval it
                    // shows UNREAD only for tabs that are neither read nor selected, and no status
                    // otherwise.
                    if (!isInProcess) {// 不处于审批中的单据均为单据状态
                        statusNumber = reportProcessStatus.get(reportProcessId);
                    } else {
                        // 处于审批流中的：未读且未选中的页签显示未读
                        statusNumber = (!hasReadProcessIds.contains(reportProcessId) && !tab.isSelected()) ?
                                BgTaskStateEnum.UNREAD.getNumber() : null;
                    }

                    // 从超链接打开的显示为：报表链接只读
                    if (isFromHyperLink(reportProcessId)) {
                        statusNumber = BgTaskStateEnum.REPORT_LINK_READONLY.getNumber();
                    }

                    // With BG013 off the status name is hidden, but the color is still set from
                    // the status number.
                    statusName = isShowReportStatus ? BgTaskStateEnum.getNameByNumber(statusNumber) : null;
                    statusColor = BgTaskStateEnum.getColorByNumber(statusNumber);
                }else{
                    statusName = null;
                    statusColor = null;
                }

                CustomStatusTab customStatusTab = new CustomStatusTab();
                customStatusTab.setTabId(tab.getTabKey());
                customStatusTab.setTabName(tabName);
                customStatusTab.setTabStatusName(statusName);
                customStatusTab.setTabStatusBackColor(statusColor);
                customStatusTab.setShowClose(true);

                // 按报表状态设置页签图标，依次比较状态 50、45、40
                List<DynamicObject> reportStatus = reports.stream().filter(e -> reportProcessId == e.getLong("reportprocess")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(reportStatus)) {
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
            }

            return customStatusTabs;
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * The status tab control is initialised once, only when status tabs are enabled and a model id
     * is set.
     */
    private void initStatusTabs() {
        if (isOpenStatusTab() && IDUtils.isNotEmptyLong(getModelId()) && !curCustomInitialized(getStatusTabControlKey())) {
            initStatusTabAp();
        }
    }

    /**
     * 更新报表页签的状态
     */
    private void updateReportTabStatus() {
        if (!this.isOpenStatusTab()) {
            return;
        }
        String statusTabControlKey = this.getStatusTabControlKey();
        String curSelStatusTabId = this.getCurSelStatusTabId(statusTabControlKey);

        String statusStr;
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            statusStr = approveBillInfo.getStatus4Rpt();
        } else {
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess",
                    "status",
                    new QFilter("id", "=", this.getReportProcessId()).toArray());
            if (query == null) {
                return;
            }
            statusStr = query.getString("status");
        }
        CustomStatusTab curSelStatusTab = this.getCustomStatusTabItemInfo(statusTabControlKey, curSelStatusTabId);

        BgTaskStateEnum status = BgTaskStateEnum.getEnumByNumber(statusStr);
        if (curSelStatusTab != null && status != null) {
            curSelStatusTab.setTabStatusName(status.getName());
            curSelStatusTab.setTabStatusBackColor(status.getColor());
            this.updateStatusTabs(statusTabControlKey, curSelStatusTab, curSelStatusTabId);

            TabInfo tabInfo = getTaskTabManager().searchTab(curSelStatusTab.getTabId());
            if (tabInfo != null) {
                tabInfo.putUserObject("reportProcessStatus", status.getNumber());
                // The tab manager is cached again so the stored status survives to later requests.
                this.cacheTaskTabManager();
            }
        }
    }

    private String getStatusTabControlKey() {
        return "customcontrolap";
    }

    private boolean isOpenStatusTab() {
        return (Boolean) this.getModel().getValue("isOpenStatusTab");
    }

    /**
     * 展示任务的转交配置
     */
    private void showTaskTransferDialog() {
        // queryFromDB runs before the "myTaskList" page cache entry is read. With no cached list
        // the dialog is not opened.
        ListPanelDraw lvd = getListPanelDraw();
        lvd.queryFromDB(true);
        String listDataStr = this.getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList = (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            log.error("[showTaskTransferDialog] taskList is empty");
            return;
        }

        DynamicObject budgetPeriod = this.getModel().getDataEntity().getDynamicObject("year");
        // Without a budget year, the period name is "" and the period id is 0L.
        String periodName = budgetPeriod == null ? "" : budgetPeriod.getString("name");
        List<TaskTransferDto> taskTransferList = BgTaskExecuteHelper.getTaskTransferList(myTaskList, periodName);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_transfertask_setting");
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("modelId", getModelId());
        paramMap.put("periodId", budgetPeriod == null ? 0L : budgetPeriod.getLong("id"));
        paramMap.put("taskTransferList", taskTransferList);
        paramMap.put("isSupervisorView", this.isSupervisorView());
        // The parameters travel as one Base64 string under "taskParam". The result comes back
        // through "transfer_callback".
        parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(paramMap));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("转交设置", "BgTaskTransferFormPlugin_3", "epm-eb-formplugin", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
        this.getView().showForm(parameter);
    }

    /**
     * Every label is first reset to 0. Cached counts then overwrite the labels whose enum is
     * found, and a state missing from the map also shows 0.
     */
    private void updateStateCount() {
        for (String labKey : LAB_KEYS) {
            Label label = (Label) this.getView().getControl(labKey);
            label.setText(ReportQueryStatusEnum.getMessage(labKey, 0));
        }

        Map<String, Integer> stateCountMap = null;
        String stateCountStr = this.getPageCache().get("resultStatusCount");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(stateCountStr)) {
            JavaType type = JSONUtils.getMapper().getTypeFactory().constructMapType(
                    HashMap.class, String.class, Integer.class);
            stateCountMap = (Map<String, Integer>) JSONUtils.parse(stateCountStr, type);
            for (String labKey : LAB_KEYS) {
                ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
                if (enumByKey != null) {
                    Object integer = stateCountMap.getOrDefault(enumByKey.getNumber(), 0);
                    Label label = (Label) this.getView().getControl(labKey);
                    label.setText(ReportQueryStatusEnum.getMessage(labKey, integer));
                }
            }
            return;
        }
    }

    /**
     * A null list, or one containing ALL, shows every label and selects "lab_all". Otherwise only
     * labels mapped from the given states are shown, and unknown states are dropped.
     */
    private void handleStatusLabVisible(List<String> reportStates) {
        if (reportStates == null || reportStates.contains(ReportQueryStatusEnum.ALL.getNumber())) {
            this.getView().setVisible(true, LAB_KEYS);
            this.resetOtherLab("lab_all");
        } else {
            this.getView().setVisible(false, LAB_KEYS);
            List<String> keys = new ArrayList<>(reportStates.size());
            for (String reportState : reportStates) {
                String keyByNumber = ReportQueryStatusEnum.getKeyByNumber(reportState);
                if (keyByNumber != null) {
                    keys.add(keyByNumber);
                }
            }
            this.getView().setVisible(true, keys.toArray(new String[0]));
        }
    }

    /**
     * The order matters: resetOtherLab stores the selected label in the page cache before the
     * query reruns, because fillEntryEntity ignores its argument.
     */
    private void clickStatusLab(String labKey) {
        this.resetOtherLab(labKey);
        this.fillEntryEntity(labKey);
    }

    /**
     * "lab_all" removes the cached status filter, and any other key stores it. The selected label
     * gets the theme color and all others are reset to #212121.
     */
    private void resetOtherLab(String key) {
        if ("lab_all".equals(key)) {
            this.getPageCache().remove("curstatuslab");
        } else {
            this.getPageCache().put("curstatuslab", key);
        }
        for (String labKey : LAB_KEYS) {
            if (!key.equals(labKey)) {
                setLabelForceColor(labKey, "#212121");
            } else {
                setLabelForceColor(labKey, "themeColor");
            }
        }
    }

    private void setLabelForceColor(String oldKey, String colorCode) {
        Map<String, Object> oldMap = new HashMap<>(1);
        oldMap.put("fc", colorCode);
        this.getView().updateControlMetadata(oldKey, oldMap);
    }

    private void fillEntryEntity(String labKey) {
        this.initQuery();
    }

    private void setStateColor(Map<String, Set<Integer>> colorMap) {
        List<CellStyle> styleList = BgTaskExecuteHelper.getStyleList(colorMap);
        if (CollectionUtils.isEmpty(styleList)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }

    @Override
    public Long getApproveBillId() {
        // Outside an approve bill, the id is resolved from the view through ApproveOptimization.
        if (this.isApproveBill()) {
            return ApproveBillEditSupport.super.getApproveBillId();
        }

        return ApproveOptimization.getInstance().getApproveId(this.getView());
    }

    private String getCentralBillStatus() {
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        return approveBillInfo != null && approveBillInfo.isCentralBill() ? approveBillInfo.getStatus4Rpt() : null;
    }

    @Override
    public void afterCommitRpt(Object returnData) {
        if (returnData != null) {
            RptSubmitResult returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            this.clickRefresh();
            this.refreshTaskTree(true, "batchCommit".equals(returnDataMap.getSubmitType()));
            if (operationResultStr != null) {
                OperationResult operationResult = SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                this.getView().showOperationResult(operationResult);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin", new Object[0]));
            }
            String passiveCommitMsg = returnDataMap.getPassiveCommitMsg();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(passiveCommitMsg)) {
                this.getView().showMessage("", passiveCommitMsg, MessageTypes.Default);
            }
        }
    }

    @Override
    public void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter fs = (FormShowParameter) e.getSource();
        String parentFormId = fs.getParentFormId();
        if ("bgm_adjust_addrow".equals(parentFormId)) {
            return;
        }
        super.checkViewPermPreOpen(e);
    }

    /**
     * A cached "1"/"0" takes precedence. Otherwise the report counts as read-only only when the
     * template itself is not read-only but has rptreadonly set. Without a template the result is
     * "0". The computed value is not written back to the cache.
     */
    private boolean isRptReadonly() {
        String rptReadOnly = this.getPageCache().get("rptreadonly");
        if (StringUtils.isEmpty(rptReadOnly)) {
            DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                rptReadOnly = "0";
            } else {
                boolean isRptReadOnly = !templateDynamicObj.getBoolean("isreadonly")
                    && templateDynamicObj.getBoolean("rptreadonly");
                rptReadOnly = isRptReadOnly ? "1" : "0";
            }
        }
        return "1".equals(rptReadOnly);
    }

    @Override
    public String getEntityKey() {
        return "entryentity";
    }

    @Override
    public String getEntityNumber() {
        return "eb_taskprocess";
    }

    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public String getOrderBy() {
        return "tasklistid,orglongnumber,tempseq";
    }

    @Override
    public String getOrderByFields() {
        return "task.tasklist.id as tasklistid,orglongnumber,tempseq";
    }

    @Override
    public void fillListData(List<Map<String, Object>> rowDatas, Object afterResult) {
        // Any result other than a ListPanelDraw clears the entry rows.
        if (afterResult instanceof ListPanelDraw) {
            ((ListPanelDraw) afterResult).fillListPanel();
        } else {
            this.deleteEntryData();
        }
    }

    @Override
    public void renderEntry(DynamicObject entryRowEntity, Map<String, Object> rowData, Object afterResult) {

    }

    @Override
    public void initQuery() {
        // The filter cache is cleaned only after the base query has run.
        IBaseEntryGridListPage.super.initQuery();
        this.cleanupFilterCache();
    }

    @Override
    public int queryRowCount(QFBuilder builder, Object queryUtils) {
        int rowCount = 0;
        String field = "count(id)";
        // A failed count is logged and reported as 0 rows instead of being thrown to the list
        // page.
        try {
            DataSet ds = this.queryBySql(field, builder.toArray(), null, -1);
            try (DataSet cursor = ds) {
                if (cursor != null && cursor.hasNext()) {
                    rowCount = cursor.next().getInteger(0);
                }
            }
        } catch (Throwable e) {
            log1.error(e);
        }
        // 开一个线程，查询状态统计
        innerQueryStatueCount(this.getQFBuilder(true), queryUtils, rowCount);
        return rowCount;
    }

    private void innerQueryStatueCount(QFBuilder builder, Object queryUtils, int rowCount) {
        for (String labKey : LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null) {
                Label label = (Label) this.getView().getControl(labKey);
                label.setText(ReportQueryStatusEnum.getMessage(labKey, "--"));
            }
        }
        // The timestamp pairs this request with its result. Removing the old result time before
        // the worker starts stops a previous result from being taken for this one.
        String currtime = String.valueOf(System.currentTimeMillis());
        this.getPageCache().put("queryStatusCountTime", String.valueOf(currtime));
        this.getPageCache().remove("resultStatusCountTime");
        // The client polls for the result instead of waiting for it, because the counts are
        // computed on a separate thread.
        this.getView().addClientCallBack("updatestatuscountcallback", 100);
        EpmThreadPools.CommPools.execute(() -> {
            this.queryStatusCount(currtime, rowCount, builder, queryUtils);
        });
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // The result is shown only when the result timestamp equals the timestamp of the latest
        // request. Results from an earlier request are ignored, and polling continues every 100 ms
        // until the newest one arrives. All three cache keys are cleared afterwards, so a later
        // callback returns early.
        if (e.getName().equals("updatestatuscountcallback")) {
            String currTime = this.getPageCache().get("queryStatusCountTime");
            if (currTime == null) {
                return;
            }
            String resultTime = this.getPageCache().get("resultStatusCountTime");
            if (resultTime != null && resultTime.equals(currTime) && this.getPageCache().get("resultStatusCount") != null) {
                this.updateStateCount();
                this.getPageCache().remove("queryStatusCountTime");
                this.getPageCache().remove("resultStatusCountTime");
                this.getPageCache().remove("resultStatusCount");
            } else {
                this.getView().addClientCallBack("updatestatuscountcallback", 100);
            }
        }
    }

    /**
     * Runs on a pool thread. The timestamp and result are always written, even when the query
     * fails and the list stays empty, so the polling callback finds a matching result and stops
     * rescheduling.
     */
    private void queryStatusCount(String currtime, int rowCount, QFBuilder builder, Object queryUtils) {
        List<TaskReportStatusDto> statusList = new LinkedList<>();
        if (rowCount >= 0) {
            try {
                DataSet ds = this.queryBySql("id,ls_taskstate,task.deadline",
                        builder.toArray(),
                        null, -1);
                try (DataSet cursor = ds) {
                    while (cursor != null && cursor.hasNext()) {
                        TaskReportStatusDto dto = new TaskReportStatusDto();
                        Row row = cursor.next();
                        dto.setTaskState(row.getString("ls_taskstate"));
                        dto.setEndDate(row.getDate("taskdeadline"));
                        statusList.add(dto);
                    }
                }
            } catch (Throwable e) {
                log1.error(e);
            }
        }
        this.getPageCache().put("resultStatusCountTime", currtime);
        this.getPageCache().put("resultStatusCount",
                JSONUtils.toString(BgTaskExecuteHelper.getStateCountMap(statusList, LAB_KEYS)));
    }

    /**
     * Assigns aliases A, B, C… in first-seen order. Names are lowercased, so "T_X" and "t_x" share
     * one alias. For example, "T_A", "t_b", "T_a" map to A, B, A. The alias character is 'A' plus
     * the current map size.
     */
    private String getTableAlias(String tableName, Map<String, String> tableFlag) {
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(tableName)) {
            return "";
        }
        tableName = tableName.toLowerCase();
        if (!tableFlag.containsKey(tableName)) {
            tableFlag.put(tableName, String.valueOf((char) ('A' + tableFlag.size())));
        }
        return tableFlag.get(tableName);
    }

    private DataSet queryBySql(String selectFields, QFilter[] filters, String orderBy, int top) {
        return this.queryBySql(selectFields, filters, orderBy, null, top, false);
    }

    @Override
    public boolean isAsyncInit() {
        return !this.isSupervisorView();
    }

    /**
     * groupBy defaults to null and isSupervisorPage to false. A top of -1 is passed through to
     * buildSql unchanged.
     */
    private DataSet queryBySql(String selectFields, QFilter[] filters, String orderBy,
                               String groupBy, int top, boolean isSupervisorPage) {
        return this.queryBySql(selectFields, filters, orderBy, groupBy, top, isSupervisorPage, null, null);
    }

    private DataSet queryBySql(String selectFields, QFilter[] filters, String orderBy,
                               String groupBy, int top, boolean isSupervisorPage,
                               Long queryId, String insertFields) {
        SqlBuilder sql = this.buildSql(selectFields, filters, orderBy, groupBy, top, queryId, insertFields);
        return DB.queryDataSet("queryBySql", BgBaseConstant.epm, sql);
    }

    /**
     * Builds the query over t_eb_taskprocess as A. Only tables registered in tableFlag while
     * building the select and where parts are joined, so a field decides its own joins.
     */
    private SqlBuilder buildSql(String selectFields, QFilter[] filters, String orderBy, String groupBy, int top, Long queryId, String insertFields) {
        Map<String, String> tableFlag = new LinkedHashMap<>(16);
        tableFlag.put("t_eb_taskprocess", "A");
        Set<String> groupFields = new LinkedHashSet<>(16);
        addFields(groupFields, groupBy);
        Set<String> groupByTF = new LinkedHashSet<>(10);
        String fieldname = null;
        String fieldalias = null;
        //group by
        for (String g : groupFields) {
            // Only these four group keys map to columns; any other key is ignored.
            if ("task.tasklist.id".equals(g)) {
                // The task list id lives on the task table, so grouping by it registers that join.
                String flag = getTableAlias("t_eb_task", tableFlag);
                fieldname = flag + ".ftasklistid";
                groupByTF.add(fieldname);
            } else if ("org.id".equals(g)) {
                String flag = "A";
                fieldname = flag + ".forgid";
                groupByTF.add(fieldname);
            } else if ("template".equals(g)) {
                String flag = "A";
                fieldname = flag + ".ftemplateid";
                groupByTF.add(fieldname);
            } else if ("task.id".equals(g)) {
                String flag = "A";
                fieldname = flag + ".ftaskid";
                groupByTF.add(fieldname);
            }
        }
        //select
        Set<String> fields = new LinkedHashSet<>(16);
        addFields(fields, selectFields);
        StringBuilder select = new StringBuilder();
        List<Object> selectparams = new ArrayList<>(16);
        for (String field : fields) {
            if (select.length() > 0) {
                select.append(",");
            }
            // A bare ? column selects the query id as a bound parameter, adding one bind for each
            // occurrence.
            if ("?".equals(field)) {
                select.append(field);
                selectparams.add(queryId);

            } else if ("count(id)".equals(field)) {
                // With a group by, this column yields one representative id per group rather than
                // a count.
                if (groupFields.isEmpty()) {
                    select.append("count(A.fid)");
                } else {
                    select.append("min(A.fid)");
                }
            } else if ("orglongnumber".equals(field)) {
                String flag = getTableAlias("t_eb_viewmember", tableFlag);
                fieldname = parseGroup(groupByTF, flag + ".flongnumber");
                fieldalias = field;
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("task.tasklist.id as tasklistid".equals(field)) {
                String flag = getTableAlias("t_eb_task", tableFlag);
                fieldname = parseGroup(groupByTF, flag + ".ftasklistid");
                fieldalias = "tasklistid";
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("org.id as orgId".equals(field)) {
                fieldname = parseGroup(groupByTF, "A.forgid");
                fieldalias = "orgId";
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("task.id as taskId".equals(field)) {
                fieldname = parseGroup(groupByTF, "A.ftaskid");
                fieldalias = "taskId";
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("template".equals(field)) {
                fieldname = parseGroup(groupByTF, "A.ftemplateid");
                fieldalias = field;
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("ls_taskstate".equals(field)) {
                // Only the last alias is used, but all three tables are registered in this order.
                // Joins are emitted in tableFlag insertion order, and the report process join
                // refers to the task list alias, which in turn refers to the task alias.
                String tableAlias = getTableAlias("t_eb_task", tableFlag);
                tableAlias = getTableAlias("t_eb_tasklist", tableFlag);
                tableAlias = getTableAlias("t_eb_reportprocess", tableFlag);
                fieldname = parseGroup(groupByTF, tableAlias + ".fstatus");
                fieldalias = field;
                select.append(fieldname).append(" ").append(fieldalias);
            } else if ("task.deadline".equals(field)) {
                String tableAlias = getTableAlias("t_eb_task", tableFlag);
                fieldname = parseGroup(groupByTF, tableAlias + ".fdeadline");
                fieldalias = "taskdeadline";
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("ffinishedcount".equalsIgnoreCase(field) || "fnofinishedcount".equalsIgnoreCase(field)) {
                // registers the task table, which the task list join needs
                getTableAlias("t_eb_task", tableFlag);
                String taskListTable = getTableAlias("t_eb_tasklist", tableFlag);
                StringBuilder fn = new StringBuilder();
                // A correlated count of report processes with the same org, template, version,
                // data type, period and model. "=" counts completed ones for ffinishedcount and
                // "<>" counts the rest. The two binds added below match the two ? in this text, in
                // order.
                fn.append("(select count(1) from t_eb_reportprocess RP where RP.fentity = A.forgid and RP.ftemplate = A.ftemplateid and RP.fversion = ")
                        .append(taskListTable).append(".").append("fversionid").append(" and RP.fdatatype = ").append(taskListTable).append(".").append("fdatetypeid")
                        .append(" and RP.fperiod = ").append(taskListTable).append(".").append("fyearid").append(" and RP.fmodel = ? and fstatus ")
                        .append("ffinishedcount".equalsIgnoreCase(field) ? "=" : "<>").append(" ?) ");
                fieldname = fn.toString();
                fieldalias = field;
                selectparams.add(this.getModelId());
                selectparams.add(BgTaskStateEnum.COMPLETED.getNumber());
                select.append(fieldname).append(" ").append(fieldalias);

            } else {
                // Any other field is read as column "f" + field on A. For example, "status"
                // becomes A.fstatus.
                fieldname = parseGroup(groupByTF, "A." + "f" + field);
                fieldalias = field;
                select.append(fieldname).append(" ").append(fieldalias);
            }
        }
        SqlBuilder where = new SqlBuilder();
        StringBuilder names = new StringBuilder();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
        List<QFilter> _fs = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            _fs.add(filter);
            if ("task.begintime".equalsIgnoreCase(filter.getProperty()) || "task.deadline".equalsIgnoreCase(filter.getProperty()) || "task.modifydate".equalsIgnoreCase(filter.getProperty())) {
                // The first nested filter on the same property is also queued as a filter of its
                // own.
                List<QFilter.QFilterNest> nest = filter.getNests(false);
                //a date range keeps its other bound in the first nested filter on the same property
                if (nest != null && !nest.isEmpty() && (nest.get(0).getFilter().getProperty().equals(filter.getProperty()))) {
                    _fs.add(nest.get(0).getFilter());
                }
            }
        }
        // Each later filter is ANDed inside parentheses so its own or-nests stay grouped.
        for (QFilter filter : _fs) {
            SqlBuilder subBuilder = getSqlBuilder(filter, tableFlag, entityType, names);
            if (subBuilder != null) {
                boolean isepmty = where.isEmpty();
                if (!isepmty) {
                    where.append(" and (");
                }
                where.appendSqlBuilder(subBuilder);
                if (!isepmty) {
                    where.append(")");
                }
            }
        }
        //插入时需要的条件
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(insertFields)) {
            Set<String> ifs = new LinkedHashSet<>();
            addFields(ifs, insertFields);
            String vmtable = getTableAlias("t_eb_viewmember", tableFlag);
            StringBuilder longwhere = new StringBuilder();
            longwhere.append(" and ").append(vmtable).append(".flongnumber = (select forglongnumber from t_eb_taskquerytemp where fqueryid = ?");
            for (String field : ifs) {
                longwhere.append(" and ");
                String tablealias = "A";
                if ("ftasklistid".equalsIgnoreCase(field)) {
                    tablealias = getTableAlias("t_eb_task", tableFlag);
                }
                longwhere.append(field).append(" = ").append(tablealias).append(".").append(field);
            }
            longwhere.append(")");
            where.append(longwhere.toString(), new Object[]{queryId});
        }
        SqlBuilder sql = new SqlBuilder();
        if (!selectparams.isEmpty()) {
            // A positive top adds a row limit. For example, top = 10 gives "select top 10 ...".
            sql.append("select " + (top > 0 ? "top " + top + " " : "") + select, selectparams);
        } else {
            sql.append("select " + (top > 0 ? "top " + top + " " : "") + select);
        }
        sql.append(" from t_eb_taskprocess A");
        // Joins follow insertion order. An unknown table name stops the query with a
        // KDBizException.
        for (String table : tableFlag.keySet()) {
            if ("t_eb_taskprocess".equals(table)) {
                continue;
            }
            String flag = getTableAlias(table, tableFlag);
            if ("t_eb_taskproces_executors".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_taskproces_executors " + flag + " on " + flag + ".fid = " + "A.fid");
            } else if ("t_eb_task".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_task " + flag + " on " + flag + ".fid = " + "A.ftaskid");
            } else if ("t_eb_tasklist".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_tasklist " + flag + " on " + flag + ".fid = " + getTableAlias("t_eb_task", tableFlag) + ".ftasklistid");
            } else if ("t_eb_viewmember".equalsIgnoreCase(table)) {
                Long defaultViewId = ModelCacheContext.getOrCreate(getModelId()).getDefaultViewIdOnDim(SysDimensionEnum.Entity.getNumber());
                // Rows whose forgviewid is 0 match the model's default view on the entity
                // dimension instead.
                sql.append(" inner join t_eb_viewmember " + flag + " on " + flag + ".fmemberid = " + "A.forgid and (" + flag + ".fviewid = " + "A.forgviewid or " + "(" + flag + ".fviewid = " + defaultViewId + " and A.forgviewid = 0))");
            } else if ("t_eb_reportprocess".equalsIgnoreCase(table)) {
                String tasklistflag = getTableAlias("t_eb_tasklist", tableFlag);
                // This join binds the model id. Because each append carries its own parameters,
                // the binds stay in text order: select binds, then this one, then the where binds.
                sql.append(" inner join t_eb_reportprocess " + flag + " on " + flag + ".fentity = " + "A.forgid and " + flag + ".ftemplate = " + "A.ftemplateid and " + flag + ".fversion = " + tasklistflag + ".fversionid and " + flag + ".fdatatype = " + tasklistflag + ".fdatetypeid and " + flag + ".fperiod = " + tasklistflag + ".fyearid and " + flag + ".fmodel = ?", this.getModelId());
            } else if ("t_eb_structofent".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_structofent " + flag + " on " + flag + ".fid = " + "A.forgid");
            } else if ("t_eb_template".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_template " + flag + " on " + flag + ".fid = " + "A.ftemplateid");
            } else if (table.substring(table.length() - 2).equals("_l")) {
                String mainFlag = getTableAlias(table.substring(0, table.length() - 2), tableFlag);
                sql.append(" left join " + table + " " + flag + " on " + flag + ".fid = " + mainFlag + ".fid and " + flag + ".FLocaleId = '" + Lang.get().getLocale().toString() + "'");
            } else if ("t_eb_taskprosupervisor".equalsIgnoreCase(table)) {
                // Left joined so process rows without a supervisor are kept.
                sql.append(" left join t_eb_taskprosupervisor " + flag + " on " + flag + ".fid = " + "A.fid");
            } else {
                throw new KDBizException("table no found " + table);
            }
        }

        sql.append(" where ");
        sql.appendSqlBuilder(where);

        if (!groupByTF.isEmpty()) {
            sql.append(" group by " + kd.epm.eb.common.utils.StringUtils.join(groupByTF, ","));
        }
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(orderBy)) {
            sql.append(" order by " + orderBy);
        }
        return sql;
    }

    /**
     * Turns one filter and all of its nests into a single condition, joining each nest with its
     * own lower-cased operator.
     */
    private SqlBuilder getSqlBuilder(QFilter filter, Map<String, String> tableFlag, MainEntityType entityType, StringBuilder names) {
        SqlBuilder where = new SqlBuilder();
        getSqlBuilder(where, "", filter, tableFlag, entityType, names);
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (nests != null && !nests.isEmpty()) {
            for (QFilter.QFilterNest nest : nests) {
                getSqlBuilder(where, nest.getOp().toLowerCase(), nest.getFilter(), tableFlag, entityType, names);
            }
        }
        return where;
    }

    /**
     * Appends one filter's condition to where. The operator prefix is added only when where
     * already holds text.
     */
    private SqlBuilder getSqlBuilder(SqlBuilder where, String op, QFilter filter, Map<String, String> tableFlag, MainEntityType entityType, StringBuilder names) {
        String prop = filter.getProperty();
        String tablename = null;
        String tableField = null;
        Object value = filter.getValue();
        if (value instanceof MultiBaseDataFilterValue) {
            value = ((MultiBaseDataFilterValue) value).getValue();
        }
        //like查询特殊处理
        Object qFilterHint = filter.getQFilterHint();
        // A like filter without a hint is treated as contains.
        if (qFilterHint == null) {
            if ("like".equals(filter.getCP())) {
                qFilterHint = LikeHint.CONTAINS;
            }
        }
        if (value instanceof String) {
            // Any % typed by the user is stripped before the wildcards are added. For example, a
            // contains filter on "ab%c" becomes "%abc%", and a starts-with filter becomes "abc%".
            String v = ((String) value).replaceAll("%", "");
            if (ORMUtil.isContains((QFilterHint)qFilterHint) || ORMUtil.isNotContains((QFilterHint)qFilterHint)) {
                value = "%" + v + "%";
            } else if(ORMUtil.isStartWith((QFilterHint)qFilterHint)){
                value = v + "%";
            }else if (ORMUtil.isEndWith((QFilterHint)qFilterHint)){
                value = "%" + value;
            }
        }

        if ("task.id".equalsIgnoreCase(prop) || "template.id".equalsIgnoreCase(prop) || "org.id".equalsIgnoreCase(prop)) {
            if (value instanceof QEmptyValue || (value instanceof Number && ((Number) value).longValue() == 0)) {
                // an empty id is matched as 0
                value = 0;
                filter = new QFilter(prop, filter.getCP(), 0);
            }
        } else {
            // For other properties an empty value becomes "is null" when the comparator is "=",
            // and "is not null" for any other comparator.
            if (value instanceof QEmptyValue) {
                filter = new QFilter(prop, (filter.getCP().equals("=") ? "is null" : "is not null"), value);
            }
        }
        if ("task.tasktemplate.name".equals(prop)) {
            // The template table is registered before its _l table so the main join is emitted
            // before the language join that refers to its alias.
            tablename = getTableAlias("t_eb_template", tableFlag);
            tablename = getTableAlias("t_eb_template_l", tableFlag);
            tableField = "fname";
        } else if ("template".equals(prop)) {
            tablename = "A";
            tableField = "ftemplateid";
        } else if ("task".equalsIgnoreCase(prop)) {
            tablename = "A";
            tableField = "ftaskid";
        } else if ("entryentity.supervisor".equalsIgnoreCase(prop)) {
            tablename = getTableAlias("t_eb_taskprosupervisor", tableFlag);
            tableField = "fsupervisorid";
        } else if ("ls_taskstate".equalsIgnoreCase(prop) || "state".equalsIgnoreCase(prop)) {
            // Same registration order as the ls_taskstate select column, so each join comes after
            // the table it references.
            tablename = getTableAlias("t_eb_task", tableFlag);
            tablename = getTableAlias("t_eb_tasklist", tableFlag);
            tablename = getTableAlias("t_eb_reportprocess", tableFlag);
            tableField = "fstatus";
            //处理逾期
            if ("!=".equals(filter.getCP()) && ReportQueryStatusEnum.OVERDUE.getNumber().equals(value)) {
                String taskname = getTableAlias("t_eb_task", tableFlag);
                where.append(" " + op + " ((" + tablename + "." + tableField + " <> ? and " + tablename + "." + tableField + " <> ?) " +
                                "or (" + taskname + ".fdeadline is null or " + taskname + ".fdeadline >= ?))",
                        new Object[]{ReportQueryStatusEnum.NOTPREPARED.getNumber(), ReportQueryStatusEnum.PREPARED.getNumber(), new CalendarHelper().getStartDate(new Date())});
                return where;
            }
        } else {
            // names is shared across filters, so it is cleared before each field lookup.
            names.setLength(0);
            IDataEntityProperty property = BgRegisterUtils.getField(entityType, prop, names);
            // A simple property reads its column alias from the parent entity's table.
            // Multi-language text reads it from that table's _l companion.
            if (property instanceof DynamicSimpleProperty) {
                DynamicSimpleProperty bp = ((DynamicSimpleProperty) property);
                String tn = bp.getParent().getAlias();
                tableField = bp.getAlias();
                tablename = getTableAlias(tn, tableFlag);
                if (property instanceof MuliLangTextProp) {
                    tablename = getTableAlias(tn + "_l", tableFlag);
                }
            }
        }
        String w = (where.isEmpty() ? "" : " " + op + " ") + tablename + "." + tableField;
        if ("in".equals(filter.getCP())) {
            if (value instanceof java.util.Collection) {
                where.appendIn(w, ((java.util.Collection<?>) value).toArray());
            }
            if (value instanceof Object[]) {
                where.appendIn(w, (Object[]) value);
            }
        } else if ("not in".equals(filter.getCP())) {
            // w now ends in "not " so the in-list follows it.
            w += " not ";
            if (value instanceof java.util.Collection) {
                where.appendIn(w, ((java.util.Collection<?>) value).toArray());
            }
            if (value instanceof Object[]) {
                where.appendIn(w, (Object[]) value);
            }
        } else if ("is not null".equals(filter.getCP()) || "is null".equals(filter.getCP())) {
            where.append(w + " " + filter.getCP());
        } else {
            where.append(w + " " + filter.getCP() + " ?", value);
        }
        return where;
    }

    /**
     * A column text that exactly matches a group by entry is returned unchanged. With a group by,
     * "A.forgid" stays as it is while "A.fname" becomes "min(A.fname)". Without a group by every
     * field is returned as given.
     */
    private String parseGroup(Set<String> groupByTF, String field) {
        if (groupByTF != null && !groupByTF.isEmpty()) {
            //fields outside the group by are aggregated
            if (!groupByTF.contains(field)) {
                return "min(" + field + ")";
            }
        }
        return field;
    }

    @Override //查询出符合条件的报表ID集合
    public List<Long> queryPks(QFBuilder builder, Set<String> fields, String orderBy, Object queryUtils) {
        //查询符合条件的报表ID集合
        List<Long> pkIds = new LinkedList<>();
        boolean isSupvervisor = isSupervisorView();
        String groupBy=null;
        Long queryId = 0L;
        String insertfields= null;
        if(isSupvervisor){
            //管理视图条件有所不同
            queryId = ID.genLongId();
            ListPanelDraw lv = null;
            if(queryUtils instanceof ListPanelDraw){
                lv = (ListPanelDraw)queryUtils;
            }else {
                lv = getListPanelDraw();
            }
            String countselect = null;
            String groupselect = null;
            // How fine the grouping is depends on the current selection: task list, org, task and
            // template when a task is chosen; org, task and template when only an org is chosen;
            // otherwise task and template.
            if(lv.getTaskId()!=null){
                groupBy = "task.tasklist.id,org.id,task.id,template";
                countselect =  "task.tasklist.id as tasklistid,org.id as orgId,task.id as taskId,template";
                groupselect =  "tasklistid,orgId,taskid,template";
                insertfields = "ftasklistid,forgid,ftaskid,ftemplateid";
            }else if(lv.getOrgId()!=null){
                groupBy = "org.id,task.id,template";
                countselect =  "org.id as orgId,task.id as taskId,template";
                groupselect =  "orgId,taskId,template";
                insertfields = "forgid,ftaskid,ftemplateid";
            }else{
                groupBy = "task.id,template";
                countselect =  "task.id as taskId,template";
                groupselect =  "taskId,template";
                insertfields = "ftaskid,ftemplateid";
            }
            QFBuilder listBuillder = lv.getTaskProcessListQFBuilder();
            //将符合条件的分组组织插入到数据库
            SqlBuilder sql = buildSql(countselect+",orglongnumber,?", listBuillder.toArray(), null, groupBy, -1, queryId, null);

            SqlBuilder insert=new SqlBuilder();
            // 将数据插入到临时表
            insert.append("insert into t_eb_taskquerytemp(" + insertfields + ",forglongnumber,fqueryid) ");
            insert.appendSqlBuilder(sql);
            DB.execute(BgBaseConstant.epm, insert);

            countselect = countselect  + ",id,ffinishedcount,fnofinishedcount";
            // 执行查询进行统计
            sql = buildSql(countselect, listBuillder.toArray(), null, null, -1, null, null);
            //统计
            SqlBuilder countsql = new SqlBuilder();
            // Finished and unfinished counts are summed for each group, using the same columns as
            // the temp table.
            countsql.append("select "+groupselect+",sum(ffinishedcount) ffinishedcount, "
                    + "sum(fnofinishedcount) fnofinishedcount from (",new Object[0]);
            countsql.appendSqlBuilder(sql);
            countsql.append(") ttt group by " + groupselect,new Object[0]);
            StringBuilder key = new StringBuilder();
            Set<String> gfs = new LinkedHashSet<>();
            addFields(gfs, groupselect);
            Map<String,Integer> finishedMap = new HashMap<>(16);
            Map<String,Integer> nofinishedMap = new HashMap<>(16);
            try(
                    DataSet ds = DB.queryDataSet("queryfinishedCount", BgBaseConstant.epm, countsql)
            ){
                Row row;
                while(ds!=null && ds.hasNext()){
                    row = ds.next();
                    // The key joins the group values with "_" in groupselect order, for example
                    // "11_22_33_44" for tasklistid, orgId, taskid and template. Any reader of the
                    // cached maps must build keys the same way.
                    key.setLength(0);
                    for(String f : gfs){
                        if(key.length()>0){
                            key.append("_");
                        }
                        key.append(row.getLong(f));
                    }
                    finishedMap.put(key.toString(), row.getInteger("ffinishedcount"));
                    nofinishedMap.put(key.toString(), row.getInteger("fnofinishedcount"));
                }
            }catch(Throwable e){
                log1.error(e);
            }
            getPageCache().put("ffinishedcount", JSONUtils.toString(finishedMap));
            getPageCache().put("fnofinishedcount", JSONUtils.toString(nofinishedMap));

        }

        // Outside the supervisor view, queryId stays 0 and insertfields stays null, so no temp
        // table rows are involved.
        try(DataSet ds = queryBySql(kd.epm.eb.common.utils.StringUtils.join(fields, ","), builder.toArray(), orderBy, null, -1, false, queryId, insertfields);){
            while(ds!=null && ds.hasNext()){
                pkIds.add(ds.next().getLong(0));
            }
        }catch(Throwable e){
            log1.error(e);
        }

        if(isSupvervisor){//查询各状态的计数
            //------------------------------- 计算各状态数量 -------------------------------------
            String lblKey = getPageCache().get("curstatuslab");
            List<Long> allPkIds = new LinkedList<>(pkIds);
            // When a status tab is selected, pkIds is already narrowed to that status. Counts are
            // then taken from a second query built with getQFBuilder(true), which leaves out the
            // tab filter, so every tab shows its full count.
            if (lblKey != null) {
                allPkIds.clear();
                try (DataSet ds = queryBySql(kd.epm.eb.common.utils.StringUtils.join(fields, ","), getQFBuilder(true).toArray(), orderBy, null, -1, false, queryId, insertfields);){
                    while (ds != null && ds.hasNext()) {
                        allPkIds.add(ds.next().getLong(0));
                    }
                } catch (Throwable e) {
                    log1.error(e);
                }
            }
            QFBuilder qfbuilder = new QFBuilder(getPkField(), "in", allPkIds);

            innerQueryStatueCount(qfbuilder, queryUtils, pkIds.size());
        }
        // This removes only this query's rows from the shared temp table. It runs after both
        // queries that read them.
        if(IDUtils.isNotNull(queryId)){
            DB.execute(BgBaseConstant.epm, "delete from t_eb_taskquerytemp where fqueryid = ?", new Object[]{queryId});
        }
        return pkIds;
    }

    @Override
    public DataSet queryPageData(String algoKey, QFBuilder qfbuilder, String orderBy, int top, Set<String> fields) {
        // The supervisor flag lets queryBySql use the management-view conditions for page data
        // too.
        return  queryBySql(kd.epm.eb.common.utils.StringUtils.join(fields, ","), qfbuilder.toArray(), orderBy, null, top, isSupervisorView());
    }

    /**
     * 启用高版本列表查询
     */
    @Override
    public Object getQueryUtils() {
        return getListPanelDraw();
    }

    @Override
    public QFBuilder getQFBuilder() {
        return getQFBuilder(false);
    }

    /**
     * 汇总【TaskProcessList】查询的条件
     */
    public QFBuilder getQFBuilder(boolean isQueryStatusCount) {
        //获取列表面板的条件
        QFBuilder builder = getListPanelDraw().getTaskProcessListQFBuilder();

        // 零散条件
        List<QFilter> qFilters = new ArrayList<>(10);
        // 构造条件
        String qFilterStr = getPageCache().get("qFilters");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(qFilterStr)) {
            qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);

        }
        Optional<QFilter> optional = qFilters.stream().filter(qFilter ->
                "state".equals(qFilter.getProperty())
                        || "ls_taskstate".equals(qFilter.getProperty())).findAny();
        boolean containState = optional.isPresent();
        // The default state range is added only when neither "state" nor "ls_taskstate" is
        // filtered already, so a state chosen by the user is never narrowed further.
        if (!containState && ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
            // 未指定状态时按默认状态过滤，其它状态手动选择
            qFilters.add(new QFilter("state", "in", ReportSubmitRangeController.RPTFILTERSTATUS));
        }
        // 快捷条件
        String fastFilterStr = getPageCache().get("fastFilters");
        List<List<QFilter>> fastFilters = new ArrayList<>(16);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fastFilterStr)) {
            fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);

        }

        if (qFilters != null && !qFilters.isEmpty()) {
            builder.add(qFilters);
        }
        if (fastFilters != null && !fastFilters.isEmpty()) {
            //满足其中一个即可
            QFBuilder builder1 = null;
            // Every filter from every fast-filter group is joined with OR into one condition,
            // which is then ANDed with the rest.
            for (List<QFilter> fs : fastFilters) {
                for (QFilter f : fs) {
                    if (builder1 == null) {
                        builder1 = new QFBuilder(f);
                    } else {
                        builder1.or(f);
                    }
                }
            }
            if (builder1 != null) {
                builder.add(builder1.toFilter());
            }
        }
        //--------------------状态 开始 -------------------

        // 查询状态
        String lblKey = getPageCache().get("curstatuslab");
        boolean hasEquasoverduetype = false;
        if (lblKey != null && !isQueryStatusCount) {
            // Overdue means not prepared or prepared, with a deadline before the start of today. A
            // task due yesterday counts; one due today does not.
            if (ReportQueryStatusEnum.OVERDUE.getKey().equals(lblKey)) {
                // This flag prevents the same overdue conditions from being added again when
                // overduetype is "=".
                hasEquasoverduetype = true;
                Set<String> stats = Sets.newHashSet(ReportQueryStatusEnum.NOTPREPARED.getNumber(), ReportQueryStatusEnum.PREPARED.getNumber());
                builder.add("ls_taskstate", "in", stats);
                builder.add("task.deadline", "<", new CalendarHelper().getStartDate(new Date()));
            } else {
                ReportQueryStatusEnum status = ReportQueryStatusEnum.getEnumByKey(lblKey);
                if (status != null) {
                    builder.add("ls_taskstate", "=", status.getNumber());
                }
            }
        }

        String overduetype = getPageCache().get("overduetype");
        if ("=".equals(overduetype)) {
            if (!hasEquasoverduetype) {
                Set<String> stats = Sets.newHashSet(ReportQueryStatusEnum.NOTPREPARED.getNumber(), ReportQueryStatusEnum.PREPARED.getNumber());
                builder.add("ls_taskstate", "in", stats);
                builder.add("task.deadline", "<", new CalendarHelper().getStartDate(new Date()));
            }
        } else if ("!=".equals(overduetype)) {
            // This excludes rows whose stored state is the OVERDUE number. It does not apply the
            // date-based overdue rule.
            builder.add("ls_taskstate", "!=", ReportQueryStatusEnum.OVERDUE.getNumber());
        }
        //--------------------状态 结束 -------------------

        return builder;
    }

    @Override
    public String getSelectFields() {
        //包含实例状态
        return "id,state,org.id as orgId,task.id as taskId,template";
    }

    @Override//组织构建需要展示的数据
    public Object afterQueryData(List<Map<String, Object>> rowDatas) {
        if (rowDatas != null && !rowDatas.isEmpty()) {
            ListPanelDraw draw = getListPanelDraw();
            draw.queryListData(rowDatas);
            return draw;
        }
        return null;
    }

    /**
     * 忽略大小写替换首个匹配的内容
     */
    public String replaceIgnoreCase(String source, String match, String replace) {
        // Indexes found in the lower-cased copy are applied to source, which holds only while
        // lower-casing keeps the length. For example, ("Select a", "select", "x") gives "x a".
        String lowercase = source.toLowerCase();
        int index = lowercase.indexOf(match.toLowerCase());
        if (index < 0) {
            return source;
        }
        if (index == 0) {
            return replace + source.substring(match.length());
        }
        return source.substring(0, index) + replace + source.substring(index + match.length());
    }

    /**
     * 处理保存上报单回调方法
     */
    private void handleSaveTaskCallBack(ClosedCallBackEvent event) {
        ViewPluginTaskHelper.callBack(event.getReturnData(), getView());
        // Save, import and export stay available only while the approve bill is rejected, saved or
        // submitted; any other status hides them.
        if(isApproveBill()){
            removeAuditId(getProcessIdStr());
            String billStatus =getBillStatus();
            if(!StringUtil.equals(billStatus,ApproveBillStatus.REJECT.getNumber()) &&
                    !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber()) &&
                    !StringUtil.equals(billStatus,ApproveBillStatus.SUBMIT.getNumber())){
                getView().setVisible(false,"save","btn_import_data","btn_export_template");
            }
        }
        //更新审批驳回 意见 状态
        ApproveUtils.getInstance().updateRejectOpinionStatus(getReportProcessId(),getApproveBillId());
        // Remark cell styles cached for the current report process are reapplied to the spread
        // after saving.
        if(getView().getPageCache().get("remarkAdjrecord"+getCurrentReportProcessId())!=null){
            List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils
                    .deSerializeFromBase64(getView().getPageCache().get("remarkAdjrecord"+getCurrentReportProcessId()));
            if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
            }
        }
    }

}
