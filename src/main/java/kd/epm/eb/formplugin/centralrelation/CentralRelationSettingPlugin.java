/*
 * Maintains the central relations of a budget model on one form: a left tree of central ranges,
 * one tab per relation scheme of the clicked node, and an entry grid with one relation per row.
 * Selecting a model builds the tree. Clicking a node sets up the dimension columns and the tabs.
 * Selecting a tab loads that scheme's stored relations into the grid, and saving packs the grid
 * back into records that replace the scheme's relations in one transaction. State lives in the
 * page cache and is shared across requests: the model id, the tree JSON, the current node id of
 * the form rangeId_entityId, the current tab's scheme id, a two-way map from dimensions to grid
 * columns, and a dirty flag. The dirty flag makes node switches, tab switches, close and refresh
 * ask first, and the answers come back through confirmCallBack, while modal dialogs return through
 * closedCallBack keyed by action id.
 */
package kd.epm.eb.formplugin.centralrelation;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.PlatUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 归口关系设置界面插件
 */
public class CentralRelationSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener,
        BeforeF7SelectListener {
	/**
	 * Toolbar item keys handled by beforeItemClick and itemClick; close and refresh are the only
	 * items turned into an unsaved-changes confirm there.
	 */
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_QUERY_CENTRAL_ORG = "btn_querycentralorg";
	private static final String BTN_CLOSE = "btn_close";
    private static final String TOOL_BARAP = "toolbarap";
    private static final String TREE_VIEW_AP = "treeviewap";
	protected static final String TAB_AP = "tabap";
    /**
     * Click keys of the scheme and range buttons, dispatched in click.
     */
    private static final String ADD_SCHEME = "add_scheme";
    private static final String EDIT_SCHEME = "edit_scheme";
    private static final String DELETE_SCHEME = "delete_scheme";
    private static final String TOOL_BAR = "advcontoolbarap";
    /**
     * Item keys of the relation grid toolbar advcontoolbarap; beforeItemClick cancels every item
     * of that toolbar while no scheme tab is current.
     */
    private static final String ADD_RELATION = "add_relation";
    private static final String DEL_RELATION = "del_relation";
    private static final String ENABLE_RELATION = "enable_relation";
    private static final String DISABLE_RELATION = "disable_relation";
    private static final String IMPORT_RELATION = "import_relation";
    private static final String EXPORT_SEL_RELATION = "export_selrelation";
    private static final String EXPORT_ALL_RELATION = "export_allrelation";
    private static final String BATCH_SET_RELATION = "batch_set_relation";
    private static final String ADD_RANGE = "add_range";
    private static final String EDIT_RANGE = "edit_range";
    private static final String DELETE_RANGE = "delete_range";
	protected static final String ENTRY_ENTITY = "entryentity";
    private static final String DIM_ENTITY = "dim_entity";
    private static final String ENABLE_DATE = "enabledate";
    private static final String DISABLE_DATE = "disabledate";
    private static final String STATUS = "status";
    private static final String MODIFIER = "modifier";
    private static final String MODIFY_DATE = "modifydate";
    /**
     * Action ids for modal dialogs routed in closedCallBack; member F8 dialogs use the clicked
     * name column key as their action id instead.
     */
    private static final String ADD_RANGE_CALLBACK = "addRangeBack";
    private static final String BATCH_SETTING_CALLBACK  = "batchSettingCallBack";
    private static final String ADD_RELSCHEME_BACK = "addRelSchemeBack";
    private static final String DIM_F7_SELECT_CALL_BACK = "dimF7SelectCallBack";
    private static final String CENTRAL_IMPORT_CALL_BACK = "centralRelationCallBack";
    /**
     * Callback ids passed to showConfirm, each finished by its own branch in confirmCallBack.
     */
    private static final String DELETE_RANGE_CONFIRM = "deleteRangeConfirm";
    private static final String DELETE_RELSCHEME_CONFIRM = "deleteRelSchemeConfirm";
    private static final String TREE_NODE_CLICK_CONFIRM = "treeNodeClickConfirm";
    private static final String TAB_SELECTED_CONFIRM = "tabSelectedConfirm";
    private static final String CLOSE_PAGE_CONFIRM = "closePageConfirm";
    private static final String REFRESH_PAGE_CONFIRM = "refreshPageConfirm";
    private static final String PRE_DIM_FIELD = "dim_";
    private static final String USER_DEFINE = "userdefine";
	/**
	 * Page cache keys. CURRENT_NODE_ID holds a node id whose first part is the range id and second
	 * the entity id, CURRENT_TAB_ID holds the scheme id of the selected tab, and DATA_CHANGE is
	 * present only while the grid has unsaved edits.
	 */
	protected static final String LEFT_TREE_CACHE = "lefttreecache";
	private static final String CURRENT_NODE_ID = "currentClickNodeId";
	protected static final String CURRENT_TAB_ID = "currentSelectTabId";
	protected static final String DIM_TO_CONTROL_KEY = "dimToControlKeyMap";
	private static final String DATA_CHANGE = "dataChangeSign";
	private static final String TAB_ID_FOR_CONFIRM = "tabIdForConfirm";
	private static final String NODE_ID_FOR_CONFIRM = "nodeIdForConfirm";
	/**
	 * Put into the cache just before a tab is selected by code and removed by the next tabSelected
	 * call, which then skips its unsaved-changes prompt.
	 */
	private static final String SELECTING_SIGN = "selectingSign";

    /**
     * Grid member columns in slot order. The Entity dimension uses dim_org, Account uses
     * dim_account, and every other range dimension takes the next dim_userdefineN, as assigned in
     * setCentralDimColVisible.
     */
    public static final List<String> preDimCols = Arrays.asList(
        "dim_org","dim_account","dim_userdefine1","dim_userdefine2",
        "dim_userdefine3","dim_userdefine4","dim_userdefine5",
        "dim_userdefine6","dim_userdefine7","dim_userdefine8",
        "dim_userdefine9","dim_userdefine10"
    );

    /**
     * Name columns paired one to one with preDimCols. They get click listeners so that clicking
     * one opens the member F8, and their keys double as F8 close-callback action ids.
     */
    public static final List<String> preDimNameCols = Arrays.asList(
	        "dim_orgname","dim_accountname","dim_userdefinename1","dim_userdefinename2","dim_userdefinename3","dim_userdefinename4",
        "dim_userdefinename5","dim_userdefinename6","dim_userdefinename7","dim_userdefinename8","dim_userdefinename9",
        "dim_userdefinename10"
    );

    /**
     * View columns, eleven in all because Account has none; all are hidden before the columns of
     * the current range are shown.
     */
    public static final List<String> preDimViews = Arrays.asList(
        "dim_orgview","dim_userdefine1view","dim_userdefine2view",
        "dim_userdefine3view","dim_userdefine4view",
        "dim_userdefine5view","dim_userdefine6view",
        "dim_userdefine7view","dim_userdefine8view","dim_userdefine9view",
        "dim_userdefine10view"
    );

	private static final Log log = LogFactory.getLog(CentralRelationSettingPlugin.class);

	/**
	 * Singletons used for loading, saving and deleting relations, schemes and ranges below.
	 */
	private static final CentralRelationService centralRelationService = CentralRelationService.getInstance();
	private static final CentralRelRelationExportUtils exportUtils = CentralRelRelationExportUtils.getInstance();

	
	@Override
	public void registerListener(EventObject e) {
		// Wires the toolbars, the scheme, range and search buttons, the tree, the name columns and
		// the F7 fields; because only dim_entity and model register the F7 listener,
		// beforeF7Select only sees those two. The search box refuses to search while edits are
		// unsaved, since a search ends by opening the found node.
		super.registerListener(e);
		addItemClickListeners(TOOL_BAR, TOOL_BARAP);
		addClickListeners(ADD_RANGE, EDIT_RANGE, DELETE_RANGE, ADD_SCHEME, EDIT_SCHEME, DELETE_SCHEME, "searchbefore", "searchnext");
		TreeView leftTree = this.getControl(TREE_VIEW_AP);
		leftTree.addTreeNodeClickListener(this);
		addClickListeners(preDimNameCols.toArray(new String[0]));
		BasedataEdit entity = this.getControl(DIM_ENTITY);
		entity.addBeforeF7SelectListener(this);
		BasedataEdit model = this.getControl("model");
		model.addBeforeF7SelectListener(this);
		Search search = this.getControl("searchap");
		search.addEnterListener(event -> {
			if (getDataChange()) {
				this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。",
					"CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
				return;
			}
			// Search text is lower-cased and trimmed before matching against the cached tree;
			// afterSearchClick then opens the node the search landed on.
			TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(),
				this.getPageCache(),
				new TreeSearchUtil.TreeSearchParam(TREE_VIEW_AP, LEFT_TREE_CACHE));
			afterSearchClick();
		});
		Tab tab = this.getControl(TAB_AP);
		tab.addTabSelectListener(this);
	}

	/**
	 * Opens the node a search or search arrow focused, starting from the cached current node. A
	 * Base64-serialized node stored under oldNodeCacheName takes precedence when present. Without
	 * a cached tree, which is also the case for a model without ranges, nothing happens.
	 */
	private void afterSearchClick() {
		String treeViewCache = this.getPageCache().get(LEFT_TREE_CACHE);
		if (StringUtils.isEmpty(treeViewCache)) {
			return;
		}

		TreeNode root = SerializationUtils.fromJsonString(treeViewCache, TreeNode.class);
		String oldNodeCacheName = this.getPageCache().get("oldNodeCacheName");
		String currentNodeId = getCurrentTreeNodeId();
		TreeNode treeNode = root.getTreeNode(currentNodeId);
		if (StringUtils.isNotEmpty(oldNodeCacheName)) {
			treeNode = SerializationUtils.deSerializeFromBase64(oldNodeCacheName);
		}
		if (treeNode != null) {
			// Goes through treeNodeClick rather than doTreeNodeClick, so the unsaved-changes check
			// still applies.
			treeNodeClick(new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId()));
		}
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		// Restores the model last chosen by the user. The id is also cached because getModelId
		// reads the page cache before the field.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
		if (IDUtils.isNotNull(modelId)) {
			this.getModel().setValue("model", modelId);
			this.getPageCache().put("model", modelId.toString());
			refreshLeftTree();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
				"CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
		}
	}
	
	/**
	 * Rebuilds the page for the current model; everything is cleared first so no tabs, rows or
	 * columns of a previous model survive, then the tree is rebuilt and a node is opened.
	 */
	private void refreshLeftTree() {
		clearDataAndCache();
		
		Long modelId = getModelId();
		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
				"CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
			return;
		}
		
    	TreeNode root = buildLeftTree();
    	TreeView treeView = this.getControl(TREE_VIEW_AP);
    	// Expands every range node, then opens the first child of each range in turn. Each
    	// doTreeNodeClick overwrites the current node, so the page ends on the first child of the
    	// last range that has children.
    	List<TreeNode> children = root.getChildren();
		if (CollectionUtils.isNotEmpty(children)) {
			for (TreeNode child : root.getChildren()) {
				treeView.expand(child.getId());
			}
			for (TreeNode child : children) {
				List<TreeNode> treeNodeChildren = child.getChildren();
				if (CollectionUtils.isNotEmpty(treeNodeChildren)) {
					TreeNode node = treeNodeChildren.get(0);
					treeView.focusNode(node);
					doTreeNodeClick(node.getId());
				}

			}
		}
    }
	
	/**
	 * Builds a disabled root with id 0 whose children are one node per range of the model, newest
	 * first by createdate. With no ranges the root is shown but not cached, so LEFT_TREE_CACHE
	 * stays absent and the search buttons and afterSearchClick do nothing.
	 */
	private TreeNode buildLeftTree() {
		TreeNode root = new TreeNode();
    	root.setId("0");
    	root.setText(ResManager.loadKDString("全部", "CentralRelationSettingPlugin_32",
    			"epm-eb-formplugin"));
    	root.setDisabled(true);
    	root.setLongNumber("all");
    	
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
    	TreeView treeView = this.getControl(TREE_VIEW_AP);
    	treeView.deleteAllNodes();
    	DynamicObject[] relRanges = BusinessDataServiceHelper.load("eb_centralrelrange",
			"model,bizmodel,status,dimview,entityrange", qFilter.toArray(), "createdate desc");
    	if (relRanges == null || relRanges.length == 0) {
    		treeView.addNode(root);
			return root;
		}
    	for (DynamicObject relRange : relRanges) {
    		TreeNode child = CentralRelationService.getInstance().buildTreeNode(relRange, true, false, true);
    		root.addChild(child);
		}
    	treeView.addNode(root);
    	// This JSON copy is what search, showTypeChange, focusTreeNode and doDeleteRange later
    	// read and rewrite.
    	this.getPageCache().put(LEFT_TREE_CACHE, SerializationUtils.toJsonString(root));
    	
    	return root;
	}
	
	/**
	 * Resets tree, tabs, grid rows, dimension columns and the cached navigation state, and clears
	 * the dirty flag, so the page looks as if no model were chosen.
	 */
	private void clearDataAndCache() {
		TreeView treeView = this.getControl(TREE_VIEW_AP);
		treeView.deleteAllNodes();
		this.getView().updateView(TREE_VIEW_AP);
		clearTab();
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		this.getView().setVisible(false, preDimViews.toArray(new String[0]));
		this.getView().setVisible(false, preDimNameCols.toArray(new String[0]));
		this.getPageCache().batchRemove(Arrays.asList(LEFT_TREE_CACHE, CURRENT_NODE_ID, CURRENT_TAB_ID, DIM_TO_CONTROL_KEY));
		this.setDataChange(false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		String treeCache = this.getPageCache().get(LEFT_TREE_CACHE);
		switch (key) {
			case ADD_RANGE:
			case EDIT_RANGE:
				openRangeForm(key);
				break;
			case DELETE_RANGE:
				deleteRange();
				break;
			case ADD_SCHEME:
			case EDIT_SCHEME:
				openRelScheme(key);
				break;
			case DELETE_SCHEME:
				deleteRelScheme();
				break;
			case "searchbefore":
				if (StringUtils.isEmpty(treeCache)) {
					return;
				}
				if (getDataChange()) {
					this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。",
						"CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
					return;
				}
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
					new TreeSearchUtil.TreeSearchParam(TREE_VIEW_AP, LEFT_TREE_CACHE, "", TreeSearchUtil.SearchBtnStatus.LEFT));
				afterSearchClick();
				break;
			case "searchnext":
				if(StringUtils.isEmpty(treeCache)) {
					return;
				}
				if (getDataChange()) {
					this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。",
						"CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
					return;
				}
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
					new TreeSearchUtil.TreeSearchParam(TREE_VIEW_AP, LEFT_TREE_CACHE, "", TreeSearchUtil.SearchBtnStatus.RIGHT));
				afterSearchClick();
				break;
			// Clicking any name cell opens the member F8 for the dimension bound to that column.
			case "dim_orgname":
			case "dim_accountname":
			case "dim_userdefinename1":
			case "dim_userdefinename2":
			case "dim_userdefinename3":
			case "dim_userdefinename4":
			case "dim_userdefinename5":
			case "dim_userdefinename6":
			case "dim_userdefinename7":
			case "dim_userdefinename8":
			case "dim_userdefinename9":
			case "dim_userdefinename10":
				selectDimMembers(key);
				break;
		}
	}

	/**
	 * Deletes the scheme of the current tab. It asks first when approval types reference the
	 * scheme, listing their names joined by semicolons, or when the scheme already has stored
	 * relations. An unreferenced scheme without relations is deleted at once; the confirm path
	 * ends in doDeleteRelScheme through confirmCallBack.
	 */
	private void deleteRelScheme() {
		Long curCentralSchemeId = getCurrentSchemeTabId();
		if (IDUtils.isEmptyLong(curCentralSchemeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个归口关系方案。",
				"CentralRelationSettingPlugin_2", "epm-eb-formplugin"));
			return;
		}
		Set<String> approveTypeNameByCentralSchema = ApproveTypeUtils.getInstance().getApproveTypeNameByCentralSchema(Sets.newHashSet(curCentralSchemeId));
		if (CollectionUtils.isNotEmpty(approveTypeNameByCentralSchema)) {
			this.getView().showConfirm(
					ResManager.loadResFormat("选中的归口关系方案被审批类型引用，是否删除？引用审批类型“%1”。", "CentralRelationSettingPlugin_3", "epm-eb-formplugin", String.join(";", approveTypeNameByCentralSchema)),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_RELSCHEME_CONFIRM, this));
			return;
		}
		boolean exists = QueryServiceHelper.exists("eb_centralrelation",
				new QFilter("scheme", "=", curCentralSchemeId).toArray());
		if (exists) {
			this.getView().showConfirm(
					ResManager.loadKDString("是否删除选中的归口关系方案？", "CentralRelationSettingPlugin_4",
							"epm-eb-formplugin"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_RELSCHEME_CONFIRM, this));
		} else {
			doDeleteRelScheme(curCentralSchemeId);
		}
		
	}

	private void doDeleteRelScheme(Long curCentralSchemeId) {
		// The scheme row, its relations and the approval-type references go in one transaction, so
		// a failure leaves all three as they were.
		PlatUtil.executeWithTX(tx -> {
			DeleteServiceHelper.delete("eb_centralrelscheme",
					new QFilter("id", "=", curCentralSchemeId).toArray());
			Set<Long> centralSchemeIds = Sets.newHashSet(curCentralSchemeId);
			// 删除归口关系
			centralRelationService.delCentralRelation(centralSchemeIds);
			// 如果有审批类型引用了该归口方案，则删除
			ApproveTypeUtils.getInstance().deleteCentralRelation(centralSchemeIds);
		});

		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
				"CentralRelationSettingPlugin_5", "epm-eb-formplugin"));
		writeLog("delete", new MultiLangEnumBridge("删除", "CentralRangePlugin_16", "epm-eb-formplugin"),
				new MultiLangEnumBridge("归口关系方案已删除。", "CentralRangePlugin_19", "epm-eb-formplugin"));

		// Tabs are rebuilt only when a tree exists. The tab id is dropped first so buildTab
		// selects the first remaining scheme, and no default page is added, so deleting the last
		// scheme leaves the tab strip empty.
		String lefttreecache = getPageCache().get(LEFT_TREE_CACHE);
		if (StringUtils.isNotEmpty(lefttreecache)) {
			String nodeId = getCurrentTreeNodeId();
			removeCache(CURRENT_TAB_ID);
			this.getModel().deleteEntryData(ENTRY_ENTITY);
			refreshTab(nodeId, null, false);
		}
		this.setDataChange(false);
	}

	/**
	 * Opens the scheme form modally for the current node, refusing when there is no model, when
	 * edits are unsaved, or when no node is current. The two parts of the node id supply
	 * centralrange and entity, and the saved scheme comes back through addRelSchemeBack.
	 */
	private void openRelScheme(String key) {
		Long modelId = getModelId();
		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
				"CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
			return;
		}
		if (getDataChange()) {
			this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。",
				"CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
			return;
		}
		if (StringUtils.isEmpty(getCurrentTreeNodeId())) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择左侧树节点。",
				"CentralRelationSettingPlugin_6", "epm-eb-formplugin"));
			return;
		}
		BaseShowParameter formShowParameter = new BaseShowParameter();
		if (EDIT_SCHEME.equals(key)) {
			Long currentSchemeId = getCurrentSchemeTabId();
			if (IDUtils.isNull(currentSchemeId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一个归口关系方案。",
					"CentralRelationSettingPlugin_2", "epm-eb-formplugin"));
				return;
			}
			// The current tab may be the default page built by buildTab, whose id is not stored
			// yet, so the form is told to open for edit through openType instead of by primary
			// key.
			boolean exists = QueryServiceHelper.exists("eb_centralrelscheme", currentSchemeId);
			if (exists) {
				formShowParameter.setPkId(currentSchemeId);
			} else {
				//进入保存默认方案赋值openType判断
				formShowParameter.setCustomParam("openType", "edit");
			}
		} else { // 新增前先保存默认方案
			// The default page is stored first because addRelSchemeBack rebuilds tabs from stored
			// schemes only; without this the default tab would vanish once another scheme is
			// added.
			saveDefaultRelScheme(getCurrentSchemeTabId());
		}
		
		String id = getCurrentTreeNodeId();
		String[] split = id.split("_");
		formShowParameter.setCustomParam("entity", IDUtils.toLong(split[1]));
		formShowParameter.setCustomParam("centralrange", IDUtils.toLong(split[0]));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_RELSCHEME_BACK));
		formShowParameter.setCustomParam("model", modelId);
		formShowParameter.setFormId("eb_centralrelscheme");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
		
	}

	/**
	 * Stores the default page of the current tab as a scheme when its id is not yet in the table.
	 * The tab's generated id becomes the record id, so the open tab and the saved row keep the
	 * same key. Nothing is written when the node id does not split into exactly two parts, and a
	 * stored scheme is left untouched.
	 */
	private void saveDefaultRelScheme(Long curCentralSchemeId) {
		String nodeId = getCurrentTreeNodeId();
		if (StringUtils.isEmpty(nodeId) && IDUtils.isNull(curCentralSchemeId)) {
			return;
		}
		boolean exists = QueryServiceHelper.exists("eb_centralrelscheme", curCentralSchemeId);
		if (!exists) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_centralrelscheme");
			String[] split = nodeId.split("_");
			if (split.length == 2) {
				dynamicObject.set("centralrange", IDUtils.toLong(split[0]));
				dynamicObject.set("entity", IDUtils.toLong(split[1]));
				dynamicObject.set("name", ResManager.getLocaleString("默认归口关系方案", "CentralRelationSettingPlugin_7", "epm-eb-formplugin"));
				// The scheme number is asked from the service for this model, entity and range
				// rather than built here.
				String defaultRelSchemeNumber = CentralRelationService.getInstance().getDefaultRelSchemeNumber(getModelId(), IDUtils.toLong(split[1]), IDUtils.toLong(split[0]));
				dynamicObject.set("number", defaultRelSchemeNumber);
				dynamicObject.set("id", curCentralSchemeId);
				SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
			}
		}
	}
	
	/**
	 * Asks before deleting the range of the current node, naming any approval types that reference
	 * its schemes. The scheme ids are serialized to the page cache because confirmCallBack runs in
	 * a later request and hands them to doDeleteRange.
	 */
	private void deleteRange() {
		String nodeId = getCurrentTreeNodeId();
		if (StringUtils.isEmpty(nodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择左侧树节点。",
				"CentralRelationSettingPlugin_6", "epm-eb-formplugin"));
			return;
		}
		// Collects every scheme under the range, which is the first part of the node id, not only
		// the scheme of the current tab.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelscheme", "id",
				new QFilter("centralrange", "=", IDUtils.toLong(nodeId.split("_")[0])).toArray());
		Set<Long> relSchemeIds = query.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
		Set<String> approveTypeNameByCentralSchema = ApproveTypeUtils.getInstance().getApproveTypeNameByCentralSchema(relSchemeIds);
		if (CollectionUtils.isNotEmpty(approveTypeNameByCentralSchema)) {
			this.getView().showConfirm(
					ResManager.loadResFormat("选中的归口关系方案被审批类型引用，是否删除？引用审批类型“%1”。", "CentralRelationSettingPlugin_3", "epm-eb-formplugin", String.join(";", approveTypeNameByCentralSchema)),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_RANGE_CONFIRM, this));
		} else {
			this.getView().showConfirm(
					ResManager.loadKDString("是否删除选中的归口管理范围？", "CentralRelationSettingPlugin_8",
							"epm-eb-formplugin"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_RANGE_CONFIRM, this));
		}
		// 把关联的归口方案存进缓存，后续删除使用
		getPageCache().put("needDeleteRelSchemeIds", SerializationUtils.serializeToBase64(relSchemeIds));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		MessageBoxResult result = event.getResult();
		switch (callBackId) {
			case DELETE_RANGE_CONFIRM:
				if (MessageBoxResult.Yes == result) {
					String needDeleteRelSchemeIds = getPageCache().get("needDeleteRelSchemeIds");
					Set<Long> relSchemeIds = SerializationUtils.deSerializeFromBase64(needDeleteRelSchemeIds);
					doDeleteRange(relSchemeIds);
				}
				break;
			case DELETE_RELSCHEME_CONFIRM:
				if (MessageBoxResult.Yes == result) {
					doDeleteRelScheme(getCurrentSchemeTabId());
				}
				break;
			case TREE_NODE_CLICK_CONFIRM:
				if (MessageBoxResult.Yes == result) {
					// 先校验当前方案内数据是否有问题
					if (checkBeforeSaveCentralRel()) {
						// The tree has already moved focus to the clicked node, so focus is put
						// back on the node whose edits failed validation.
						focusTreeNode(getCurrentTreeNodeId());
						return;
					}
					// 校验通过，保存当前方案的归口关系
					saveCentralRelation();
					doTreeNodeClick(getCache(NODE_ID_FOR_CONFIRM, String.class));
					// doTreeNodeClick only clears the grid and rebuilds the tabs, so the relations
					// of the newly selected tab are loaded here.
					refreshCentralRelation();
				} else {
					doTreeNodeClick(getCache(NODE_ID_FOR_CONFIRM, String.class));
					refreshCentralRelation();
				}
				break;
			case TAB_SELECTED_CONFIRM:
				if (MessageBoxResult.Yes == result) {
					// 先校验当前方案内数据是否有问题
					if (checkBeforeSaveCentralRel()) {
						Tab tab = this.getControl(TAB_AP);
						// The flag makes the tabSelected raised by this re-selection skip its
						// prompt, returning the user to the scheme that still holds invalid edits.
						putCache(SELECTING_SIGN, "1");
						String tabKey = String.valueOf(getCurrentSchemeTabId());
						tab.selectTab(tabKey);
						tab.activeTab(tabKey);
						return;
					}

					// 校验通过，保存当前方案的归口关系
					saveCentralRelation();
					doSelectTab(getCache(TAB_ID_FOR_CONFIRM, String.class));
				} else {
					doSelectTab(getCache(TAB_ID_FOR_CONFIRM, String.class));
					this.setDataChange(false);
				}
				break;
			case CLOSE_PAGE_CONFIRM:
				if (MessageBoxResult.Yes == result) {
					this.getView().close();
				}
				break;
			case REFRESH_PAGE_CONFIRM:
				if (MessageBoxResult.Yes == result) {
					// Yes on the refresh confirm discards edits: the tree is rebuilt, the grid
					// reloaded and the show-type labels reapplied.
					refreshLeftTree();
					refreshCentralRelation();
					showTypeChange(this.getModel().getValue("showtype"));
				}
				break;
		}
	}

	/**
	 * Deletes the range of the node focused in the tree view, not the cached current node. It
	 * takes the range's member references, the relations and relation member references of the
	 * given schemes, and their approval-type references with it, then rebuilds the tree.
	 */
	private void doDeleteRange(Set<Long> relSchemeIds) {
		TreeView treeView = this.getControl(TREE_VIEW_AP);
		String nodeId = treeView.getTreeState().getFocusNodeId();
		//删除节点和缓存中的左侧树信息
		String lefttreecache = getPageCache().get(LEFT_TREE_CACHE);
		TreeNode root = SerializationUtils.fromJsonString(lefttreecache, TreeNode.class);
		TreeNode treeNode = root.getTreeNode(nodeId);
		// The node's data must be a map carrying rangeId; the node with that id followed by _1 is
		// removed from the cached root before the stored data is deleted.
		Map<String, String> data = (Map<String, String>) treeNode.getData();
		String rangeId = data.get("rangeId");
		root.deleteChildNode(rangeId + "_1");
		treeView.updateNode(root);
		//删除归口管理范围，方案，关系，审批类型里的归口关系
		Long centralRangeId = IDUtils.toLong(rangeId);
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_centralrelrange"), new Object[]{centralRangeId});
		DispatchServiceHelper.invokeBizService("epm", "eb","MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.CentralRelRange.getType(), Sets.newHashSet(centralRangeId)});
		// 删除归口关系
		centralRelationService.delCentralRelation(relSchemeIds);
		centralRelationService.delCentralRelationRelationMemberQuote(new ArrayList<>(relSchemeIds));
		// 如果有审批类型引用了该归口方案，则删除
		ApproveTypeUtils.getInstance().deleteCentralRelation(relSchemeIds);
		
		writeLog("delete", new MultiLangEnumBridge("删除", "CentralRangePlugin_16", "epm-eb-formplugin"),
				new MultiLangEnumBridge("归口管理范围已删除。", "CentralRangePlugin_17", "epm-eb-formplugin"));
		//刷新左侧树
		refreshLeftTree();
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();
		if (getDataChange()) {
			putCache(NODE_ID_FOR_CONFIRM, nodeId);
			this.getView().showConfirm(
					ResManager.loadKDString("归口关系信息未保存，是否保存？", "CentralRelationSettingPlugin_9", "epm-eb-formplugin"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(TREE_NODE_CLICK_CONFIRM, this));
			return;
		}
		doTreeNodeClick(nodeId);
	}

	/**
	 * Focuses a node looked up in the cached tree JSON; without a cached tree nothing is focused.
	 */
	private void focusTreeNode(String nodeId) {
		String leftTreeCache = getPageCache().get(LEFT_TREE_CACHE);
		if (StringUtils.isNotEmpty(leftTreeCache)) {
			TreeNode root = SerializationUtils.fromJsonString(leftTreeCache, TreeNode.class);
			TreeNode node = root.getTreeNode(nodeId);
			TreeView control = this.getControl(TREE_VIEW_AP);
			control.focusNode(node);
		}
	}

	private String getCurrentTreeNodeId() {
		return getPageCache().get(CURRENT_NODE_ID);
	}

	/**
	 * Returns the range id from the first part of the node id, e.g. 101_202 gives 101. It returns
	 * 0 when no node is current or when the id does not have exactly two parts.
	 */
	protected Long getCurrentCentralRangeId() {
		String treeNodeId = getCurrentTreeNodeId();
		if (StringUtils.isEmpty(treeNodeId) || treeNodeId.split("_").length != 2) {
			return 0L;
		}
		return IDUtils.toLong(treeNodeId.split("_")[0]);
	}

	/**
	 * Makes the node current, clears tab and grid, sets up the dimension columns for the node's
	 * range, and rebuilds the tabs, adding a default page when the node has no scheme. The node id
	 * must be cached first because setCentralDimColVisible reads the range id from it. Grid rows
	 * are not loaded here.
	 */
	private void doTreeNodeClick(String nodeId) {
		getPageCache().put(CURRENT_NODE_ID, nodeId);
		removeCache(CURRENT_TAB_ID);
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		setCentralDimColVisible();
		refreshTab(nodeId, null, true);
 	}

	/**
	 * Loads the schemes of the node's range and entity ordered by createdate and rebuilds the tabs
	 * from them. Ids that do not have two parts leave the tabs unchanged.
	 */
	private void refreshTab(String nodeId, String selectTabKey, boolean needPresetTab) {
		String[] split = nodeId.split("_");
		if(split.length != 2) {
			return;
		}
		
		QFilter qFilter = new QFilter("centralrange", "=", IDUtils.toLong(split[0]))
				.and("entity", "=", IDUtils.toLong(split[1]));
    	DynamicObject[] centralRelSchemes = BusinessDataServiceHelper.load("eb_centralrelscheme",
			"id,number,name", qFilter.toArray(), "createdate");
		buildTab(centralRelSchemes, selectTabKey, needPresetTab);
	}

	/**
	 * Replaces the tab control's metadata with one page per scheme, keyed by scheme id and
	 * captioned with its name. With no schemes and needPresetTab, a single default page keyed by a
	 * newly generated global id is added; it exists only on the page until saveDefaultRelScheme
	 * stores it under that id.
	 */
	protected void buildTab(DynamicObject[] centralRelSchemes, String selectTabKey, boolean needPresetTab) {
		Tab tabEdit = this.getControl(TAB_AP);
		TabAp tabap = new TabAp();
		tabap.setKey(tabEdit.getKey());
		tabap.setGrow(0);

		if (centralRelSchemes.length == 0 && needPresetTab) {
			TabPageAp page = new TabPageAp();
			page.setKey(String.valueOf(GlobalIdUtil.genGlobalLongId()));
			page.setName(new LocaleString(ResManager.loadKDString("默认归口关系方案",
				"CentralRelationSettingPlugin_7", "epm-eb-formplugin")));
			tabap.getItems().add(page);
		} else {
			for (DynamicObject centralRelScheme : centralRelSchemes) {
				TabPageAp page = new TabPageAp();
				page.setKey(centralRelScheme.getString("id"));
				page.setName(new LocaleString(centralRelScheme.getString("name")));
				tabap.getItems().add(page);
			}
		}
		
		Map<String, Object> features = tabap.createControl();
		Map<String, Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "ReportQueryProcess_52", "epm-eb-formplugin"));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata(tabap.getKey(), features);

		// Without an explicit key the first page is selected. The selected key is cached as
		// CURRENT_TAB_ID, and SELECTING_SIGN marks the selection as made by code for tabSelected.
		if (StringUtils.isEmpty(selectTabKey)) {
			if (CollectionUtils.isNotEmpty(tabap.getItems())) {
				selectTabKey = ((ControlAp)tabap.getItems().get(0)).getKey();
			}
		}
		putCache(SELECTING_SIGN, "1");
		tabEdit.selectTab(selectTabKey);
		tabEdit.activeTab(selectTabKey);
		getPageCache().put(CURRENT_TAB_ID, selectTabKey);
	}

	/**
	 * Replaces the tab metadata with an empty tab control, removing every page.
	 */
	protected void clearTab() {
		Tab tabEdit = this.getControl(TAB_AP);
		TabAp tabap = new TabAp();
		tabap.setKey(tabEdit.getKey());
		tabap.setGrow(0);
		Map<String, Object> features = tabap.createControl();
		this.getView().updateControlMetadata(tabap.getKey(), features);
	}
	
	/**
	 * Opens the range form modally, empty for add or with the current node's range for edit. The
	 * range id is the part of the node id before the first underscore, and the result comes back
	 * through addRangeBack.
	 */
	private void openRangeForm(String key) {
		Long modelId = getModelId();
		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
					"CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
			return;
		}
		if (getDataChange()) {
			this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。",
				"CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
			return;
		}
		BaseShowParameter formShowParameter = new BaseShowParameter();
		if (EDIT_RANGE.equals(key)) {
			String nodeId = getCurrentTreeNodeId();
			if (StringUtils.isEmpty(nodeId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择左侧树节点。",
					"CentralRelationSettingPlugin_6", "epm-eb-formplugin"));
				return;
			}
			Long pkId = IDUtils.toLong(nodeId.substring(0, nodeId.indexOf("_")));
			formShowParameter.setPkId(pkId);
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_RANGE_CALLBACK));
		formShowParameter.setCustomParam("model", modelId);
		formShowParameter.setFormId("eb_centralrelrange");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		IDataEntityType parent = e.getProperty().getParent();
		if ("showtype".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            showTypeChange(newValue);
        } else if (parent != null && ENTRY_ENTITY.equals(parent.getName())) {
			centralRelationDataChange(name);
		} else if ("model".equals(name)) {
			modelChange();
		}
	}

	/**
	 * A cleared field, or the same model again, is set back to the model from getModelId, so the
	 * field can't be emptied. Otherwise the new model is cached and remembered as the user's
	 * choice, and the tree and its labels are rebuilt.
	 */
	private void modelChange() {
		DynamicObject object =  (DynamicObject) this.getModel().getValue("model");
		if (object == null || IDUtils.equals(getModelId(), object.getLong("id"))) {
			this.getModel().setValue("model", this.getModelId());
			return;
		}
		getPageCache().put("model", object.getString("id"));
		UserSelectUtil.saveUserSelectWhenModelChange(getView(), object.getLong("id"));
		refreshLeftTree();
		showTypeChange(this.getModel().getValue("showtype"));
	}
	/**
	 * Relabels every node of the cached tree for the chosen show type, pushes the updated root to
	 * the tree view and writes the JSON back, so later searches use the new labels. A null show
	 * type, or a tree without ranges, changes nothing.
	 */
	private void showTypeChange(Object currentShowType) {
		if (currentShowType == null) {
			return;
		}
		String lefttreecache = getPageCache().get(LEFT_TREE_CACHE);
		TreeNode root = new TreeNode();
		if (StringUtils.isNotEmpty(lefttreecache)) {
			root = SerializationUtils.fromJsonString(lefttreecache, TreeNode.class);
		}

		if (root != null && CollectionUtils.isNotEmpty(root.getChildren())) {
			doShowTypeChange(String.valueOf(currentShowType), root);
			TreeView treeView = this.getControl(TREE_VIEW_AP);
			treeView.updateNode(root);
			getPageCache().put(LEFT_TREE_CACHE, SerializationUtils.toJsonString(root));
			for (TreeNode child : root.getChildren()) {
				treeView.expand(child.getId());
			}
		}
	}

	/**
	 * Handles edits of the grid's member, entity, status and date fields by stamping the row's
	 * modifier and modify date and setting the dirty flag. Clearing a name column also clears its
	 * number and view columns, e.g. dim_userdefinename1 empties dim_userdefinenumber1 and
	 * dim_userdefine1view, and dim_orgname empties dim_orgnumber and dim_orgview.
	 */
	private void centralRelationDataChange(String name) {
        if (preDimNameCols.contains(name) || DIM_ENTITY.equals(name)
				|| STATUS.equals(name) || ENABLE_DATE.equals(name) || DISABLE_DATE.equals(name)) {
            this.getModel().beginInit();
            if (preDimNameCols.contains(name)) {
                Object value =  this.getModel().getValue(name);
                if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
                    this.getModel().setValue(name, null);
                    String numberKey = name.replace("name", "number");
                    this.getModel().setValue(numberKey, null);
                    String viewKey = name.replace("name", "") + "view";
                    this.getModel().setValue(viewKey, null);
                }
            }
            this.getModel().setValue(MODIFIER, UserUtils.getUserId());
            this.getModel().setValue(MODIFY_DATE, TimeServiceHelper.now());
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
            this.setDataChange(true);
        }
    }

    /**
     * Chooses the label style for the tree. With all, a node numbered R01 and named Sales shows as
     * R01 Sales; any other show type value leaves labels unchanged.
     */
    private void doShowTypeChange(String showType, TreeNode root) {
        switch (showType) {
            case "all":
                showAllTreeNode(root);
                break;
            case "name":
                showNameTreeNode(root);
                break;
            case "number":
                showNumberTreeNode(root);
                break;
        }
    }

    /**
     * Recursively sets each node's text to the number in its data map. The root with id 0 and
     * nodes with an empty id keep their text, and every other node must carry a map as data.
     */
    private void showNumberTreeNode(TreeNode treeNode) {
        String id = treeNode.getId();
        if (StringUtils.isNotEmpty(id) && !"0".equals(id)) {
            Object data = treeNode.getData();
            String number = (String) ((Map<?, ?>) data).get("number");
            treeNode.setText(number);
        }
        if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            for (TreeNode childChild : treeNode.getChildren()) {
                showNumberTreeNode(childChild);
            }
        }
    }

    /**
     * Same walk as showNumberTreeNode, but the text becomes the name from the node's data map.
     */
    private void showNameTreeNode(TreeNode treeNode) {
        String id = treeNode.getId();
        if (StringUtils.isNotEmpty(id) && !"0".equals(id)) {
            Object data = treeNode.getData();
            String name = (String) ((Map<?, ?>) data).get("name");
            treeNode.setText(name);
        }
        if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            for (TreeNode childChild : treeNode.getChildren()) {
                showNameTreeNode(childChild);
            }
        }
    }

    /**
     * Same walk, but the text becomes the number, a space and the name.
     */
    private void showAllTreeNode(TreeNode treeNode) {
        String id = treeNode.getId();
        if (StringUtils.isNotEmpty(id) && !"0".equals(id)) {
            Object data = treeNode.getData();
            String name = (String) ((Map<?, ?>) data).get("name");
            String number = (String) ((Map<?, ?>) data).get("number");
            treeNode.setText(number + " " + name);
        }
        if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            for (TreeNode childChild : treeNode.getChildren()) {
                showAllTreeNode(childChild);
            }
        }
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		if (ADD_RANGE_CALLBACK.equals(actionId)) {
			addRangeBack();
		} else if (BATCH_SETTING_CALLBACK.equals(actionId)) {
			batchSettingRelationCallBack(returnData);
		} else if  (ADD_RELSCHEME_BACK.equals(actionId)) {
			addRelSchemeBack (returnData);
		} else if (CENTRAL_IMPORT_CALL_BACK.equals(actionId)) {
			centralRelationImportCallBack(returnData);
		} else if (preDimNameCols.contains(actionId)) {
            fillDimMemberCallBack(evt);
        }

	}

	// 导入归口关系回调
	private void centralRelationImportCallBack(Object returnData) {
		// Imported records are appended below the rows already in the grid rather than replacing
		// them. The page is marked dirty, so they are stored only when the user saves.
		if (returnData instanceof List) {
			List<CentralRelationRecord> records = (List<CentralRelationRecord>) returnData;
			IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
			int beforeRemoveSize = records.size();
			if (records.size() > 0) {
				// 填充实体明细
				fillCentralRelationData(modelCacheHelper, records);
				setDataChange(true);
			}
			if (records.size() < beforeRemoveSize) {
				this.getView().showTipNotification(ResManager.loadKDString("导入成功。自动跳过维度成员组合重复的数据。", "CentralRelationSettingPlugin_10", "epm-eb-formplugin"));
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "CentralRelationSettingPlugin_11", "epm-eb-formplugin"));
			}


		}
	}
	
	/**
	 * The scheme dialog returns the saved scheme id, which becomes the selected tab among the
	 * stored schemes.
	 */
	private void addRelSchemeBack(Object returnData) {
		// 保存成功后自动生成对应的页签
		refreshTab(getCurrentTreeNodeId(), String.valueOf(returnData), false);
	}
	
	/**
	 * After the range dialog saves, rebuilds the tree and reopens the previously current node if
	 * it is found within 20 levels; otherwise it opens the first child of the first range. It then
	 * reloads the grid for the selected tab and reapplies the show-type labels.
	 */
	private void addRangeBack() {
		TreeNode root = buildLeftTree();
		//聚焦之前点击的树节点，否则默认选中第一个树节点
		TreeView treeView = this.getControl(TREE_VIEW_AP);
		treeView.deleteAllNodes();
		treeView.addNode(root);
		String currentClickNodeId = this.getPageCache().get(CURRENT_NODE_ID);
		if (StringUtils.isNotEmpty(currentClickNodeId)) {
			TreeNode focusNode = root.getTreeNode(currentClickNodeId, 20);
			if (focusNode != null) {
				treeView.focusNode(focusNode);
				treeNodeClick(new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId()));
			} else {
				List<TreeNode> treeNodeChildren = root.getChildren();
				if (CollectionUtils.isNotEmpty(treeNodeChildren)) {
					TreeNode node = treeNodeChildren.get(0);
					List<TreeNode> children = node.getChildren();
					if (CollectionUtils.isNotEmpty(children)) {
						TreeNode childNode = children.get(0);
						treeView.focusNode(childNode);
						treeNodeClick(new TreeNodeEvent(this, childNode.getParentid(), childNode.getId()));
					}
				}
			}
			
		} else {
			List<TreeNode> treeNodeChildren = root.getChildren();
			if (CollectionUtils.isNotEmpty(treeNodeChildren)) {
				TreeNode node = treeNodeChildren.get(0);
				List<TreeNode> children = node.getChildren();
				if (CollectionUtils.isNotEmpty(children)) {
					TreeNode childNode = children.get(0);
					treeView.focusNode(childNode);
					treeNodeClick(new TreeNodeEvent(this, childNode.getParentid(), childNode.getId()));
				}
			}
			
		}

		// The tree is cached here even when it has no ranges, unlike in buildLeftTree.
		this.getPageCache().put(LEFT_TREE_CACHE, SerializationUtils.toJsonString(root));
		for (TreeNode node : root.getChildren()) {
			treeView.expand(node.getId());
		}		
		
		refreshCentralRelation();
		showTypeChange(this.getModel().getValue("showtype"));
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		Toolbar toolbar = (Toolbar) evt.getSource();
		if (getDataChange()) {
			if (BTN_CLOSE.equals(itemKey)) {
				this.getView().showConfirm(
						ResManager.loadKDString("归口关系发生变化未保存，是否退出？", "CentralRelationSettingPlugin_29", "epm-eb-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE_PAGE_CONFIRM, this));
				evt.setCancel(true);
				return;
			} else if (BTN_REFRESH.equals(itemKey)) {
				this.getView().showConfirm(
						ResManager.loadKDString("归口关系发生变化未保存，是否刷新？", "CentralRelationSettingPlugin_30", "epm-eb-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener(REFRESH_PAGE_CONFIRM, this));
				evt.setCancel(true);
				return;
			}
		}
		if (IDUtils.isEmptyLong(getModelId()) && !BTN_CLOSE.equals(itemKey)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
				"CentralRelationSettingPlugin_1", "epm-eb-formplugin"));
			evt.setCancel(true);
			return;
		}
		if (IDUtils.isEmptyLong(getCurrentSchemeTabId())
				&& (TOOL_BAR.equals(toolbar.getKey()) || BTN_SAVE.equals(itemKey))) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个归口关系方案。",
				"CentralRelationSettingPlugin_2", "epm-eb-formplugin"));
			evt.setCancel(true);
			return;
		}
		
		if (BTN_SAVE.equals(itemKey)) {
			evt.setCancel(checkBeforeSaveCentralRel());
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case ADD_RELATION:
				addCentralRelation();
				break;
			case DEL_RELATION:
				delCentralRelation();
				break;
			case ENABLE_RELATION:
			case DISABLE_RELATION:
				enableCentralRelation(ENABLE_RELATION.equals(itemKey));
				break;
			case IMPORT_RELATION:
				importCentralRelation();
				break;
			case EXPORT_SEL_RELATION:
			case EXPORT_ALL_RELATION:
				exportCentralRelation(EXPORT_ALL_RELATION.equals(itemKey));
				break;
			case BATCH_SET_RELATION:
				batchSettingRelation();
				break;
			case BTN_REFRESH:
				refreshLeftTree();
				showTypeChange(this.getModel().getValue("showtype"));
				break;
			case BTN_QUERY_CENTRAL_ORG:
				queryCentralEntity();
				break;
			case BTN_SAVE:
				saveCentralRelation();
				break;
			case BTN_CLOSE:
				this.getView().close();
				break;
		}
	}

	/**
	 * Opens the entity query for the current node, but only for a two-part node id that does not
	 * end in _1 and whose range and entity already have stored relations.
	 */
	private void queryCentralEntity() {
		// 判断当前页签是否存在归口关系
		String cacheTreeNodeId = getCurrentTreeNodeId();
		if (StringUtils.isEmpty(cacheTreeNodeId)
				|| cacheTreeNodeId.endsWith("_1")
				|| cacheTreeNodeId.split("_").length != 2) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择存在归口关系的归口范围查询。","CentralRelationSettingPlugin_12",  "epm-eb-formplugin"));
			return;
		}

		String[] split = cacheTreeNodeId.split("_");
		Long centralRangeId = IDUtils.toLong(split[0]);
		Long centralManageEntityId = IDUtils.toLong(split[1]);
		QFilter qFilter = new QFilter("scheme.centralrange", "=", centralRangeId)
				.and(new QFilter("scheme.entity", "=", centralManageEntityId));
		if (!QueryServiceHelper.exists("eb_centralrelation", qFilter.toArray())) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择存在归口关系的归口范围查询。","CentralRelationSettingPlugin_12",  "epm-eb-formplugin"));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_centralentityquery");
		showParameter.setCustomParam("centralRangeId", centralRangeId);
		showParameter.setCustomParam("centralManageEntityId", centralManageEntityId);
		showParameter.setCustomParam("model", getModelId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Reloads the grid from the stored relations of the current tab's scheme and clears the dirty
	 * flag. When the scheme is not stored yet, as with a default page, it returns before touching
	 * the grid.
	 */
	protected void refreshCentralRelation() {
		this.setDataChange(false);
		Long schemeId = getCurrentSchemeTabId();
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		boolean exists = centralRelationService.existRelScheme(schemeId);
		if (!exists) {
			return;
		}
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		List<CentralRelationRecord> record = centralRelationService.getCentralRelationRecord(schemeId, false);
		// 填充实体明细
		fillCentralRelationData(modelCacheHelper, record);
	}

	/**
	 * Appends one grid row per record. Each dimension's conditions become a number string of
	 * type!id!range; entries and a readable name string. Dimensions without a column in the cached
	 * map, and members missing from the model cache, are skipped.
	 */
	protected void fillCentralRelationData(IModelCacheHelper modelCacheHelper, List<CentralRelationRecord> records) {
		if (CollectionUtils.isEmpty(records)) {
			return;
		}
		Map<String, String> dimToControlKeyMap = getDimToControlKeyMap();
		this.getModel().beginInit();
		// Rows are created in one batch; index holds their positions, matched to records through
		// the counter i.
		int[] index = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, records.size());
		int i = 0;
		for (CentralRelationRecord relation : records) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index[i]);
			rowEntity.set("dim_entity_id", relation.getEntityId());
			Map<String, List<MemberCondition>> dimMemberInfo = relation.getCentralDimMemberInfo();
			if (dimMemberInfo != null && dimMemberInfo.size() > 0) {
				for (Map.Entry<String, List<MemberCondition>> entry : dimMemberInfo.entrySet()) {
					String dimNumber = entry.getKey();
					List<MemberCondition> conditions = entry.getValue();
					// dimColKey is null when the dimension is not mapped for the current range;
					// such dimensions are then skipped.
					String dimColKey = dimToControlKeyMap.get(dimNumber);
					if (dimColKey == null || CollectionUtils.isEmpty(conditions)) {
						continue;
					}
					// All conditions of one dimension share the view of the first condition.
					Long viewId = IDUtils.toLong(conditions.get(0).getViewId());
					String dimNameColKey;
					String dimNumberColKey;
					// Entity and Account columns take plain suffixes, so dim_org gives dim_orgname
					// and dim_orgnumber, while dim_userdefine1 gives dim_userdefinename1 and
					// dim_userdefinenumber1.
					if ("Entity".equals(dimNumber) || "Account".equals(dimNumber)) {
						dimNameColKey = dimColKey + "name";
						dimNumberColKey = dimColKey + "number";
					} else {
						dimNameColKey = dimColKey.replace("userdefine", "userdefinename");
						dimNumberColKey = dimColKey.replace("userdefine", "userdefinenumber");
					}
					StringBuilder showNumber = new StringBuilder(); // 类型!ID!范围;
					StringBuilder showName = new StringBuilder();
					for (MemberCondition condition : conditions) {
						// Property conditions are written with type 2 and the ONLY range, and
						// shown by their name alone.
						if (condition.isProp()) {
							showNumber.append("2").append("!").append(condition.getId()).append("!").append(RangeEnum.ONLY.getIndStr()).append(";");
							showName.append(condition.getName()).append(";");
							continue;
						}
						Member member = modelCacheHelper.getMember(dimNumber, viewId, condition.getNumber());
						if (dimColKey != null && member != null) {
							// 根据成员是否叶子确定范围
							RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
							showNumber.append("1").append("!").append(condition.getId()).append("!").append(rangeEnum.getIndStr()).append(";");
							showName.append(member.getName()).append("_").append(rangeEnum.getName()).append(";");
						}
					}
					rowEntity.set(dimNumberColKey, showNumber.toString());
					rowEntity.set(dimNameColKey, showName.toString());
					rowEntity.set(dimColKey + "view_id", viewId);
					// The view is written on the row entity and also through setValue on the view
					// field.
					this.getModel().setValue(dimColKey + "view", viewId, index[i]);
				}
			}
			// The status column holds 1 for enabled and 0 for disabled.
			rowEntity.set(STATUS, relation.isStatus() ? "1" : "0");
			rowEntity.set(ENABLE_DATE, relation.getEnableDate());
			rowEntity.set(DISABLE_DATE, relation.getDisableDate());
			rowEntity.set("modifier_id", relation.getModifier());
			rowEntity.set(MODIFY_DATE, relation.getModifyDate());
			i++;
		}
		this.getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
	}

	/**
	 * Gives each dimension of the current range a grid column slot, captions the custom slots
	 * after the dimension, shows only those columns, and caches a two-way map between dimension
	 * numbers and column keys. With range dimensions Entity, Account and one more, the third gets
	 * dim_userdefine1, dim_userdefinename1 and dim_userdefine1view, and the map holds both that
	 * dimension to dim_userdefine1 and the reverse.
	 */
	protected void setCentralDimColVisible() {
		Map<String, String> dimToControlKeyMap = new HashMap<>(16);
		// 实体字段映射
		dimToControlKeyMap.put("dim_entity", SysDimensionEnum.Entity.getNumber());
		Set<String> centralRangeDim = centralRelationService.getCentralRangeDim(getCurrentCentralRangeId());
		// Next free custom slot, starting at 1. It advances only for dimensions other than Entity
		// and Account, in the iteration order of the set the service returns.
		int i = 1;
		Set<String> visibleCols = new HashSet<>(16);
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		for (String dimNumber : centralRangeDim) {
			String dimColKey;
			String dimColNameKey;
			// 实体维度使用默认的组织字段，其余维度依次使用自定义维度字段
			if ("Entity".equals(dimNumber)) {
				dimColKey = "dim_org";
				dimColNameKey = dimColKey + "name";
                String dimViewKey = "dim_orgview";
				visibleCols.add(dimViewKey);
			} else if ("Account".equals(dimNumber)) {
				dimColKey = "dim_" + dimNumber.toLowerCase();
				dimColNameKey = dimColKey + "name";
			} else {
				dimColKey = "dim_" + USER_DEFINE + i;
				dimColNameKey = "dim_" + USER_DEFINE + "name" + i ;
                String dimViewKey = "dim_userdefine"+i+"view";
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                TextEdit dimNameCol = this.getControl(dimColNameKey);
                if (dimNameCol != null && dimension != null) {
                    dimNameCol.setCaption(new LocaleString(ResManager.loadResFormat("%1名称", "CentralRelationSettingPlugin_13", "epm-eb-formplugin", dimension.getName())));
                }
                BasedataEdit dimViewCol = this.getControl(dimViewKey);
                if (dimViewCol != null && dimension != null) {
                    dimViewCol.setCaption(new LocaleString(ResManager.loadResFormat("%1视图", "CentralRelationSettingPlugin_35", "epm-eb-formplugin", dimension.getName())));
                }
				visibleCols.add(dimViewKey);
				i++;
			}
			dimToControlKeyMap.put(dimNumber, dimColKey);
			dimToControlKeyMap.put(dimColKey, dimNumber);
			visibleCols.add(dimColKey);
			visibleCols.add(dimColNameKey);
		}
		this.getView().setVisible(false, preDimViews.toArray(new String[0]));
        this.getView().setVisible(false, preDimNameCols.toArray(new String[0]));
		this.getView().setVisible(true, visibleCols.toArray(new String[0]));

		// Cached because filling, packing, batch setting and member selection run in later
		// requests and read it back through getDimToControlKeyMap.
		getPageCache().put(DIM_TO_CONTROL_KEY, SerializationUtils.serializeToBase64(dimToControlKeyMap));
	}

	/**
	 * Returns an empty map until a node has been opened.
	 */
	private Map<String, String> getDimToControlKeyMap() {
		String cache = getPageCache().get(DIM_TO_CONTROL_KEY);
		if (cache != null) {
			return SerializationUtils.deSerializeFromBase64(cache);
		}
		return new HashMap<>(0);
	}

	/**
	 * Returns true when saving must stop. That happens when packing with checks returns null,
	 * after it has shown a tip for a missing entity or enable date, or for an enable date later
	 * than the disable date.
	 */
	private boolean checkBeforeSaveCentralRel() {
		Long schemeId = getCurrentSchemeTabId();
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		List<CentralRelationRecord> records = packCentralRelation(schemeId, modelCacheHelper, true, null);
		if (records == null) {
			return true;
		}
		return checkMemberRangeIntersect(records);
	}

	/**
	 * 校验明细中成员是否存在包含关系，当前不拦截
	 */
	private boolean checkMemberRangeIntersect(List<CentralRelationRecord> records) {
		return false;
	}

	/**
	 * Saves the grid as the complete set of relations of the current scheme. It needs modify
	 * permission and stores the default scheme first when the tab is unsaved. Then, in one
	 * transaction, it deletes the scheme's relations and member references and writes the packed
	 * rows and their references again. Validation is not repeated here, so callers run
	 * checkBeforeSaveCentralRel first.
	 */
	private void saveCentralRelation() {
		if (!checkHasModifyPerm()) {
			// Throwing here stops before the default scheme or any relation is written.
			throw new KDBizException(ResManager.loadKDString("暂无“归口关系设置”的“修改”操作权限。",
				"CentralRelationSettingPlugin_34", "epm-eb-formplugin"));
		}
		Long modelId = getModelId();
		Long schemeId = getCurrentSchemeTabId();
		Long centralRangeId = getCurrentCentralRangeId();
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		// 如果是默认方案，需要先保存方案
		saveDefaultRelScheme(schemeId);
		Long bizModelId = centralRelationService.getCentralRangeBizModelId(centralRangeId);
		List<CentralRelationRecord> records = packCentralRelation(schemeId, modelCacheHelper, false, null);

		PlatUtil.executeWithTX(tx -> {
			centralRelationService.delCentralRelation(Sets.newHashSet(schemeId));
			centralRelationService.saveCentralRelationRecord(records);
			// 先删除成员引用，再重新写入
			centralRelationService.delCentralRelationRelationMemberQuote(Collections.singletonList(schemeId));
			centralRelationService.addCentralRelationRecordQuote(modelId, bizModelId, records);
		});

		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CentralRelationSettingPlugin_15", "epm-eb-formplugin"));
		writeLog("save", new MultiLangEnumBridge("保存", "CentralRangePlugin_14", "epm-eb-formplugin"),
				new MultiLangEnumBridge("归口关系已保存。", "CentralRangePlugin_20", "epm-eb-formplugin"));

		refreshCentralRelation();
		this.setDataChange(false);
	}

	/**
	 * 根据分录组装归口关系
	 * @param needCheck 是否校验必录项和启用、禁用日期，校验不通过返回null
	 * @param selectRows 只组装这些行，为null时组装全部
	 */
	private List<CentralRelationRecord> packCentralRelation(Long schemeId, IModelCacheHelper modelCacheHelper, boolean needCheck, Set<Integer> selectRows) {
		List<CentralRelationRecord> records = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			Long rangeId = getCurrentCentralRangeId();
			boolean centralRangeStatus = CentralRelationService.getInstance().getCentralRangeStatus(rangeId);
			Map<String, Long> centralRangeDimView = CentralRelationService.getInstance().getCentralRangeDimView(rangeId);
			Map<String, String> dimToControlKeyMap = getDimToControlKeyMap();
			for (DynamicObject object : entryEntity) {
				int seq =  object.getInt("seq");
				if (selectRows != null && !selectRows.contains(seq - 1)) {
					continue;
				}
				
				CentralRelationRecord record = new CentralRelationRecord();
				Date enableDate = object.getDate(ENABLE_DATE);
				Date disableDate = object.getDate(DISABLE_DATE);
				// Dates widen to whole days in local time, enable at 00:00:00 and disable at
				// 23:59:59. A relation enabled and disabled on the same day therefore passes the
				// order check and covers that full day.
				if (enableDate != null) {
					enableDate.setHours(0);
					enableDate.setMinutes(0);
					enableDate.setSeconds(0);
				}
				if (disableDate != null) {
					disableDate.setHours(23);
					disableDate.setMinutes(59);
					disableDate.setSeconds(59);
				}
				if (needCheck) {
					// 实体字段为空或启用日期为空，直接返回
					if (object.get("dim_entity") == null || enableDate == null) {
						this.getView().showTipNotification(ResManager.loadKDString("归口关系存在必录项未填。","CentralRelationSettingPlugin_16",  "epm-eb-formplugin"));
						return null;
					}
					if (disableDate != null && enableDate.compareTo(disableDate) > 0) {
						this.getView().showTipNotification(ResManager.loadKDString("禁用时间应晚于启用时间，或不填。","CentralRelationSettingPlugin_17",  "epm-eb-formplugin"));
						return null;
					}
				}

				record.setSchemeId(schemeId);
				record.setEntityId(object.getLong("dim_entity_id"));
				MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
				// Only dimensions in the range's view map are read, and a row with an empty number
				// string for a dimension simply omits it.
				for (Map.Entry<String, Long> entry : centralRangeDimView.entrySet()) {
					// 拼装DimMemberInfo信息
					String dimNumber = entry.getKey();
					String colKey = dimToControlKeyMap.get(dimNumber);
					// The view comes from the row's view column, e.g. dim_userdefine1view.id for
					// dim_userdefine1.
					Long viewId = object.getLong(colKey + "view.id");
					String dimMemStr;
					if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)
							|| SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
						dimMemStr = object.getString(colKey + "number");
					} else {
						colKey = colKey.replace("userdefine", "userdefinenumber");
						dimMemStr = object.getString(colKey);
					}
					if (StringUtils.isEmpty(dimMemStr)) {
						continue;
					}
					// 如果运行到这里，则说明页面中填写了该维度的成员信息,先拆分
					String[] dimMemArr = dimMemStr.split(";");
					List<MemberCondition> memberConditions = new ArrayList<>(16);
					for (String dimMem : dimMemArr) {
						String[] numberArr = dimMem.split("!");
						String memberType = numberArr[0];
						Long id = IDUtils.toLong(numberArr[1]);
						MemberCondition condition;
						// Properties are looked up in the model's property cache and always get
						// the ALL range, whatever range the string carried.
						if (RangeF7PropertyCataEnum.Property.getIndex().equals(memberType)) {
							// 属性按全部范围处理
							CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, id);
							condition = new MemberCondition(viewId, id, propertyValue.getNumber(), propertyValue.getName(), RangeEnum.ALL.getIndStr());
							condition.setProp(true);
						} else {
							String memberRange = numberArr[2];
							// Members are looked up by id in the row's view, and the range written
							// in the string is kept.
							Member member = modelCacheHelper.getMember(dimNumber, viewId, id);
							condition = new MemberCondition(viewId, member.getId(), member.getNumber(), member.getName(), memberRange);
							condition.setProp(false);
						}
						memberConditions.add(condition);
					}
					record.addCentralDimMemberInfo(dimNumber, memberConditions);
				}
				// A disabled range makes every record disabled, whatever the row's status.
				record.setStatus(centralRangeStatus && object.getBoolean(STATUS));
				record.setEnableDate(enableDate);
				record.setDisableDate(disableDate);
				record.setModifier(object.getLong("modifier_id"));
				record.setModifyDate(object.getDate(MODIFY_DATE));
				record.setSeq(seq);
				records.add(record);
			}
		}
		return records;
	}
	
	/**
	 * Appends one row pre-filled with the entity of the last selected row, or else of the last
	 * row, as long as the user can read that entity in the range's Entity view. Status follows the
	 * range status, and the enable date is the current time.
	 */
	private void addCentralRelation() {
		int[] rows = getSelCentralRelationRows();
		int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
		Object entity = null;
        if (rows != null && rows.length != 0) {
            entity =  this.getModel().getValue("dim_entity", rows[rows.length - 1]);
        } else {
			if (rowCount > 0) {
                entity =  this.getModel().getValue("dim_entity", rowCount - 1);
			}
		}
		Long centralRangeId = getCurrentCentralRangeId();
		Long bizModelId = centralRelationService.getCentralRangeBizModelId(centralRangeId);
		Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRangeId);
		// A null permission set applies no filter, so the copied entity is kept.
		Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds("Entity", 
				this.getModelId(), bizModelId, centralRangeDimView.get("Entity"), true);
		if (entity instanceof DynamicObject && readPermMembIds != null && !readPermMembIds.contains(((DynamicObject)entity).getLong("id"))) {
			entity = null;
		}
		
		boolean centralRangeStatus = centralRelationService.getCentralRangeStatus(centralRangeId);
		this.getModel().beginInit();
		int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
		rowEntity.set("dim_entity", entity);
        rowEntity.set(STATUS, centralRangeStatus ? "1" : "0");
        rowEntity.set(ENABLE_DATE, TimeServiceHelper.now());
        rowEntity.set("modifier_id", UserUtils.getUserId());
        rowEntity.set(MODIFY_DATE, TimeServiceHelper.now());
		this.getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
		this.setDataChange(true);
	}
	
	/**
	 * Removes the selected rows from the grid only; stored relations change at the next save.
	 */
	private void delCentralRelation() {
		int[] rows = getSelCentralRelationRows();
        if (rows != null && rows.length != 0) {
			this.getModel().deleteEntryRows(ENTRY_ENTITY, rows);
			this.getView().updateView(ENTRY_ENTITY);
			this.setDataChange(true);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
				"CentralRelationSettingPlugin_18", "epm-eb-formplugin"));
		}
	}
	
	/**
	 * Opens the shared import form with its configured plugins replaced by the relation import
	 * plugin, passing model, scheme and range. The parsed records return through
	 * centralRelationImportCallBack.
	 */
	private void importCentralRelation() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epm_import");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("centralSchemeId", getCurrentSchemeTabId());
		showParameter.setCustomParam("centralRangeId", getCurrentCentralRangeId());
		showParameter.setCaption(ResManager.loadKDString("归口方案导入",
				"CentralRelationSettingPlugin_19", "epm-eb-formplugin"));

		FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
		formConfig.getPlugins().clear();
		showParameter.setFormConfig(formConfig);
		showParameter.addCustPlugin("kd.epm.eb.formplugin.centralrelation.CentralRelationImportPlugin");

		CloseCallBack callBack = new CloseCallBack(this, CENTRAL_IMPORT_CALL_BACK);
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * Builds the set of rows to export: either all rows as indices 0 to rowCount-1, e.g. three
	 * rows give {0,1,2}, or the selected rows. These indices line up with packCentralRelation's
	 * seq minus 1.
	 */
	private void exportCentralRelation(boolean isAll) {
		Set<Integer> selectRows;
		if (isAll) {
			int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
			if (rowCount == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。",
					"CentralRelationSettingPlugin_20", "epm-eb-formplugin"));
				return;
			}
			selectRows = new HashSet<>(rowCount);
			for (int i = 0; i < rowCount; i++) {
				selectRows.add(i);
			}
		} else {
			int[] rows = getSelCentralRelationRows();
			if (rows == null || rows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。",
						"CentralRelationSettingPlugin_28", "epm-eb-formplugin"));
				return;
			}
			selectRows = Arrays.stream(rows).boxed().collect(Collectors.toSet());
		}
		exportCentralRelation(selectRows);
		
	}

	/**
	 * Packs the chosen rows without validation, so incomplete rows are exported as they are. It
	 * builds the workbook from the range's dimensions and view id and passes it to
	 * ExcelHelper.downloadExcel; an IOException is logged and rethrown as a business error.
	 */
	private void exportCentralRelation(Set<Integer> selectRows) {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Long rangeId = getCurrentCentralRangeId();
		Set<String> centralRangeDim = CentralRelationService.getInstance().getCentralRangeDim(rangeId);
		Long centralRangeDimView = CentralRelationService.getInstance().getCentralRangeDimViewId(rangeId);
		List<CentralRelationRecord> records = packCentralRelation(getCurrentSchemeTabId(), modelCacheHelper, false, selectRows);
		XSSFWorkbook exportDataExcelBook = CentralRelRelationExportUtils.getInstance()
				.getExportDataExcelBook(0, modelCacheHelper, centralRangeDim, records, centralRangeDimView);
		try {
			ExcelHelper.downloadExcel(exportDataExcelBook,
				ResManager.loadKDString("归口关系", "CentralRelationSettingPlugin_21", "epm-eb-formplugin"), getView());
		} catch (IOException e) {
			log.error(e);
			throw new KDBizException(
					ResManager.loadResFormat("下载Excel发生异常：%1。", "CentralRelationImportPlugin_2",
							"epm-eb-formplugin", ThrowableHelper.toString(e)));
		}
	}

	/**
	 * Sets status, modifier and modify date on the selected rows without saving. Enabling is
	 * refused while the range is disabled, but disabling is always allowed, and the selection is
	 * restored after the grid refresh.
	 */
	private void enableCentralRelation(boolean enable) {
		int[] rows = getSelCentralRelationRows();
        if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "CentralRelationSettingPlugin_22", "epm-eb-formplugin"));
			return;
		}
		if (!centralRelationService.getCentralRangeStatus(getCurrentCentralRangeId()) && enable) {
			this.getView().showTipNotification(ResManager.loadKDString("当前归口关系方案的归口管理范围已禁用，不允许启用归口关系。", "CentralRelationSettingPlugin_23", "epm-eb-formplugin"));
			return;
		}
		String status = enable ? "1" : "0";
		Long userId = UserUtils.getUserId();
		Date now = TimeServiceHelper.now();
		this.getModel().beginInit();
		for (int row : rows) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
			rowEntity.set(STATUS, status);
			rowEntity.set("modifier_id", userId);
			rowEntity.set(MODIFY_DATE, now);
		}
		this.getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
		doSelCentralRelationRows(rows);
		this.getView().showSuccessNotification(enable
			? ResManager.loadKDString("启用成功。", "CentralRelationSettingPlugin_24", "epm-eb-formplugin")
			: ResManager.loadKDString("禁用成功。", "CentralRelationSettingPlugin_25", "epm-eb-formplugin"));
		this.setDataChange(true);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String f7Key = event.getProperty().getName();
		if ("model".equals(f7Key)) {
			modelBeforeF7(event);
		} else if (f7Key.startsWith(PRE_DIM_FIELD)) {
            dimBeforeF7(event);
        }

	}

    /**
     * Opens a single-select Entity member F7 limited to the current range's view and business
     * model. Without a stored range the event is left as it is.
     */
    private void dimBeforeF7(BeforeF7SelectEvent event) {
        Long modelId = getModelId();
        Long centralRangeId = getCurrentCentralRangeId();
        DynamicObject centralRelRange = BusinessDataServiceHelper.loadSingle(centralRangeId, "eb_centralrelrange");
        if (centralRelRange == null) {
            return;
        }
        Long viewId = centralRelRange.getLong("dimview.id");
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
        f7Param.setViewId(viewId);
        Long bizModelId = centralRelRange.getLong("bizmodel.id");
        f7Param.setBusModelId(bizModelId);
        NewF7Utils.openF7(event, f7Param);
    }

    /**
     * Blocks switching models while edits are unsaved. Otherwise it adds the filters from
     * ModelUtil to the control's own filters for the model list.
     */
    private void modelBeforeF7(BeforeF7SelectEvent e) {
		if (getDataChange()) {
			this.getView().showTipNotification(ResManager.loadKDString("归口关系信息未保存，请先保存。",
				"CentralRelationSettingPlugin_26", "epm-eb-formplugin"));
			e.setCancel(true);
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
		if (qFilterList == null) {
			qFilterList = new ArrayList<>();
		}
		qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
	}

	/**
	 * Opens the batch dialog for the current scheme when rows are selected; the chosen field and
	 * value return through batchSettingRelationCallBack.
	 */
	private void batchSettingRelation() {
		int[] selectRows = getSelCentralRelationRows();
		if (selectRows == null || selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CentralRelationSettingPlugin_27", "epm-eb-formplugin"));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_centralrel_batchset");
		showParameter.setCustomParam("scheme", getCurrentSchemeTabId());
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("centralRangeId", getCurrentCentralRangeId());
		showParameter.setCloseCallBack(new CloseCallBack(this, BATCH_SETTING_CALLBACK));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Writes the field and value chosen in the batch dialog into the rows selected now, stamping
	 * modifier and modify date. For a member column the name column is refilled with the member's
	 * name and range label, ONLY for a leaf and ALL otherwise. Account writes dim_accountname, a
	 * custom slot such as dim_userdefine2 writes dim_userdefinename2, and a value that is no
	 * member, or is not found, clears the name.
	 */
	private void batchSettingRelationCallBack(Object returnData) {
		Map<String, Object> data = (Map<String, Object>) returnData;
		String curBatchEditField = (String) data.get("curBatchEditField");
		Object value = data.get("value");
		Long userId = UserUtils.getUserId();
		Date now = TimeServiceHelper.now();
		Long centralRangeId = getCurrentCentralRangeId();
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		int[] selectRows = getSelCentralRelationRows();
        this.getModel().beginInit();

			for (int selectRow : selectRows) {
				this.getModel().setValue(curBatchEditField, value, selectRow);
				this.getModel().setValue("modifier_id", userId, selectRow);
				this.getModel().setValue(MODIFY_DATE, now, selectRow);
			}
        Set<String> preDimColsSet = new HashSet<>(preDimCols);

        // 维度字段（实体除外）同步更新名称列
        if (preDimColsSet.contains(curBatchEditField) && !DIM_ENTITY.equals(curBatchEditField)) {
            String dimNumber = getDimToControlKeyMap().get(curBatchEditField);
            // The member is looked up in the range's view for that dimension, or view 0 when the
            // range defines none.
            Long viewId = centralRelationService.getCentralRangeDimView(centralRangeId).getOrDefault(dimNumber, 0L);
			String rangeNameValue = null;
			if (value instanceof DynamicObject) {
				Long memberId = ((DynamicObject) value).getLong("id");
				Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);

				if (member != null) {
					RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
					rangeNameValue = member.getName() + "_" + rangeEnum.getName();
				}
			}
			String dimNameColKey = "Account".equals(dimNumber)
					? curBatchEditField + "name" : curBatchEditField.replace("userdefine", "userdefinename");
			for (int selectRow : selectRows) {
				this.getModel().setValue(dimNameColKey, rangeNameValue, selectRow);
			}
        }
		this.getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
		this.setDataChange(true);
		// 设置回去之前被选中的行
		doSelCentralRelationRows(selectRows);
	}

	/**
	 * Selects the given rows and focuses the first; the array must not be empty.
	 */
	private void doSelCentralRelationRows(int[] selectRows) {
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
		entryGrid.selectRows(selectRows, selectRows[0]);
	}

	private int[] getSelCentralRelationRows() {
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
		return entryGrid.getSelectRows();
	}

	private int getFocusRelationRow() {
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
		return entryGrid.getEntryState().getFocusRow();
	}

	/**
	 * Scheme id of the selected tab, which may belong to a default page that is not stored yet.
	 */
	private Long getCurrentSchemeTabId() {
		String cache = getCache(CURRENT_TAB_ID, String.class);
		return IDUtils.toLong(cache);
	}
	
	/**
	 * The dirty flag is just whether DATA_CHANGE is in the page cache, shared by every handler
	 * that guards navigation.
	 */
	private void setDataChange(boolean dataChange) {
		if (dataChange) {
			getPageCache().put(DATA_CHANGE, "1");
		} else {
			getPageCache().remove(DATA_CHANGE);
		}
	}
	
	private boolean getDataChange() {
		return getPageCache().get(DATA_CHANGE) != null;
	}
	
	@Override
	public Long getModelId() {
		String cache = this.getPageCache().get("model");
		if (StringUtils.isNotEmpty(cache)) {
			return  IDUtils.toLong(cache);
		} else {
			DynamicObject model = (DynamicObject) this.getModel().getValue("model");
			if (model != null) {
				return model.getLong("id");
			} else {
				return 0L;
			}
		}
	}


	@Override
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		boolean selecting = this.getPageCache().get(SELECTING_SIGN) == null;
		removeCache(SELECTING_SIGN);
		if (getDataChange() && selecting) {
			putCache(TAB_ID_FOR_CONFIRM, tabKey);
			this.getView().showConfirm(
					ResManager.loadKDString("归口关系信息未保存，是否保存？", "CentralRelationSettingPlugin_9", "epm-eb-formplugin"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(TAB_SELECTED_CONFIRM, this));
			return;
		} else if (!getDataChange()) {
			doSelectTab(tabKey);
		}
	}

	/**
	 * Caches the tab as current before loading, since refreshCentralRelation reads the scheme id
	 * from the cache.
	 */
	protected void doSelectTab(String tabId) {
		getPageCache().put(CURRENT_TAB_ID, tabId);
		refreshCentralRelation();
	}

	/**
	 * Users with root permission on the model pass. Others need a nonzero result from
	 * checkItemPermission for this form's entity and business app.
	 */
	private boolean checkHasModifyPerm() {
		Long userId = this.getUserId();
		Long modelId = this.getModelId();
		if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
			return checkItemPermission(userId, modelId, getBizAppId(), this.getView().getEntityId(),
					"4715a0df000000ac") != 0;
		}
		return true;
	}

	/**
	 * Opens a multi-select member F8 for the clicked name column, using the first selected row's
	 * view and the range's business model, with permission checks and custom properties shown.
	 * Members already in the row's number string are preselected, each with the ALL range. The F8
	 * returns with the name column key as its action id.
	 */
	private void selectDimMembers(String key) {
		// dim_userdefinename3 becomes dim_userdefine3, the key under which the dimension number is
		// cached; a column with no cached dimension does nothing.
		String newKey = key.replace("name", "");
		String dimNumber = getDimToControlKeyMap().get(newKey);
		if (StringUtils.isEmpty(dimNumber)) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
		int rowNum = entryGrid.getSelectRows()[0];
		Long modelId = getModelId();
		Long centralRangeId = getCurrentCentralRangeId();
		Long bizModelId = CentralRelationService.getInstance().getCentralRangeBizModelId(centralRangeId);
		Long viewId = ((Long) this.getValue(newKey + "view", "id"));
		MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber),
				DynamicObject.class.getName());
		f8Param.setBusModelId(bizModelId);
		f8Param.setEnableView(true);
		f8Param.setViewId(viewId);
		f8Param.setVerifyPermission(true);
		f8Param.setShowCustomProperty(true);
		f8Param.setShowCustomPropertyColumn(true);
		f8Param.setReturnAllData(true);
        f8Param.setLockRangeSelect(true);
		f8Param.setDefRangeValue(RangeEnum.ALL);

		DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowNum);
		String numberKey = key.replace("name", "number");
		String memberNumbers = rowObj.getString(numberKey);
		if (StringUtils.isNotEmpty(memberNumbers)){
			Map<Long, Integer> memberScopeMap = new HashMap<>(16);
			String[] memberNumberArr = memberNumbers.split(";");
			for (String memberInfo : memberNumberArr) {
				String[] memberInfoArr = memberInfo.split("!");
				memberScopeMap.put(IDUtils.toLong(memberInfoArr[1]), Integer.parseInt(RangeEnum.ALL.getIndStr()));
				f8Param.setSelectIds(memberScopeMap);
			}
		}
		NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, key));
	}


	/**
	 * Rewrites the name, number and view columns of the first selected row from the F8 result, in
	 * the same type!id!range; format fillCentralRelationData uses. Properties get the ONLY range
	 * and their plain name, while members get ONLY when leaf and ALL otherwise. The view of the
	 * last returned item is kept, and an empty result writes empty strings and view 0.
	 */
	private void fillDimMemberCallBack(ClosedCallBackEvent evt) {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
		int row = entryGrid.getSelectRows()[0];
		String actionId = evt.getActionId();
		DynamicObjectCollection memberInfos = (DynamicObjectCollection)evt.getReturnData();
		StringBuilder showNumber = new StringBuilder();
		StringBuilder showName = new StringBuilder();
		Long viewId = 0L;
		for (DynamicObject memberInfo : memberInfos) {
			Long id = memberInfo.getLong("id");
			String dimNumber = memberInfo.getString("dimNum");
			String name = memberInfo.getString("name");
            viewId = memberInfo.getLong("viewid");
            String type = memberInfo.getString("type");
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                showName.append(name).append(";");
                showNumber.append(type).append("!").append(id).append("!").append(RangeEnum.ONLY.getIndStr()).append(";");
                continue;
            }
			Member member = modelCacheHelper.getMember(dimNumber, viewId, id);
			RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
			showName.append(name).append("_").append(rangeEnum.getName()).append(";");
			showNumber.append(type).append("!").append(id).append("!").append(rangeEnum.getIndStr()).append(";");
		}
		this.getModel().setValue(actionId, showName.toString(), row);
		String numberKey = actionId.replace("name", "number");
		this.getModel().setValue(numberKey, showNumber.toString(), row);

		String viewKey = actionId.replace("name", "") + "view";
		this.getModel().setValue(viewKey, viewId, row);
	}

}
