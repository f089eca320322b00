package kd.epm.eb.formplugin.task;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements
		BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual{

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,BgTaskExecutePlugin.class);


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

	private Long modelId = 0L;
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
}
