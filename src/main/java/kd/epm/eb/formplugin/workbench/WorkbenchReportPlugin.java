/*
 * Runs a budget report workbench form with an organisation tree on the left, a row of
 * template-category tabs, and a row of report status tabs above a spreadsheet that shows the
 * selected report. Tree clicks, category switches, status filtering, data reloads and hyperlink
 * jumps all follow the same path: rebuild the report list through getReportProcessCacheByStatus,
 * then call openReport, which rebuilds the tabs and ends in loadReportTab to render the selected
 * report. Clicks, toolbar items, close callbacks and confirmations are first offered to command
 * objects resolved by key. Anything no command claims falls to the branches here or to the
 * embedded report plugin. That plugin is a fixed or dynamic report process chosen by the cached
 * "current_rpt_type" and rebuilt lazily when the type changes. State is shared through page cache
 * keys such as "entityId", "current_rpt", "mutexKey" and the hyperlink cache keys, and a limiter
 * lock is taken briefly before a report is opened.
 */
package kd.epm.eb.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.WorkbenchEditDataService;
import kd.epm.eb.business.workbench.WorkbenchRangeDataService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.utils.lock.LimiterLockException;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.customstatustab.CustomEventEnum;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.epm.eb.formplugin.customstatustab.FrontMethodEnum;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.formplugin.workbench.command.IReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.IReportClickEvt;
import kd.epm.eb.formplugin.workbench.event.IReportMsgEvt;
import kd.epm.eb.formplugin.workbench.event.report.ExamineReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchLeftTreeViewHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;
import kd.epm.eb.formplugin.workbench.helper.btn.ReportItemHelper;
import kd.epm.eb.formplugin.workbench.helper.tab.TabManagerHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.epbs.common.util.FormShowParameterUtil;

/**
 * Desc 报表制作
 **/
public class WorkbenchReportPlugin extends AbstractFormPlugin implements ICustomStatusTabAp, ApproveBillEditSupport, TabSelectListener, TreeNodeClickListener, SearchEnterListener, MainPage, IRptMutexSupport,AfterF7SelectListener {

	private static final Log log = LogFactory.getLog(WorkbenchReportPlugin.class);

	/**
	 * Embedded report process that renders the spreadsheet and handles what the commands do not.
	 * It stays null until initReportPlugin sees a known report type, and getReportProcessPlugin
	 * replaces it when the cached type no longer matches its class.
	 */
	protected AbstractReportPlugin abstractReportPlugin = null;
	/**
	 * 左侧组织树是否显示
	 */
	private static final String SHOWLEFT = "showleft";

	/**
	 * Key of the button that sets showleft back to true; propertyChanged then shows the split
	 * panel again and hides this switch strip.
	 */
	private static final String TREEPANELSWITCHRPT = "treepanelswitchrpt";
	private static final String SPLITCONTAINERAP= "splitpanelap";
	/**
	 * 报表列表收缩面板key
	 */
	private static final String TREEPANELSWITCHPANELRPT = "treepanelswitchpanelrpt";

	/**  
	 * @Description 模板类别页签面板
	 */
	private static final String TEMPLATE_CATE_TAB_PANEL = "reportclasspanel";

	/**
	 * @Description 是否需要切换模板类别tab
	 */
	private static final String ONE_MORE_TEMPLATE_CATE = "moreTemplatecatalog";

	/**
	 * @Description 是否为任务组合	
	 */
	private static final String ISCOMBO = "isCombo";

	private static final String SETOLDVALUE = "setOldValue";

	/**
	 * Key of the custom status-tab control that holds one tab per report process. customEvent only
	 * reacts to events carrying this key, and getStatusTabControlKey returns it.
	 */
	private static final String REPORTTANAP = "customcontrolaplevel";

	@Override
    public void initialize() {
        // The report plugin is built as soon as the form plugin starts, so later events can be
        // forwarded to it. While no report type is cached, initReportPlugin leaves the field null.
        super.initialize();
		initReportPlugin(this.getPageCache().get("current_rpt_type"));
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		Tab reportCateTab = this.getControl("reportclasstab");
		if (reportCateTab != null){
			reportCateTab.addTabSelectListener(this);
		}

		TreeView orgTreeView = this.getControl("orgtree");
		if (orgTreeView != null){
			orgTreeView.addTreeNodeClickListener(this);
		}


		// Toolbar and menu items reach itemClick, which tries a command first and then the report
		// plugin.
		addItemClickListeners("toolbarap", "toolbaraprpt", "btn_export_data","floatmenuap","btn_exportvc");
		Search searchMember = this.getControl("searchap");
		searchMember.addEnterListener(this);

		// Clicks on these keys reach click(); keys without a command fall to its explicit
		// branches.
		addClickListeners("searchbefore", "searchnext", "btn_setting", "treepanelswitchrpt","morereport","moretemplate",
				"btn_pagedim_down","btn_pagedim_up","btn_pagedim_float","reloaddata");

		// 页签事件监听注册
		addClickListeners("tabicon_firstreport", "tabicon_frontreport", "tabicon_nextreport", "tabicon_lastreport",
				"tabicon_firstemplate", "tabicon_fronttemplate", "tabicon_nexttemplate", "tabicon_lasttemplate");
		// 右键菜单监听
		addItemClickListeners("toolbaraprpt");

		// 基础数据过滤监听
		for ( String key: BgTaskConstant.getInstance().getF7Keys() ) {
			// Each F7 field is looked up on its own and skipped when this form lacks it, so the
			// shared key list may name fields that are not present.
			BasedataEdit basedataEdit_eb = this.getView().getControl(key);
			if (basedataEdit_eb != null) {
				basedataEdit_eb.addBeforeF7SelectListener(this);
			}
		}
		// 过滤f7 后监听
		addAfterF7SelectListener(this, BgTaskConstant.getInstance().getF7Keys());

		// Filter and system-variable keys carry prefixes that getCmd folds to "filter_" and
		// "syscurvar_", so one command serves each whole family of keys.
		addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
		addClickListeners(BgTaskConstant.getInstance().getSysCurVarKeys());

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The switch strip is the opposite of the tree: it is hidden when showleft is true and
		// shown when it is false.
		boolean value = (boolean) this.getModel().getValue(SHOWLEFT);
		this.getView().setVisible(!value, new String[] {"treepanelswitchpanelrpt"});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 模板类别页签高度需要设置一下
		this.getView().setVisible(Boolean.FALSE, new String[]{"reportclasspanel"});
		// initCondition runs first because it fills the range fields that initOrgView reads
		// through getAssignOrgIds, and the status combo that openReport filters by.
		this.initCondition();
		this.initOrgView();
		openReport((Long)this.getCustomFormParam("report_processid"));
		// The page-dimension up and down buttons both call showOrHideDetailLabelClick, and only
		// the down button starts out visible.
		this.getView().setVisible(false, new String[]{"btn_pagedim_up"});
	}

