package kd.epm.eb.formplugin.task;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormDynamicReportProcess;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormFixReportProcess;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener
		,IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage
		, TreeNodeQueryListener, ITreeSearchVirtual {
	private TreeNode cacheLeftRoot = null;

	protected AbstractReportPlugin abstractReportPlugin = null ;
	 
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

	private static final String[] LAB_KEYS = {"lab_all", "lab_notprepared", "lab_prepared", "lab_submitted",
			"lab_checked", "lab_overdue","lab_readonly","lab_incomplete"};

	private TabManager taskTabManager = null;
	
	private static final String[] STATUSPANEL_CONTROL_KEYS = {"submittedpanel","notsubmittedpanel","allpanel","overduepanel"};

	private static final Set<String> MUTEX_REPORT_STATUS = Sets.newHashSet(
			BgTaskStateEnum.UNPREPARED.getNumber(), BgTaskStateEnum.UNSTARTED.getNumber(),
			BgTaskStateEnum.TEMPSAVE.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber());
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

}
