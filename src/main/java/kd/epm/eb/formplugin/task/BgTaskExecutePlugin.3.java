package kd.epm.eb.formplugin.task;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.utils.lock.LimiterLockException;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.control.BgTaskEntryGridControl;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
		EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport,IBaseEntryGridListPage,TreeNodeQueryListener, ITreeSearchVirtual {

	private static final String[] LAB_KEYS = new String[] {"lab_all","lab_notprepared","lab_prepared","lab_submitted","lab_checked","lab_overdue","lab_readonly","lab_incomplete"};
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

			TreeNode treeNode = (TreeNode)nodes.get(focus);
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
		TreeNode node = root.getTreeNode(nodeId, 20);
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
				TreeNode parentNode = root.getTreeNode(parentid, 20);
				if(parentNode != null) {
					// An empty (not null) child list means the children were never loaded, so all
					// of them are loaded before searching again.
					if(parentNode.getChildren() != null && parentNode.getChildren().isEmpty()) {
						//加载所有
						loadAllChildren(root, parentNode);
					}
				}
				return root.getTreeNode(nodeId, 20);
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

}