	@Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	    super.beforeF7Select(beforeF7SelectEvent);
		String key = beforeF7SelectEvent.getProperty().getName();
		// Only fields prefixed "ebf7_" are routed to the cell filter command. It receives the
		// original event, plus the field key under "dimkey"; other F7 fields are left to the
		// superclass.
		if (key.startsWith("ebf7_")) {
			// 单元格过滤基础数据df7
			IReportClickEvt reportCommand = IReportClickEvt.dispatchEventInReport("ebf7_",this.getView(),this);
			if (reportCommand != null) {
				CommandParam param = ReportCommandHelper.buildCommandInReport(this.getView());
				reportCommand.setBeforeF7SelectEvent(beforeF7SelectEvent);

				Map<String, String> customParam = new HashMap<>();
				customParam.put("dimkey",key);
				param.setCustomParam(customParam);

				reportCommand.execute(param);
			}
		}
    }

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent){
		super.afterF7Select(afterF7SelectEvent);
		final BasedataEdit source = (BasedataEdit)afterF7SelectEvent.getSource();
		final String name = source.getFieldKey();

		List<String> f7Keys =Arrays.asList(BgTaskConstant.getInstance().getF7Keys());

		// After a choice in one of the task F7 fields, the toolbar buttons are evaluated again
		// against the current report status.
		if(f7Keys.contains(name)){
			ReportItemHelper.getInstance().handleItemByReportStatus(this.getView(),this);
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// A command resolved from the item key takes precedence. It receives "current_rpt", the
		// cached template id, and the plugin class name is cached under "thisPluginNameKey" before
		// the command runs.
		IReportClickEvt reportCommand = IReportClickEvt.dispatchEventInReport(itemKey,this.getView(),this);
		if (reportCommand != null) {
			CommandParam param = ReportCommandHelper.buildCommandInReport(this.getView());
			Map<String, String> customParam = new HashMap<>();
			customParam.put("current_rpt",this.getPageCache().get("current_rpt"));
			param.setCustomParam(customParam);
			this.getPageCache().put("thisPluginNameKey",this.getClass().getName());
			reportCommand.execute(param);
		}else{
			// Without a command the click goes to the embedded report plugin. For
			// "btn_showemptyrows" the current report tab is then loaded again.
			AbstractReportPlugin plugin = this.getReportProcessPlugin();
			if (plugin != null) {
				plugin.itemClick(evt);
				if ("btn_showemptyrows".equals(itemKey)) {
					this.clickRefresh();
				}
			}
		}
	}

	/**
	 * Copies the launch parameters into the range fields, shows the model name on both labels, and
	 * seeds the status filter and the selected tree node.
	 */
	public void initCondition() {
		this.getModel().setValue("model",this.getModelId());
		this.getModel().setValue("rangebizmodel", this.getCustomFormParam("rangebizmodel"));
		this.getModel().setValue("rangeversion", this.getCustomFormParam("rangeversion"));
		this.getModel().setValue("rangedatatype", this.getCustomFormParam("rangedatatype"));
		this.getModel().setValue("rangeperiod", this.getCustomFormParam("rangeperiod"));
		this.getModel().setValue("rangeorgview", this.getCustomFormParam("rangeorgview"));
		this.getModel().setValue("taskonly", this.getCustomFormParam("taskonly"));
		Object value = this.getModel().getValue("model");
		if(value != null){
			((Label)this.getControl("modellabel")).setText(((DynamicObject) value).getString("name"));
			((Label)this.getControl("modellabelrpt")).setText(((DynamicObject) value).getString("name"));
		}
		WorkbenchReportViewHelper.initReportView(this.getModelId(),this.getView());

		String parentFilterStatus = (String) this.getCustomFormParam("filterStatus");
		if(StringUtils.isNotEmpty(parentFilterStatus)){
			// A caller status of "-1" is replaced by the fixed list "0,3,5,7,9,11" before it is
			// written to the combo. Any other non-empty value is written unchanged.
			if(parentFilterStatus.equals("-1")){
				parentFilterStatus = "0,3,5,7,9,11";
			}
			this.getModel().setValue("mulcombofield",parentFilterStatus);
			this.getView().updateView("mulcombofield");
		}
		// "entityId" holds the selected tree node id; treeNodeClick compares new clicks against it
		// and overwrites it.
		this.getPageCache().put("entityId",(String)this.getCustomFormParam("currentNodeIdCache"));
	}

	public void initOrgView() {
		// The tree is filled from the organisation ids that getAssignOrgIds derives from the range
		// fields, under the chosen org view. The launch node id and the "bgm_workbench" source key
		// are passed along.
		WorkbenchLeftTreeViewHelper.getInstance().initOrgView((TreeView) this.getControl("orgtree"), this.getPageCache(), this.getAssignOrgIds(),
				(Long)this.getValue("rangeorgview","id"),this.getModelId(),this.getCustomFormParam("currentNodeIdCache"),"bgm_workbench");
	}

	/**
	 * 打开报表并加载报表页签与模板类别页签
	 */
	public void openReport(Long processId) {
		// The list is already narrowed by the status combo. When nothing matches,
		// getReportProcessCacheByStatus has already shown the no-data panel, and no tabs are
		// rebuilt.
		List<ReportEntryDto> reportProcessCache = this.getReportProcessCacheByStatus();
		if(CollectionUtils.isEmpty(reportProcessCache)){
			return;
		}

		List<Long> reportProcessIds = reportProcessCache.stream().map(ReportEntryDto::getReportProcessId).collect(Collectors.toList());
		// Collectors.toMap throws on a repeated report process id, so the list must hold each
		// process only once.
		Map<Long, Long> mappingTemplate = reportProcessCache.stream().collect(Collectors.toMap(ReportEntryDto::getReportProcessId, ReportEntryDto::getTemplateId));
		// For a hyperlink jump the query set is widened with the target and earlier hyperlink
		// reports; otherwise the listed ids are used as they are.
		Set<Long> queryProcessIds = handleHyperLinkData(new HashSet<>(reportProcessIds),processId,reportProcessCache);
		List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessDynamicList(new QFilter("id", "in", queryProcessIds));
		List<TabInfo> reportTabInfos = new ArrayList<>(reportProcessList.size());
		List<TabInfo> templateCateTabInfos = new ArrayList<>(16);

		// The selected process gives its template, and the first category whose template list
		// contains it is chosen. When processId is not in the list, checkedTemplate is null and
		// the category usually stays null.
		Long checkedTemplate = mappingTemplate.get(processId);
		Map<Long, List<Long>> groupTemplateCateMap = reportProcessCache.stream().collect(Collectors.groupingBy(ReportEntryDto::getTemplateCategory, Collectors.mapping(ReportEntryDto::getTemplateId, Collectors.toList())));
		Long templateCateId= null;
		for (Map.Entry<Long, List<Long>> entry : groupTemplateCateMap.entrySet()) {
			if(entry.getValue().contains(checkedTemplate)){
				templateCateId = entry.getKey();
				break;
			}
		}

		//超链接跳转，同一个templateId不同的report需要展示
		if(!WorkbenchReportViewHelper.isFromHyperLink(processId,this.getPageCache())){
			// Outside a hyperlink jump, a process whose category is not found ends the method
			// without touching any tab.
			if(templateCateId == null){
				return;
			}

			// Only reports of the chosen category keep a tab. Example: category A holds templates
			// {t1,t2} and B holds {t3}; opening a process of t2 keeps tabs for t1 and t2 only.
			List<Long> templateIds = groupTemplateCateMap.get(templateCateId);
			//只保留当前模板类别下的报表
			reportProcessList.removeIf(reportProcess -> !templateIds.contains(reportProcess.getTemplateId()));
		}

		// 加载页签
		if(reportProcessList.size()>0){
			AtomicInteger seq = new AtomicInteger(0);
			// keyToSeq gives each id its 1-based position in the report list, and the merge
			// function keeps the later position for a repeated id. Example: ids [7,3,9] map to
			// 7→1, 3→2, 9→3.
			Map<Long, Integer> keyToSeq = reportProcessIds.stream().collect(Collectors.toMap(k->k, v ->seq.incrementAndGet(),(o1,o2)->o2));
			//页签按报表列表顺序展示
			reportProcessList.sort((o1, o2) -> {
				// Processes missing from the list, such as a hyperlink target, get
				// Integer.MAX_VALUE and sort after all listed ones.
				Integer seq1 = keyToSeq.getOrDefault(o1.getId(), Integer.MAX_VALUE);
				Integer seq2 = keyToSeq.getOrDefault(o2.getId(), Integer.MAX_VALUE);
				return Integer.compare(seq1, seq2);
			});
			for (ReportProcess reportProcess : reportProcessList) {
				this.getPageCache().remove(processId.toString() + "lastselect_"+SysDimensionEnum.Entity.getNumber());
				Long reportProcessId = reportProcess.getId();
				String tabName = reportProcess.getTemplateName();
				// Each tab is keyed by the process id as text and carries the ReportProcess and
				// the current org view id. loadReportTab and getStatusTabsInfoByTabManager read
				// these back from the tab.
				TabInfo tabInfo = new TabInfo(String.valueOf(reportProcessId),tabName);
				tabInfo.putUserObject("reportProcess",reportProcess);
				tabInfo.putUserObject("orgViewId", this.getValue("rangeorgview","id"));
				reportTabInfos.add(tabInfo);
			}
			if(!reportTabInfos.isEmpty()){
				// The report tab manager cache is cleared before the new tabs are handed over
				// together with processId's key.
				TabManagerHelper.clearReportTabManagerCache(this.getView());
				TabManagerHelper.handleReportTab(reportTabInfos,String.valueOf(processId),new TabManager(),this.getView());
			}

		}
		//模板类别页签尚未初始化时进行赋值
		if(this.getPageCache().get(WorkbenchReportPlugin.ONE_MORE_TEMPLATE_CATE) == null){
			//判断是否需要显示模板类别
			Set<Long> templateCateSet = reportProcessCache.stream().map(ReportEntryDto::getTemplateCategory).collect(Collectors.toSet());
			// The category row is built only while the flag is unset; treeNodeClick and reloadData
			// clear it, and other calls keep the existing category tabs. It appears only with more
			// than one category: categories {5,8} give two tabs, while {5} alone hides the panel.
			if(templateCateSet.size() > 1){
				this.getView().setVisible(Boolean.TRUE, new String[]{WorkbenchReportPlugin.TEMPLATE_CATE_TAB_PANEL});
				this.getPageCache().put(ONE_MORE_TEMPLATE_CATE, "true");
				QFilter modelFilter = new QFilter("model", "=",this.getModelId());
				QFilter idFilter = new QFilter("id", "in",templateCateSet);
				// Category names are loaded from eb_templatecatalog, restricted to this model and
				// the categories present. templateCateId names the tab to select.
				DynamicObject[] templateCateDyns = BusinessDataServiceHelper.load("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level", new QFilter[]{modelFilter,idFilter});
				for (DynamicObject dynObj : templateCateDyns) {
					templateCateTabInfos.add(new TabInfo(String.valueOf(dynObj.getString("id")),dynObj.getString("name")));
				}
				TabManagerHelper.clearTemplateCateTabManagerCache(this.getView());
				TabManagerHelper.handleTemplateCateTab(templateCateTabInfos,String.valueOf(templateCateId),new TabManager(),this.getView());
			}else{
				this.getView().setVisible(Boolean.FALSE, new String[]{WorkbenchReportPlugin.TEMPLATE_CATE_TAB_PANEL});
				this.getPageCache().put(ONE_MORE_TEMPLATE_CATE, "false");
			}
		}

		initStatusTabAp();

		// The cell selection of the status tab selected before the reload is cached, so
		// restoreCellSelect in loadReportTab can put it back.
		String curSelStatusTabId = this.getCurSelStatusTabId(WorkbenchReportPlugin.REPORTTANAP);
		if (curSelStatusTabId != null) {
			WorkbenchReportViewHelper.cacheLastSelectCell(this,curSelStatusTabId);
		}
		loadReportTab();
		this.getView().hideLoading(true);
	}



	//特殊超链接跳转处理
	public Set<Long> handleHyperLinkData(Set<Long> reportProcessIds,Long processId,List<ReportEntryDto> reportProcessCache){
		// Set.add returns false when processId is already listed, so the hyperlink cache is only
		// read for targets outside the node's list.
		if(WorkbenchReportViewHelper.isFromHyperLink(processId,this.getPageCache())){
			if(reportProcessIds.add(processId)){
				String s = this.getPageCache().get("report_hyperlink_cache_reportdto");
				// Hyperlink reports gathered so far are kept as a Base64-serialized list; when
				// nothing is stored, an empty list is used.
				String hyperListStr = this.getPageCache().get("report_hyperlink_cache_list");
				List<ReportEntryDto> hyperList = new ArrayList<>(16);
				if(StringUtils.isNotEmpty(hyperListStr)){
					hyperList = SerializationUtils.deSerializeFromBase64(hyperListStr);
				}
				if(StringUtils.isNotEmpty(s)){
					ReportEntryDto reportEntryDto = SerializationUtils.fromJsonString(s, ReportEntryDto.class);
					// The list is copied before being extended, and the target DTO is appended to
					// the hyperlink list only if no entry has its id yet. The updated list is then
					// written back to the cache.
					reportProcessCache = new ArrayList<>(reportProcessCache);
					Optional<ReportEntryDto> first = hyperList.stream().filter(x -> x.getReportProcessId().equals(processId)).findFirst();
					if(!first.isPresent()){
						hyperList.add(reportEntryDto);
					}
					reportProcessCache.addAll(hyperList);
					this.getPageCache().put("report_hyperlink_cache_list", SerializationUtils.serializeToBase64(hyperList));
				}
				// The result comes from the extended list, so it includes the target and all
				// earlier hyperlink reports. When no target DTO is cached, the ids are rebuilt
				// from the unextended list, so the processId added above is not among them.
				reportProcessIds = reportProcessCache.stream().filter(Objects::nonNull).map(ReportEntryDto::getReportProcessId).collect(Collectors.toSet());
			}
		}
		return reportProcessIds;
    }


    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object data =
			closedCallBackEvent.getReturnData();

		// getCmd folds prefixed action ids first; a resolved command gets the close event and
		// handles it without the branches below.
		IReportCommand cmd = IReportCommand.dispatchCommand(getCmd(actionId),this.getView(),this);
		if (cmd != null ) {

			CommandParam param = ReportCommandHelper.buildCommandInReport(this.getView());
			cmd.setCloseCallBackEvent(closedCallBackEvent);
			cmd.execute(param);

		} else if ("callback_float_pagedim".equals(actionId)) {
			this.getView().setVisible(true, new String[]{"pagedimspanel"});
		} else if ("callback_search_report".equals(actionId)) {
			if (data == null) {
				return;
			}
			// The report search returns a serialized tab key. The limiter is acquired and released
			// once, and the tab is then opened through statusTabSelected as if it had been
			// clicked.
			LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB",LimiterBizEnum.REPORT_OPEN);
			String tabKey = ObjectSerialUtil.deSerializedBytes(data.toString());

			this.statusTabSelected(this.getStatusTabControlKey(), tabKey);

		} else if ("callback_search_template".equals(actionId)) {
			if (data == null) {
				return;
			}
			LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB",LimiterBizEnum.REPORT_OPEN);
			// The template search returns a category id and a template id. The template is cached
			// as "checkedTemplate" so openTemplateCategoryReport opens it first.
			Map<String,Object> returnMaps = ObjectSerialUtil.deSerializedBytes(String.valueOf(data));
			String templatecatalogId = (String) returnMaps.get("hyperLinkTemplatecatalog");
			String templateId =(String) returnMaps.get("hyperLinkTemplate");

			Tab reporttab = this.getView().getControl("reportclasstab");
			this.getPageCache().put("checkedTemplate", templateId);
			// If the category tab is already current, its reports are reopened directly. Otherwise
			// the tab is selected and activated so that its tab-select handling opens it.
			if(templatecatalogId.equals(reporttab.getCurrentTab())){
				this.openTemplateCategoryReport(templatecatalogId);
			} else {
				reporttab.selectTab(templatecatalogId);
				reporttab.activeTab(templatecatalogId);
			}
		} else if ("ReportSaveTaskCallBack".equals(actionId)) {
			// The save, commit and examine task callbacks all hand the return data to
			// ViewPluginTaskHelper.callBack.
			ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
		} else if ("ReportCommitTaskCallBack".equals(actionId)) {
			ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
		} else if ("ExamineCheckTaskCallBack".equals(actionId)) {
			ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
		} else {
			// Any other action id goes to the embedded report plugin.
			this.getReportProcessPlugin().closedCallBack(closedCallBackEvent);
		}
    }

		@Override
    	public void confirmCallBack(final MessageBoxClosedEvent evt) {
        	super.confirmCallBack(evt);
        	String callBackId = evt.getCallBackId();

			String code = "";
			// Callback ids are normalised before dispatch: "tabicon_…" becomes "swichtab_confirm",
			// "<dim>$reset" becomes "confirm_filterf7$reset" with the dimension kept in code, and
			// "viewdimchange_…" loses its suffix. Example: "Account$reset" dispatches
			// "confirm_filterf7$reset" with filterDim "Account".
			if (callBackId.startsWith("tabicon_")) {
				 callBackId = "swichtab_confirm";
			} else if (callBackId.endsWith("$reset")) {
				code = callBackId.replace("$reset","");
				callBackId = "confirm_filterf7$reset";
			} else if (callBackId.startsWith("viewdimchange_")) {
				callBackId = "viewdimchange_";
			}
			IReportCommand cmd = IReportCommand.dispatchCommand(callBackId,this.getView(),this);
			if (cmd != null) {
				CommandParam param = ReportCommandHelper.buildCommandInReport(this.getView());
				cmd.setMessageBoxClosedEvent(evt);
				// filterDim is only passed in the reset case, the only one that fills code.
				if (StringUtils.isNotEmpty(code)) {
					Map<String,String> temp = new HashMap<>(1);
					temp.put("filterDim", code);
					param.setCustomParam(temp);
				}
				cmd.execute(param);
			}
    	}

    	@Override
    	public void onGetControl(OnGetControlArgs e) {
			super.onGetControl(e);
			// Controls keyed "cellf7…" belong to the spreadsheet and are resolved by the report
			// plugin.
			if (e.getKey().startsWith("cellf7")) {
				this.getReportProcessPlugin().onGetControl(e);
			}

    	}

	private List<ReportEntryDto> getReportProcessCache() {
		// Each call builds a new helper around this plugin and returns its report list for the
		// current node and ranges.
		return new WorkbenchReportProcessHelper(this).getReportProcessCache();
	}

	// 根据现有状态选过滤列表
	private List<ReportEntryDto> getReportProcessCacheByStatus() {
		// The combo value is comma-separated, and ",-1," or an empty value means no filtering.
		// Example: ",0,3," splits into "", "0" and "3", and entries are kept when their status
		// equals one of these pieces.
		String status = (String) this.getModel().getValue("mulcombofield");
		Set<String> statusSet = new HashSet<>(6);
		if (!",-1,".equals(status) && StringUtils.isNotEmpty(status)) {
			Set<String> collect = Arrays.stream(status.split(",")).filter(Objects::nonNull).collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(collect)) {
				statusSet.addAll(collect);
			}
		}
		List<ReportEntryDto> reportProcessCache = this.getReportProcessCache();
		if (CollectionUtils.isNotEmpty(statusSet)) {
			reportProcessCache = reportProcessCache.stream().filter(x -> statusSet.contains(x.getStatus())).collect(Collectors.toList());
		}
		// The data and no-data panels are switched from the filtered result, so every caller that
		// reloads the list also updates them.
		this.getView().setVisible(!CollectionUtils.isEmpty(reportProcessCache), new String[]{"datapanel"});
		this.getView().setVisible(CollectionUtils.isEmpty(reportProcessCache), new String[]{"nodatapanel"});
		WorkbenchReportViewHelper.handleFloatDimView(this.getView());
		return reportProcessCache;
	}

	private void clearReportProcessCache() {
		// Called before the report list is rebuilt, on a tree click and on a data reload.
		this.getPageCache().remove("reportListCache");
	}

	private void clearHyperLinkCache() {
		// Drops both hyperlink cache entries, plus every key marking a hyperlink-opened report or
		// cached cell member info, so a newly chosen node starts without earlier jumps.
		this.getPageCache().remove("report_hyperlink_cache_list");
		this.getPageCache().remove("report_hyperlink_cache_reportdto");
		List<String> removeKeys = new ArrayList<>();
		this.getPageCache().getAll().forEach((key, value) -> {
			if (key.startsWith("openByHyperLink_")) {
				removeKeys.add(key);
			}  else if (key.endsWith("cellMemberInfo") || key.startsWith("cellMemberInfoOld")) {
				removeKeys.add(key);
			}
		});
		// Matching keys are collected during the walk over getAll() and removed afterwards in one
		// batch call.
		if (CollectionUtils.isNotEmpty(removeKeys)) {
			this.getPageCache().batchRemove(removeKeys);
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		// Only the template category tab is handled, and only while needSelectTab allows it. The
		// lock-failure path below calls setNoNeedSelectTab before reselecting the old tab.
		if(tabKey != null && "reportclasstab".equals(((Tab) tabSelectEvent.getSource()).getKey())){
			if(TabManagerHelper.needSelectTab(this.getView())){
				TabInfo selectedTabInfo = TabManagerHelper.getTemplateCateTabManager(this.getView()).getSelectedTabInfo();
				// Selecting the category that is already selected does nothing.
				if (selectedTabInfo != null && !tabKey.equals(selectedTabInfo.getTabKey())) {
					LimiterLock limiter = null;
					try {
						// The limiter is released in finally right after it is acquired, so it is
						// not held while the category loads. On failure the error is shown and
						// focus goes back to the previous category tab.
						limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB",LimiterBizEnum.REPORT_OPEN);
					} catch (LimiterLockException ex) {
						//提示异常，重新聚焦到原始页签
						this.getView().showErrorNotification(ex.getMessage());
						TabInfo tabInfo = TabManagerHelper.getTemplateCateTabManager(this.getView()).getSelectedTabInfo();
						Tab templateTab = this.getControl("reportclasstab");
						TabManagerHelper.setNoNeedSelectTab(this.getView());
						templateTab.selectTab(tabInfo.getTabKey());
						templateTab.activeTab(tabInfo.getTabKey());
						return;
					} finally {
						LimiterLock.release(limiter);
					}

					// The target category is cached as "checkTemplateCataTabId" before the
					// modification check. When that check stops here, the switch is left to the
					// "callback_checkTemplatetTab" handling.
					this.getPageCache().put("checkTemplateCataTabId", tabKey);
					if (!WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(this.getView(), this,"callback_checkTemplatetTab")) {
						return;
					}
					//此时进行页签的切换
					openTemplateCategoryReport(tabKey);
				}
			}
		}
	}

	/**
	 * @Description 打开模板类别页签切换事件
	 * @Return void
	 **/
	public void openTemplateCategoryReport(String templateCategoryId){
		List<ReportEntryDto> reportProcessCache = this.getReportProcessCacheByStatus();
		// Templates of the category are gathered first, then every report using one of them is
		// kept. Example: category 5 with templates {11,12} keeps every report of template 11 or
		// 12.
		Set<Long> templateIds = reportProcessCache.stream().filter(k -> IDUtils.equals(k.getTemplateCategory(),templateCategoryId)).map(ReportEntryDto::getTemplateId).collect(Collectors.toSet());
		List<ReportEntryDto> filterReportDtos = reportProcessCache.stream().filter(k -> templateIds.contains(k.getTemplateId())).collect(Collectors.toList());
		// An empty result shows a reload hint and leaves the tabs unchanged.
		if(filterReportDtos.isEmpty()){
			tabReloadError();
			return;
		}
		TabManagerHelper.selectTemplateCateTab(templateCategoryId,this.getView());
		TabManagerHelper.clearReportTabManagerCache(this.getView());
		//优先打开指定的模板
		String checkedTemplate = this.getPageCache().get("checkedTemplate");
		// A template cached as "checkedTemplate" by the template search is opened and its tab
		// selected. Otherwise the first filtered report is opened and the first report tab is
		// selected.
		Optional<ReportEntryDto> checkedReport = filterReportDtos.stream().filter(x -> x.getTemplateId().equals(IDUtils.toLong(checkedTemplate))).findFirst();
		if (checkedReport.isPresent()) {
			ReportEntryDto reportEntryDto = checkedReport.get();
			//选择指定模板对应的页签
			openReport(reportEntryDto.getReportProcessId());
			TabManagerHelper.selectReportTab(String.valueOf(reportEntryDto.getReportProcessId()),this.getView());
		}else{
			//默认选择第一个页签
			openReport(filterReportDtos.get(0).getReportProcessId());
			TabManagerHelper.selectFirstReportTab(this.getView());
		}
	}


	/**
	 * @Description 处理超链接跳转逻辑
	 * @Param [reportEntryDto]
	 * @Return void
	 **/
	public void openHyperLinkReport(ReportEntryDto reportEntryDto){
		// The target DTO is cached as JSON before openReport, because handleHyperLinkData and
		// loadReportTab read it back when the process is outside the node's list.
		this.getPageCache().put("report_hyperlink_cache_reportdto",SerializationUtils.toJsonString(reportEntryDto) );
		this.openReport(reportEntryDto.getReportProcessId());
	}

	/**
	 * 加载报表页签
	 */
	public void loadReportTab() {
		// The report area is shown first. If loading throws a business exception, the catch block
		// hides the area again and shows the message.
		this.getView().setVisible(
				true,new String[] {"flexpanelaptool", "split_rpt", "pagedimspanel","reportcontainer"});
		try {
			TabInfo tabInfo = TabManagerHelper.getReportTabManager(this.getView()).getSelectedTabInfo();

			if (tabInfo != null) {
				// For a hyperlink tab whose process is outside the node's list, the cached
				// hyperlink DTO is appended so the helper can load it. If the process turns out to
				// be listed, the hyperlink cache is cleared instead.
				List<ReportEntryDto> reportProcessCache = this.getReportProcessCache();
				Object reportProcessObj = tabInfo.getUserObject("reportProcess");
				if (reportProcessObj != null ) {
					ReportProcess reportProcess = (ReportProcess)reportProcessObj;
					if (WorkbenchReportViewHelper.isFromHyperLink(reportProcess.getId(),this.getPageCache())) {
						Optional<ReportEntryDto> first = reportProcessCache.stream().filter(x -> x.getReportProcessId().equals(reportProcess.getId())).findFirst();
						if(!first.isPresent()){
							String s = this.getPageCache().get("report_hyperlink_cache_reportdto");
							if(StringUtils.isNotEmpty(s)){
								ReportEntryDto reportEntryDto = SerializationUtils.fromJsonString(s, ReportEntryDto.class);
								reportProcessCache.add(reportEntryDto);
							}
						}else{
							clearHyperLinkCache();
						}
					}
				}
				// The helper loads the selected tab's report against this list. When it returns
				// null, all the follow-up steps below are skipped.
				ReportProcess reportProcess = new WorkbenchReportProcessHelper(this).loadReport(tabInfo,reportProcessCache);
				if (reportProcess != null) {
					// Puts back the cell selection cached for this process by cacheLastSelectCell.
					WorkbenchReportViewHelper.restoreCellSelect(this,reportProcess.getId());
					// 同步报表状态 对于跳转改为只读
					ReportItemHelper.getInstance().handleItemByReportStatus(this.getView(), this);
					// 报表添加右键菜单
					WorkbenchReportViewHelper.addContextMenuItems(this.getView(), this.getSpreadKey(), getModelId(),this.getReportProcessPlugin());

					// 缓存互斥键并处理互斥
					cacheMutexKey(reportProcess);
					// cacheMutexKey stores the key that getMutexKey returns, and it runs before
					// processMutex.
					processMutex();
					CommandParam commandParam = ReportCommandHelper.buildCommandInReport(this.getView());
					// The examine result, version comparison, adjustment record and period
					// distribution views each get a chance to update for the newly loaded report.
					new ExamineReportClickEvt("", this.getView(),this).showExamineResultInNeed(commandParam);
					new VersionConstrastHelper().tabSelected(this, getReportProcessPlugin());
					AdjustRecordHelper.tabSelected(this,getReportProcessPlugin());
					PeriodDistributionHelper.tabSelected(this,getReportProcessPlugin());
				}
			}
		}catch (KDBizException e) {
			// The rule split panel is optional. When present, it is collapsed and its toggle panel
			// hidden along with the report area.
			SplitContainer splRptRule = this.getControl("split_rpt_rule");
			if(splRptRule!=null){
				splRptRule.hidePanel(SplitDirection.down, true);
				splRptRule.setCollapse("split_rule",Boolean.TRUE);
				this.getView().setVisible(false,
						new String[] {"showbizrulepanel"});
			}
			this.getView().setVisible(
					false,new String[] {"flexpanelaptool", "split_rpt", "pagedimspanel","reportcontainer"});
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	public String getSpreadKey() {
		// Control key of the spreadsheet, passed when adding the context menu items.
		return "report";
	}

	private Set<Long> getAssignOrgIds() {
		// Reads the ids of the range fields filled by initCondition and asks the range service for
		// the organisations to show. taskonly must hold a value, since it is unboxed to boolean.
		Long datatypeId = (Long) getValue("rangedatatype", "id");
		Long versionId = (Long) getValue("rangeversion", "id");
		Long periodId = (Long) getValue("rangeperiod", "id");
		Long orgViewId = (Long) getValue("rangeorgview", "id");
		Long bizModelId = (Long) getValue("rangebizmodel", "id");
		boolean isOnlyTask = (boolean) getValue("taskonly", null);
		return WorkbenchRangeDataService.getInstance().getLeftOrgDataByCondition(this.getModelId(), datatypeId, versionId, periodId, orgViewId, bizModelId, isOnlyTask);
	}

	@Override
	public <T> T getCustomFormParam(String paramName) {
		// Unchecked cast to whatever type the caller assigns, so a type mismatch only fails at the
		// caller's assignment.
		return (T)getView().getFormShowParameter().getCustomParam(paramName);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Object nodeId = evt.getNodeId();
		String oldNodeId = this.getPageCache().get("entityId");
		// If the limiter cannot be taken, tree selection goes back to the previous node when the
		// click picked a different one.
		if (!LimiterLock.acquireAndReleas(this.getView(),"LIMIT_REPORT_OPEN_EPM_EB",LimiterBizEnum.REPORT_OPEN)) {
			 if (oldNodeId != null && !oldNodeId.equals(nodeId)) {
				 checkNode(oldNodeId);
			 }
			 return;
		}
		// When the modification check fails, the previous node is reselected and nothing reloads.
		if (!WorkbenchReportViewHelper.checkModifyNoConfirm(this.getView(), this)) {
			checkNode(oldNodeId);
			return;
		}
		// The new node id is cached as "entityId", then the report list and hyperlink caches are
		// dropped and the list is rebuilt.
		this.getPageCache().put("entityId", IDUtils.toString(nodeId));
		String historyTemplate = this.getPageCache().get("current_rpt");
		this.clearReportProcessCache();
		this.clearHyperLinkCache();
		List<ReportEntryDto> reportProcessCache = this.getReportProcessCacheByStatus();
		// 重新加载页签,如果有缓存,取缓存上的
		this.getPageCache().remove(WorkbenchReportPlugin.ONE_MORE_TEMPLATE_CATE);
		if (CollectionUtils.isEmpty(reportProcessCache)) {
			return;
		}
		// The report of the template open before the click is reopened when the new node has one;
		// otherwise the first report opens. Example: with "current_rpt" 42, a node listing
		// templates 40 and 42 opens the process of template 42.
		Long reportProcessId = reportProcessCache.get(0).getReportProcessId();
		Optional<ReportEntryDto> first = reportProcessCache.stream().filter(x -> x.getTemplateId().equals(IDUtils.toLong(historyTemplate))).findFirst();
		if(first.isPresent()) {
			reportProcessId = first.get().getReportProcessId();
		}
		this.openReport(reportProcessId);
		this.initStatusTabAp();
	}

	private void checkNode(String currentId){
		// Moves tree selection and focus back to the given node through the cached root. Does
		// nothing for an empty id or when no root is cached.
		if (StringUtils.isNotEmpty(currentId)) {
			TreeView orgTreeView = this.getControl("orgtree");
			TreeNode rootNode = WorkbenchCacheHelper.getLeftRootCache(this.getPageCache());
			if (rootNode == null) {
				return;
			}
			TreeNode node = rootNode.getTreeNode(currentId);
			orgTreeView.checkNode(node);
			orgTreeView.focusNode(node);
		}
	}


	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		WorkbenchLeftTreeViewHelper.getInstance().search(searchEnterEvent, this.getPageCache(),(TreeView) this.getControl("orgtree"),this.getView());
	}

	private void moveSearchResult(int moveStep) {
		// Steps through the cached search hits: -1 moves back and 1 moves forward.
		WorkbenchLeftTreeViewHelper.getInstance().moveSearchResult(moveStep,this.getPageCache(),this.getView(),(TreeView) this.getControl("orgtree"));
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = ((Control) evt.getSource());
		String key = ctrl.getKey();
		// Prefixed keys are folded by getCmd first. A command gets the clicked key as "operation"
		// and the status tab control key as "tabControlKey".
		IReportClickEvt reportCommand = IReportClickEvt.dispatchEventInReport(getCmd(key), this.getView(), this);
		if (reportCommand != null) {
			CommandParam param = ReportCommandHelper.buildCommandInReport(this.getView());

			Map<String, String> customParam = new HashMap<>();
			customParam.put("operation",key);
			customParam.put("tabControlKey", this.getStatusTabControlKey());
			param.setCustomParam(customParam);
			reportCommand.execute(param);

		} else if ("searchbefore".equals(key)) {
			this.moveSearchResult(-1);
		} else if ("searchnext".equals(key)) {
			this.moveSearchResult(1);
		} else if ("btn_setting".equals(key)) { //切换树面板
			// btn_setting hides the tree and the switch button shows it again, both only by
			// changing showleft, which propertyChanged turns into visibility.
			this.getModel().setValue(SHOWLEFT, false);
		} else if (WorkbenchReportPlugin.TREEPANELSWITCHRPT.equals(key)) {
			this.getModel().setValue(SHOWLEFT, true);
		} else if ("morereport".equals(key) || "moretemplate".equals(key)) {
			this.opencheckReportPage(key);
		} else if ("btn_pagedim_down".equals(key) || "btn_pagedim_up".equals(key)) {
			WorkbenchReportViewHelper.showOrHideDetailLabelClick(this.getView());
		} else if ("btn_pagedim_float".equals(key)) {
			// The floating page-dimension form gets a page id cached for it, so the same id is
			// used for this form.
			String pageId = this.getPageIdAndCache(this.getPageCache(), "eb_rptpagedim_float");
			WorkbenchReportViewHelper.openFloatPageDimForm(this.getView(), pageId, this.getReportProcessPlugin(),this,getModelId());
		}
	}

	private String getCmd(String key) {
		// Maps a key to its command family: "filter_x" becomes "filter_", "syscurvar_x" becomes
		// "syscurvar_", any "tabicon…" becomes "tabicon", and other keys pass through. Example:
		// "tabicon_nextreport" becomes "tabicon".
		String cmd = key;
		if (key.startsWith("filter_")) {
			cmd = "filter_";
		} else if (key.startsWith("syscurvar_")) {
			cmd = "syscurvar_";
		} else if (key.startsWith("tabicon")) {
			cmd = "tabicon";
		}
		return cmd;
	}

	@Override
	public void customEvent(final CustomEventArgs e) {

		super.customEvent(e);
		if (REPORTTANAP.equals(e.getKey())) {
			// When needSelectTab is false, the event is not processed and the front end is only
			// told to focus the tab named in the event.
			if(TabManagerHelper.needSelectTab(this.getView())){
				// The requested tab id is cached as "checkReportTabId" before the modification
				// check, so it is still at hand after the "callback_checkReportTab" confirmation.
				// Only STATUS_TAB_SELECTED events run that check.
				this.getPageCache().put("checkReportTabId", e.getEventArgs());
				if (CustomEventEnum.STATUS_TAB_SELECTED.getEventName().equals(e.getEventName())) {
					if (!WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(this.getView(), this, "callback_checkReportTab")) {
						return ;
					}
				}
				LimiterLock limiter = null;
				try {
					// Same brief limiter probe as for category tabs. On failure, focus goes back
					// to the selected report tab through a front-end call.
					limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB",LimiterBizEnum.REPORT_OPEN);
				} catch (LimiterLockException ex) {
					//提示异常，重新聚焦到原始页签
					this.getView().showErrorNotification(ex.getMessage());
					TabInfo tabInfo = TabManagerHelper.getReportTabManager(this.getView()).getSelectedTabInfo();
					if (tabInfo != null){
						invokeFrontMethod(FrontMethodEnum.FOCUS_STATUS_TAB,WorkbenchReportPlugin.REPORTTANAP,tabInfo.getTabKey(),null,null);
					}
					return;
				} finally {
					LimiterLock.release(limiter);
				}
				// The current tab's cell selection is cached before statusTabCustomEvent switches
				// tabs.
				String curSelStatusTabId = this.getCurSelStatusTabId(WorkbenchReportPlugin.REPORTTANAP);
				this.statusTabCustomEvent(e);
				if (curSelStatusTabId != null) {
					WorkbenchReportViewHelper.cacheLastSelectCell(this,curSelStatusTabId);
				}
				return;
			}
			//此时原样设置页签焦点
			invokeFrontMethod(FrontMethodEnum.FOCUS_STATUS_TAB,WorkbenchReportPlugin.REPORTTANAP,e.getEventArgs(),null,null);
		} 
    }

	@Override
	public void statusTabSelected(String cusControlKey, String statusTabId) {
		// Selects the tab in the manager, focuses it in the front end and loads its report. The
		// report search callback and the reportTabSelect operation use it.
		TabManagerHelper.selectReportTab(statusTabId,this.getView());
		this.focusStatusTab(getStatusTabControlKey(), statusTabId);
		this.loadReportTab();
	}

	public void clickRefresh() {
		// Reloads the report of the selected tab.
		this.loadReportTab();
	}

	@Override
	public Long getModelId() {

		// Mirrors the "model" parameter into "KEY_MODEL_ID" on every call. String concatenation
		// stores "null" when the parameter is absent.
		final Object customFormParam = this.getCustomFormParam("model");
		getPageCache().put("KEY_MODEL_ID", customFormParam+"");
		return IDUtils.toLong( customFormParam );
	}

	public QFilter setEntityFilter(){
		// Returns null unless both an org and a template are cached. Otherwise the filter is bound
		// to the model, and when the template defines an org number range it allows the current
		// org or any org in that range. Example: org 100 with range {A,B} gives model = m AND (id
		// = 100 OR number in {A,B}).
		final Long current_org = IDUtils.toLong(this.getPageCache().get("current_org"));
		final Long templateId = 	IDUtils.toLong(this.getPageCache().get("current_rpt"));
		final Long schemeAssignId = 	IDUtils.toLong(this.getPageCache().get("current_processid"));
		QFilter qFilter =null;
		if(IDUtils.isNotNull( current_org ) && IDUtils.isNotNull( templateId ) ){
			qFilter = new QFilter("model", "=", getModelId() );
			final ProcessTypeEnum processTypeEnum = ProcessTypeEnum.getProcessTypeByNumber( this.getPageCache().get("current_processtype") );
			final Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, schemeAssignId,processTypeEnum );
			if( org.apache.commons.collections4.CollectionUtils.isNotEmpty( tmplOrgs ) ){
				final QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
				qFilter = qFilter.and( qFilter2 );
			}
		}

		return qFilter;
	}



	@Override
	public void destory()
	{
		// Only forwards the call when a report plugin exists.
		if(abstractReportPlugin!=null) {
		    abstractReportPlugin.destory();
        }

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		//得到当前修改的值
		Object newValue =e.getChangeSet()[0].getNewValue();

		if (SHOWLEFT.equals(key)) {
			// 改变左侧应用树的显示与否
			if(newValue instanceof Boolean){
				// showleft true shows the split panel holding the tree and hides the switch strip;
				// false does the reverse.
				this.getView().setVisible((Boolean) newValue, new String[]{"splitpanelap"});
				this.getView().setVisible(!(Boolean) newValue, new String[]{"treepanelswitchpanelrpt"});
			}
			
		}  else if ("showtype".equals(key)) {
			WorkbenchLeftTreeViewHelper.getInstance().changeShowType(newValue,this.getPageCache(),this.getView());
		} else if (key.startsWith("filter_")) {
			// Clearing a "filter_" field, whether to null or an empty string, runs the "filter_"
			// command with a close event built from the field key and "reset".
			if (newValue == null || "".equals(newValue)) {
				IReportCommand cmd = IReportCommand.dispatchCommand("filter_",this.getView(),this);
				if (cmd != null) {
					CommandParam param = ReportCommandHelper.buildCommandInReport(this.getView());
					cmd.setCloseCallBackEvent(new ClosedCallBackEvent(this.getView(), key, "reset"));
					cmd.execute(param);
				}
			}
		} else if (!"mulcombofield".equals(key) && newValue instanceof DynamicObject) {
			// Any other F7 selection except the status combo is remembered by field name and
			// selected id.
			BgTaskExecuteHelper.cacheUserSelectF7(this.getView(), e.getProperty().getName(), ((DynamicObject) newValue).getString("id"));
		}
	}

	public AbstractReportPlugin getReportProcessPlugin(){
		// Rebuilds the plugin when it is missing or when the cached report type no longer matches
		// its class. When no known type is cached and none was built, null is returned.
		if(abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)){
			this.initReportPlugin(this.getPageCache().get("current_rpt_type"));
		}
		return abstractReportPlugin;
	}

	private boolean matchPluginType(AbstractReportPlugin plugin){
		// A null plugin, no cached type, or any type besides DYNAMIC and EBFIX counts as a match,
		// so only a DYNAMIC/EBFIX mismatch forces a rebuild.
		if (plugin == null) {
			return true;
		}
		String rpt_type = this.getPageCache().get("current_rpt_type");
		if (rpt_type == null) {
			return true;
		}
		if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
			return plugin instanceof DynamicReportProcess;
		}else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
			return plugin instanceof FixReportProcess;
		}
		return true;
	}

	public void initReportPlugin(String reportType){
		// Creates the process class for EBFIX or DYNAMIC. Any other type keeps the existing
		// plugin, which is still reinitialised below with the cached template, process, task
		// process and process type.
		if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reportType)) {
			abstractReportPlugin = new FixReportProcess(this);
		}else if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reportType)) {
			abstractReportPlugin = new DynamicReportProcess(this);
		}
		if(abstractReportPlugin != null){
			this.getPageCache().get(WorkbenchReportPlugin.ISCOMBO);
            abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();

            abstractReportPlugin.setTemplateId(IDUtils.toLong(this.getPageCache().get("current_rpt")));
            abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            abstractReportPlugin.setProcessType(this.getPageCache().get("current_processtype"));
            // An optional JSON map of relation-graph point members from the launch parameters is
            // passed on.
            Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if(pointMap != null){
                abstractReportPlugin.setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String)pointMap, Map.class));
            }
		}
	}

	public String getStatusTabControlKey() {
    	return REPORTTANAP;
	}

	public void refreshReportTabStatus() {
		// Rebuilds the status tabs with fresh statuses and pushes them to the control with the
		// manager's selected tab focused. The toolbar is refreshed even when there are no tabs.
		TabManager tabManager = TabManagerHelper.getReportTabManager(this.getView());
		List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
		if (CollectionUtils.isNotEmpty(customStatusTabs)) {
			this.updateStatusTabs(getStatusTabControlKey(),new HashSet<>(customStatusTabs),tabManager.getSelectedTabInfo().getTabKey());
		}
		// 按报表状态刷新主工具栏上的按钮显示
		ReportItemHelper.getInstance().handleItemByReportStatus(this.getView(), this);
	}


	@Override
	public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
    	// Supplies the initial tabs for the single status-tab control, focusing the selected tab
    	// when one exists.
    	Map<String,CustomStatusTabAp> map = new HashMap<>(1);
		CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();
		TabManager tabManager = TabManagerHelper.getReportTabManager(this.getView());
		List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
		customStatusTabAp.setCustomStatusTabs(customStatusTabs);
		if (tabManager.getSelectedTabInfo() != null) {
			customStatusTabAp.setFocusTabId(tabManager.getSelectedTabInfo().getTabKey());
		}
		map.put(getStatusTabControlKey(),customStatusTabAp);
		return map;
	}

	private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {

		Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
		List<TabInfo> tabs = tabManager.getTabs();
		Map<Long, List<Long>> billRefProcessIds = new HashMap<>(16);
		if (CollectionUtils.isNotEmpty(tabs)) {
			Set<Long> reportProcessIds = tabs.stream().map(tab -> {
				ReportProcess reportProcess = (ReportProcess)tab.getUserObject("reportProcess");
				return reportProcess == null ? null : reportProcess.getId();
			}).filter(Objects::nonNull).collect(Collectors.toSet());
			// Statuses for all processes on the tabs are queried in one call, then copied onto
			// each tab's ReportProcess.
			Map<Long, String> reportProcessStatus = WorkbenchEditDataService.getInstance().queryReportProcessStatus(reportProcessIds);

			List<CustomStatusTab> customStatusTabs = new ArrayList<>(tabs.size());
			for (TabInfo tab : tabs) {
				ReportProcess reportProcess = (ReportProcess)tab.getUserObject("reportProcess");
				if (reportProcess != null) {
					String tabName = reportProcess.getTemplateName();
					boolean fromHyperLink = WorkbenchReportViewHelper.isFromHyperLink(reportProcess.getId(),this.getPageCache());
					String status = reportProcessStatus.get(reportProcess.getId());
					// A hyperlink tab whose process is outside the node's list is shown with the
					// link read-only status.
					if (fromHyperLink) {
						List<ReportEntryDto> reportProcessCache = this.getReportProcessCache();
						Optional<ReportEntryDto> first = reportProcessCache.stream().filter(x -> x.getReportProcessId().equals(reportProcess.getId())).findFirst();
						if(!first.isPresent()){
							status = BgTaskStateEnum.REPORT_LINK_READONLY.getNumber();
						}
					}
					// An empty status keeps the one already on the ReportProcess.
					if (StringUtils.isNotEmpty(status)) {
						reportProcess.setStatus(status);
					}

					CustomStatusTab customStatusTab = new CustomStatusTab();
					customStatusTab.setTabId(tab.getTabKey());
					customStatusTab.setTabName(tabName);
					customStatusTab.setShowClose(false);
					customStatusTab.setTabStatusName(BgTaskStateEnum.getNameByNumber(reportProcess.getStatus()));
					customStatusTabs.add(customStatusTab);
					customStatusTab.setIconClass(BgTaskStateEnum.getIconClassByStatus(reportProcess.getStatus()));
					Long processId = reportProcess.getId();
					List<Long> _processIds = billRefProcessIds.computeIfAbsent(approveBillId, k -> new ArrayList<>(16));
					if (!_processIds.contains(processId)) {
						_processIds.add(processId);
					}
				}
			}
			// The manager is written back because the ReportProcess objects in its tabs had their
			// status changed.
			TabManagerHelper.putReportTabManagerCache(this.getView(),tabManager);
			return customStatusTabs;
		}
		return new ArrayList<>(0);
	}

	@Override
	public void dealMsg(final kd.epm.eb.common.pageinteraction.CommandParam com) {
		// Dispatches a message from another page to the event registered for its operation,
		// passing the message parameters.
		IReportMsgEvt reportCommand = IReportMsgEvt.dispatchEvent(com.getOperation(),this.getView(),this, com.getParam());
		reportCommand.dealMsg();

	}


    @Override
    public String getMutexKey() {
        return this.getPageCache().get("mutexKey");
    }

    private void cacheMutexKey(ReportProcess process) {
        // Builds the mutual-exclusion key from entity, template, version, data type and period
        // joined by commas. When the template has an exclusive dimension, that dimension and its
        // current page member are added. Example: entity 1, template 2, version 3, data type 4,
        // period 5 gives "1,2,3,4,5". With an exclusive dimension but no spread manager, null is
        // stored.
        if (process == null) {
            return;
        }
        String mutexKey = null;
        String exclusiveDim = TemplateUtils.queryExclusiveDim(this.getModelId(), process.getTemplateId());
        if (org.apache.commons.lang3.StringUtils.isEmpty(exclusiveDim)) {
            mutexKey = String.format("%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId());
        } else if (this.getReportProcessPlugin() != null && this.getReportProcessPlugin().getSpreadManager() != null) {
            Map<String, PageViewDimMember> pageViewDims = this.getReportProcessPlugin().getSpreadManager().getPageViewDims();
            PageViewDimMember pageViewDimMember = pageViewDims.get(exclusiveDim);
            mutexKey = String.format("%s,%s,%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId(), exclusiveDim, pageViewDimMember.getNumber());
        }
        this.getPageCache().put("mutexKey", mutexKey);
    }

    @Override
    public String[] lockedByMutexItemKeys() {
    	// Item keys to lock while another user holds the same report, taken from the view helper.
    	return WorkbenchReportViewHelper.getLockedByMutexItemKeys();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

		// The selected tab's cell selection is cached before any operation reloads the report.
		String curSelStatusTabId = this.getCurSelStatusTabId(REPORTTANAP);
		if (curSelStatusTabId != null) {
			WorkbenchReportViewHelper.cacheLastSelectCell(this,curSelStatusTabId);
		}

		super.afterDoOperation(args);
		final String operateKey = args.getOperateKey();
		if ("refresh".equals(operateKey)) {
			clickRefresh();
		} else if ("refresh_status".equals(operateKey)) {
			new WorkbenchReportProcessHelper(this).updateReportProcessStatus();
		} else if("reloaddata".equals(operateKey)){
			reloadData();
		} else if("reportTabSelect".equals(operateKey)){
			// reportTabSelect and templateCateTabSelect take the tab key from the operation's
			// custom show parameters. The template case only selects and activates the tab.
			String tabKey = args.getOperationResult().getInteractionContext().getCustShowParameter().get("tabKey");
			this.statusTabSelected(getStatusTabControlKey(), tabKey);
		} else if("templateCateTabSelect".equals(operateKey)){
			String tabKey = args.getOperationResult().getInteractionContext().getCustShowParameter().get("tabKey");
			Tab templateTab = this.getControl("reportclasstab");
			templateTab.selectTab(tabKey);
			templateTab.activeTab(tabKey);
		}
    }
    

	private void reloadData() {
		// Rebuilds the report list and reopens the current process if it still passes the filter,
		// otherwise the first listed one. The category flag is cleared so the category tabs are
		// rebuilt too. Example: "current_report_id" 77 removed by the status filter means the
		// first entry opens.
		this.clearReportProcessCache();
		List<ReportEntryDto> reportProcessCacheByStatus = this.getReportProcessCacheByStatus();
		if(CollectionUtils.isEmpty(reportProcessCacheByStatus)){
			return;
		}
		Long cacgeprocessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
		Long processId = cacgeprocessId;
		Optional<ReportEntryDto> first = reportProcessCacheByStatus.stream().filter(x -> x.getReportProcessId().equals(cacgeprocessId)).findFirst();
		if(!first.isPresent()){
			processId = reportProcessCacheByStatus.get(0).getReportProcessId();
		}
		this.getPageCache().remove(WorkbenchReportPlugin.ONE_MORE_TEMPLATE_CATE);
		this.openReport(processId);
	}

	/**
	 * @Description 加载页签错误提示
	 * @Return void
	 **/
	private void tabReloadError() {
		// Shown when a category holds no report that passes the status filter.
		this.getView().showTipNotification(ResManager.loadKDString("页签加载错误，请重新打开","","",new Object[0]));
	}

	/**
	 * @Description 查询表单
	 * @Param [clickKey]
	 * @Return void
	 **/
	private void opencheckReportPage(String clickKey){
		// The limiter is taken and released first, then the modification check may stop the search
		// from opening.
		LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB",LimiterBizEnum.REPORT_OPEN);
		if(!WorkbenchReportViewHelper.checkModifyNoConfirm(this.getView(),this)){
			return;
		}
		List<Map<String, Object>> mapsFromTab = null;
		String pageType = null;
		String formId = null;
		// morereport lists the open report tabs, and moretemplate lists the categories of the
		// filtered report list. The chosen form answers through "callback_search_report" or
		// "callback_search_template".
		if("morereport".equals(clickKey)){
			mapsFromTab = TabManagerHelper.transReportTab2Map(this.getView());
			pageType = "report";
			formId = "eb_searchcontent";
		}else if("moretemplate".equals(clickKey)){
			mapsFromTab = TabManagerHelper.transTemplateCateTab2Map(getReportProcessCacheByStatus());
			pageType = "template";
			formId = "eb_searchtemplate";

		}
		//打开搜索页面
		if(CollectionUtils.isNotEmpty(mapsFromTab)){
			Map<String, Object> map = new HashMap<>();
			map.put("data", ObjectSerialUtil.toByteSerialized(mapsFromTab));
			map.put("pageType",pageType);
			map.put("modelId", this.getModelId());
			this.getView().showForm(FormShowParameterUtil.getFormShowParameter(formId, ShowType.NonModal, "", new CloseCallBack(this, "callback_search_" + pageType),null,map));
		}
    }



	@Override
	public boolean isNeedMutexLock() {
		// Mutex locking applies only when the model's configuration enables it and the cached
		// report status is one of the mutex statuses.
		if(!needMutexLockFromConfig(this.getModelId())){
			return false;
		}
		return BgTaskExecuteConstant.MUTEX_REPORT_STATUS.contains(this.getPageCache().get("current_report_status"));
	}
}
