/*
 * Drives a form for adding or editing a grouped budget-control rule. Slot 0 holds an account tree
 * and slots 1 to 7 hold member lists for the chosen grouping dimensions. The members picked across
 * these slots are expanded into a Cartesian product of rows in the selected-members entry. Those
 * rows are saved with the rule's main fields, grouping dimensions, one-by-one member ranges and
 * org range. Working state lives in the page cache: dimension lists, index/id maps, serialized
 * selections, and "old" snapshots that beforeClosed compares to spot unsaved edits.
 * afterCreateNewData must fill those caches before the click, property-change and close-callback
 * handlers read them. Saving runs checkData, an optional confirm, then saveRule, which calls
 * editData or saveData inside one transaction.
 */
package kd.epm.eb.formplugin.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.rulecontrol.GroupDimensionPojo;
import kd.epm.eb.common.dao.rulecontrol.OboMemberRangePojo;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.SingleMemberF7Util;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Besides acting as a form plugin, the class is the BeforeF7Select listener for the model,
 * business-model and group-member fields. click passes it to showOrgAllotForm, and getCheckedOrg,
 * getModelId, getUserId and getBussModelId are overrides that flow can call back into.
 */
public class ControlRuleGroupAddPlugin extends AbstractFormPlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener,AllotOrg {
	private static final String MODEL_KEY = "model";
	private static final String CUR_DIMENSION_ID = "cur_dimension_id";
	private static final String TREE_LEFT = "treeleft";
	private static final String CACHE_LEFT_TREE = "cache_left_tree";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String LEFT_SEARCH_LIST = "llist";
	private static final String LEFTFOCUS = "lfocus";
	/**
	 * Initial capacity used for most lists and maps built here; it is only a sizing hint and
	 * limits nothing.
	 */
	private static final int DEFAULT_SIZE = 16;
	/**
	 * Upper bound on the rows one add may create. moveSelectElements rejects a Cartesian product
	 * larger than this: for example, 200 accounts times 600 members of one dimension gives 120000
	 * rows, which is refused.
	 */
	private static final int CHOOSE_GROUP_MEMBER_SIZE = 100000;
	/**
	 * Main-rule fields copied one to one between the form model and the eb_bgcontrolrulemain
	 * object: read in backfillData2Page, written in editData and saveData. A name added here must
	 * exist on both sides.
	 */
	private static final String MAIN_FIELDS = "bussmodel,controltype,periodclassify,coefficient,isbeyond,effectivedate,invaliddate,illustrate";
	private static final String CACHE_RIGHT = "cache_right";
	/**
	 * The cache under this key maps a dimension's position to its id, and the next key maps id to
	 * position. getControlDimIndexAndIdMap and getControlDimIdAndIndexMap fill them lazily, and a
	 * business-model change clears both so they are rebuilt from the new dimension set.
	 */
	private static final String CACHE_CONTROL_DIM_MAP_KEY_INDEX = "cache_control_dim_map_key_index";
	private static final String CACHE_CONTROL_DIM_MAP_KEY_ID = "cache_control_dim_map_key_id";
	private static final String BUSSMODEL = "bussmodel";
	private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";
	private static final String GROUP_USER_DEFINE_DIM = "groupuserdefinedim";
	private static final String OBO_MEM_RANGE = "obomemrange";
	private static final String BUTTON_ADD = "buttonadd";
	private static final String BUTTON_DELETE = "buttondelete";
	private static final String GROUP_DIMS_ENTRY_ENTITY = "groupdims";
	private static final String OBO_MEM_RANGES_ENTRY_ENTITY = "obomemranges";
	private static final String TEXT_FIELD_0 = "textfield0";
	private static final String TEXT_FIELD = "textfield";
	private static final String SEL_GROUP_ENTRY_ENTITY = "selentryentity";
	private static final String GROUP_DIM_COLUMN = "groupdim";
	private static final String GROUP_MEM_COLUMN = "groupmem";
	private static final String SEL_LONG_CONTENT = "sellongcontent";
	private static final String GROUP_ACCOUNT = "groupaccount";
	/**
	 * Number of user-defined slots. Controls suffixed 1..7 belong to user-defined dimensions and
	 * suffix 0 to the account slot, so loops over slots run 0..7 or 1..7 depending on whether the
	 * account slot is included.
	 */
	private static final Integer MAX_USER_DEFINED_DIM_NUM = 7;
	private static final String CACHE_OBO_DIM_NUMBER = "cache_obo_dim_number";
	private static final String CACHE_DIMENSION_ACCOUNT_ID = "dimension_account_id";
	private static final String CACHE_DIMENSION_LIST = "dimensionList";
	private static final String CACHE_GROUP_DIMENSION_LIST = "cache_group_dimension_list";
	private static final String CACHE_PK_ID = "pkid";
	private static final String CACHE_SEL_GROUP_DIMS = "cache_sel_group_dims";
	private static final String CACHE_OBO_MEMBERS = "cache_obo_members";
	private static final String CACHE_ALL_CHECK_ACCOUNT = "cache_all_check_account";
	private static final String CACHE_ALL_CHECK_MEMBER = "cache_all_check_member";
	/**
	 * Holds the numbers of grouping dimensions that are not one-by-one dimensions.
	 * handleGroupDimensionListCache keeps only these dimensions (plus Account) in the grouping
	 * list that decides which picker panes are shown.
	 */
	private static final String CACHE_GROUP_DIM_TAB_NUMBERS = "cache_group_dim_tab_numbers";
	private static final String GROUP_MEMBERS_CLEAR = "group_members_clear";
	private static final String FLEX_PANEL_AP_LEFT_CHOOSE = "flexpanelapleftchoose";
	private static final String LEFT_CHOOSE_MEMBERS = "leftchoosemembers";
	private static final String LABEL_LEFT_CHOOSE = "labelleftchoose";
	private static final String EXPAND = "expand";
	private static final String SHRINK = "shrink";
	private static final String ADDMEMBER = "addmember";
	private static final String DELMEMBER = "delmember";
	private static final String CHECKEDDEFINEDENTITY = "checkeddefinedentity";
	private static final String SEARCH_AP_LEFT = "searchapleft";
	private static final String SEARCH_LEFT_BEFORE = "searchleftbefore";
	private static final String SEARCH_LEFT_NEXT = "searchleftnext";
	private static final String SHOW_TYPE_LEFT = "showtypeleft";
	private static final String SHOW_TYPE_RIGHT = "showtyperight";
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ControlRuleGroupAddPlugin.class);

	/**
	 * Listeners are registered per slot because every slot has its own tree, search box,
	 * expand/shrink, search-step and add/delete buttons, all named by the same prefix plus the
	 * slot index 0..7.
	 */
	@Override
	public void registerListener(EventObject e) {
		BasedataEdit basedataEditModel = this.getControl(MODEL_KEY);
		if (basedataEditModel != null) {
			basedataEditModel.addBeforeF7SelectListener(this);
		}
		BasedataEdit bussmodel = this.getControl(BUSSMODEL);
		if (bussmodel != null) {
			bussmodel.addBeforeF7SelectListener(this);
		}
		addClickListeners("orgrange");
		this.addClickListeners("bar_save", "bar_addnew");
		this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");
		this.addClickListeners("btngo", "btnallgo", "btnback", "btnallback");
		this.addClickListeners(GROUP_USER_DEFINE_DIM, BUTTON_ADD, BUTTON_DELETE, SHOW_TYPE_LEFT, SHOW_TYPE_RIGHT);
		// One-by-one range fields exist only for slots 1..7; slot 0 is the account slot and has no
		// range field.
		for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
			this.addClickListeners(OBO_MEM_RANGE + i);
		}
		this.getView();
		IPageCache pageCache = this.getPageCache();
		for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
			this.addClickListeners(EXPAND + i, SHRINK + i, SEARCH_LEFT_BEFORE + i, SEARCH_LEFT_NEXT + i, ADDMEMBER + i, DELMEMBER + i);
			BasedataEdit member = this.getControl(GROUP_MEM_COLUMN + i);
			if (bussmodel != null) {
				member.addBeforeF7SelectListener(this);
			}
			TreeView leftTreeView = this.getControl(TREE_LEFT + i);
			Search sl = this.getControl(SEARCH_AP_LEFT + i);
			// finalI pins the loop index for the anonymous listeners, so each search box and
			// tree-check event works on its own slot's tree control and cache key.
			Integer finalI = i;
			sl.addEnterListener(new SearchEnterListener() {
				@Override
				public void search(SearchEnterEvent event) {
					if (null == event.getText() || "".equals(event.getText())) {
						// An empty search clears the cached result list for this slot, so the
						// search-step buttons have nothing to step through until a new search
						// runs.
						pageCache.put(LEFT_SEARCH_LIST + finalI, null);
						ControlRuleGroupAddPlugin.this.getView()
								.showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键确认。", "ControlRuleGroupAddPlugin_23", "epm-eb-formplugin", new Object[0]));
					} else {
						String text = event.getText().toLowerCase().trim();
						// The search runs against the tree JSON cached under CACHE_LEFT_TREE plus
						// the slot, not against the live control. A slot whose tree was never
						// cached (every slot but 0 after handleLeftChooseMembers) has nothing to
						// search.
						TreeSearchUtil.searchMember(text, ControlRuleGroupAddPlugin.this.getView(),
								ControlRuleGroupAddPlugin.this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TREE_LEFT + finalI, CACHE_LEFT_TREE + finalI));
					}
				}
			});
			TreeView treeViewLeft = this.getView().getControl(TREE_LEFT + i);
			// Checking or unchecking a node is cascaded to its subtree by doTreeNodeCheckEvent
			// using the same slot index.
			treeViewLeft.addTreeNodeCheckListener(new TreeNodeCheckListener() {

				@Override
				public void treeNodeCheck(TreeNodeCheckEvent evt) {
					doTreeNodeCheckEvent(evt, finalI);
				}
			});
		}
		Search sr = this.getControl("searchapright");
		sr.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				if (null == event.getText() || "".equals(event.getText())) {
					ControlRuleGroupAddPlugin.this.getView()
							.showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键确认。", "ControlRuleGroupAddPlugin_23", "epm-eb-formplugin", new Object[0]));
				} else {
					String text = event.getText().toLowerCase().trim();
					// The right-hand search matches against the selected-group rows rather than a
					// tree. searchIt stores the matching row indexes for the searchbefore and
					// searchnext buttons.
					ControlRuleGroupAddPlugin.this.searchIt(text);
				}
			}
		});
	}

	/**
	 * Prefers the model id that putCommonCache copies from the "model" custom parameter. Before
	 * that cache entry exists (for example during registerListener) it falls back to the base
	 * class value.
	 */
	@Override
	public Long getModelId() {
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if(StringUtils.isBlank(modelId)) {
			return super.getModelId();
		}
		return Long.valueOf(modelId);
	}
	
	@Override
	public boolean isCheckModel() {
		return true;
	}
	@Override
	public Long getUserId() {
		return super.getUserId();
	}
	
	/**
	 * The node is found in the cached copy of the slot's tree, searched to depth 20, because the
	 * TreeView control does not hand back node objects with children. When no tree is cached for
	 * the slot, the event is ignored.
	 */
	private void doTreeNodeCheckEvent(TreeNodeCheckEvent evt, Integer finalI) {
		String curLeftNoteID = evt.getNodeId().toString();
		boolean bolChecked = evt.getChecked();
		TreeNode leftRoot = getCacheLeftRoot(finalI);
		if (leftRoot != null) {
			TreeNode leftFocusNode = leftRoot.getTreeNode(curLeftNoteID, 20);
			doSetTreeNodeCheck(leftFocusNode, bolChecked, finalI);
		}

	}

	/**
	 * Rebuilds the cached list of chosen accounts from group-row keys. The part before the first
	 * ';' is the account slot: for example, key "101;55_7;0_0;..." contributes "101". The set
	 * collapses rows that share an account to one entry. saveData and editData read this list as
	 * the rule's accounts.
	 */
	private void updateChooseAccountsCache(Set<String> groupMemberIds) {
		Set<String> chooseAccountSet = new HashSet<>(groupMemberIds.size());
		for (String cacheGroupMemberId : groupMemberIds) {
			String[] split = cacheGroupMemberId.split(";");
			chooseAccountSet.add(split[0]);
		}
		List<String> chooseAccountList = new ArrayList<>(chooseAccountSet);
		getPageCache().put(CACHE_ALL_CHECK_ACCOUNT, SerializationUtils.toJsonString(chooseAccountList));
	}

	/**
	 * Checking a node also checks every node that getChildren collects under it. Unchecking walks
	 * the subtree through allClear only when the node has children; for a leaf the client's own
	 * uncheck is enough.
	 */
	private void doSetTreeNodeCheck(TreeNode leftFocusNode, Boolean bolChecked, Integer finalI) {
		TreeView treeleft = getView().getControl(TREE_LEFT + finalI);
		if (bolChecked) {
			treeleft.checkNodes(getChildren(leftFocusNode, new ArrayList<>(DEFAULT_SIZE)));
		} else if (leftFocusNode.getChildren() != null) {
			allClear(leftFocusNode, treeleft);
		}
	}

	/**
	 * Unchecks the node and then every descendant depth-first, so a cleared parent leaves no
	 * checked children behind.
	 */
	private void allClear(TreeNode leftRoot, TreeView treeleft) {
		treeleft.uncheckNode(leftRoot.getId());
		if (leftRoot.getChildren() != null) {
			leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
				@Override
				public void accept(TreeNode t) {
					allClear(t, treeleft);

				}
			});
		}
	}

	/**
	 * Substring match against each selected row's sellongcontent, which holds the number and name
	 * text of every member in the row. The first hit is selected and the "rowCount" cursor reset
	 * to 0. The full hit list is always cached under "indexList", even when empty, and getUpOrDown
	 * steps through it.
	 */
	private void searchIt(String text) {
		List<Integer> resultIndexs = new ArrayList(DEFAULT_SIZE);
		int selectCount = this.getModel().getEntryRowCount(SEL_GROUP_ENTRY_ENTITY);
		for (int i = 0; i < selectCount; ++i) {
			DynamicObject tempRow = this.getModel().getEntryRowEntity(SEL_GROUP_ENTRY_ENTITY, i);
			String selLongContent = tempRow.getString(SEL_LONG_CONTENT);
			if (selLongContent.contains(text)) {
				resultIndexs.add(i);
			}
		}
		if (!resultIndexs.isEmpty()) {
			EntryGrid grid = this.getControl(SEL_GROUP_ENTRY_ENTITY);
			grid.selectRows(resultIndexs.get(0).intValue());
			this.getPageCache().put("rowCount", "0");
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ControlRuleGroupAddPlugin_0", "epm-eb-formplugin", new Object[0]));
		}
		this.getPageCache().put("indexList", SerializationUtils.serializeToBase64(resultIndexs));
	}

	/**
	 * Order matters here. putCommonCache stores the pkid, model id and page state that later steps
	 * read. initInitialDimension and handleGroupDimensionListCache build the dimension lists that
	 * handleLeftChooseMembers and setSelGroupMembersEntryEntityVisible render. initEntryEntity
	 * backfills a saved rule in edit mode. putOldCache runs last so the change-detection snapshot
	 * holds the values as loaded.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		putCommonCache();
		initInitialDimension();
		handleGroupDimensionListCache();
		initGourpseq();
		handleLeftChooseMembers();
		initEntryEntity();
		setDTAndATVisible();
		setSelGroupMembersEntryEntityVisible();
		putOldCache();
        // Removes the clear button from the grouping-dimension field and from each one-by-one
        // range field, so users cannot blank them in place; their values come from the pick
        // dialogs that click opens.
        Map<String, Object> prop = new HashMap<>(DEFAULT_SIZE);
        Map<String, Object> item = new HashMap<>(DEFAULT_SIZE);
        item.put("showClearButton", false);
        prop.put("item", item);
        getView().updateControlMetadata(GROUP_USER_DEFINE_DIM, prop);
        for (int i=1;i<= MAX_USER_DEFINED_DIM_NUM;i++) {
			getView().updateControlMetadata(OBO_MEM_RANGE +i, prop);
		}
        // The tolerance field starts hidden; setAllowance shows it again only when the rule does
        // not allow exceeding the budget.
        getView().setVisible(false,"controlallowance");
        setAllowance((Boolean) getModel().getValue("isbeyond"));
	}

	/**
	 * First resets all eight panes: each is hidden, its cached tree is dropped and the member
	 * lists of slots 1..7 are emptied. It then shows one pane per grouping dimension. Slot 0 gets
	 * a tree from initLeftTree. Other slots only get a caption, since their members are added
	 * through the addmember F7.
	 */
	private void handleLeftChooseMembers() {
		for(int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; ++i) {
			this.getView().setVisible(false, new String[]{LEFT_CHOOSE_MEMBERS + i});
			this.getPageCache().put(CACHE_LEFT_TREE + i, null);
			if (i > 0) {
				this.getModel().deleteEntryData(CHECKEDDEFINEDENTITY + i);
			}
		}

		String str = getPageCache().get(CACHE_GROUP_DIMENSION_LIST);
		List<Object> list = JSONArray.parseArray(str);
		String showTypeLeft = String.valueOf(getModel().getValue(SHOW_TYPE_LEFT));
		Iterator iterator = list.iterator();

		while(iterator.hasNext()) {
			Map<String, Object> map = (Map)iterator.next();
			Integer index = (Integer)map.get("index");
			this.getView().setVisible(true, new String[]{LEFT_CHOOSE_MEMBERS + index});
			String dimId = (String)map.get("id");
			// Only index 0 gets a tree. initLeftTree builds one solely for the account entity, so
			// a non-account dimension at index 0 ends with no cached tree.
			if (index == 0) {
				String accountId = this.getPageCache().get(CACHE_DIMENSION_ACCOUNT_ID);
				String entity;
				if (dimId.equals(accountId)) {
					entity = "epm_accountmembertree";
				} else {
					entity = "epm_userdefinedmembertree";
				}

				this.initLeftTree(entity, IDUtils.toLong(dimId), index, map, showTypeLeft);
			} else {
				String name = (String)map.get("name");
				Label label = (Label) this.getView().getControl(LABEL_LEFT_CHOOSE + index);
				label.setText(ResManager.loadResFormat("待选%1成员", "ControlRuleGroupAddPlugin_33", "epm-eb-formplugin", new Object[]{name}));
			}
		}

	}


	/**
	 * Hides all eight member columns of the selected-group grid, then shows and re-captions only
	 * those whose index appears in the grouping list. With no grouping list cached, the grid is
	 * left untouched.
	 */
	private void setSelGroupMembersEntryEntityVisible() {
		String str = this.getPageCache().get(CACHE_GROUP_DIMENSION_LIST);
		if (!StringUtils.isNotBlank(str)) {
			return;
		}

		int i;
		for(i = 0; i <= MAX_USER_DEFINED_DIM_NUM; ++i) {
			this.getView().setVisible(false, new String[]{GROUP_MEM_COLUMN + i});
		}

		EntryGrid selGrid = (EntryGrid) this.getControl(SEL_GROUP_ENTRY_ENTITY);
		List<Object> list = JSONArray.parseArray(str);
		Iterator iterator = list.iterator();

		while (iterator.hasNext()) {
			Map<String, Object> map = (Map) iterator.next();
			Integer index = (Integer) map.get("index");
			this.getView().setVisible(true, new String[]{GROUP_MEM_COLUMN + index});
			Object name = map.get("name");
			if (name != null) {
				selGrid.setColumnProperty(GROUP_MEM_COLUMN + index, "header", new LocaleString(name.toString()));
			}
		}

	}

	/**
	 * Keeps Account plus the dimensions named in the group-dimension tab numbers, preserving each
	 * dimension's original index. For example, with dimensions [Account 0, Entity 1, Project 2]
	 * and only Project chosen, the list holds indexes 0 and 2, so panes and columns 0 and 2 are
	 * used. The left-choose panel is then widened when more than two dimensions are shown.
	 */
	private void handleGroupDimensionListCache() {
		List<String> groupUserDefinedDims = getGroupUserDefinedDims();
		List<Map<String, Object>> groupDimensionList = new ArrayList<>(DEFAULT_SIZE);
		String str = getPageCache().get(CACHE_DIMENSION_LIST);
		List<Object> list = JSONArray.parseArray(str);
		for (Object object : list) {
			Map<String, Object> map = (Map<String, Object>)object;
			if(!SysDimensionEnum.Account.getNumber().equals(map.get("number"))) {
				if (!groupUserDefinedDims.contains(map.get("number"))) {
					continue;
				}
			}
			groupDimensionList.add(map);
		}
		getPageCache().put(CACHE_GROUP_DIMENSION_LIST, JSON.toJSONString(groupDimensionList));
		String flexPanel1 = FLEX_PANEL_AP_LEFT_CHOOSE;
		Map<String, Object> ctl = new HashMap<>();
		ctl.put("id", flexPanel1);
		ctl.put("type", "flexpanel");
		String flexPanel2 = "flexpanelap17";
		Map<String, Object> ctl2 = new HashMap<>();
		ctl2.put("id", flexPanel2);
		ctl2.put("type", "flexpanel");
		// With more than two grouping dimensions the chooser panel gets 60% and the second panel
		// 30%; otherwise 54% and 40%.
		if (groupDimensionList.size() > 2) {
			ctl.put("w", new LocaleString("60%"));
			ctl2.put("w", new LocaleString("30%"));
		} else {
			ctl.put("w", new LocaleString("54%"));
			ctl2.put("w", new LocaleString("40%"));
		}
		getView().updateControlMetadata(flexPanel1, ctl);
		getView().updateControlMetadata(flexPanel2, ctl2);
	}

	/**
	 * Returns the cached tab numbers when present. Otherwise it reads them from the saved rule's
	 * grouping rows, skipping one-by-one dimensions and rows without a dimension, then caches the
	 * result. The result is cached even when empty, because a serialized empty list is not blank,
	 * so the rule is read at most once per page.
	 */
	private List<String> getGroupUserDefinedDims() {
		List<String> groupUserDefinedDims = new ArrayList<>(DEFAULT_SIZE);
		String groupUserDefinedDimsStr = getPageCache().get(CACHE_GROUP_DIM_TAB_NUMBERS);
		if (StringUtils.isNotBlank(groupUserDefinedDimsStr)) {
			groupUserDefinedDims = (List<String>) SerializationUtils.deSerializeFromBase64(groupUserDefinedDimsStr);
			return groupUserDefinedDims;
		}
		String pkId = getPageCache().get(CACHE_PK_ID);
		DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(pkId), "eb_bgcontrolrulemain");
		if(controlMain != null) {
			DynamicObjectCollection groupDims = controlMain.getDynamicObjectCollection(GROUP_DIMS_ENTRY_ENTITY);
			if (groupDims != null && !groupDims.isEmpty()) {
				for (DynamicObject groupDim : groupDims) {
					if(!groupDim.getBoolean("isobodim") && groupDim.getDynamicObject(GROUP_DIM_COLUMN) != null) {
						groupUserDefinedDims.add(groupDim.getDynamicObject(GROUP_DIM_COLUMN).getString("number"));
					}
				}
			}
		}
		getPageCache().put(CACHE_GROUP_DIM_TAB_NUMBERS, SerializationUtils.serializeToBase64(groupUserDefinedDims));
		return groupUserDefinedDims;
	}


	/**
	 * Snapshots the values beforeClosed compares through checkDataChanged. Every key is "old" plus
	 * the live name, for example "oldcontroltype" against the model field controltype, or
	 * "oldcache_obo_members" against the cache entry of the same suffix.
	 */
	private void putOldCache() {
		IDataModel model = this.getModel();
		getPageCache().put("old" + "periodclassify", String.valueOf(model.getValue("periodclassify")));
		getPageCache().put("old" + "controltype", String.valueOf(model.getValue("controltype")));
		getPageCache().put("old" + "coefficient", String.valueOf(model.getValue("coefficient")));
		getPageCache().put("old" + "isbeyond", String.valueOf(model.getValue("isbeyond")));
		getPageCache().put("old" + "orgRangeIds", ObjectSerialUtil.toByteSerialized(getOrgRangeIds()));
		getPageCache().put("old" + "groupname", String.valueOf(model.getValue("groupname")));
		getPageCache().put("old" + CACHE_OBO_MEMBERS, getPageCache().get("cache_obo_members"));
		getPageCache().put("old" + CACHE_SEL_GROUP_DIMS, getPageCache().get(CACHE_SEL_GROUP_DIMS));
	}

	/**
	 * Proposes the next group sequence: one more than the largest non-zero groupseq among this
	 * model's non-default rules, starting from 1. For example, existing sequences 1 and 3 give 4,
	 * and no rules gives 1. In edit mode it also restores the business model of the rule whose id
	 * matches the pkid; otherwise bussmodel is set to null here.
	 */
	private void initGourpseq() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object pkid = formShowParameter.getCustomParam(CACHE_PK_ID);
		Long bussmodelId = null;
		int maxSeq = 1;
		QFilter qf = (new QFilter(MODEL_KEY, "=", this.getModelId())).and(new QFilter("isdefault", "=", '0'));
		DynamicObjectCollection mains = QueryServiceHelper.query("eb_bgcontrolrulemain",
				"id,bussmodel,model,group,controltype,periodclassify,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,illustrate",
				new QFilter[]{qf});
		if (mains.size() > 0) {
			List<Long> groupIds = new ArrayList(DEFAULT_SIZE);
			for (DynamicObject main : mains) {
				groupIds.add(main.getLong("group"));
				if (pkid != null && pkid.toString().equals(main.getString("id"))){
					bussmodelId = main.getLong(BUSSMODEL);
				}
			}
			QFilter qfGroup = new QFilter("id", "in", groupIds);
			DynamicObjectCollection groups = QueryServiceHelper.query("eb_bgcontrolrulegroup", "id,groupname,groupseq", new QFilter[]{qfGroup});
			for (DynamicObject doc : groups) {
				// Zero sequences are ignored, so rules whose group has sequence 0 never push the
				// proposal up.
				if (doc.getInt("groupseq") != 0 && doc.getInt("groupseq") >= maxSeq) {
					maxSeq = doc.getInt("groupseq") + 1;
				}
			}
		}
		getModel().setValue(BUSSMODEL, bussmodelId);
		getModel().setValue("groupseq", maxSeq);
		this.getView().setEnable(false, new String[]{"groupseq"});
	}

	/**
	 * Builds the full dimension list, recording each dimension's position in query order as its
	 * "index". That index later names the control suffix and the slot, so getAllDimensions must
	 * return dimensions in the same order every time. The account dimension's id is cached
	 * separately so account panes can be told apart.
	 */
	private void initInitialDimension() {
		String accountId = "";
		List<Map<String, Object>> dimensionList = new ArrayList<>(DEFAULT_SIZE);
		DynamicObjectCollection docs = getAllDimensions(true);
		// A budget model with no business model chosen gets an empty dimension list, leaving no
		// panes until a business model is picked.
		if (CommonUtils.isBgmdModel(getModelId()) && getBussModelId() == 0) {
			docs.clear();
		}
		if (!docs.isEmpty()) {
			for (int i = 0; i < docs.size(); i++) {
				DynamicObject doc = docs.get(i);
				String id = doc.get("id").toString();
				String name = doc.getString("name");
				Map<String, Object> map = new HashMap<>(DEFAULT_SIZE);
				map.put("index", i);
				map.put("id", id);
				map.put("name", name);
				map.put("number", doc.getString("number"));
				dimensionList.add(map);
				if(SysDimensionEnum.Account.getNumber().equals(doc.getString("number"))) {
					accountId = doc.getString("id");
				}
			}
		}
		getPageCache().put(CACHE_DIMENSION_ACCOUNT_ID, accountId);
		getPageCache().put(CUR_DIMENSION_ID, accountId);
		getPageCache().put(CACHE_DIMENSION_LIST, JSON.toJSONString(dimensionList));
	}

	/**
	 * Queries the model's dimensions ordered by dseq then createtime, with the Account dimension
	 * included only when isHasAccount is true. For models not built by EB, the list is narrowed to
	 * the dimensions configured for the current business model in eb_bgmcontroldimension, using
	 * the first configuration found. If nothing is configured, only Account survives.
	 */
	private DynamicObjectCollection getAllDimensions(boolean isHasAccount) {
		long modelId = getModelId();
		boolean isEB = ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
		Set<Long> bgmControlDimIds = new HashSet<>(10);
		QFBuilder qb1 = new QFBuilder();
		qb1.add(new QFilter("issysdimension", "=", "0"));
		if (isHasAccount) {
			qb1.or("number", "=", SysDimensionEnum.Account.getNumber());
		}
		qb1.and("model", "=", modelId);
		DynamicObjectCollection docs = QueryServiceHelper.query("epm_dimension", "id,name,issysdimension,number,description,dseq", qb1.toArray(), "dseq, createtime");
		if (!isEB) {
			Collection<DynamicObject> bgmControlDims = BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension", new QFilter("model", "=", modelId).and("businessmodel", "=", getBussModelId()).toArray()).values();
			List<Set<Long>> dimIds = bgmControlDims.stream().map(p -> p.getDynamicObjectCollection("entryentity").stream().map(m -> m.getLong("dimensionid")).collect(Collectors.toSet())).collect(Collectors.toList());
			if (dimIds.size() > 0){
				bgmControlDimIds.addAll(dimIds.get(0));
			}
			if (bgmControlDimIds.size() > 0) {
				docs.removeIf(p -> !bgmControlDimIds.contains(p.getLong("id")));
			}
			if (bgmControlDimIds.size() == 0) {
				Iterator<DynamicObject> iterator = docs.iterator();
				while (iterator.hasNext()) {
					DynamicObject next = iterator.next();
					if (!SysDimensionEnum.Account.getNumber().equals(next.getString("number"))) {
						iterator.remove();
					}
				}
			}
		}
		return docs;
	}

	/**
	 * Builds and renders the account tree for one slot and caches it as JSON, which the check,
	 * search, expand and shrink handlers and getCurChooseGroupMemberIds read back. For budget
	 * models with datasets, the accounts are regrouped under one disabled node per dataset. When
	 * there is exactly one dataset, that node is the one expanded.
	 */
	private void initLeftTree(String dimensionEntity, Long dimensionId, Integer seq, Map<String, Object> map, String showTypeLeft) {
		TreeNode rootleft = null;
		String expandId = "";
		if (dimensionEntity.equals("epm_accountmembertree")) {
			rootleft = this.getAccountTreeRoot(showTypeLeft);
			// 按数据集分组展示科目
			if (ModelServiceHelper.isBGMDModel(getModelId())) {
				Map<String, TreeNode> datasets = queryDatasetNode(rootleft, showTypeLeft);
				if (rootleft != null && datasets != null && datasets.size() > 0) {
					List<TreeNode> children = rootleft.getChildren();
					// The root's children are swapped for the dataset nodes, and the former
					// children are then re-attached under their matching dataset by
					// updateAccountByDataset.
					rootleft.setChildren(new ArrayList<>(datasets.values()));
					updateAccountByDataset(rootleft, children, datasets);
					if (datasets.size() == 1) {
						expandId = datasets.values().iterator().next().getId();
					}
				}
			}
		} else {
			rootleft = null;
		}
		if (rootleft == null) {
			return;
		}
		// An empty parent id marks the root. getCurChooseGroupMemberIds relies on this to leave
		// the root out of group members.
		rootleft.setParentid("");
		getPageCache().put(CACHE_LEFT_TREE + seq, SerializationUtils.toJsonString(rootleft));
		TreeView treeleft = (TreeView) getView().getControl(TREE_LEFT + seq);
		treeleft.deleteAllNodes();
		treeleft.updateNode(rootleft);
		treeleft.addNode(rootleft);
		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(expandId)) {
			treeleft.expand(expandId);
		} else {
			treeleft.expand(rootleft.getId());
		}
	}

	/**
	 * Loads the model's datasets, filtered to the business model when one is set and ordered by
	 * number. The LinkedHashMap keeps that order for the tree. Keys are dataset id strings,
	 * matching the "bussmodelId" entry that getAccountTreeRoot stores on each account node.
	 */
	private Map<String, TreeNode> queryDatasetNode(TreeNode root, String showTypeLeft) {
		Map<String, TreeNode> datasets = Maps.newLinkedHashMap();
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", this.getModelId());
		if (IDUtils.isNotEmptyLong(this.getBussModelId())) {
			builder.add("businessmodel", "=", this.getBussModelId());
		}
		Map<Object, DynamicObject> _datasets = BusinessDataServiceHelper.loadFromCache("eb_dataset",
				"id, name, number", builder.toArray(), "number");
		if (_datasets != null) {
			for (DynamicObject _dataset : _datasets.values()) {
				TreeNode _node = this.transNode(_dataset, showTypeLeft);
				_node.setParentid(root.getId());
				_node.setDisabled(true);
				datasets.put(_node.getId(), _node);
			}
		}
		return datasets;
	}

	/**
	 * Moves each former top-level account under the dataset node whose id equals its "bussmodelId"
	 * data. Accounts with no matching dataset stay directly under the root. Only top-level nodes
	 * are moved; their subtrees travel with them.
	 */
	private void updateAccountByDataset(TreeNode root, List<TreeNode> children, Map<String, TreeNode> datasetMap) {
		if (root == null || children == null || datasetMap == null) {
			return;
		}
		for (TreeNode child : children) {
			String datasetId = IDUtils.toString(getTreeNodeProperty(child, "bussmodelId"));
			TreeNode datasetNode = datasetMap.get(datasetId);
			if (datasetNode != null) {
				child.setParentid(datasetNode.getId());
				datasetNode.addChild(child);
			} else {
				root.addChild(child);
			}
		}
	}

	/**
	 * Reads one entry from a node's data map, returning null when the node has no data map.
	 */
	private Object getTreeNodeProperty(TreeNode node, String propertyName) {
		if (node == null || propertyName == null) {
			return null;
		}
		if (node.getData() instanceof Map) {
			return ((Map<?, ?>)node.getData()).get(propertyName);
		}
		return null;
	}

	/**
	 * Builds a dataset node whose caption shows the dataset number, name or both according to the
	 * left show type, carrying id, name and number in its data map.
	 */
	protected TreeNode transNode(DynamicObject dataset, String showTypeLeft) {
		TreeNode node = new TreeNode();
		node.setId(dataset.getString("id"));
		node.setText(ResManager.loadResFormat("数据集：%1", "ControlRuleGroupAddPlugin_42",
				"epm-eb-formplugin", new Object[]{getTreeNodeTextByShowType(showTypeLeft, dataset.getString("number"), dataset.getString("name"))}));
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("id", dataset.get("id"));
		dataMap.put("name", dataset.getString("name"));
		dataMap.put("number", dataset.getString("number"));
		node.setData(dataMap);
		return node;
	}

	/**
	 * Returns null for budget models with no business model chosen. Members are sorted by level
	 * then long number, so parents are handled before their children and the first member becomes
	 * the root. The root skips the permission check. Other members need read permission and a
	 * dataset mapped to the current business model.
	 */
	private TreeNode getAccountTreeRoot(String showTypeLeft) {
		RequestContext.get().getUserId();
		Long bussModelId = this.getBussModelId();
		if ( (CommonUtils.isBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId())) && bussModelId == 0) {
			return null;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		Map<Long, Long> allBusmodelandDataset = CommonUtils.getAllBusmodelandDataset(this.getModelId());
		Set<Long> hasPermIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Account.getNumber(), getModelId(), bussModelId, null, true);
		List<Member> accounts = modelCacheHelper.getMembers(null,SysDimensionEnum.Account.getNumber());
		accounts = accounts.stream().sorted(Comparator.comparing(Member::getLevel).thenComparing(Member::getLongNumber))
				.collect(Collectors.toList());
		Map<String, TreeNode> allNode = new HashMap(DEFAULT_SIZE);
		TreeNode rootleft = null;
		Map<String, Map<String,String>> accountMemMap = new HashMap<>(DEFAULT_SIZE);
		for (Member account : accounts) {
			// The root is always kept; later members are dropped when a permission set exists and
			// does not contain them.
			if (rootleft != null && hasPermIds != null && !hasPermIds.contains(account.getId())){
				continue;
			}
			TreeNode treeNode = new TreeNode();
			String id = String.valueOf(account.getId());
			treeNode.setId(id);
			Map<String, String> detailMap = accountMemMap.computeIfAbsent(id, f -> new HashMap<>(DEFAULT_SIZE));
			detailMap.put("number", account.getNumber());
			detailMap.put("name", account.getName());
			treeNode.setText(getTreeNodeTextByShowType(showTypeLeft, account.getNumber(), account.getName()));
			if(account.getParentId() == null || account.getParentId().equals(0L)) {
				treeNode.setParentid("");
			}else {
				treeNode.setParentid(String.valueOf(account.getParentId()));
			}
			Map<String, String> data = new HashMap<>(DEFAULT_SIZE);
			data.put("id", String.valueOf(account.getId()));
			data.put("name", account.getName());
			data.put("number", account.getNumber());
			data.put("dimensionid", String.valueOf(account.getDimension().getId()));
			Long datasetId = account.getDatasetId();
			if (datasetId != null) {
				data.put("bussmodelId", datasetId.toString());

			}
			treeNode.setData(data);
			if (rootleft == null) {
				rootleft = treeNode;
			} else {
				// A dataset with no mapped business model counts as 0, so such accounts are kept
				// only while no business model is selected.
				Long bussmodelId = allBusmodelandDataset.get(datasetId);
				if (bussmodelId == null) {
					bussmodelId = 0L;
				}
				if (bussModelId == bussmodelId.longValue()) {
					// When the parent was dropped (no permission, other business model), the node
					// attaches straight to the root. For example, a permitted child of an
					// unpermitted parent appears one level under the root.
					TreeNode parentNode = allNode.get(treeNode.getParentid());
					if (parentNode == null) {
						parentNode = rootleft;
					}
					List<TreeNode> children = parentNode.getChildren();
					if (children == null) {
						children = new ArrayList(DEFAULT_SIZE);
					}
					children.add(treeNode);
					parentNode.setChildren(children);
				} else {
					treeNode = null;
				}
			}
			if (treeNode != null) {
				allNode.put(treeNode.getId(), treeNode);
			}
		}
		return rootleft;
	}

	/**
	 * Chooses the node caption by show type: "1" gives the number, "2" the name, and "3" or blank
	 * gives "number name", for example "6001 Revenue". Any other value keeps the name.
	 */
	private String getTreeNodeTextByShowType(String showType,String number,String name) {
		String text = name;
		showType = StringUtils.isBlank(showType)? "3" : showType;
		switch (showType) {
			case "1":
				text = number;
				break;
			case "2":
				text = name;
				break;
			case "3":
				text = number+" "+name;
				break;
			default:break;
		}
		return text;
	}

	/**
	 * Hides all one-by-one range fields and all group dimension and member columns before filling.
	 * In edit mode it backfills the saved rule and locks the business model once budget-control
	 * records exist for it. In add mode the "bussmodel" custom parameter must hold a numeric
	 * string, since it is parsed with Long.valueOf.
	 */
	private void initEntryEntity() {
		for(int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; ++i) {
			this.getView().setVisible(false, new String[]{OBO_MEM_RANGE+ i });
		}
		Map<String, Object> customParams;
		for(int i = 0; i < 8; ++i) {
			this.getView().setVisible(false, new String[]{GROUP_DIM_COLUMN + i});
			this.getView().setVisible(false, new String[]{GROUP_MEM_COLUMN + i});
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		customParams = formShowParameter.getCustomParams();
		Long pkid;
		if ("editGroup".equals(customParams.get("pageState"))) {
			pkid = IDUtils.toLong(customParams.get("pkid"));
			this.backfillData2Page(pkid);
			boolean isExit = BgControlUtils.hasBgControlRecord(this.getModelId(), this.getBussModelId());
			if (isExit) {
				this.getView().setEnable(false, new String[] { "bussmodel" });
			}
		} else if ("addGroup".equals(customParams.get("pageState"))) {
			Long bussModelId = Long.valueOf( (String) customParams.get(BUSSMODEL));
			this.getModel().setValue(BUSSMODEL, bussModelId);
		}
	}

	/**
	 * Loads the saved rule into the form in this order: main fields, number, description and
	 * tolerance; control-type options without clearing the loaded type; group name and sequence;
	 * org range; grouping dimensions; one-by-one ranges; group rows. Org range and period class
	 * are then locked along with the sequence.
	 */
	private void backfillData2Page(Long pkid) {
		DynamicObject mainRow = QueryServiceHelper.queryOne("eb_bgcontrolrulemain", ControlRuleHelper.MAIN_SELECTFIELDS, new QFilter[]{new QFilter("id", "=", pkid)});
		IDataModel model = getModel();
		String[] params = MAIN_FIELDS.split(",");
		for (String param : params) {
			model.setValue(param, mainRow.get(param));
		}
		String periodclassify  = mainRow.getString("periodclassify");
		String number  = mainRow.getString("number");
		model.setValue("number",number);
		DynamicObject illustrateObj = BusinessDataServiceHelper.loadSingle(pkid, "eb_bgcontrolrulemain", "id,illustrate");
		Object illustrate = illustrateObj.get("illustrate");
		model.setValue("illustrate", illustrate);
		model.setValue("controlallowance", mainRow.get("controlallowance"));
		// Passing false keeps the control type just loaded instead of clearing it after the option
		// list is rebuilt.
		setControlType(periodclassify,false);
		QFilter qGroupId = new QFilter("id", "=", mainRow.getLong("group"));
		DynamicObject groupRow = QueryServiceHelper.queryOne("eb_bgcontrolrulegroup", "id,groupname,groupseq", new QFilter[]{qGroupId});
		model.setValue("groupname", groupRow.get("groupname"));
		model.setValue("groupseq", groupRow.get("groupseq"));
		List<OrgMemberDto> records = ControlRuleHelper.getOrgList(new QFilter[]{new QFilter("controlrulemainid", "=", pkid)});
		String orgrange = records.stream().map(OrgMemberDto::getName).collect(Collectors.joining(","));
		// The chosen orgs are cached as serialized DTOs so getCheckedOrg can preselect them when
		// the org dialog is reopened.
		getPageCache().put("checkedOrgs",ObjectSerialUtil.toByteSerialized(records));
		this.getModel().setValue("orgrange", orgrange);
		this.getView().setEnable(false, new String[] { "groupseq","orgrange","periodclassify" });
		// 回写分组用户自定义维度
		writeBackGroupUserDefineDim(getSelGroupUserDefinedDimensions(pkid), new ArrayList<>(DEFAULT_SIZE));
		// 回写选择的逐一成员分组
		List<OboMemberRangePojo> selOboMemRanges = getSelOboMemRanges(pkid);
		// The saved ranges are grouped by one-by-one dimension id and written to the range field
		// at that dimension's index. Dimensions no longer among the control dimensions are
		// skipped.
		Map<Long, List<OboMemberRangePojo>> grpOboMemberRangeMap = selOboMemRanges.stream()
				.collect(Collectors.groupingBy(k -> k.getOboDim()));
		Map<Long, Integer> map = getControlDimIdAndIndexMap();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		for (Map.Entry<Long, Integer> entry : map.entrySet()) {
			Long dimId = entry.getKey();
			Integer index = entry.getValue();
			List<OboMemberRangePojo> oboMemberRangePojos = grpOboMemberRangeMap.get(dimId);
			if(CollectionUtils.isNotEmpty(oboMemberRangePojos)) {
				Dimension dimension = modelCacheHelper.getDimension(dimId);
				if (dimension != null && getControlDims().contains(dimension.getId())){
					writeBackObOMemRange(oboMemberRangePojos, index, modelCacheHelper, dimension);
				}
			}
		}
		// 回写分组成员
		writeBackGroupMembers(pkid);
	}

	/**
	 * Fills the selected-group grid from the saved rule, using getGroupMems to expand rules stored
	 * without per-row accounts. Each stored user-defined slot is placed at the index its dimension
	 * has in the grouping list, falling back to the stored slot number. For example, slot 1
	 * holding the dimension listed at index 3 fills groupdim3/groupmem3. Afterwards the
	 * chosen-account cache is rebuilt.
	 */
	private void writeBackGroupMembers(Long mainId) {
		DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(mainId, "eb_bgcontrolrulemain");
		if (controlMain == null) {
			return;
		}
		DynamicObjectCollection dimentions = controlMain.getDynamicObjectCollection("dimentions");
		if (dimentions == null || dimentions.isEmpty()) {
			return;
		}
		DynamicObjectCollection groupMems = getGroupMems(controlMain,dimentions);
		Set<String> chooseAccountSet = new HashSet<>(groupMems.size());
		Map<String, Set<Long>> allGroupMembers = new HashMap<>(DEFAULT_SIZE);
		String str = getPageCache().get(CACHE_GROUP_DIMENSION_LIST);
		List<Object> list = new ArrayList<>();
		if (str != null) {
			list = JSONArray.parseArray(str);
		}
		IDataModel model = this.getModel();
		// Init mode wraps the bulk fill, and updateView then refreshes the grid once after all
		// rows are set.
		model.beginInit();
		model.batchCreateNewEntryRow(SEL_GROUP_ENTRY_ENTITY, groupMems.size());
		for (int i = 0; i < groupMems.size(); i++) {
			DynamicObject entity = model.getEntryRowEntity(SEL_GROUP_ENTRY_ENTITY, i);
			DynamicObject groupMem = groupMems.get(i);
			StringBuilder numberAndName = new StringBuilder();
			DynamicObject groupAccount = groupMem.getDynamicObject(GROUP_ACCOUNT);
			entity.set("groupmem0", groupAccount);
			if (groupAccount != null) {
				long groupAccountId = groupAccount.getLong("id");
				chooseAccountSet.add(IDUtils.toString(groupAccountId));
				// sellongcontent gathers "number name" for every member in the row; searchIt
				// matches against this text.
				numberAndName.append(groupAccount.getString("number")).append(" ").append(groupAccount.getString("name"));
				Set<Long> groupMembers = allGroupMembers.computeIfAbsent("groupdim0", f -> Sets.newLinkedHashSet());
				groupMembers.add(groupAccountId);
			}
			for (int j = 1; j <= MAX_USER_DEFINED_DIM_NUM; j++) {
				long dimId = groupMem.getLong("userdefineddimid" + j);
				DynamicObject member = groupMem.getDynamicObject("userdefined" + j);
				Boolean fill = Boolean.FALSE;
				if (list != null && !list.isEmpty()) {
					for (Object object : list) {
						Map<String, Object> map = (Map<String, Object>) object;
						Long dimId2 = IDUtils.toLong(map.get("id"));
						if (IDUtils.equals(dimId, dimId2)) {
							Integer index = (Integer) map.get("index");
							entity.set(GROUP_DIM_COLUMN + index, dimId);
							entity.set(GROUP_MEM_COLUMN + index, member);
							fill = Boolean.TRUE;
							break;
						}
					}
				}
				if (!fill) {
					entity.set(GROUP_DIM_COLUMN + j, dimId);
					entity.set(GROUP_MEM_COLUMN + j, member);
				}
				if (dimId > 0L && member != null) {
					numberAndName.append(member.getString("number")).append(" ").append(member.getString("name"));
					Set<Long> groupMembers = allGroupMembers.computeIfAbsent("groupdim" + j, f -> Sets.newLinkedHashSet());
					groupMembers.add(member.getLong("id"));
				}
			}
			entity.set(SEL_LONG_CONTENT, numberAndName.toString());
		}
		model.endInit();
		getView().updateView(SEL_GROUP_ENTRY_ENTITY);
		List<String> chooseAccountList = new ArrayList<>(chooseAccountSet);
		getPageCache().put(CACHE_ALL_CHECK_ACCOUNT, SerializationUtils.toJsonString(chooseAccountList));
	}

	/**
	 * Updates the existing rule from the form and returns conflict messages from valideBeforeSave.
	 * Nothing is saved when that list is non-empty. On success it deletes the rule's rows in
	 * eb_bgcontrolruleaccount and eb_bgcontrolruledefineds by rule id, saves the rule, then
	 * updates the group's name and sequence and writes an operation log.
	 */
	private List<String> editData() {
		Map<String, String> cache = getCacheRight();
		List<String> accountIds = getChooseAccountList();
		Long mainId = IDUtils.toLong(getPageCache().get(CACHE_PK_ID));
		DynamicObject mainRow = BusinessDataServiceHelper.loadSingle(mainId, "eb_bgcontrolrulemain");
		mainRow.set("modifier",UserUtils.getUserId());
		mainRow.set("modifydate",TimeServiceHelper.now());
		mainRow.set("number",(String)getModel().getValue("number"));
		mainRow.set("controlallowance",getModel().getValue("controlallowance"));
		setModelData2DynamicObject(mainRow,MAIN_FIELDS.split(","));
		for (int i = 0; i < accountIds.size(); i++) {
			DynamicObjectCollection childAccounts = mainRow.getDynamicObjectCollection("accounts");
			DynamicObject rowAccount = new ORMImpl().newDynamicObject("eb_bgcontrolrulemain.accounts");
			rowAccount.set("account", IDUtils.toLong(accountIds.get(i)));
			childAccounts.add(rowAccount);
		}
		DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name", new QFilter("id", "in", IDUtils.toLongs(accountIds)).toArray());
		String showAccount = accountNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
		// The account summary is stored only when the joined names are non-empty and shorter than
		// 600 characters; otherwise showaccount keeps its previous value.
		if(StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600){
			mainRow.set("showaccount",showAccount);
		}
		DynamicObjectCollection groupUserDefineDims = mainRow.getDynamicObjectCollection(GROUP_DIMS_ENTRY_ENTITY);
		String groupUserDefineDim = (String)getModel().getValue(GROUP_USER_DEFINE_DIM);
		Map<Long, Integer> map = getControlDimIdAndIndexMap();
		// Grouping rows are rebuilt from the cached selection when the field has text. Each row
		// gets its dimension, one-by-one flag, range flag and the dimension's index from the
		// id-to-index map. A blank field empties the collection.
		if(StringUtils.isNotBlank(groupUserDefineDim)) {
			String cacheGroupDims = getPageCache().get(CACHE_SEL_GROUP_DIMS);
			if(StringUtils.isNotBlank(cacheGroupDims)) {
				groupUserDefineDims.clear();
				List<GroupDimensionPojo> groupDimensionPojos = (List<GroupDimensionPojo>)SerializationUtils.deSerializeFromBase64(cacheGroupDims);
				for (GroupDimensionPojo groupDimensionPojo : groupDimensionPojos) {
					DynamicObject rowDimention = new DynamicObject(groupUserDefineDims.getDynamicObjectType());
					rowDimention.set(GROUP_DIM_COLUMN, groupDimensionPojo.getGroupDim());
					rowDimention.set("isobodim", groupDimensionPojo.getOboDim());
					Integer integer = map.get(groupDimensionPojo.getGroupDim());
					rowDimention.set("obodimindex", IDUtils.toLong(integer));
					rowDimention.set("ismemberrange", groupDimensionPojo.getMemberRange());
					groupUserDefineDims.add(rowDimention);
				}
			}
		}else{
			groupUserDefineDims.clear();
		}
		// The grouping summary is cut to its first 50 characters.
		mainRow.set("showgroupdim",StringUtils.isNotBlank(groupUserDefineDim) ? groupUserDefineDim.substring(0, groupUserDefineDim.length() > 50 ? 50:groupUserDefineDim.length()) :"");
		DynamicObjectCollection oboMemRanges = mainRow.getDynamicObjectCollection("obomemranges");
		String cacheOboMembers = "";
		// Whichever branch runs, the range collection ends up cleared: the loop clears it on the
		// first non-blank slot cache, and otherwise the last slot's blank value triggers the clear
		// below. It is then refilled from every non-blank slot cache.
		for (int i=1; i<= MAX_USER_DEFINED_DIM_NUM;i++) {
			cacheOboMembers = getPageCache().get(CACHE_OBO_MEMBERS + i);
			if(StringUtils.isNotBlank(cacheOboMembers)){
				oboMemRanges.clear();
				break;
			}
		}
		if (StringUtils.isBlank(cacheOboMembers)) {
			oboMemRanges.clear();
		}
		for (int i=1; i<= MAX_USER_DEFINED_DIM_NUM;i++) {
			cacheOboMembers = getPageCache().get(CACHE_OBO_MEMBERS + i);
			if(StringUtils.isNotBlank(cacheOboMembers)) {
				List<OboMemberRangePojo> oboMemberRangePojos = (List<OboMemberRangePojo>)SerializationUtils.deSerializeFromBase64(cacheOboMembers);
				for (OboMemberRangePojo oboMemberRangePojo : oboMemberRangePojos) {
					DynamicObject rowDimention = new DynamicObject(oboMemRanges.getDynamicObjectType());
					rowDimention.set("obomember", oboMemberRangePojo.getOboMember());
					rowDimention.set("obodim", oboMemberRangePojo.getOboDim());
					rowDimention.set("memrange", oboMemberRangePojo.getMemRange());
					oboMemRanges.add(rowDimention);
				}
			}
		}
		// Group rows are rewritten from the grid: account from groupmem0, and dimension id plus
		// member for slots 1..7 from the matching columns.
		DynamicObjectCollection groupMems = mainRow.getDynamicObjectCollection("dimentions");
		groupMems.clear();
		DynamicObjectCollection selGroupEntity = this.getModel().getEntryEntity(SEL_GROUP_ENTRY_ENTITY);
		for (DynamicObject dynamicObject : selGroupEntity) {
			DynamicObject rowDynamicObject = new DynamicObject(groupMems.getDynamicObjectType());
			rowDynamicObject.set(GROUP_ACCOUNT, dynamicObject.getDynamicObject("groupmem0"));
			for(int i=1;i<=MAX_USER_DEFINED_DIM_NUM;i++) {
				rowDynamicObject.set("userdefineddimid" + i, dynamicObject.getLong(GROUP_DIM_COLUMN + i));
				rowDynamicObject.set("userdefined" + i, dynamicObject.getDynamicObject(GROUP_MEM_COLUMN + i));
			}
			groupMems.add(rowDynamicObject);
		}
		List<String> result = valideBeforeSave(new DynamicObject[]{mainRow});
		if(!result.isEmpty()){
			return result;
		}
		setOrg(mainRow);
		DeleteServiceHelper.delete("eb_bgcontrolruleaccount", new QFilter[]{new QFilter("id", "=", mainId)});
		DeleteServiceHelper.delete("eb_bgcontrolruledefineds", new QFilter[]{new QFilter("id", "=", mainId)});
		SaveServiceHelper.save(new DynamicObject[]{mainRow});
		QFilter qfGroup = new QFilter("id", "=", mainRow.get("group.id"));
		DynamicObject groupRow = BusinessDataServiceHelper.loadSingle("eb_bgcontrolrulegroup", "id,groupname,groupseq", new QFilter[]{qfGroup});
		groupRow.set("groupname", getModel().getValue("groupname"));
		groupRow.set("groupseq", getModel().getValue("groupseq"));
		SaveServiceHelper.save(new DynamicObject[]{groupRow});
		ILogService logService = ServiceFactory.getService(ILogService.class);
		String isbeyond = String.valueOf(this.getModel().getValue("isbeyond"));
		// cacheIsBeyond holds the opposite of the value set at the last isbeyond change, so it
		// differs from the current value after a net change. For example, a rule loaded with false
		// and ticked once gives current "true" and cache "false", and the log states that
		// exceeding the budget was enabled. Without any change the generic save log is written.
		String cacheIsBeyond = this.getPageCache().get("cacheIsBeyond");
		String groupSign = getModel().getValue("groupname")+ "(" + getModel().getValue("groupseq") + ")";
		if (cacheIsBeyond != null && !isbeyond.equals(cacheIsBeyond)) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Map<String, Object> customParams = formShowParameter.getCustomParams();
			String modelCode = (String)customParams.get("modelCode");
			List<String> accountNames = new ArrayList(DEFAULT_SIZE);
			if (StringUtils.isNotBlank(cache.get("textfield0"))) {
				String[] accountArr = cache.get("textfield0").split(",");
				for (String name : accountArr) {
					if (StringUtils.isNotBlank(name)) {
						accountNames.add(name.substring(name.indexOf(45) + 1));
					}
				}
			}
			accountNames.toString();
			if ("true".equals(isbeyond)) {
				writeLog(null, "save", new MultiLangEnumBridge("修改保存", "ControlRuleGroupAddPlugin_2", "epm-eb-formplugin"),
						new MultiLangEnumBridge("体系编码“%1$s”，分组控制方式“%2$s”，科目“%3$s”已开启允许超预算。",
								"ControlRuleGroupAddPlugin_28", "epm-eb-formplugin"), new String[]{modelCode, groupSign, showAccount});
			} else if ("false".equals(isbeyond)) {
				writeLog(null, "save", new MultiLangEnumBridge("修改保存", "ControlRuleGroupAddPlugin_2", "epm-eb-formplugin"),
						new MultiLangEnumBridge("体系编码“%1$s”，分组控制方式“%2$s”，科目“%3$s”已关闭允许超预算。",
								"ControlRuleGroupAddPlugin_29", "epm-eb-formplugin"), new String[]{modelCode, groupSign, showAccount});
			}
		} else {
			MultiLangEnumBridge opName = new MultiLangEnumBridge("修改保存", "ControlRuleGroupAddPlugin_2", "epm-eb-formplugin");
			MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，保存成功。", "ControlRuleGroupAddPlugin_3", "epm-eb-formplugin");
			OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, null, opName, opDescription, new String[] { groupSign });
		}
		return result;
	}

	/**
	 * Throws KDBizException on the first failed rule; click turns it into a tip. The coefficient
	 * must lie in (0, 9.99], so 0 and 10 fail while 9.99 passes. Tolerance is required when
	 * exceeding is not allowed. The number must pass the number rule and be unique in the model,
	 * or in the business model when the model has them, excluding this rule when editing. At least
	 * one group row is required.
	 */
	private void checkData() {
		IDataModel model = this.getModel();
		BigDecimal coefficient = (BigDecimal)model.getValue("coefficient");
		if (coefficient.compareTo(new BigDecimal("9.99")) > 0 || coefficient.compareTo(new BigDecimal("0")) <= 0) {
			throw new KDBizException(ResManager.loadKDString("请按要求填写“柔性系数”。", "RuleControlAddNewPlugin_9", "epm-eb-formplugin", new Object[0]));
		}
		Boolean isbeyond = (Boolean)getModel().getValue("isbeyond");
		if(!isbeyond && getModel().getValue("controlallowance") == null){
			throw new KDBizException(ResManager.loadKDString("设置控制方式不允许超预算时，控制容差为必填项。", "RuleControlAddNewPlugin_18", "epm-eb-formplugin", new Object[0]));
		}
		if (getModel().getValue("number") != null) {
			String number = (String) getModel().getValue("number");
			String numberCheckMsg = NumberCheckUtils.checkNumberRule(number);
			if (StringUtils.isNotEmpty(numberCheckMsg)) {
				throw new KDBizException(numberCheckMsg);
			}
			Long modelId = this.getModelId();
			QFilter qFilter = new QFilter(MODEL_KEY, "=", modelId);
			Boolean hasBusinessModel = CommonUtils.hasBusinessModel(modelId);
			if (hasBusinessModel) {
				qFilter.and(BUSSMODEL, "=", this.getBussModelId());
			}
			qFilter.and("number", "=", number);
			if("editGroup".equals(getPageCache().get("pageState"))) {
				Long pkid = IDUtils.toLong(getPageCache().get(CACHE_PK_ID));
				qFilter.and("id", "!=", pkid);
			}
			if (QueryServiceHelper.exists("eb_bgcontrolrulemain", new QFilter[]{qFilter})) {
				String errMsg = hasBusinessModel
						? ResManager.loadKDString("相同业务模型下存在重复编码，请检查。",
								"RuleControlAddNewPlugin_16", "epm-eb-formplugin", new Object[0])
						: ResManager.loadKDString("相同体系下存在重复编码，请检查。",
								"RuleControlAddNewPlugin_15", "epm-eb-formplugin", new Object[0]);
				throw new KDBizException(errMsg);
			}
		}
		int selectCount = this.getModel().getEntryRowCount(SEL_GROUP_ENTRY_ENTITY);
		if(selectCount == 0){
			throw new KDBizException(ResManager.loadKDString("已选择分组成员不允许为空。", "ControlRuleGroupAddPlugin_36", "epm-eb-formplugin", new Object[0]));
		}
	}

    /**
     * Reads the cached org id list, or an empty list when nothing is cached; putOldCache and
     * checkDataChanged both go through it.
     */
    private List<String> getOrgRangeIds(){
        String orgIdsStr = getPageCache().get("orgRangeIds");
        List<String> orgRangeIds = orgIdsStr == null ? new ArrayList<>(DEFAULT_SIZE) : (List<String>)ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }

	/**
	 * Creates a new rule with a generated id and a separately generated group id that the rule
	 * references, then returns conflict messages from valideBeforeSave with duplicates removed.
	 * Only when that list is empty are the rule and then its group row saved and a log written.
	 */
	private List<String> saveData() {
		DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
		List<String> accountIds = getChooseAccountList();
		for (int i = 0; i < accountIds.size(); i++) {
			DynamicObjectCollection childAccounts = main.getDynamicObjectCollection("accounts");
			DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
			rowAccount.set("account", accountIds.get(i));
			childAccounts.add(rowAccount);
		}
		DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name", new QFilter("id", "in", IDUtils.toLongs(accountIds)).toArray());
		String showAccount = accountNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
		if(StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600){
			main.set("showaccount",showAccount);
		}
		Object illustrate = getModel().getDataEntity().get("illustrate");
		setModelData2DynamicObject(main, MAIN_FIELDS.split(","));
		// The group id is reserved before saving the rule so main.group can point at the group row
		// created afterwards with the same id.
		Long mainId = DBServiceHelper.genGlobalLongId();
		main.set("id", mainId);
		main.set("model", this.getModelId());
		main.set("bussmodel", this.getBussModelId());
		main.set("isdefault", 0);
		main.set("creater",UserUtils.getUserId());
		main.set("createdate",TimeServiceHelper.now());
		long groupId = DBServiceHelper.genGlobalLongId();
		main.set("group", groupId);
		main.set("illustrate", illustrate);
		main.set("controlallowance", getModel().getValue("controlallowance"));
		main.set("number",(String)getModel().getValue("number"));
		DynamicObjectCollection groupUserDefineDims = main.getDynamicObjectCollection(GROUP_DIMS_ENTRY_ENTITY);
		String groupUserDefineDim = (String) getModel().getValue(GROUP_USER_DEFINE_DIM);
		String cacheGroupDims = getPageCache().get(CACHE_SEL_GROUP_DIMS);
		// Grouping rows are written only when both the field text and the cached selection are
		// present.
		if (StringUtils.isNotBlank(groupUserDefineDim) && StringUtils.isNotBlank(cacheGroupDims)) {
			List<GroupDimensionPojo> groupDimensionPojos = (List<GroupDimensionPojo>) SerializationUtils.deSerializeFromBase64(cacheGroupDims);
			Map<Long, Integer> map = getControlDimIdAndIndexMap();
			for (GroupDimensionPojo groupDimensionPojo : groupDimensionPojos) {
				DynamicObject rowDimention = new DynamicObject(groupUserDefineDims.getDynamicObjectType());
				rowDimention.set(GROUP_DIM_COLUMN, groupDimensionPojo.getGroupDim());
				rowDimention.set("isobodim", groupDimensionPojo.getOboDim());
				Integer integer = map.get(groupDimensionPojo.getGroupDim());
				rowDimention.set("obodimindex", IDUtils.toLong(integer));
				rowDimention.set("ismemberrange", groupDimensionPojo.getMemberRange());
				groupUserDefineDims.add(rowDimention);
			}
		}
		main.set("showgroupdim",StringUtils.isNotBlank(groupUserDefineDim) ? groupUserDefineDim.substring(0, groupUserDefineDim.length() > 50 ? 50:groupUserDefineDim.length()) :"");
		DynamicObjectCollection oboMemRanges = main.getDynamicObjectCollection("obomemranges");
		String cacheOboMembers = "";
		for (int i=1; i<= MAX_USER_DEFINED_DIM_NUM;i++) {
			cacheOboMembers = getPageCache().get(CACHE_OBO_MEMBERS + i);
			if(StringUtils.isNotBlank(cacheOboMembers)){
				List<OboMemberRangePojo> oboMemberRangePojos = (List<OboMemberRangePojo>)SerializationUtils.deSerializeFromBase64(cacheOboMembers);
				for (OboMemberRangePojo oboMemberRangePojo : oboMemberRangePojos) {
					DynamicObject rowDimention = new DynamicObject(oboMemRanges.getDynamicObjectType());
					rowDimention.set("obomember", oboMemberRangePojo.getOboMember());
					rowDimention.set("obodim", oboMemberRangePojo.getOboDim());
					rowDimention.set("memrange", oboMemberRangePojo.getMemRange());
					oboMemRanges.add(rowDimention);
				}
			}
		}
		DynamicObjectCollection groupMems = main.getDynamicObjectCollection("dimentions");
		DynamicObjectCollection selGroupEntity = this.getModel().getEntryEntity(SEL_GROUP_ENTRY_ENTITY);
		for (DynamicObject dynamicObject : selGroupEntity) {
			DynamicObject rowDynamicObject = new DynamicObject(groupMems.getDynamicObjectType());
			rowDynamicObject.set(GROUP_ACCOUNT, dynamicObject.getDynamicObject("groupmem0"));
			for(int i=1;i<=MAX_USER_DEFINED_DIM_NUM;i++) {
				rowDynamicObject.set("userdefineddimid" + i, dynamicObject.getLong(GROUP_DIM_COLUMN + i));
				rowDynamicObject.set("userdefined" + i, dynamicObject.getDynamicObject(GROUP_MEM_COLUMN + i));
			}
			groupMems.add(rowDynamicObject);
		}
		List<String> result = valideBeforeSave(new DynamicObject[]{main});
		result = result.stream().distinct().collect(Collectors.toList());
		if(!result.isEmpty()){
			return result;
		}
		setOrg(main);
		SaveServiceHelper.save(new DynamicObject[]{main});
		DynamicObject group = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulegroup");
        group.set("groupname", getModel().getValue("groupname"));
        // The sequence is proposed again just before the group row is saved, so it reflects groups
        // stored since the form opened.
        this.initGourpseq();
        group.set("groupseq", getModel().getValue("groupseq"));
        group.set("id", groupId);
        SaveServiceHelper.save(new DynamicObject[]{group});
        String groupSign = getModel().getValue("groupname")+ "(" + getModel().getValue("groupseq") + ")";
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, null, new MultiLangEnumBridge("新增保存", "ControlRuleGroupAddPlugin_6", "epm-eb-formplugin"), new MultiLangEnumBridge("编号“%1$s”，保存成功。", "ControlRuleGroupAddPlugin_3", "epm-eb-formplugin"), new String[] {groupSign});
		return result;
	}

	/**
	 * Returns the account ids cached by updateChooseAccountsCache or writeBackGroupMembers, or an
	 * empty list when none are cached.
	 */
	private List<String> getChooseAccountList() {
		List<String> accountIds = new ArrayList(DEFAULT_SIZE);
		String cache = this.getPageCache().get(CACHE_ALL_CHECK_ACCOUNT);
		if (StringUtils.isNotBlank(cache)) {
			accountIds = SerializationUtils.fromJsonString(cache, List.class);
		}

		return accountIds;
	}

	private void setModelData2DynamicObject(DynamicObject dy, String... keys) {
		IDataModel model = this.getModel();
		for (String key : keys) {
			dy.set(key, model.getValue(key));
		}

	}

	/**
	 * Each handled property resets or refreshes what depends on it. Business-model and
	 * period-class changes invalidate dependent selections, date and tolerance changes are
	 * validated, and show-type changes re-render captions.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key){
			case "orgrange":
				// Clearing the org text also drops the cached org lists, so the next org dialog
				// opens with nothing checked.
				if ("".equals(e.getChangeSet()[0].getNewValue())) {
					getPageCache().put("orgRangeIds", null);
					getPageCache().put("checkedOrgs", null);
				}
				break;
            case "periodclassify":
                // A new period class rebuilds the control-type options and clears the chosen type,
                // since the old choice may no longer be offered.
                String newVal = String.valueOf((Object) e.getChangeSet()[0].getNewValue());
                setControlType(newVal,true);
                break;
			case BUSSMODEL:
				if (BUSSMODEL.equals(key)) {
					// The business model cannot be emptied: a null new value is put back to the
					// old one. Any other change resets everything derived from the business model,
					// including org range, grouping dimensions, one-by-one ranges and their
					// caches, both index maps, and the selected group rows. It then rebuilds the
					// dimension lists and panes in the same order afterCreateNewData uses.
					if (e.getChangeSet() != null && e.getChangeSet().length > 0 && e.getChangeSet()[0].getNewValue() == null) {
						this.getModel().setValue(BUSSMODEL, e.getChangeSet()[0].getOldValue());
						return;
					} else {
						this.getModel().setValue("orgrange", null);
						this.getModel().setValue("groupuserdefinedim", null);
						for(int i=1; i<= MAX_USER_DEFINED_DIM_NUM; i++) {
							this.getModel().setValue(OBO_MEM_RANGE+i, null);
							this.getView().setVisible(false,new String[]{OBO_MEM_RANGE+ i});
							getPageCache().put(CACHE_OBO_DIM_NUMBER+i, null);
							getPageCache().put(CACHE_OBO_MEMBERS+i, null);
						}
						this.getPageCache().put(CACHE_RIGHT, String.valueOf(new HashMap(DEFAULT_SIZE)));
						this.getPageCache().put("checkedOrgs",null);
						getPageCache().put(CACHE_CONTROL_DIM_MAP_KEY_INDEX, null);
						getPageCache().put(CACHE_CONTROL_DIM_MAP_KEY_ID, null);
						getPageCache().put(CACHE_GROUP_DIM_TAB_NUMBERS, null);
						getPageCache().put(CACHE_SEL_GROUP_DIMS, null);
						this.getModel().deleteEntryData(SEL_GROUP_ENTRY_ENTITY);
						this.initInitialDimension();
						this.handleGroupDimensionListCache();
						this.handleLeftChooseMembers();
						setSelGroupMembersEntryEntityVisible();
					}
				}
				break;
			case "effectivedate":
				this.updateValueForNull(Collections.singletonList("invaliddate"));
				break;
			case "invaliddate":
				this.checkDate();
				break;
			case "isbeyond":
				String isbeyond = String.valueOf(this.getModel().getValue("isbeyond"));
				// Stores the opposite of the new value; editData compares it with the current
				// value to decide which log to write.
				if ("true".equals(isbeyond)) {
					this.getPageCache().put("cacheIsBeyond", "false");
				} else {
					this.getPageCache().put("cacheIsBeyond", "true");
				}
				Boolean canBeyond = (Boolean) e.getChangeSet()[0].getNewValue();
				setAllowance(canBeyond);
				break;
			case SHOW_TYPE_LEFT:
				this.updateTreeLeftTextByShowType();
				break;
			case SHOW_TYPE_RIGHT:
				this.updateSelEntryEntityMetadata();
				break;
			case "controlallowance":
				// A negative tolerance is reset to 0 with a tip. The "controlallowance_clear" flag
				// makes the change event caused by that reset skip the check and remove the flag.
				// For example, -5 shows the tip and sets the flag; the reset to 0 then only clears
				// the flag.
				if(getPageCache().get("controlallowance_clear") == null){
					BigDecimal controlAllowance = (BigDecimal) getModel().getValue("controlallowance");
					if(controlAllowance.compareTo(BigDecimal.ZERO) < 0){
						this.getView().showTipNotification( ResManager.loadKDString("“控制容差”不允许设置负数", "" , "epm-eb-formplugin", new Object[0]));
						getPageCache().put("controlallowance_clear", "1");
						getModel().setValue("controlallowance",0d);
					}
				}else{
					getPageCache().remove("controlallowance_clear");
				}
				break;

		}
	}

	/**
	 * Maps the right show type to the display property of every member column: "1" gives number,
	 * "2" gives name, "3" or blank gives "number,name", and anything else an empty string. It is
	 * sent through the client proxy so the grid data is not reloaded.
	 */
	private void updateSelEntryEntityMetadata() {
		String showTypeRight = String.valueOf(this.getModel().getValue(SHOW_TYPE_RIGHT));
		showTypeRight = StringUtils.isBlank(showTypeRight) ? "3" : showTypeRight;
		String value;
		switch (showTypeRight) {
		case "1":
			value = "number";
			break;
		case "2":
			value = "name";
			break;
		case "3":
			value = "number,name";
			break;
		default:
			value = "";
			break;
		}

		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
			clientViewProxy.invokeControlMethod(SEL_GROUP_ENTRY_ENTITY, "setColEditorProp", new Object[] { GROUP_MEM_COLUMN + i, "dsp", value });
		}

	}

	/**
	 * Rebuilds only the slot-0 tree with captions in the new show type. initLeftTree deletes and
	 * re-adds all nodes, so checks made in that tree before the switch are not kept.
	 */
	private void updateTreeLeftTextByShowType() {
		String showTypeLeft = String.valueOf(this.getModel().getValue(SHOW_TYPE_LEFT));
		String str = this.getPageCache().get(CACHE_GROUP_DIMENSION_LIST);
		List<Object> list = JSONArray.parseArray(str);
		Iterator iterator = list.iterator();
		while(iterator.hasNext()) {
			Map<String, Object> map = (Map<String, Object>) iterator.next();
			Integer index = (Integer) map.get("index");
			if (index != 0) {
				continue;
			}
			String dimId = (String) map.get("id");
			String name = (String) map.get("name");
			String accountId = this.getPageCache().get(CACHE_DIMENSION_ACCOUNT_ID);
			String entity;
			if (dimId.equals(accountId)) {
				entity = "epm_accountmembertree";
			} else {
				entity = "epm_userdefinedmembertree";
			}
			this.initLeftTree(entity, IDUtils.toLong(dimId), index, map, showTypeLeft);
		}
	}

	/**
	 * Clears the expiry date when no effective date is set or when expiry falls strictly before
	 * it. The same day for both dates is accepted because Date.before is strict.
	 */
	private void checkDate() {
		Object effObj = this.getModel().getValue("effectivedate");
		if (effObj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请设置“生效日期”。", "ControlVersionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
			this.updateValueForNull(Collections.singletonList("invaliddate"));
		} else {
			Object invaobj = this.getModel().getValue("invaliddate");
			if (invaobj != null && ((Date) invaobj).before((Date) effObj)) {
				this.getView().showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。", "ControlVersionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
				this.updateValueForNull(Collections.singletonList("invaliddate"));
			}
		}
	}

	/**
	 * Sets each field to null inside init mode and refreshes it in the view, so clearing is not
	 * treated as a user edit.
	 */
	private void updateValueForNull(List<String> keys) {
		this.getModel().beginInit();
		for (String key : keys) {
			this.getModel().setValue(key, null);
			this.getView().updateView(key);
		}
		this.getModel().endInit();
	}

	/**
	 * Routes each dialog result by the action id given when it was opened. orgSelect writes back
	 * org names and DTOs. The grouping dialog rebuilds grouping dimensions and panes.
	 * obomemrange1..7 write back one-by-one ranges, and addmember1..7 append picked members to
	 * that slot's list.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String key = e.getActionId();
		switch (key){
			case "orgSelect":
				if(e.getReturnData() == null){
					return;
				}
				DynamicObjectCollection returnData = (DynamicObjectCollection)e.getReturnData();
				List<OrgMemberDto> chooseOrgIds = returnData.stream().map(k->new OrgMemberDto(k)).collect(Collectors.toList());
				if(chooseOrgIds != null){
					this.writebackOrg(chooseOrgIds);
				}
				break;
			case GROUP_USER_DEFINE_DIM:
				Map<String, String> returnDataMap = (Map<String, String>)e.getReturnData();
				if(returnDataMap == null) {
					return;
				}
				String groupDimsStr = returnDataMap.get("returnData");
				String groupDimChange = returnDataMap.get("groupdimchange");
				// A "1" in groupdimchange means the grouping set changed, so existing group rows
				// no longer fit the columns and are removed.
				if(StringUtils.equals(groupDimChange, "1")) {
					getModel().deleteEntryData(SEL_GROUP_ENTRY_ENTITY);
				}
				String oldGroupDimStr = getPageCache().get(CACHE_SEL_GROUP_DIMS);
				List<GroupDimensionPojo> oldGroupDims = StringUtils.isNotBlank(oldGroupDimStr) ?
						(List<GroupDimensionPojo>)SerializationUtils.deSerializeFromBase64(oldGroupDimStr) :new ArrayList<>(DEFAULT_SIZE);
				// The field and cache are cleared before write-back, so a result without grouping
				// data leaves the rule with no grouping dimensions.
				this.getModel().setValue(GROUP_USER_DEFINE_DIM, null);
				getPageCache().put(CACHE_SEL_GROUP_DIMS, null);
				if(StringUtils.isNotBlank(groupDimsStr)) {
					List<GroupDimensionPojo> groupDimensionPojos = (List<GroupDimensionPojo>)SerializationUtils.deSerializeFromBase64(groupDimsStr);
					Map<Long, Integer> map = getControlDimIdAndIndexMap();
					for (GroupDimensionPojo groupDimensionPojo : groupDimensionPojos) {
						// Each returned dimension gets its index from the id-to-index map;
						// writeBackGroupUserDefineDim uses it to pick the range field.
						if(map.get(groupDimensionPojo.getGroupDim()) != null) {
							groupDimensionPojo.setDimIndex(IDUtils.toLong(map.get(groupDimensionPojo.getGroupDim())));
						}
					}
					// 回写分组维度
					writeBackGroupUserDefineDim(groupDimensionPojos, oldGroupDims);
				}
				this.handleGroupDimensionListCache();
				this.handleLeftChooseMembers();
				this.setSelGroupMembersEntryEntityVisible();
				break;
			case OBO_MEM_RANGE+"1":
			case OBO_MEM_RANGE+"2":
			case OBO_MEM_RANGE+"3":
			case OBO_MEM_RANGE+"4":
			case OBO_MEM_RANGE+"5":
			case OBO_MEM_RANGE+"6":
			case OBO_MEM_RANGE+"7":
				handleOboMemberRangeReturnData(e);
				break;
			case ADDMEMBER+"1":
			case ADDMEMBER+"2":
			case ADDMEMBER+"3":
			case ADDMEMBER+"4":
			case ADDMEMBER+"5":
			case ADDMEMBER+"6":
			case ADDMEMBER+"7":
				handleMemberRangeReturnData(e);
				break;
			default:
				break;
		}
	}

	/**
	 * The slot comes from the action id suffix, for example "obomemrange3" gives 3, and that
	 * slot's dimension id comes from the index-to-id map. A null result, meaning the dialog closed
	 * without data, leaves the slot untouched. An empty collection clears its field and cache.
	 */
	private void handleOboMemberRangeReturnData(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		String replace = actionId.replace(OBO_MEM_RANGE, "");
		Integer index = Integer.valueOf(replace);
		Map<Integer, Long> map = getControlDimIndexAndIdMap();
		Long dimId = map.get(index);
		DynamicObjectCollection oboMemRanges = (DynamicObjectCollection)e.getReturnData();
		if (oboMemRanges != null) {
			if(oboMemRanges.size() > 0) {
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
				Dimension dimension = modelCacheHelper.getDimension(dimId);
				List<OboMemberRangePojo> oboMemberRangePojos = getOboMemRangesByReTurnData(oboMemRanges, dimId);
				if (CollectionUtils.isNotEmpty(oboMemberRangePojos)){
					writeBackObOMemRange(oboMemberRangePojos, index, modelCacheHelper, dimension);
				}
			}else {
				getModel().setValue(OBO_MEM_RANGE+index, null);
				getPageCache().put(CACHE_OBO_MEMBERS + index, null);
			}
		}
	}

	/**
	 * Appends one row per picked member to checkeddefinedentity plus the slot, storing id, number
	 * and name in the slot-suffixed columns. All new rows are then selected so addGroupMembers can
	 * use them at once.
	 */
	private void handleMemberRangeReturnData(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		String replace = actionId.replace(ADDMEMBER, "");
		Integer index = Integer.valueOf(replace);
		Map<Integer, Long> map = getControlDimIndexAndIdMap();
		Long dimId = map.get(index);
		ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)e.getReturnData();
		if (selectedRows != null && selectedRows.size() > 0) {
			IDataModel dataModel = getModel();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
			Dimension dimension = modelCacheHelper.getDimension(dimId);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBussModelId(), dimension.getNumber());
			String entityKey = CHECKEDDEFINEDENTITY + index;
			int[] selected = new int[selectedRows.size()];
			int idx = 0;
			int entryKey = 0;
			for (ListSelectedRow selectedRow : selectedRows) {
				Long pkId = (Long)selectedRow.getPrimaryKeyValue();
				Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, pkId);
				entryKey = dataModel.createNewEntryRow(entityKey);
				dataModel.setValue("defmemberid"+index, member.getId(), entryKey);
				dataModel.setValue("defmembernumber"+index, member.getNumber(), entryKey);
				dataModel.setValue("defmembername"+index, member.getName(), entryKey);
				selected[idx++] = entryKey;
			}
			EntryGrid entryGrid = this.getControl(entityKey);
			entryGrid.selectRows(selected, entryKey);
		}
	}

	/**
	 * Turns F7 rows into range records tagged with the slot's dimension id, reading the member id
	 * from "mid" and the range from "scope".
	 */
	private List<OboMemberRangePojo> getOboMemRangesByReTurnData(DynamicObjectCollection oboMemRanges, Long dimId) {
		List<OboMemberRangePojo> oboMemberRangePojos = new ArrayList<>(oboMemRanges.size());
		for (DynamicObject oboMemRange : oboMemRanges) {
			Long id = oboMemRange.getLong("mid");
			String name = oboMemRange.getString("name");
			String number = oboMemRange.getString("number");
			String scope = oboMemRange.getString("scope");
			OboMemberRangePojo oboMemberRangePojo = new OboMemberRangePojo(id, number, name, scope, dimId);
			oboMemberRangePojos.add(oboMemberRangePojo);
		}
		return oboMemberRangePojos;
	}

	/**
	 * Drops members no longer found in the dimension under any view. This removes them from the
	 * passed list itself, so the cached list matches what is shown. The field shows "name_range"
	 * items joined by ';'. The range must be a numeric string because it goes through
	 * Integer.parseInt.
	 */
	private void writeBackObOMemRange(List<OboMemberRangePojo> oboMemberRangePojos,Integer index, IModelCacheHelper modelCacheHelper, Dimension dimension) {
		List<String> oboMemberScopes = new ArrayList<>(oboMemberRangePojos.size());
		for(Iterator<OboMemberRangePojo> iterator = oboMemberRangePojos.iterator(); iterator.hasNext();) {
			OboMemberRangePojo oboMemberRangePojo = iterator.next();
			Member member = modelCacheHelper.getMemberByAnyView(dimension.getNumber(), oboMemberRangePojo.getOboMemberNumber());
			if (member == null){
				iterator.remove();
				continue;
			}
			String name = oboMemberRangePojo.getOboMemberName();
			String scope = oboMemberRangePojo.getMemRange();
			RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(scope));
			oboMemberScopes.add(name + "_" + range.getName());
		}
		this.getModel().setValue(OBO_MEM_RANGE+ index, String.join(";", oboMemberScopes));
		getPageCache().put(CACHE_OBO_MEMBERS + index, SerializationUtils.serializeToBase64(oboMemberRangePojos));
	}

	/**
	 * First clears the range field and cache of every dimension that is no longer one-by-one.
	 * Then, for each chosen dimension still among the control dimensions, one-by-one dimensions
	 * get their range field set up or cleared, while ordinary ones are recorded as tab numbers and
	 * so get member panes. Dimensions outside the control set are removed from the list before it
	 * is cached.
	 */
	private void writeBackGroupUserDefineDim(List<GroupDimensionPojo> groupDimensionPojos, List<GroupDimensionPojo> oldGroupDims) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		List<String> groupDimNames = new ArrayList<>(DEFAULT_SIZE);
		List<String> groupDimTabNumbers = new ArrayList<>(DEFAULT_SIZE);
		List<GroupDimensionPojo> oldOboDims = oldGroupDims.stream().filter(GroupDimensionPojo::getOboDim).collect(Collectors.toList());
		List<Long> oboDims = groupDimensionPojos.stream().filter(GroupDimensionPojo::getOboDim).map(GroupDimensionPojo::getGroupDim).collect(Collectors.toList());
		// 删除的逐一成员清除成员数据
		for (GroupDimensionPojo oldOboDim : oldOboDims) {
			if(!oboDims.contains(oldOboDim.getGroupDim())) {
				Long oldOboDimIndex = oldOboDim.getDimIndex();
				getPageCache().put(CACHE_OBO_MEMBERS + oldOboDimIndex, null);
				this.getView().setVisible(false,new String[]{OBO_MEM_RANGE+ oldOboDimIndex});
				this.getModel().setValue(OBO_MEM_RANGE+oldOboDimIndex, null);
			}
		}
		for (Iterator<GroupDimensionPojo> iterator = groupDimensionPojos.iterator(); iterator.hasNext();) {
			GroupDimensionPojo groupDimensionPojo = iterator.next();
			Dimension dimension = modelCacheHelper.getDimension(groupDimensionPojo.getGroupDim());
			if (dimension != null && getControlDims().contains(dimension.getId())){
				String groupDimName = dimension.getName();
				if (groupDimensionPojo.getOboDim()) {
					Long oboDimIndex = groupDimensionPojo.getDimIndex();
					groupDimName = ResManager.loadResFormat("%1（逐一成员分组）", "ControlRuleGroupAddPlugin_30", "epm-eb-formplugin", new Object[]{groupDimName});
					String oboDimName = dimension.getName();
					String oboDimNumber = dimension.getNumber();
					// Range fields exist only for indexes 1..7, and the range flag must be set.
					// When the dimension number differs from the one cached for that index, the
					// old range text is cleared, since it names another dimension's members.
					if (groupDimensionPojo.getMemberRange() && oboDimIndex > 0){
						this.getView().setVisible(true,new String[]{OBO_MEM_RANGE+ oboDimIndex});
						TextEdit oboMemRangeEdit = (TextEdit)this.getControl(OBO_MEM_RANGE+oboDimIndex);
						oboMemRangeEdit.setCaption(new LocaleString(ResManager.loadResFormat("%1成员范围", "ControlRuleGroupAddPlugin_32", "epm-eb-formplugin", new Object[]{oboDimName})));
						if(!StringUtils.equals(oboDimNumber, getPageCache().get(CACHE_OBO_DIM_NUMBER+oboDimIndex))){
							this.getModel().setValue(OBO_MEM_RANGE+oboDimIndex,null);
						}
						getPageCache().put(CACHE_OBO_DIM_NUMBER+oboDimIndex, oboDimNumber);
					}else {
						getPageCache().put(CACHE_OBO_MEMBERS + oboDimIndex, null);
						this.getView().setVisible(false,new String[]{OBO_MEM_RANGE+ oboDimIndex});
						this.getModel().setValue(OBO_MEM_RANGE+oboDimIndex, null);
					}
				} else {
					groupDimTabNumbers.add(dimension.getNumber());
				}
				groupDimNames.add(groupDimName);
			}else{
				iterator.remove();
			}
		}
		this.getModel().setValue(GROUP_USER_DEFINE_DIM, String.join(";", groupDimNames));
		getPageCache().put(CACHE_SEL_GROUP_DIMS, SerializationUtils.serializeToBase64(groupDimensionPojos));
		getPageCache().put(CACHE_GROUP_DIM_TAB_NUMBERS, SerializationUtils.serializeToBase64(groupDimTabNumbers));
	}

    /**
     * Shows the org names joined by commas and caches the DTO list that getCheckedOrg returns.
     */
    private void writebackOrg(List<OrgMemberDto> params) {
        String rangeStr = params.stream().map(k -> k.getName()).collect(Collectors.joining(","));
        this.getModel().setValue("orgrange", rangeStr);
		getPageCache().put("checkedOrgs",ObjectSerialUtil.toByteSerialized(params));
    }

	/**
	 * Dispatches every registered button by control key. Slot-suffixed keys are parsed back into
	 * their slot index.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		String replace = "";
		switch(key){
			case "orgrange":
				// Budget models need a business model before the org dialog opens, because org
				// choices depend on it.
				if(CommonUtils.isBgmdModel(getModelId()) && IDUtils.isEmptyLong(getBussModelId())){
					throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "AddDimmaterule_10","epm-eb-formplugin", new Object[0]));
				}
				showOrgAllotForm(this);
				break;
			case SEARCH_LEFT_BEFORE + "0":
			case SEARCH_LEFT_BEFORE + "1":
			case SEARCH_LEFT_BEFORE + "2":
			case SEARCH_LEFT_BEFORE + "3":
			case SEARCH_LEFT_BEFORE + "4":
			case SEARCH_LEFT_BEFORE + "5":
			case SEARCH_LEFT_BEFORE + "6":
			case SEARCH_LEFT_BEFORE + "7":
				replace = key.replace(SEARCH_LEFT_BEFORE, "");
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
						new TreeSearchUtil.TreeSearchParam(TREE_LEFT + replace, CACHE_LEFT_TREE + replace, TreeSearchUtil.SearchBtnStatus.LEFT));
				break;
			case SEARCH_LEFT_NEXT + "0":
			case SEARCH_LEFT_NEXT + "1":
			case SEARCH_LEFT_NEXT + "2":
			case SEARCH_LEFT_NEXT + "3":
			case SEARCH_LEFT_NEXT + "4":
			case SEARCH_LEFT_NEXT + "5":
			case SEARCH_LEFT_NEXT + "6":
			case SEARCH_LEFT_NEXT + "7":
				replace = key.replace(SEARCH_LEFT_NEXT, "");
				TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
						new TreeSearchUtil.TreeSearchParam(TREE_LEFT + replace, CACHE_LEFT_TREE + replace, TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;
			case "searchbefore":
			case "searchnext":
				String[] btn = new String[] { "searchbefore", "searchnext" };
				EntryGrid grid = this.getControl(SEL_GROUP_ENTRY_ENTITY);
				this.getUpOrDown(btn,key,grid);
				break;
				// Only slot 0 expand and shrink keys are handled, the only slot that holds a tree.
				case EXPAND + "0":
					replace = key.replace(EXPAND, "");
					this.spread(Integer.valueOf(replace));
					break;
				case SHRINK + "0":
					replace = key.replace(SHRINK, "");
					this.collapse(Integer.valueOf(replace));
					break;
				case ADDMEMBER + "1":
				case ADDMEMBER + "2":
				case ADDMEMBER + "3":
				case ADDMEMBER + "4":
				case ADDMEMBER + "5":
				case ADDMEMBER + "6":
				case ADDMEMBER + "7":
					// Opens a multi-select member F7 for the slot's dimension: the view belonging
					// to the business model, leaf members only, write permission, root not
					// selectable. Members already listed in the slot are filtered out. The close
					// callback reuses the button key, so closedCallBack routes the result back to
					// this slot.
					Integer index = Integer.parseInt(key.replace(ADDMEMBER, ""));
					Map<Integer, Long> map = getControlDimIndexAndIdMap();
					Long dimId = map.get(index);
					// Nothing opens when the slot has no dimension in the index-to-id map.
					if (dimId == null || dimId == 0L){
						return;
					}
					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
					Dimension dimension = modelCacheHelper.getDimension(dimId);
					Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBussModelId(), dimension.getNumber());
					MemberF7Parameter f7Param = NewF7Utils.multipleF7(getModelId(), NewF7Utils.getDimension(this.getModelId(), dimension.getNumber()), ListSelectedRow.class.getName());
					f7Param.setBusModelId(getBussModelId());
					f7Param.setViewId(viewId);
					f7Param.setSwitchViewBySelMem(false);
					f7Param.setOnlySelLeaf(true); // 设置只能选择叶子节点
					f7Param.setPermType(DimMembPermType.WRITE);
					f7Param.setCanSelectRoot(false);
					// 排除已选成员
					String entryKey = CHECKEDDEFINEDENTITY + index;
					Set<Long> selected = new HashSet<>();
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
					if (entryEntity != null && !entryEntity.isEmpty()) {
						selected.addAll(entryEntity.stream().map(k -> k.getLong("defmemberid"+index)).collect(Collectors.toSet()));
						f7Param.addCustomFilter(new QFilter("memberid", "not in", selected));
					}
					NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, key));
					break;
			case "bar_save":
			case "bar_addnew":
				// Validation errors stop the save with a tip. The key is cached so saveRule knows
				// after an async confirm whether this was save or save-and-new. When exceeding is
				// not allowed and the tolerance is above 0, for example 0.05, the user must
				// confirm first; with 0 the save runs at once.
				try{
					checkData();
				}catch (KDBizException e){
					this.getView().showTipNotification(e.getMessage());
					return;
				}
				this.getPageCache().put("saveKey",key);
				Boolean isbeyond = (Boolean)getModel().getValue("isbeyond");
				BigDecimal controlallowance = (BigDecimal)getModel().getValue("controlallowance");
				if(!isbeyond && controlallowance.compareTo(BigDecimal.ZERO) > 0){
					this.getView().showConfirm(ResManager.loadKDString("设置容差值可能会导致预算余额为负数，是否保存？", "RuleControlAddNewPlugin_17", "epm-eb-formplugin", new Object[0]),MessageBoxOptions.OKCancel, new ConfirmCallBackListener("saveWithControlAllowabce", this));
				}else{
					saveRule();
				}
				break;
			case GROUP_USER_DEFINE_DIM:
				openGroupUserDefineDimPage();
				break;
			case OBO_MEM_RANGE + "1":
			case OBO_MEM_RANGE + "2":
			case OBO_MEM_RANGE + "3":
			case OBO_MEM_RANGE + "4":
			case OBO_MEM_RANGE + "5":
			case OBO_MEM_RANGE + "6":
			case OBO_MEM_RANGE + "7":
				replace = key.replace("obomemrange", "");
				openOneByOneMemberRangePage(Integer.parseInt(replace));
				break;
			case BUTTON_ADD:
				addGroupMembers();
				break;
			case BUTTON_DELETE:
				deleteGroupMembers();
				break;
		}

	}

	/**
	 * Opens the grouping-dimension dialog with the control dimensions excluding Account, the
	 * current selection, the current row count and the model id. A blank grouping field first
	 * drops the cached selection and every one-by-one range, so the dialog starts empty.
	 */
	private void openGroupUserDefineDimPage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bgc_groupdimselect");
		Map<String, Object> params = new HashMap<>(DEFAULT_SIZE);
		DynamicObjectCollection allControlUserDefinedDimensions = getAllDimensions(false);
		params.put("controlUserDefinedDims", SerializationUtils.serializeToBase64(allControlUserDefinedDimensions));
		String groupDims = (String)this.getModel().getValue(GROUP_USER_DEFINE_DIM);
		if(StringUtils.isBlank(groupDims)) {
			getPageCache().put(CACHE_SEL_GROUP_DIMS, null);
			for (int i=1; i<=MAX_USER_DEFINED_DIM_NUM;i++) {
				getModel().setValue(OBO_MEM_RANGE + i, null);
				getPageCache().put(CACHE_OBO_MEMBERS + i, null);
			}
		}
		String groupDImsStr = getPageCache().get(CACHE_SEL_GROUP_DIMS);
		int rowLength = getModel().getEntryRowCount(SEL_GROUP_ENTRY_ENTITY);
		params.put("selGroupUserDefinedDims", groupDImsStr);
		params.put("selGroupMembersSize", IDUtils.toString(rowLength));
		params.put(MODEL_KEY, IDUtils.toString(this.getModelId()));
		formShowParameter.setCustomParams(params);
		CloseCallBack closeCallBack = new CloseCallBack(this, GROUP_USER_DEFINE_DIM);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		(this.getView()).showForm(formShowParameter);
	}

	/**
	 * 获取已选择的分组维度
	 **/
	private List<GroupDimensionPojo> getSelGroupUserDefinedDimensions(Long mainId) {
		// Rows with no dimension reference are skipped. The one-by-one flag, range flag and stored
		// index are copied so writeBackGroupUserDefineDim can place each range field.
		List<GroupDimensionPojo> groupDimensionPojos = new ArrayList<>(DEFAULT_SIZE);
		DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(mainId, "eb_bgcontrolrulemain");
		if (controlMain == null) {
			return groupDimensionPojos;
		}
		DynamicObjectCollection selGroupUserDefinedDimensions = controlMain.getDynamicObjectCollection(GROUP_DIMS_ENTRY_ENTITY);
		if (selGroupUserDefinedDimensions == null || selGroupUserDefinedDimensions.isEmpty()) {
			return groupDimensionPojos;
		}
		for (DynamicObject selGroupUserDefinedDimension : selGroupUserDefinedDimensions) {
			if (selGroupUserDefinedDimension.getDynamicObject(GROUP_DIM_COLUMN) == null) {
				continue;
			}
			long dimId = selGroupUserDefinedDimension.getDynamicObject(GROUP_DIM_COLUMN).getLong("id");
			GroupDimensionPojo groupDimensionPojo = new GroupDimensionPojo(dimId, selGroupUserDefinedDimension.getBoolean("isobodim"));
			groupDimensionPojo.setMemberRange(selGroupUserDefinedDimension.getBoolean("ismemberrange"));
			groupDimensionPojo.setDimIndex(selGroupUserDefinedDimension.getLong("obodimindex"));
			groupDimensionPojos.add(groupDimensionPojo);
		}
		return groupDimensionPojos;
	}

	/**
	 * Needs the dimension number that writeBackGroupUserDefineDim cached for this slot; without it
	 * only a tip is shown. A blank range field first drops the cached ranges. Any cached ranges
	 * are then passed in as preselected conditions. The dialog offers the two range codes listed,
	 * defaults to ALL_DETAIL, and allows an empty result, which handleOboMemberRangeReturnData
	 * treats as clearing.
	 */
	private void openOneByOneMemberRangePage(int index) {
		String oboDimNumber = getPageCache().get(CACHE_OBO_DIM_NUMBER + index);
		if(StringUtils.isBlank(oboDimNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("未选择逐一成员分组维度。", "ControlRuleGroupAddPlugin_31", "epm-eb-formplugin", new Object[0]));
			return;
		}
		long viewId = 0L;
		RangeF7Param param = new RangeF7Param();
		CloseCallBack closeCallBack = new CloseCallBack(this, OBO_MEM_RANGE + index);
		param.setCloseCallBack(closeCallBack);
		param.setNeedPermCheck(true);
		param.setEnableView(true);
		getPageCache().get(CACHE_PK_ID);
		String oboMemRangeStr = (String)this.getModel().getValue(OBO_MEM_RANGE+ index);
		if(StringUtils.isBlank(oboMemRangeStr)) {
			getPageCache().put(CACHE_OBO_MEMBERS + index, null);
		}
		String oboMembersStr = getPageCache().get(CACHE_OBO_MEMBERS+index);
		List<MemberCondition> members = new ArrayList<>(DEFAULT_SIZE);
		if(StringUtils.isNotBlank(oboMembersStr)) {
			List<OboMemberRangePojo> oboMemberRangePojos = (List<OboMemberRangePojo>)SerializationUtils.deSerializeFromBase64(oboMembersStr);
			for (OboMemberRangePojo oboMemberRangePojo : oboMemberRangePojos) {
				members.add(new MemberCondition(oboMemberRangePojo.getOboMemberNumber(), oboMemberRangePojo.getOboMemberName(), null, oboMemberRangePojo.getMemRange()));
			}
		}
		param.setCon_list(members);
		param.setEnableView(false);
		param.setShowView(false);
		param.setBizModelId(getBussModelId());
		List<String> useRange = new ArrayList<>();
		useRange.add("50");
		useRange.add("90");
		param.setUserRange(useRange);
		param.setDefaultRange(RangeEnum.ALL_DETAIL);
		param.setMustSelected(false);
		CustomF7utils.openCustomF7Range(this.getModelId(),oboDimNumber, viewId, getView(), param);
	}

	/**
	 * Reads the saved one-by-one ranges, skipping rows that lack a member or a dimension.
	 */
	private List<OboMemberRangePojo> getSelOboMemRanges(Long mainId) {
		List<OboMemberRangePojo> oboMemberRangePojos = new ArrayList<>(DEFAULT_SIZE);
		DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(mainId, "eb_bgcontrolrulemain");
		if (controlMain == null) {
			return oboMemberRangePojos;
		}
		DynamicObjectCollection selOboMemRanges = controlMain.getDynamicObjectCollection(OBO_MEM_RANGES_ENTRY_ENTITY);
		if (selOboMemRanges == null || selOboMemRanges.isEmpty()) {
			return oboMemberRangePojos;
		}
		for (DynamicObject dynamicObject : selOboMemRanges) {
			DynamicObject oboMember = dynamicObject.getDynamicObject("obomember");
			if (oboMember == null) {
				continue;
			}
			DynamicObject oboDim = dynamicObject.getDynamicObject("obodim");
			if (oboDim == null) {
				continue;
			}
			OboMemberRangePojo oboMemberRangePojo = new OboMemberRangePojo(Long.valueOf(oboMember.getLong("id")), oboMember.getString("number"), oboMember.getString("name"), dynamicObject.getString("memrange"), Long.valueOf(oboDim.getLong("id")));
			oboMemberRangePojos.add(oboMemberRangePojo);
		}
		return oboMemberRangePojos;
	}

	/**
	 * Every shown pane must have a selection. For slot 0 that means selected tree nodes, and for
	 * other slots selected list rows. Otherwise the tip names each dimension with none. After a
	 * successful move the tree selections are unchecked and the list selections cleared, ready for
	 * the next combination.
	 */
	private void addGroupMembers() {
		String str = this.getPageCache().get(CACHE_GROUP_DIMENSION_LIST);
		List<Object> list = JSONArray.parseArray(str);
		List<String> noChooseTreeNodeDimNames = new ArrayList<>(list.size());
		List<TreeView> treeViews = new ArrayList<>(list.size());
		List<String> entryKeys = new ArrayList<>(list.size() - 1);
		for (Object object : list) {
			Map<String, Object> map = (Map<String, Object>)object;
			Integer index = (Integer) map.get("index");
			if (index == 0) {
				TreeView treeLeft = this.getView().getControl(TREE_LEFT + index);
				treeViews.add(treeLeft);
				List<String> selectIds = treeLeft.getTreeState().getSelectedNodeId();
				if (CollectionUtils.isEmpty(selectIds)) {
					noChooseTreeNodeDimNames.add(map.get("name").toString());
				}
			}else {
				entryKeys.add(CHECKEDDEFINEDENTITY + index);
				EntryGrid entryGrid = this.getView().getControl(CHECKEDDEFINEDENTITY + index);
				int[] selectRows = entryGrid.getSelectRows();
				if (selectRows == null || selectRows.length == 0) {
					noChooseTreeNodeDimNames.add(map.get("name").toString());
				}
			}
		}
		if(CollectionUtils.isNotEmpty(noChooseTreeNodeDimNames)){
			String join = kd.epm.eb.common.utils.StringUtils.join(noChooseTreeNodeDimNames, ",");
			this.getView().showTipNotification(ResManager.loadResFormat("维度%1未选择成员。",
					"ControlRuleGroupAddPlugin_35", "epm-eb-formplugin", new Object[] {join}));
			return;
		}
		if (this.moveSelectElements()) {
			for (TreeView treeView : treeViews) {
				List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
				treeView.uncheckNodes(selectIds);
			}
			for (String entryKey : entryKeys) {
				EntryGrid entryGrid = this.getControl(entryKey);
				entryGrid.selectRows(new int[0], 0);
			}
		}
	}

	/**
	 * Throws when no grid row is selected. After deleting, the chosen-account cache is rebuilt
	 * from the remaining rows, so an account whose last row is gone is no longer saved with the
	 * rule.
	 */
	private void deleteGroupMembers() {
		EntryGrid selEntry = this.getControl(SEL_GROUP_ENTRY_ENTITY);
		if (selEntry != null) {
			int[] rows = selEntry.getSelectRows();
			if (rows == null || rows.length == 0) {
				throw new KDBizException(ResManager.loadKDString("请选择要移除的行。", "ControlRuleGroupAddPlugin_15", "epm-eb-formplugin", new Object[0]));
			}
			this.getModel().beginInit();
			this.getModel().deleteEntryRows(SEL_GROUP_ENTRY_ENTITY, rows);
			this.getModel().endInit();
			this.getView().updateView(SEL_GROUP_ENTRY_ENTITY);
			DynamicObject billObj = this.getModel().getDataEntity(true);
			DynamicObjectCollection groupRows = billObj.getDynamicObjectCollection(SEL_GROUP_ENTRY_ENTITY);
			Set<String> groupMemberIds = getExistGroupMembers(groupRows);
			updateChooseAccountsCache(groupMemberIds);
		}

	}

	/**
	 * 保存
	 **/
	private void saveRule() {
		// Runs edit or add inside one transaction. On conflicts it shows them and returns with the
		// form left open. On success it refreshes the common cache and the snapshot so closing is
		// not flagged as unsaved. For save-and-new it returns "newAgain" to the parent when the
		// user holds the listed permission item. Any exception marks rollback and is rethrown as a
		// business exception.
		String key = getPageCache().get("saveKey");
		try (TXHandle th = TX.required()) {
			try {
				List<String> result = new ArrayList<>(DEFAULT_SIZE);
				if ("editGroup".equals(getPageCache().get("pageState"))) {
					result = editData();
				} else {
					result = saveData();
				}
				if (!result.isEmpty()) {
					CommonServiceHelper.showErrorInfoForm(this.getView(), result, ResManager.loadKDString("规则冲突列表", "ControlRuleGroupAddPlugin_10", "epm-eb-formplugin", new Object[0]));
					return;
				}
				putCommonCache();
				putOldCache();
				// 新增再制
				if ("bar_addnew".equals(key)) {
					int is = checkItemPermission(getUserId(), getModelId(), "bgc", "eb_rulecontrollist", "47156aff000000ac");
					if (is != 0){
						this.getView().returnDataToParent("newAgain");
					}
				}
			} catch (Exception e) {
				th.markRollback();
				log.error("controlrulegroupadd_save_error:", e);
				throw new KDBizException(e.getMessage());
			}
		}
		this.getPageCache().put("isClose", "true");
		this.getView().close();
	}

	/**
	 * Moves the "rowCount" cursor through the row indexes cached by searchIt and selects that row.
	 * For example, hits [2, 5, 9] with the cursor at 1 and next pressed move the cursor to 2 and
	 * select row 9. Previous at 0 and next at the last hit only show a tip.
	 */
	private void getUpOrDown(String[] btn, String key, EntryGrid grid) {
		String rowcache = this.getPageCache().get("indexList");
		if (rowcache == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先输入需要搜索的内容，按回车键搜索。", "ControlRuleGroupAddPlugin_11", "epm-eb-formplugin", new Object[0]));
		} else {
			List<Integer> indexList = (List)SerializationUtils.deSerializeFromBase64(rowcache);
			if (indexList != null && !indexList.isEmpty()) {
				String count = this.getPageCache().get("rowCount");
				if (StringUtils.isEmpty(count)) {
					this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ControlRuleGroupAddPlugin_0", "epm-eb-formplugin", new Object[0]));
				} else {
					int rowCount = Integer.parseInt(count);
					if (btn[0].equals(key)) {
						if (0 == rowCount) {
							this.getView().showTipNotification(ResManager.loadKDString("当前是第一条数据。", "ControlRuleGroupAddPlugin_12", "epm-eb-formplugin", new Object[0]));
							return;
						}
						--rowCount;
					} else {
						if (indexList.size() - 1 == rowCount) {
							this.getView().showTipNotification(ResManager.loadKDString("当前是最后一条数据。", "ControlRuleGroupAddPlugin_13", "epm-eb-formplugin", new Object[0]));
							return;
						}
						++rowCount;
					}
					this.getPageCache().put("rowCount", String.valueOf(rowCount));
					Integer integer = indexList.get(rowCount);
					grid.selectRows(integer.intValue());
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ControlRuleGroupAddPlugin_0", "epm-eb-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 将选择的组成员移入分组成员
	 **/
	private boolean moveSelectElements() {
		// The Cartesian product of the per-slot member lists gives the new rows, one member per
		// slot. A slot with no choice contributes [0]. More than CHOOSE_GROUP_MEMBER_SIZE
		// combinations are refused. Combinations already in the grid, or repeated within this add,
		// are skipped by comparing the same key format getExistGroupMembers builds. Returns false
		// when nothing was added.
		IDataModel dataModel = this.getModel();
		DynamicObject billObj = dataModel.getDataEntity(true);
		DynamicObjectCollection groupRows = billObj.getDynamicObjectCollection(SEL_GROUP_ENTRY_ENTITY);
		Map<Long, String> memberNumberAndNameMap = new HashMap<>(DEFAULT_SIZE);
		// Maps the placeholder id 0 to empty text, so an empty account slot adds nothing to
		// sellongcontent.
		memberNumberAndNameMap.put(0L, "");
		List<List<Long>> curGroupMemberIds = getCurChooseGroupMemberIds(memberNumberAndNameMap);
		try{
			curGroupMemberIds = Lists.cartesianProduct(curGroupMemberIds);
			if (curGroupMemberIds.size() > CHOOSE_GROUP_MEMBER_SIZE) {
				this.getView().showTipNotification(ResManager.loadKDString("已选择分组成员组合后数量超过十万条，请重新选择。", "ControlRuleGroupAddPlugin_37", "epm-eb-formplugin", new Object[0]));
				return false;
			}
		}catch (IllegalArgumentException e){
			log.error("moveSelectElements_error:", e);
			throw new KDBizException(ResManager.loadKDString("已选择分组成员组合后数量超过十万条，请重新选择。", "ControlRuleGroupAddPlugin_37", "epm-eb-formplugin", new Object[0]));
		}
		Set<String> groupMemberIds = getExistGroupMembers(groupRows);
		Map<Integer, Long> cacheDimIdMap = getControlDimIndexAndIdMap();
		// The copy is needed because the product list cannot be modified, while duplicates are
		// removed through its iterator.
		List<List<Long>> curGroupMemberIdArrayList = new ArrayList<>(curGroupMemberIds);
		for (Iterator<List<Long>> listIterator = curGroupMemberIdArrayList.iterator(); listIterator.hasNext(); ) {
			List<Long> next = listIterator.next();
			StringBuilder dimAndMember = new StringBuilder();
			for (int i = 0; i < next.size(); i++) {
				// Position i in a combination is slot i, so the dimension id comes from the
				// index-to-id map. For example, account 101 with member 7 only in slot 2 gives
				// "101;0_0;<slot-2 dim>_7;0_0;...".
				Long dimId = cacheDimIdMap.get(i) == null ? Long.valueOf(0) : cacheDimIdMap.get(i);
				Long memberId = next.get(i);
				if (i == 0) {
					dimAndMember.append(IDUtils.toString(memberId)).append(";");
				} else {
					if (dimId != null && dimId > 0 && memberId != null && memberId > 0) {
						dimAndMember.append(IDUtils.toString(dimId)).append("_").append(IDUtils.toString(memberId)).append(";");
					} else {
						dimAndMember.append(0).append("_").append(0).append(";");
					}
				}
			}
			if (groupMemberIds.contains(dimAndMember.toString())) {
				listIterator.remove();
			} else {
				groupMemberIds.add(dimAndMember.toString());
			}
		}
		int entitySize = groupRows.size();
		if(curGroupMemberIdArrayList.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("所选分组成员已存在，请重新选择。", "ControlRuleGroupAddPlugin_38", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		dataModel.beginInit();
		dataModel.batchCreateNewEntryRow(SEL_GROUP_ENTRY_ENTITY, curGroupMemberIdArrayList.size());
		// New rows are created after the existing ones, so writing starts at the old row count.
		int newEntryRow = entitySize;
		for (List<Long> curRowGroupMemberIds : curGroupMemberIdArrayList) {
			StringBuilder numberAndName = new StringBuilder();
			Long groupAccountId = curRowGroupMemberIds.get(0);
			dataModel.setValue("groupmem0", groupAccountId, newEntryRow);
			numberAndName.append(memberNumberAndNameMap.get(groupAccountId));
			for (int i = 1; i < curRowGroupMemberIds.size(); i++) {
				Long dimId = cacheDimIdMap.get(i) == null ? Long.valueOf(0) : cacheDimIdMap.get(i);
				Long memberId = curRowGroupMemberIds.get(i);
				// Zero placeholders leave both the dimension and member columns of that slot
				// empty.
				if (memberId != null && memberId != 0L) {
					dataModel.setValue(GROUP_DIM_COLUMN + i, dimId, newEntryRow);
					dataModel.setValue(GROUP_MEM_COLUMN + i, memberId, newEntryRow);
					numberAndName.append(memberNumberAndNameMap.get(memberId));
				}
			}
			dataModel.setValue(SEL_LONG_CONTENT, numberAndName.toString(), newEntryRow);
			newEntryRow++;
		}
		dataModel.endInit();
		getView().updateView(SEL_GROUP_ENTRY_ENTITY);
		// groupMemberIds now holds the old keys plus the added ones, so the account cache covers
		// every row.
		updateChooseAccountsCache(groupMemberIds);
		return true;
	}

	/**
	 * Returns one list per slot, in slot order 0..7, which moveSelectElements depends on. The
	 * account slot takes the checked leaf nodes of the cached tree, excluding the root, and a
	 * member id in the node data wins over the node id. Slots 1..7 take the selected rows of their
	 * lists. A slot with no list rows contributes [0]. The number and name of each member are also
	 * recorded for sellongcontent.
	 */
	private List<List<Long>> getCurChooseGroupMemberIds(Map<Long, String> memberNumberAndNameMap) {
		List<List<Long>> curGroupMemberIds = new ArrayList<>(DEFAULT_SIZE);
		for(int i = 0; i <= MAX_USER_DEFINED_DIM_NUM && i <= 0; ++i) {
			List<Long> curGroupMembersByDim = new ArrayList<>(DEFAULT_SIZE);
			TreeNode leftRoot = this.getCacheLeftRoot(i);
			if (leftRoot == null) {
				curGroupMembersByDim.add(Long.valueOf(0));
				curGroupMemberIds.add(curGroupMembersByDim);
			} else{
				List<TreeNode> actNodes = new ArrayList(DEFAULT_SIZE);
				TreeView treeLeft = this.getView().getControl(TREE_LEFT + i);
				List<Map<String, Object>> checkedNodes = treeLeft.getTreeState().getCheckedNodes();
				for (Map<String, Object> checkedNode : checkedNodes) {
					String id = checkedNode.get("id").toString();
					TreeNode selectNode = leftRoot.getTreeNode(id, 20);
					// Nodes with an empty parent id are the root and are not members to group by.
					if (StringUtils.isNotBlank(selectNode.getParentid())) {
						actNodes.add(selectNode);
					}
				}

				for (TreeNode actNode : actNodes) {
					if (actNode.getChildren() != null) {
						continue;
					}
					Map<String, Object> actNodeMap = (Map)actNode.getData();
					Long id = actNodeMap.containsKey("memberId") ? IDUtils.toLong(actNodeMap.get("memberId")) : IDUtils.toLong(actNodeMap.get("id"));
					curGroupMembersByDim.add(id);
					memberNumberAndNameMap.put(id,actNodeMap.get("number").toString() + (actNodeMap.get("name") != null ? actNodeMap.get("name").toString() : ""));
				}
				// When every checked node was the root or a parent, no leaf remains and the user
				// is told only the root was chosen.
				if (CollectionUtils.isEmpty(curGroupMembersByDim)) {
					String str = this.getPageCache().get(CACHE_GROUP_DIMENSION_LIST);
					List<Object> list = JSONArray.parseArray(str);
					Map<String, Object> map = (Map<String, Object>)list.get(i);
					throw new KDBizException(ResManager.loadResFormat("维度“%1”仅选择了根成员，请检查。", "ControlRuleGroupAddPlugin_41",
							"epm-eb-formplugin", new Object[] {map.get("name").toString()}));
				}
				curGroupMemberIds.add(curGroupMembersByDim);
			}
		}
		for (int i=1; i<=MAX_USER_DEFINED_DIM_NUM;i++) {
			DynamicObjectCollection entryentity = getModel().getEntryEntity(CHECKEDDEFINEDENTITY + i);
			if (!entryentity.isEmpty()) {
				int fi = i;
				EntryGrid selGrid = (EntryGrid) this.getControl(CHECKEDDEFINEDENTITY + i);
				int[] selectRows = selGrid.getSelectRows();
				List<Long> collect = new ArrayList<>(selectRows.length);
				for (int index: selectRows) {
					DynamicObject selRow = entryentity.get(index);
					Long memId = selRow.getLong("defmemberid"+fi);
					collect.add(memId);
					memberNumberAndNameMap.put(memId, StringUtils.defaultString(selRow.getString("defmembernumber"+fi)) + StringUtils.defaultString(selRow.getString("defmembername"+fi)));
				}
				curGroupMemberIds.add(collect);
			}else{
				List<Long> curGroupMembersByDim = new ArrayList<>(DEFAULT_SIZE);
				curGroupMembersByDim.add(0L);
				curGroupMemberIds.add(curGroupMembersByDim);
			}
		}
		return curGroupMemberIds;
	}

	/**
	 * Builds one key per grid row over slots 0..7: the account id followed by ';', then
	 * "dim_member;" per slot, with "0_0;" for an empty slot. For example,
	 * "101;0_0;55_7;0_0;0_0;0_0;0_0;0_0;". The shared builder is reset after each row.
	 */
	private Set<String> getExistGroupMembers(DynamicObjectCollection groupMembers) {
		Set<String> existGroupMembers = new HashSet<>(groupMembers.size());
		if(CollectionUtils.isEmpty(groupMembers)) {
			return existGroupMembers;
		}
		StringBuilder dimAndMemId = new StringBuilder();
		for (DynamicObject groupMember : groupMembers) {
			for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
				DynamicObject member = groupMember.getDynamicObject(GROUP_MEM_COLUMN + i);
				if(member == null) {
					dimAndMemId.append("0").append("_").append("0").append(";");
					continue;
				}
				if (i == 0) {
					dimAndMemId.append(IDUtils.toString(member.getLong("id"))).append(";");
				} else {
					Long dim = groupMember.getLong(GROUP_DIM_COLUMN + i) ;
					dimAndMemId.append(IDUtils.toString(dim)).append("_").append(IDUtils.toString(member.getLong("id"))).append(";");
				}
			}
			existGroupMembers.add(dimAndMemId.toString());
			dimAndMemId.setLength(0);
		}
		return existGroupMembers;
	}

	/**
	 * Parses the right-hand cache, stored as "{}" by putCommonCache, into a map.
	 */
	private Map<String, String> getCacheRight() {
		Map<String, String> cacheRight = SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_RIGHT), Map.class);
		return cacheRight;
	}

	/**
	 * Returns a fresh copy parsed from the cache on every call, so edits to the returned tree are
	 * not written back to the cache.
	 */
	private TreeNode getCacheLeftRoot(Integer index) {
		if (this.getPageCache().get(CACHE_LEFT_TREE + index) == null) {
			return null;
		}else {
			TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_LEFT_TREE + index),TreeNode.class);
			return leftRoot;
		}
	}

	/**
	 * Collects the given node and nodes found under it into the list passed in; doSetTreeNodeCheck
	 * hands the result to checkNodes.
	 */
	private List<TreeNode> getChildren(TreeNode treeNode, List<TreeNode> treeNodes) {
		treeNodes.add(treeNode);
		if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
			for (TreeNode node : treeNode.getChildren()) {
				this.getChildren(node, treeNodes);
				if (node != null && node.getChildren() != null) {
					treeNodes.addAll(node.getChildren());
				}
			}
		}

		return treeNodes;
	}

	/**
	 * Works on selected nodes, not checked ones. Each selected node with children is marked open
	 * along with all its descendants, unchecked, and pushed back with updateNodes. With nothing
	 * selected only a tip is shown.
	 */
	private void spread(Integer index) {
		TreeNode leftRoot = getCacheLeftRoot(index);
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = this.getView().getControl(TREE_LEFT + index);
		List<Map<String, Object>> selectedNodes = treeleft.getTreeState().getSelectedNodes();
		if(CollectionUtils.isEmpty(selectedNodes)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要展开的节点。", "ControlRuleGroupAddPlugin_39", "epm-eb-formplugin", new Object[0]));
			return;
		}
		List<TreeNode> selectedNodeList = new ArrayList<TreeNode>(selectedNodes.size());
		List<String> selectedNodeIdList = new ArrayList<>(selectedNodes.size());
		for (Map<String, Object> selectedNode : selectedNodes) {
			TreeNode treeNode = leftRoot.getTreeNode((String) selectedNode.get("id"));
			selectedNodeList.add(treeNode);
			if(treeNode.getChildren() != null){
				selectedNodeIdList.add(treeNode.getId());
				treeNode.setIsOpened(true);
				spreadChild(treeNode, treeleft);
			}
		}
		treeleft.uncheckNodes(selectedNodeIdList);
		treeleft.updateNodes(selectedNodeList);
	}

	/**
	 * Recursively marks every descendant that has children as open.
	 */
	private void spreadChild(TreeNode leftRoot, TreeView treeleft) {
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

			@Override
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(true);
					spreadChild(t, treeleft);
				}

			}
		});
	}

	/**
	 * Counterpart of spread for the shrink button. It needs a selection, then marks closed every
	 * node with children under the cached root and pushes the selected nodes back.
	 */
	protected void collapse(Integer index) {
		TreeNode leftRoot = getCacheLeftRoot(index);
		if (leftRoot == null) {
			return;
		}
		TreeView treeleft = this.getView().getControl(TREE_LEFT + index);
		List<Map<String, Object>> selectedNodes = treeleft.getTreeState().getSelectedNodes();
		if(CollectionUtils.isEmpty(selectedNodes)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要收缩的节点。", "ControlRuleGroupAddPlugin_40", "epm-eb-formplugin", new Object[0]));
			return;
		}
		List<TreeNode> selectedNodeList = new ArrayList<TreeNode>(selectedNodes.size());
		List<String> selectedNodeIdList = new ArrayList<>(selectedNodes.size());
		for (Map<String, Object> selectedNode : selectedNodes) {
			TreeNode treeNode = leftRoot.getTreeNode((String) selectedNode.get("id"));
			selectedNodeList.add(treeNode);
			if(leftRoot.getChildren() != null){
				selectedNodeIdList.add(treeNode.getId());
				collapseChild(leftRoot, treeleft);
			}
		}
		treeleft.uncheckNodes(selectedNodeIdList);
		treeleft.updateNodes(selectedNodeList);
	}

	/**
	 * Recursively marks every descendant that has children as closed.
	 */
	protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

			@Override
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(false);
					collapseChild(t, treeleft);
				}
			}
		});
	}


	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}

	/**
	 * A clone failure is wrapped in an unchecked exception, which aborts loading the form.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// 使用复制的实体类型,避免改变缓存中的实体类型
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException e1) {
			throw new RuntimeException(e1);
		}
	}

    /**
     * Rebuilds the control-type options for the period class. "1", "2" and "3" each pass a
     * different code list to ControlRuleHelper.createControlTypeList, and other values give null
     * items. needNull clears the chosen type after a user change; backfill passes false to keep
     * the saved type.
     */
    private void setControlType(String periodclassify ,boolean needNull){
        ComboEdit combo = this.getControl("controltype");
		List<ComboItem> items = null;
		switch (periodclassify){
			case "1":
				items = ControlRuleHelper.createControlTypeList(new ArrayList<>(DEFAULT_SIZE));
				break;
			case "2":
				items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4"));
				break;
			case "3":
				items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4", "2", "5"));
				break;
			default:
				break;
		}
        combo.setComboItems(items);
        if (needNull){
            this.getModel().setValue("controltype",null);
        }
    }

	/**
	 * Copies the opening parameters (pkid, user-defined dimension ids, model id, page state) into
	 * the page cache for later handlers. Both right-hand caches are reset to "{}", so
	 * checkDataChanged finds them equal until something changes.
	 */
	private void putCommonCache() {
		IPageCache pageCache = this.getPageCache();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		String modelId = (String) customParams.get("model");
		String pageState = (String) customParams.get("pageState");
		String userDefinedDimIds = (String) customParams.get(USER_DEFINED_DIM_IDS);
		Long pkid = IDUtils.toLong(customParams.get("pkid"));
		pageCache.put(CACHE_PK_ID, pkid.toString());
		pageCache.put(USER_DEFINED_DIM_IDS, userDefinedDimIds);
		pageCache.put("KEY_MODEL_ID", modelId);
		pageCache.put("pageState", pageState);
		this.getPageCache().put(CACHE_RIGHT, String.valueOf(new HashMap(DEFAULT_SIZE)));
		this.getPageCache().put("oldcache_right", SerializationUtils.toJsonString(new HashMap(DEFAULT_SIZE)));
	}

	/**
	 * Unless "isClose" is already set by a save or a confirmed discard, a detected change cancels
	 * the close and asks for confirmation. Confirming sets "isClose", so the second close passes
	 * straight through.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String isClose = this.getPageCache().get("isClose");
		if (isClose == null && checkDataChanged()) {
			this.getView().showConfirm(
					ResManager.loadKDString("数据已更改，确认不保存并退出？", "ControlRuleGroupAddPlugin_43", "epm-eb-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
			e.setCancel(true);
		}
	}

	/**
	 * Only Yes acts. On the close prompt it marks the page closable and closes it; on the
	 * tolerance prompt it runs the save with the save key cached by click.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String actionKey = messageBoxClosedEvent.getCallBackId();
		String okCancle = messageBoxClosedEvent.getResultValue();
		if (actionKey.equals("isClose") && okCancle.equals(MessageBoxResult.Yes.name())) {
			this.getPageCache().put("isClose", "true");
			this.getView().close();
		} else if(actionKey.equals("saveWithControlAllowabce") && MessageBoxResult.Yes.name().equals(okCancle)){
			saveRule();
		}
	}

	/**
	 * Reports a change at the first difference found, checking in turn: the right-hand cache, the
	 * scalar fields compared as strings (null against a value counts as changed), the group rows,
	 * the cached one-by-one ranges, the grouping selection and the org ids. For orgs, sizes are
	 * compared first and then old minus new; old [a, b] against new [b, c] leaves [a], so it
	 * counts as changed.
	 */
	private boolean checkDataChanged() {
		IPageCache pageCache = this.getPageCache();
		Map<String, String> oldCacheRight = SerializationUtils.fromJsonString(this.getPageCache().get("oldcache_right"), Map.class);
		Map<String, String> newCacheRight = SerializationUtils.fromJsonString(this.getPageCache().get("cache_right"), Map.class);
		if (!oldCacheRight.equals(newCacheRight)) {
			return true;
		} else {
			String rule_entity_selectfiles = "periodclassify,controltype,coefficient,isbeyond,groupname";
			String[] params = rule_entity_selectfiles.split(",");
			for (String param : params) {
				Object oldVal = pageCache.get("old" + param);
				Object newVal = this.getModel().getValue(param);
				if (null != newVal && null != oldVal) {
					if (!String.valueOf(newVal).equals(String.valueOf(oldVal))) {
						return true;
					}
				} else if ((newVal != null && oldVal == null) || (newVal == null && oldVal != null)) {
					return true;
				}
			}
			if (checkChangeByCheckMember()){
				return true;
			}
			if (checkChangeByPageCache(pageCache, "old" + CACHE_OBO_MEMBERS, CACHE_OBO_MEMBERS)){
				return true;
			}
			if (checkChangeByPageCache(pageCache, "old" + CACHE_SEL_GROUP_DIMS, CACHE_SEL_GROUP_DIMS)){
				return true;
			}
            Object oldVal = pageCache.get("oldorgRangeIds");
            List<String> oldOrgIds = oldVal == null ? new ArrayList<>(DEFAULT_SIZE):(List<String>)ObjectSerialUtil.deSerializedBytes(String.valueOf(oldVal));
            List<String> newOrgIds = this.getOrgRangeIds();
            if(oldOrgIds.size() != newOrgIds.size()){
                return true;
            }
            oldOrgIds.removeAll(newOrgIds);
            if(oldOrgIds.size() != 0){
                return true;
            }
            return false;
        }
	}

	/**
	 * Compares current row keys with keys rebuilt from the saved rule in both directions, so an
	 * added or a removed row counts as a change.
	 */
	private boolean checkChangeByCheckMember() {
		boolean hasChange = false;
		DynamicObject billObj = this.getModel().getDataEntity(true);
		DynamicObjectCollection groupRows = billObj.getDynamicObjectCollection(SEL_GROUP_ENTRY_ENTITY);
		Set<String> groupMemberIds = getExistGroupMembers(groupRows);
		Set<String> originalMemberIds = getOriginalGroupMembers();
		if (groupMemberIds != null && originalMemberIds != null) {
			Sets.SetView<String> difference = Sets.difference(groupMemberIds, originalMemberIds);
			Sets.SetView<String> difference1 = Sets.difference(originalMemberIds, groupMemberIds);
			if(CollectionUtils.isNotEmpty(difference) || CollectionUtils.isNotEmpty(difference1)) {
				hasChange = true;
			}
		}
		return hasChange;
	}

	/**
	 * Rebuilds row keys from the saved rule in edit mode; in add mode pkid stays 0. The keys
	 * follow the same "account;dim_member;..." format as getExistGroupMembers so the two sets can
	 * be compared directly.
	 */
	private Set<String> getOriginalGroupMembers() {
		Set<String> groupMemberIds = new HashSet<>(DEFAULT_SIZE);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Long pkid = 0L;
		if ("editGroup".equals(customParams.get("pageState"))) {
			 pkid = IDUtils.toLong(customParams.get("pkid"));
		}
		DynamicObject controlMain = BusinessDataServiceHelper.loadSingleFromCache(pkid, "eb_bgcontrolrulemain");
		if(controlMain == null) {
			return groupMemberIds;
		}
		DynamicObjectCollection dimentions = controlMain.getDynamicObjectCollection("dimentions");
		if(dimentions == null || dimentions.isEmpty()) {
			return groupMemberIds;
		}
		DynamicObjectCollection groupMems = getGroupMems(controlMain, dimentions);
		for (int i = 0; i < groupMems.size(); i++) {
			DynamicObject groupMem = groupMems.get(i);
			StringBuilder dimAndMember = new StringBuilder();
			DynamicObject groupAccount = groupMem.getDynamicObject(GROUP_ACCOUNT);
			if (groupAccount != null) {
				dimAndMember.append(groupAccount.getLong("id")).append(";");
			}
			for (int j = 1; j <= MAX_USER_DEFINED_DIM_NUM; j++) {
				long dimId = groupMem.getLong("userdefineddimid" + j);
				DynamicObject member = groupMem.getDynamicObject("userdefined" + j);
				if (dimId > 0 && member != null) {
					dimAndMember.append(IDUtils.toString(dimId)).append("_").append(member.getString("id")).append(";");
				}else {
					dimAndMember.append(0).append("_").append(0).append(";");
				}
			}
			groupMemberIds.add(dimAndMember.toString());
		}
		return groupMemberIds;
	}

	/**
	 * Uses the stored rows as they are when the first one carries a non-zero account. Otherwise
	 * rows are regenerated. Distinct members are collected per slot from the stored rows, accounts
	 * come from the accounts entry, and each empty slot gets [0]. Their Cartesian product becomes
	 * new rows whose dimension ids come from the index-to-id map. For example, accounts {1, 2} and
	 * slot-1 members {9} give two rows.
	 */
	private DynamicObjectCollection getGroupMems(DynamicObject controlMain, DynamicObjectCollection dimentions) {
		DynamicObjectCollection groupMems;
		if (dimentions.get(0).getDynamicObject(GROUP_ACCOUNT) != null && dimentions.get(0).getDynamicObject(GROUP_ACCOUNT).getLong("id") != 0) {
            groupMems = dimentions;
        } else {
            Map<String, Set<Long>> chooseMemberIdMap = new HashMap<>(DEFAULT_SIZE);
            Map<Long, DynamicObject> chooseDynamicObjectMap = new HashMap<>(DEFAULT_SIZE);
            DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
            groupMems = main.getDynamicObjectCollection("dimentions");
            for (DynamicObject groupMem : dimentions) {
                for (int i = 1; i <= MAX_USER_DEFINED_DIM_NUM; ++i) {
                    DynamicObject member = groupMem.getDynamicObject("userdefined" + i);
                    if (member != null) {
                        Set<Long> memberIdSet = chooseMemberIdMap.computeIfAbsent("groupdim" + i, f -> Sets.newLinkedHashSet());
                        long memberId = member.getLong("id");
                        memberIdSet.add(memberId);
                        DynamicObject chooseDynamicObject = chooseDynamicObjectMap.computeIfAbsent(memberId, f -> BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree"));
                        chooseDynamicObject.set("id", memberId);
                        chooseDynamicObject.set("name", member.getString("name"));
                        chooseDynamicObject.set("number", member.getString("number"));
                    }
                }
            }
            DynamicObjectCollection accounts = controlMain.getDynamicObjectCollection("accounts");
            for (DynamicObject controlRuleAccount : accounts) {
                DynamicObject account = controlRuleAccount.getDynamicObject("account");
                if (account == null) {
                    continue;
                }
                long accountId = account.getLong("id");
                Set<Long> memberIdSet = chooseMemberIdMap.computeIfAbsent("groupdim0", f -> Sets.newLinkedHashSet());
                memberIdSet.add(accountId);
                DynamicObject chooseDynamicObject = chooseDynamicObjectMap.computeIfAbsent(accountId, f -> BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree"));
                chooseDynamicObject.set("id", accountId);
                chooseDynamicObject.set("name", account.getString("name"));
                chooseDynamicObject.set("number", account.getString("number"));
            }
            List<List<Long>> groupMemberList = new ArrayList<>(DEFAULT_SIZE);
            for (int i = 0; i <= MAX_USER_DEFINED_DIM_NUM; i++) {
                List<Long> groupMembers = new ArrayList<>(DEFAULT_SIZE);
                Set<Long> members = chooseMemberIdMap.get("groupdim" + i);
                if (CollectionUtils.isEmpty(members)) {
                    groupMembers.add(0L);
                } else {
                    groupMembers.addAll(members);
                }
                groupMemberList.add(groupMembers);
            }
            Map<Integer, Long> cacheDimIdMap = getControlDimIndexAndIdMap();
            groupMemberList = Lists.cartesianProduct(groupMemberList);
            for(List<Long> longs: groupMemberList){
                DynamicObject rowDynamicObject = new DynamicObject(groupMems.getDynamicObjectType());
                for (int i = 0; i < longs.size(); i++) {
                    Long memberId = longs.get(i);
                    if (i > 0){
                        rowDynamicObject.set("userdefineddimid"+i, cacheDimIdMap.get(i));
                        rowDynamicObject.set("userdefined"+i, chooseDynamicObjectMap.get(memberId));
                    }else {
                        rowDynamicObject.set(GROUP_ACCOUNT, chooseDynamicObjectMap.get(memberId));
                    }
                }
                groupMems.add(rowDynamicObject);
            }
        }
		return groupMems;
	}

	/**
	 * Treats two missing entries as unchanged, one missing entry as changed, and otherwise
	 * compares the string forms.
	 */
	private boolean checkChangeByPageCache(IPageCache pageCache, String oldCacheKey, String newCacheKey) {
		Object oldVal = pageCache.get(oldCacheKey);
		Object newVal = pageCache.get(newCacheKey);
		if (null != newVal && null != oldVal) {
			if (!String.valueOf(newVal).equals(String.valueOf(oldVal))) {
				return true;
			}
		} else if ((newVal != null && oldVal == null) || (newVal == null && oldVal != null)) {
			return true;
		}
		return false;
	}

	/**
	 * The single-member F7 opens titled member selection, without the dimension drop-down, and
	 * with "addNewShare" cleared.
	 */
	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent evt) {
		FormShowParameter showParam = evt.getFormShowParameter();
		showParam.setCustomParam("addNewShare", null);
		// 不显示维度下拉
		showParam.setCustomParam("showDimCombo", "false");
		showParam.setCaption(ResManager.loadKDString("成员选择", "ControlRuleGroupAddPlugin_22", "epm-eb-formplugin", new Object[0]));
	}

	/**
	 * The "currency" branch runs only when the entity has a model field and a model is chosen. It
	 * then excludes the two listed numbers and limits the list to that model. The business-model
	 * F7 is limited to business models of the current model.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String keySource = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
		if ("currency".equals(keySource)) {
			if (!isEntityContainsModel()) {
				return;
			}
			Object model = this.getModel().getValue(MODEL_KEY);
			if (model == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ControlRuleGroupAddPlugin_25", "epm-eb-formplugin", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
				ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilterList = ((BasedataEdit)this.getControl(MODEL_KEY)).getQFilters();
				if (qFilterList == null) {
					qFilterList = new ArrayList(DEFAULT_SIZE);
				}
				qFilterList.add(new QFilter("number", "not in", new Object[]{"PC", "Currency"}));
				qFilterList.add(new QFilter(MODEL_KEY, "=", ((DynamicObject)model).getLong("id")));
				showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
			}
		} else if (BUSSMODEL.equals(keySource)) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BUSSMODEL)).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList(DEFAULT_SIZE);
			}
			qFilterList.add(new QFilter(MODEL_KEY, "=", this.getModelId()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	/**
	 * Checks whether the form's entity type declares a model property at all.
	 */
	private boolean isEntityContainsModel() {
		return getModel().getDataEntity(true).getDataEntityType().getProperties().containsKey(MODEL_KEY);
	}

	/**
	 * 按体系类型设置业务模型字段可见性及期间分类
	 **/
	private void setDTAndATVisible() {
		// BGMD models show the business-model field. EB models hide it and take their period class
		// from the model's detailed period, which also sets the control-type options. Other models
		// hide it. The period class is locked in every case.
		DynamicObject model = ModelUtils.getModel(getModelId());
		String reportType = model.getString("reporttype");
		if (ApplicationTypeEnum.isBGMD(reportType)) {
			getView().setVisible(Boolean.TRUE, new String[]{BUSSMODEL});
		} else if (ApplicationTypeEnum.isEB(reportType)) {
			String periodclassify = ModelUtils.getDetailedPeriod(model.getLong("id"));
			this.getModel().setValue("periodclassify", periodclassify);
			setControlType(periodclassify,false);
			getView().setVisible(Boolean.FALSE, new String[]{BUSSMODEL});
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{BUSSMODEL});
		}
		getView().setEnable(Boolean.FALSE, new String[]{"periodclassify"});
	}

    /**
     * Returns the org DTOs cached when orgs were chosen or loaded, or an empty list; the org
     * dialog uses them as its preselection.
     */
    @Override
    public List<OrgMemberDto> getCheckedOrg() {
        String orgIdsStr = getPageCache().get("checkedOrgs");
        List<OrgMemberDto> orgRangeIds = orgIdsStr == null ? new ArrayList<>(DEFAULT_SIZE) : (List<OrgMemberDto>)ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }

	/**
	 * Prefers the business model on the form. For BGMD or BG models with none set, it falls back
	 * to the "bussmodel" opening parameter, which must then be a numeric string. Every other model
	 * gives 0.
	 */
	@Override
	public Long getBussModelId() {
		Object bussmodel = getModel().getValue(BUSSMODEL);
		if (bussmodel != null) {
			return ((DynamicObject) bussmodel ).getLong("id");
		}
		if (CommonUtils.isBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId())) {
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			Map<String, Object> customParams = formShowParameter.getCustomParams();
			return Long.valueOf((String)customParams.get(BUSSMODEL));
		}
		return 0L;
	}

	/**
	 * Maps each dimension's position in getAllDimensions(true) to its id. The order matches
	 * initInitialDimension, so position equals the slot and control suffix. For example, [Account,
	 * Entity] gives {0 to Account id, 1 to Entity id}. The map stays cached until a business-model
	 * change clears it.
	 */
	private Map<Integer, Long> getControlDimIndexAndIdMap() {
		Map<Integer, Long> dimIdMap = new HashMap<>(DEFAULT_SIZE);
		String controlDimList = getPageCache().get(CACHE_CONTROL_DIM_MAP_KEY_INDEX);
		if (StringUtils.isNotBlank(controlDimList)) {
			dimIdMap = (Map<Integer, Long>) SerializationUtils.deSerializeFromBase64(controlDimList);
		} else {
			DynamicObjectCollection docs = getAllDimensions(true);
			if (!docs.isEmpty()) {
				for(int i = 0; i < docs.size(); ++i) {
					DynamicObject doc = docs.get(i);
					Long id = doc.getLong("id");
					dimIdMap.put(i, id);
				}
			}
			getPageCache().put(CACHE_CONTROL_DIM_MAP_KEY_INDEX, SerializationUtils.serializeToBase64(dimIdMap));
		}
		return dimIdMap;
	}

	/**
	 * Lists the ids of all control dimensions; write-back code uses it to skip dimensions no
	 * longer in the control set.
	 */
	private List<Long> getControlDims() {
		Map<Integer, Long> map = getControlDimIndexAndIdMap();
		return map.values().stream().collect(Collectors.toList());
	}

	/**
	 * Reverse of getControlDimIndexAndIdMap, cached under its own key, so a dimension id finds its
	 * slot when saved data is written back.
	 */
	private Map<Long, Integer> getControlDimIdAndIndexMap() {
		Map<Long, Integer> dimIdAndIndexMap = new HashMap<>(DEFAULT_SIZE);
		String controlDimList = getPageCache().get(CACHE_CONTROL_DIM_MAP_KEY_ID);
		if (StringUtils.isNotBlank(controlDimList)) {
			dimIdAndIndexMap = (Map<Long, Integer>)SerializationUtils.deSerializeFromBase64(controlDimList);
		} else {
			DynamicObjectCollection docs = getAllDimensions(true);
			if (!docs.isEmpty()) {
				for(int i = 0; i < docs.size(); ++i) {
					DynamicObject doc = docs.get(i);
					Long id = doc.getLong("id");
					dimIdAndIndexMap.put(id, i);
				}
			}
			getPageCache().put(CACHE_CONTROL_DIM_MAP_KEY_ID, SerializationUtils.serializeToBase64(dimIdAndIndexMap));
		}
		return dimIdAndIndexMap;
	}

    /**
     * The tolerance is shown only when exceeding the budget is not allowed. Allowing it forces the
     * tolerance to 0, so a hidden value is never saved.
     */
    private void setAllowance(Boolean canBeyond) {
        this.getView().setVisible(!canBeyond,"controlallowance");
        if(canBeyond){
            getModel().setValue("controlallowance", 0d);
        }
    }


}
