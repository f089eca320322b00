/*
 * Runs a multi-dimension member picker. It reads up to six dimension numbers from the form's
 * custom parameters and keeps their id, name and number per slot in the page cache. For each slot
 * it builds a tree of members or of property values, caches it gzip-compressed and loads deeper
 * member levels only when nodes are opened. When the add button is pressed, the nodes checked in
 * every slot are combined as a Cartesian product into rows of the selection entry, skipping
 * duplicates and rows the user may not grant, up to 10000 rows. Confirming returns each row's ids
 * and member flags, plus the view per dimension, to the parent form. Search positions for each
 * tree and for the entry are also kept in the page cache, so prev/next can continue across
 * requests.
 */
package kd.epm.eb.formplugin.memberf7;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.IterateBreakType;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.BooleanObj;
import kd.epm.eb.common.pojo.MultiDim.DimViewInfo;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMembResult;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMemberVal;
import kd.epm.eb.common.pojo.TreeActionType;
import kd.epm.eb.common.pojo.serch.EntrySearchInfo;
import kd.epm.eb.common.pojo.serch.SearchType;
import kd.epm.eb.common.pojo.serch.TreeSearchInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.memberf7.entity.SimpleTreeNode;
import kd.epm.eb.model.utils.ModelUtil;

/**
 *多维F7 选择维度成员/属性值
 */
public class MultiDimMemberF7Plugin extends AbstractFormPlugin implements SearchEnterListener, BeforeF7SelectListener,TreeNodeQueryListener {

	/**
	 * Number of dimension slots the form layout provides; every per-slot control key carries a
	 * suffix 0-5, and slot loops stop at this bound or at the first slot with no dimension.
	 */
	private final static int preDimSize = 6;
	//树基本信息
	private final static String T_RootNodeId = "0";
	private final static String T_RootNodeTEXT = "root";

	/**
	 * These keys are prefixes: the slot index is appended, e.g. "leftchoosemembers" + 2 names the
	 * tree panel of the third dimension.
	 */
	private final static String T_flexApKey = "leftchoosemembers";
	private final static String T_dimTitleKey = "labelleftchoose";
	private final static String T_memberTypeKey = "membertype";
	//成员树行为
	private final static String T_allChooseKey = "allchoose";
	private final static String T_allClearKey = "allclear";
	private final static String T_allExpandKey = "allexpand";
	private final static String T_allShrinkKey = "allshrink";
	//树搜索
	private final static String T_searchKey = "searchapleft";
	private final static String T_searchBKey = "searchleftbefore";
	private final static String T_searchNKey = "searchleftnext";

	/**
	 * Tree control prefix; getDimIndexByItemKey reads the slot back from the last character of
	 * keys such as "treeleft3".
	 */
	private final static String T_memberTreeKey = "treeleft";

	//已选成员搜索
	private final static String M_searchKey = "searchapright";
	private final static String M_searchBKey = "searchbefore";
	private final static String M_searchNKey = "searchnext";

	//已选成员列表
	private final static String M_entityKey = "selentryentity";
	/**
	 * Selection entry columns, one triple per slot: a member/property flag, the chosen id and the
	 * display text, e.g. ismember1, membid1, membtext1.
	 */
	private final static String M_membTypeKey= "ismember";
	private final static String M_membIdKey = "membid";
	private final static String M_membTextKey = "membtext";

	//维度视图
	private final static String M_viewKey = "view";
	private final static String BUTTONADDKEY = "buttonadd";
	private final static String BUTTONDELETE = "buttondelete";
	private final static String BTN_SURE = "BTN_SURE";

	/**
	 * 维度索引和维度信息缓存
	 */
	private Map<Integer, BasedataPojo> dimIndexMap;
	/**
	 * 维度成员过滤信息
	 */
	private Map<String, Set<Long>> memberFilters;
	/**
	 * 维度属性值过滤信息
	 */
	private Map<String, Set<Long>> propFilters;

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initDimInfo();
		this.initTreeAndEntry();
	}

	private void initDimInfo() {
		//自定义参数
		List<String> dimNums = (List<String>) this.getFormCustomParam("mutildimf7_dimNums");
		// Filled locally and handed to getOrCacheDimInfo, which sets the field and the page cache
		// together; slots are assigned in parameter order, so keys are always contiguous from 0.
		Map<Integer, BasedataPojo> dimIndexMap = new HashMap<>(16);
		//界面
		IFormView formView = this.getView();

		// With no dimension parameter, an empty map is still cached, and all six slots are hidden
		// later.
		if(dimNums != null && dimNums.size() > 0){
			Long bizModelId = this.getBizModelId();
			IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
			for(int i = 0; i < dimNums.size(); i++){
				String dimNum = dimNums.get(i);
				Dimension dimension = modelCacheHelper.getDimension(dimNum);
				if(dimension == null){
					// An unknown dimension number aborts form creation, so no tree is ever built
					// for a missing dimension.
					throw new KDBizException(ResManager.loadResFormat("获取维度%1失败", "MultiDimMemberF7Plugin_1", "epm-eb-formplugin", new Object[]{dimNum}));
				}
				String viewKey = M_viewKey + i;
				//视图处理
				boolean canEditView = false;
				// Only dimensions that support views get a default view; for the rest the view
				// field keeps no value and is disabled below.
				if(SysDimensionEnum.dimHasView(dimension.getNumber())){
					Long defaultViewId = null;
					//新旧ebmodel判断
					if(isEmpty(bizModelId)){
						defaultViewId = modelCacheHelper.getDefaultViewIdOnDim(dimNum);
					}else{
						// With a business model, the candidate views come from that model's view
						// group for the dimension rather than from the dimension's own default.
						List<Long> viewIds = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimNum);
						if(viewIds != null && !viewIds.isEmpty()){
							// Only the first view of the business model's view group is used as
							// the default; an empty list leaves no default view.
							defaultViewId = viewIds.get(0);
						}
					}
					// The default view must be in place before initTreeAndEntry runs, because
					// buildMemberTree reads the current view through getCDimViewId.
					this.getModel().setValue(viewKey, defaultViewId);
					//BGMD模型或新ebform的组织维度允许切换视图，其他情况不可编辑
					canEditView = modelCacheHelper.getModelobj().isModelByBGMD() || (isNewEbForm()
							&& SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()));
				}
				// Called for every dimension, so the view field is disabled unless the view rule
				// above made it editable.
				formView.setEnable(canEditView, new String[]{viewKey});
				dimIndexMap.put(i, new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
			}
		}

		//放到缓存
		this.getOrCacheDimInfo(dimIndexMap);

		//处理界面的位置和宽度
		if(dimIndexMap.size() > 1){
			Map<String, Object> leftCtlParams  = new HashMap<>(16);
			leftCtlParams.put("id", "flexpanelapleftchoose");
			leftCtlParams.put("type", "flexpanel");

			Map<String, Object> rightCtlParams = new HashMap<>(16);
			rightCtlParams.put("id","flexpanelaprightselect");
			rightCtlParams.put("type", "flexpanel");

			if(dimIndexMap.size() == 2){
				leftCtlParams.put("w", new LocaleString("63%"));
				rightCtlParams.put("w", new LocaleString("32%"));
			}else{
				leftCtlParams.put("w", new LocaleString("52.5%"));
				rightCtlParams.put("w", new LocaleString("42.5%"));
			}
			formView.updateControlMetadata("flexpanelapleftchoose", leftCtlParams);
			formView.updateControlMetadata("flexpanelaprightselect", rightCtlParams);
		}
	}

	/**
	 * Loaded once per plugin instance from a Base64-serialized custom parameter. The map is keyed
	 * by dimension number; a missing key means that dimension has no member restriction.
	 */
	public Map<String, Set<Long>> getMemberFilters() {
		if(this.memberFilters == null){
			this.memberFilters = loadFilterInfo("mutildimf7_memberfilter");
		}
		return this.memberFilters;
	}

	/**
	 * Same lazy loading as getMemberFilters, but the sets hold allowed property-value ids, which
	 * buildPropTree applies.
	 */
	public Map<String, Set<Long>> getPropFilters() {
		if(this.propFilters == null){
			this.propFilters = loadFilterInfo("mutildimf7_propvalfilter");
		}
		return this.propFilters;
	}

	/**
	 * A blank parameter yields an empty mutable map rather than null, so callers can call get() on
	 * the result without a null check.
	 */
	private Map<String, Set<Long>> loadFilterInfo(String paramKey){
		String paramStr = (String) this.getFormCustomParam(paramKey);
		if(notEmpty(paramStr)){
			return (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(paramStr);
		}else{
			return new HashMap<>(16);
		}
	}

	/**
	 * Runs once after the dimension info is cached: it configures every slot's visibility, titles
	 * and entry column headers, then builds the initial member tree for each configured slot.
	 */
	private void initTreeAndEntry() {
		Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
		List<String> toHideKeys = new ArrayList<>(16);
		List<String> toShowKeys = new ArrayList<>(16);

		//已选维度成员 列表
		EntryGrid entryGrid = this.getControl("selentryentity");

		//获取模型
		Long modelId = getModelId();
		// The old/new model distinction decides below whether the member/property type switch is
		// offered at all.
		boolean isOldEb = ModelServiceHelper.isOldEbModel(modelId);

		for(int i = 0; i < preDimSize; i++){
			BasedataPojo dimObj = dimInfo.get(i);
			//隐藏无维度成员树和已选成员列
			if(dimObj == null){
				// An empty slot hides both its tree panel and its column in the selection entry,
				// so unused columns never show.
				toHideKeys.add(T_flexApKey + i);
				toHideKeys.add(M_membTextKey + i);
			}else{
				//维度信息
				Label dimTitleCtrl = this.getControl(T_dimTitleKey + i);
				dimTitleCtrl.setText(ResManager.loadResFormat("选择%1成员", "MultiDimMemberF7Plugin_2",
						"epm-eb-formplugin", new Object[]{dimObj.getName()} ));

				//已选维度成员标题 保持和左边分区名称一致
				entryGrid.setColumnProperty(M_membTextKey + i, "header", new LocaleString(dimObj.getName()));

				// set member tree type
				// if EB model and  dimension is null or Entity/Project,show tree type group
				SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimObj.getNumber());
				// The member/property switch is shown only for new models and only for custom
				// dimensions (no system enum), Entity, or dimensions whose tree model equals
				// Project's; every other slot can pick members only.
				if(!isOldEb && (enumByNumber == null || enumByNumber == SysDimensionEnum.Entity ||
						//Project extend from Group
						enumByNumber.getMemberTreemodel().equals(SysDimensionEnum.Project.getMemberTreemodel()))){
					toShowKeys.add(T_memberTypeKey + i);
				}else{
					toHideKeys.add(T_memberTypeKey + i);
				}
				//成员树信息 初始化
				this.initLeftTree(dimObj, i, false);
			}
		}

		// Hide and show are applied in two batched calls after the loop rather than per slot.
		this.getView().setVisible(false, toHideKeys.toArray(new String[0]));
		this.getView().setVisible(true, toShowKeys.toArray(new String[0]));
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the buttons that work for all slots are registered here; per-slot buttons and
		// search boxes are added by batAddTreeItemListener.
		this.addClickListeners(new String[]{BUTTONADDKEY, BUTTONDELETE, BTN_SURE, "allclearright", M_searchNKey, M_searchBKey});
		//左侧树节点，批量处理
		int dimCount = this.getOrCacheDimInfo(null).size();
		this.batAddTreeItemListener(dimCount);
		for(int seq = 0; seq < dimCount ; seq++){
			// The view picker of each slot gets a before-F7 listener so that beforeF7Select can
			// restrict the views offered.
			this.addF7SelectListener(this, new String[]{M_viewKey + seq});

			TreeView treeView = (TreeView) this.getControl(T_memberTreeKey + seq);
			if(treeView != null){
				// Tree expansion events reach queryTreeNodeChildren, which loads member children
				// on demand.
				treeView.addTreeNodeQueryListener(this);
			}
		}
	}

	/**
	 * Collects keys for all configured slots and registers them in two calls: search boxes
	 * (including the selection entry's own box) and the per-tree previous, next, expand-all and
	 * collapse-all buttons.
	 */
	private void batAddTreeItemListener(int dimCount){
		List<String> toSearchKeys = new LinkedList<>();
		List<String> clickKeys = new LinkedList<>();
		toSearchKeys.add(M_searchKey);//自定义控件不参与批量注册
		for(int seq = 0; seq < dimCount; seq++){
			toSearchKeys.add(T_searchKey + seq);
			clickKeys.add(T_searchBKey + seq);
			clickKeys.add(T_searchNKey + seq);

			clickKeys.add(T_allExpandKey + seq);
			clickKeys.add(T_allShrinkKey + seq);
		}

		this.addSearchListener(this, toSearchKeys.toArray(new String[1]));
		this.addClickListeners(clickKeys.toArray(new String[1]));
	}

	/**
	 * Dispatches on the changed field: show-type fields only re-render text, the member-type field
	 * rebuilds one tree, the disabled-members flag rebuilds all member trees, and view fields go
	 * through dealViewChange.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if("showtypeleft".equals(propName)){
			this.upLeftTreeShowType();
		}else if("showtyperight".equals(propName)){
			this.upRightEntryShowType();
		}else if(propName.startsWith(T_memberTypeKey)){
			this.upLeftTree(propName);
		}else if("showdisable".equals(propName)){
			//显示隐藏停用成员，重建成员树
			Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
			// Stops at the first empty slot. Property trees are skipped because the disabled flag
			// only affects member nodes.
			for(int i = 0; i < preDimSize; i++){
				BasedataPojo dimObj = dimInfo.get(i);
				if(dimObj == null){
					return;
				}
				if(isMemberTree(i)){
					this.initLeftTree(dimObj, i, false);
				}
			}
		}else if(notEmpty(propName) && propName.startsWith(M_viewKey)){
			this.dealViewChange(propName, e);
		}
	}

	/**
	 * Clearing a view is not allowed: the old value is written back while the
	 * "doNotDealViewChange" flag is set, so the propertyChanged call triggered by that write is
	 * ignored instead of recursing. The flag is removed right afterwards.
	 */
	private void dealViewChange(String viewKey, PropertyChangedArgs e) {
		if(isEmpty(this.getPageCache().get("doNotDealViewChange"))){
			Object newValue = e.getChangeSet()[0].getNewValue();
			if(isEmpty(newValue)){
				getPageCache().put("doNotDealViewChange", "true");
				this.getModel().setValue(viewKey, e.getChangeSet()[0].getOldValue());
				this.getPageCache().remove("doNotDealViewChange");
			}else{
				// A real view change rebuilds the member tree under the new view and empties the
				// selection entry, because the stored member ids were resolved in the previous
				// view.
				this.upLeftTree(viewKey);

				//清空已选成员列表
				this.delAllEntryRow();
			}
		}
	}

	/**
	 * 维度树信息刷新
	 *
	 * @param itemKey 成员树类型 items
	 */
	private void upLeftTree(String itemKey) {
		// The slot is the last digit of the field key, e.g. "membertype2" or "view2" gives 2. The
		// tree type is read after the change, so the tree is built from the new value.
		int dimSeq = this.getDimIndexByItemKey(itemKey);
		boolean isMember = this.isMemberTree(dimSeq);
		BasedataPojo dimObj = this.getOrCacheDimInfo(null).get(dimSeq);
		this.initLeftTree(dimObj, dimSeq, !isMember);

		// The view picker is shown only for member trees; property values do not depend on a view.
		this.getView().setVisible(isMember, new String[]{M_viewKey + dimSeq});
	}

	/**
	 * Re-renders each slot's cached tree with the new number/name display without rebuilding it
	 * from the model, so expanded levels loaded earlier are kept.
	 */
	private void upLeftTreeShowType(){
		ShowTypeEnum showTypeEnum = this.getShowType(false);

		Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());

		dimInfo.forEach((dimSeq, dimObj)->{
			SimpleTreeNode treeInfo = this.getOrCacheTreeInfo(null, dimSeq);
			String treeType = (String) this.getValue(T_memberTypeKey + dimSeq, null);
			Long viewId = this.getCDimViewId(dimSeq);
			// Slots with no cached tree are skipped.
			if(treeInfo != null){
				boolean isMember = RangeF7PropertyCataEnum.Member.getIndex().equals(treeType);
				Map<String, Dataset> datasetMap = null;
				// The dataset map is only used to decide whether a single dataset node should be
				// auto-expanded in upTree2Form; it is needed only for Account in models that are
				// not EB or BG models.
				if(dimObj.getNumber().equals(SysDimensionEnum.Account.getNumber()) && !ModelUtil.isEbOrBgModel(getModelId())){
					datasetMap = DatasetServiceHelper.getInstance().getDataSetObjByBizModelId(getBizModelId()).stream().collect(Collectors.toMap(obj -> String.valueOf(obj.getId()), obj2 -> obj2));
				}
				// Member trees look up display data in the model cache, property trees in the
				// property cache.
				TreeNode rootNode = SimpleTreeNodeUtil.switchTreeNode(treeInfo, showTypeEnum,isMember ? modelCacheHelper : memberPropCache, dimObj.getNumber(),viewId);
				this.upTree2Form(dimSeq, rootNode,datasetMap != null && datasetMap.size() > 0);
			}
		});
	}

	/**
	 * Rewrites the display text of every existing selection row from its stored id, so that
	 * switching number/name display does not require selecting again.
	 */
	private void upRightEntryShowType(){
		ShowTypeEnum showTypeEnum = getShowType(true);

		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(M_entityKey);
		// Nothing to re-render when the entry is empty.
		if(entryRows.isEmpty()){
			return;
		}
		//左侧停靠分区的维度基本信息
		Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
		//成员属性缓存
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		dimInfo.forEach((dimSeq, dimObj)->{
			Dimension dimension = modelCacheHelper.getDimension(dimObj.getNumber());
			// A dimension that has disappeared from the model cache leaves its column unchanged.
			if(dimension == null){
				return;
			}
			String showText = null;
			Long viewId = this.getCDimViewId(dimSeq);
			for(DynamicObject row : entryRows){
				Long membId = row.getLong(M_membIdKey + dimSeq);

				// The row flag decides whether the id is looked up as a member under the current
				// view or as a property value.
				if(row.getBoolean(M_membTypeKey + dimSeq)){
					Member member = dimension.getMember(viewId, membId);
					if(member != null){
						showText = CommonServiceHelper.buildShowText(member.getNumber(), member.getName(), showTypeEnum);
					}
				}else{
					CustomPropertyValue propVal = memberPropCache.getPropertyValue(dimension.getNumber(), membId);
					if(propVal != null){
						showText = CommonServiceHelper.buildShowText(propVal.getNumber(), propVal.getName(), showTypeEnum);
					}
				}
				row.set(M_membTextKey + dimSeq, showText);
			}
		});

		// Rows were changed through their data objects, so the grid is refreshed once after all
		// columns are done.
		this.getView().updateView(M_entityKey);
	}

	/**
	 * The left tree and the right entry each have their own display-type field, so they can show
	 * different formats.
	 */
	private ShowTypeEnum getShowType(boolean isEntry) {
		String typeVal = (String) this.getValue(isEntry ? "showtyperight" : "showtypeleft", null);
		ShowTypeEnum showTypeEnum = ShowTypeEnum.getShowTypeByValue(typeVal);
		return showTypeEnum;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/*
	 * 保持左边维度成员树只需要构建一次即可
	 * 排序和搜索切换
	 * 条件查询成员
	 * */
	private SimpleTreeNode getOrCacheTreeInfo(Object rootNode, int treeSeq) {
		String cacheKey = "MemberTreeInfo" + treeSeq;
		SimpleTreeNode treeNodeInfo = null;
		if(rootNode == null){
			String cacheStr = this.getPageCache().getBigObject(cacheKey);
			if(notEmpty(cacheStr)){
				cacheStr = (String) NewGzipUtils.unCompress(cacheStr);
				treeNodeInfo = SimpleTreeNodeUtil.deSerialTree(cacheStr);
			}
		}else{
			if(rootNode instanceof TreeNode){
				treeNodeInfo = SimpleTreeNodeUtil.buildTree((TreeNode)rootNode);
			}else if(rootNode instanceof SimpleTreeNode){
				treeNodeInfo = (SimpleTreeNode)rootNode;
			}
			this.getPageCache().putBigObject(cacheKey, NewGzipUtils.compress(SimpleTreeNodeUtil.serialTree(treeNodeInfo)));
		}
		return treeNodeInfo;
	}

	/**
	 * Clearing the rows also drops the cached entry search, whose stored row indexes would
	 * otherwise point at rows that no longer exist.
	 */
	private void delAllEntryRow() {
		this.getModel().deleteEntryData(M_entityKey);
		clearAllEntrySearchInfo();
	}

	/**
	 * Gathers the checked nodes of every configured slot, resolves them to members or property
	 * values, and passes the per-slot lists to addSelRow2Entry. Any failure aborts before rows are
	 * added.
	 */
	private void moveRight() {
		Map<Integer, BasedataPojo> dimInfos = this.getOrCacheDimInfo(null);
		List<List<Object>> selMembers = new ArrayList<>(dimInfos.size());

		//成员和属性值缓存
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());

		for(int i = 0; i < preDimSize; i++){
			BasedataPojo dimInfo = dimInfos.get(i);
			if(dimInfo == null){
				break;
			}
			String dimNumber = dimInfo.getNumber();

			//已选择的成员树节点
			TreeView memberTree = (TreeView) this.getControl(T_memberTreeKey + i);
			// The value "2" of the member-type field selects property-value resolution; any other
			// value resolves the checked ids as members.
			boolean isProp = "2".equals(this.getValue(T_memberTypeKey + i,null));
			List<String> checkedNodeIds = memberTree.getTreeState().getCheckedNodeIds();
			// Each slot needs at least one checked node, since a Cartesian product with an empty
			// factor would produce no rows.
			if(checkedNodeIds.isEmpty()){
				this.getView().showTipNotification(ResManager.loadResFormat("还未选择%1成员", "MultiDimMemberF7Plugin_3",
						"epm-eb-formplugin", new Object[]{dimInfo.getName()}));
				return;
			}
			List<Object> members = new ArrayList<>(16);
			if(isProp){
				for(String nodeId: checkedNodeIds){
					// Property-value node ids are numeric ids, so they are parsed as Long.
					CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, Long.valueOf(nodeId));
					if(propertyValue != null){
						members.add(propertyValue);
					}else{
						this.getView().showTipNotification(ResManager.loadResFormat("%1维度的属性值%2不存在", "MultiDimMemberF7Plugin_4",
								"epm-eb-formplugin", new Object[]{dimInfo.getName(), nodeId} ));
						return;
					}
				}
			}else{
				Long viewId = this.getCDimViewId(i);
				for(String nodeId: checkedNodeIds){
					// Member node ids are member numbers, resolved under the slot's current view;
					// a number unknown in that view stops the whole add with a tip.
					Member member = modelCacheHelper.getMember(dimNumber, viewId, nodeId);
					if(member != null){
						members.add(member);
					}else{
						this.getView().showTipNotification(ResManager.loadResFormat("%1维度的成员%2不存在", "MultiDimMemberF7Plugin_5",
								"epm-eb-formplugin", new Object[]{dimInfo.getName(), nodeId} ));
						return;
					}
				}
			}
			selMembers.add(members);
		}
		//添加到已选成员列表
		this.addSelRow2Entry(selMembers);

		//取消选择
		for(int i = 0; i< 6 ; i++){
			TreeView treeView = (TreeView) this.getControl(T_memberTreeKey + i);
			if(treeView != null){
				treeView.uncheckNode("0");
			}
		}

		//新增列表需要清空右边已选成员搜索信息
		this.clearAllEntrySearchInfo();
	}

	/**
	 * 已选成员信息放入界面
	 * @param selMembers 已选维度的多种成员信息，第一层按维度，第二层维度内的所有成员
	 */
	private void addSelRow2Entry(List<List<Object>> selMembers) {
		// The array is indexed by slot, so column j of a new row always belongs to dimension j.
		BasedataPojo[] dimInfoArray = this.getDimInfoArray();
		DynamicObjectCollection entryRow = this.getModel().getEntryEntity(M_entityKey);
		// The entry is capped at 10000 rows. leastSize is the remaining capacity, e.g. 9990
		// existing rows leave room for 10 new combinations.
		int leastSize = 10000 - entryRow.size();
		if(leastSize <= 0){
			this.getView().showTipNotification(ResManager.loadResFormat("最大维度组合数为%1，已跳过多余的维度组合。",
					"MultiDimMemberF7Plugin_6", "epm-eb-formplugin", new Object[]{10000}));
			return;
		}

		//已经存在的已选记录
		int dimSize = dimInfoArray.length;
		// Existing rows are keyed by their ids joined with commas, e.g. "101,205,", so an
		// identical new combination can be recognized as a duplicate.
		Set<String> rowMemberIdsStr = new HashSet<>(entryRow.size());
		List<String> membIdColKeys = new ArrayList<>(dimSize);
		for(int i = 0; i < dimSize; i++){
			membIdColKeys.add(M_membIdKey + i);
		}
		StringBuilder sb = new StringBuilder();
		entryRow.forEach(row->{
			for(String dimColKey: membIdColKeys){
				sb.append(row.getLong(dimColKey)).append(',');
			}
			rowMemberIdsStr.add(sb.toString());
			sb.setLength(0);
		});

		ShowTypeEnum showType = this.getShowType(true);
		BooleanObj removed = new BooleanObj();
		BooleanObj repetitive = new BooleanObj();
		//权限
		List<String> dimNums = this.getDimNums();
		// The checker tests GIVE permission for the current user over all selected dimensions of
		// this model and business model.
		DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(this.getModelId(), this.getBizModelId(), dimNums, true, this.getUserId(), DimMembPermType.GIVE);
		//是否全维度分配权限
		boolean filterGivePerm = !permChecker.hasAllPerm() || dimNums.size() > 0 ;
		// Reused across combinations: each combination overwrites the entry for every dimension
		// number before the check.
		Map<String, MemberItem> memberItemMap = new HashMap<>(dimNums.size());
		//行值
		List<MemberItem[]>  newRows = new ArrayList<>(16);
		// The callback receives one element per slot. It builds the id key in the shared builder,
		// which is reset first because the previous combination left its content there.
		CommonServiceHelper.buildDescartes(selMembers, membreGroup -> {
			sb.setLength(0);
			for(int index = 0; index < dimNums.size(); index ++){
				Object member = membreGroup.get(index);
				if(member instanceof Member){
					sb.append(((Member)member).getId()).append(',');
					if(filterGivePerm){
						memberItemMap.put(dimNums.get(index), new MemberItem(true, ((Member)member).getId()));
					}
				}else if(member instanceof CustomPropertyValue){
					sb.append(((CustomPropertyValue)member).getId()).append(',');
					if(filterGivePerm){
						memberItemMap.put(dimNums.get(index), new MemberItem(false, ((CustomPropertyValue)member).getId()));
					}
				}
			}

			// 不满足权限条件
			if(filterGivePerm && !permChecker.check(memberItemMap)){
				removed.mark(true);
				return false;
			}

			//移除重复成员的情况
			if(!rowMemberIdsStr.contains(sb.toString())){
				MemberItem[] row = new MemberItem[dimSize];
				for(int i = 0; i< dimSize; i++){
					Object member = membreGroup.get(i);
					String name = null;
					boolean isMember = true;
					Long id = null;
					if(member instanceof Member){
						Member member1 = (Member) member;
						name = CommonServiceHelper.buildShowText(member1.getShowNumber(), member1.getName(), showType);
						id = member1.getId();
					}else if(member instanceof CustomPropertyValue){
						CustomPropertyValue propertyValue = (CustomPropertyValue) member;
						name = CommonServiceHelper.buildShowText(propertyValue.getNumber(), propertyValue.getName(), showType);
						isMember = false;
						id = propertyValue.getId();
					}
					row[i] = new MemberItem(isMember, id, name);
				}
				newRows.add(row);
				return newRows.size() >= leastSize;
			}else{
				// Duplicates are skipped silently apart from the single tip shown after the loop.
				repetitive.mark(true);
				return false;
			}
		});

		//添加行
		if(newRows.size() > 0){
			//批量新增行不刷新了，关闭刷新，新增完成以后再开启并刷新
			IDataModel dataModel = this.getModel();
			// Row creation runs inside beginInit/endInit so the batch does not refresh per row;
			// values are then written directly to the row entities and the grid is refreshed once.
			dataModel.beginInit();
			int[] newRowIndex = this.getModel().batchCreateNewEntryRow(M_entityKey, newRows.size());
			dataModel.endInit();
			// Both bounds are checked so a shorter index array from batchCreateNewEntryRow cannot
			// cause an out-of-range read of newRows.
			for(int i = 0; i < newRowIndex.length && i < newRows.size(); i++){
				DynamicObject newRow = dataModel.getEntryRowEntity(M_entityKey, newRowIndex[i]);
				//行赋值
				MemberItem[] rowMembers = newRows.get(i);
				for(int j = 0; j< dimSize; j ++){
					newRow.set(M_membTextKey +j, rowMembers[j].getMemberNum());
					newRow.set(M_membTypeKey +j, rowMembers[j].isMember());
					newRow.set(M_membIdKey +j, rowMembers[j].getMemberId());
				}
			}
			this.getView().updateView(M_entityKey);
		}

		//提示权限情况
		if(removed.marked()){
			this.getView().showTipNotification(ResManager.loadKDString("已跳过无授权权的成员/组合。", "MultiDimMemberF7Plugin_7", "epm-eb-formplugin", new Object[0]));
		}
		//提示重复成员情况
		if(repetitive.marked()){
			this.getView().showTipNotification(ResManager.loadKDString("维度组合存在重复选择记录，已跳过。", "MultiDimMemberF7Plugin_10", "epm-eb-formplugin", new Object[0]));
		}
		//选取成员组合太多，提示截取
		if(newRows.size() >= leastSize){
			this.getView().showTipNotification(ResManager.loadResFormat("最大维度组合数为%1，已跳过多余的维度组合。",
					"MultiDimMemberF7Plugin_6", "epm-eb-formplugin", new Object[]{10000}));
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Per-slot buttons are matched by key prefix and the slot is taken from the last digit;
		// tree prefixes ("searchleft...") and entry prefixes ("search...") do not overlap.
		String itemKey = ((Control)evt.getSource()).getKey();
		if(isEmpty(itemKey)){
			return;
		}

		if(BUTTONADDKEY.equals(itemKey)){
			this.moveRight();
		}else if("btn_sure".equals(itemKey)){
			this.returnData();
		}else if("allclearright".equals(itemKey)){
			this.delAllEntryRow();
		}else if(itemKey.startsWith(T_searchBKey)){//树上搜索
			this.searchMemberTreeUp(this.getDimIndexByItemKey(itemKey));
		}else if(itemKey.startsWith(T_searchNKey)){
			this.searchMemberTreeDown(this.getDimIndexByItemKey(itemKey));
		}else if(itemKey.startsWith(M_searchNKey)){//已选搜索
			this.searchEntryDown();
		}else if(itemKey.startsWith(M_searchBKey)){
			this.searchEntryUp();
		}else if(itemKey.startsWith(T_allShrinkKey)){
			this.handleTreeAction(this.getDimIndexByItemKey(itemKey), TreeActionType.CLOSEALL);
		}else if(itemKey.startsWith(T_allExpandKey)){
			this.handleTreeAction(this.getDimIndexByItemKey(itemKey), TreeActionType.EXPALL);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// Deleting entry rows through the "deleteentry" operation invalidates cached search row
		// indexes; a missing operation result is treated as success.
		if("deleteentry".equals(operateKey) && (operationResult == null || operationResult.isSuccess())){
			this.clearAllEntrySearchInfo();
		}
	}

	/**
	 * 成员树选择组合完毕 选择返回给父界面
	 */
	private void returnData() {
		DynamicObjectCollection rows = this.getModel().getEntryEntity(M_entityKey);
		// Confirming with no rows only shows a tip and keeps the form open.
		if(isEmpty(rows)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择行数据。", "MultiDimMemberF7Plugin_8", "epm-eb-formplugin", new Object[0]));
			return;
		}

		//维度成员选择
		List<List<MultiDimMemberVal>> vals = new ArrayList<>(rows.size());
		List<String> dimNums = this.getDimNums();
		List<DimViewInfo> viewInfo = new ArrayList<>(16);
		for(int i = 0; i < dimNums.size(); i++){
			Long viewId = this.getCDimViewId(i);
			// Dimensions without a selected view are still listed, using the constructor without a
			// view id, so the view list lines up with the row values.
			if(notEmpty(viewId)){
				viewInfo.add(new DimViewInfo(dimNums.get(i), viewId));
			}else{
				viewInfo.add(new DimViewInfo(dimNums.get(i)));
			}
		}
		for(DynamicObject row: rows){
			List<MultiDimMemberVal> rowVal = new ArrayList<>(dimNums.size());
			for(int i = 0; i < dimNums.size(); i++){
				MultiDimMemberVal val = new MultiDimMemberVal();
				val.setMember(row.getBoolean(M_membTypeKey + i));
				val.setMemberId(row.getLong(M_membIdKey + i));
				rowVal.add(val);
			}
			vals.add(rowVal);
		}

		MultiDimMembResult result = new MultiDimMembResult();
		result.setMemberRows(vals);
		result.setDimViewInfos(viewInfo);
		this.getView().returnDataToParent(result);
		this.getView().close();
	}

	/**
	 * Returns dimension numbers in slot order, stopping at the first empty slot; addSelRow2Entry
	 * and returnData rely on this order matching the entry columns.
	 */
	private List<String> getDimNums() {
		Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
		List<String> dimNum = new ArrayList<>(dimInfo.size());
		for(int i = 0; i < preDimSize; i++){
			BasedataPojo pojo = dimInfo.get(i);
			if(pojo == null){
				break;
			}
			dimNum.add(pojo.getNumber());
		}
		return dimNum;
	}

	/**
	 * Builds a member or property tree, sorts the children of every node by seq, pushes it to the
	 * control, then caches it together with an empty search state, so older search hits on a
	 * rebuilt tree are dropped.
	 */
	private void initLeftTree(BasedataPojo dimInfo, int itemIndex, boolean isProp){
		SimpleTreeNode rootNode = isProp ? buildPropTree(dimInfo) : buildMemberTree(dimInfo, itemIndex);
		rootNode.iterateAll(node->{
			List<SimpleTreeNode> children = node.getChildren();
			if(children != null){
				children.sort(Comparator.comparing(SimpleTreeNode::getSeq));
			}
		});
		//树更新到form上
		TreeNode treeNode = SimpleTreeNodeUtil.switchTreeNode(rootNode, this.getShowType(false), null, dimInfo.getNumber(), null);
		// Dataset auto-expansion applies only to Account in models that are not EB or BG models,
		// which is also when buildMemberTree groups children by dataset.
		boolean hasDatasetNode = dimInfo.getNumber().equals(SysDimensionEnum.Account.getNumber()) && !ModelUtil.isEbOrBgModel(getModelId());
		this.upTree2Form(itemIndex, treeNode,hasDatasetNode);
		//树缓存缓存，树基础信息缓存
		this.getOrCacheTreeInfo(rootNode, itemIndex);
		this.getOrCacheTreeSearchInfo(new TreeSearchInfo(), itemIndex);
	}

	/**
	 * Replaces the whole control tree and expands the root and each first-level child that has
	 * children. If dataset grouping is active and such a child has exactly one child, that one is
	 * opened too, e.g. Account with a single dataset shows the dataset's members right away.
	 */
	private void upTree2Form(int itemIndex, TreeNode treeNode,boolean hasDatasetNode) {
		if(treeNode != null){
			TreeView treeView = (TreeView) this.getControl(T_memberTreeKey + itemIndex);
			if(treeView != null){
				//先将所有节点删除
				treeView.deleteAllNodes();
				treeView.addNode(treeNode);
				//分folder节点展开
				treeView.expand(treeNode.getId());
				if(treeNode.getChildren() != null){
					for(TreeNode child1 : treeNode.getChildren()){
						if(child1.getChildren() != null){
							treeView.expand(child1.getId());
							if(child1.getChildren().size() == 1 && hasDatasetNode){
								//数据集只有一个的话，就展开
								treeView.expand(child1.getChildren().get(0).getId());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Produces a two-level tree: property nodes that cannot be checked, with their values below
	 * them. A property node is created on its first surviving value, so properties whose values
	 * are all filtered out do not appear.
	 */
	private SimpleTreeNode buildPropTree(BasedataPojo dimInfo){
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
		List<CustomPropertyValue> propVals = memberPropCache.getPropertyValuesByDim(dimInfo.getId());

		Map<Long, SimpleTreeNode> propNodes = new HashMap<>();
		SimpleTreeNode rootNode = SimpleTreeNodeUtil.getRootSimpleNode();
		//属性值过滤
		Set<Long> propValFilters = getPropFilters().get(dimInfo.getNumber());

		for(CustomPropertyValue propVal: propVals){
			// A null filter set means no restriction for this dimension; otherwise only listed
			// value ids are kept.
			if(propValFilters != null && !propValFilters.contains(propVal.getId())){
				continue;
			}
			CustomProperty prop = propVal.getProp();
			SimpleTreeNode propNode = propNodes.get(prop.getId());
			if(propNode == null){
				propNode = SimpleTreeNodeUtil.buildSimpleTreeNode(prop.getId(), prop.getName(), prop.getNumber(), prop.getDseq(), true);
				propNodes.put(prop.getId(), propNode);
				rootNode.addChild(propNode);
				propNode.setCheckAble(false);
			}

			SimpleTreeNode propValNode = SimpleTreeNodeUtil.buildSimpleTreeNode(propVal.getId(), propVal.getName(), propVal.getNumber(), propVal.getDseq(), true);
			propNode.addChild(propValNode);
		}
		return rootNode;
	}

	/**
	 * The dimension's root member is fetched by the dimension number under the current view, and
	 * its node id is set to that number, which queryTreeNodeChildren uses to skip lazy loading for
	 * the root. A member filter that excludes the root makes the root uncheckable.
	 */
	private SimpleTreeNode buildMemberTree(BasedataPojo dimInfo, int dimIndex){
		Long bizModelId = this.getBizModelId();
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		Long viewId = getCDimViewId(dimIndex);
		Set<Long> existMembers = this.getMemberFilters().get(dimInfo.getNumber());
		Member rootMember = modelCacheHelper.getMember(dimInfo.getNumber(),viewId,dimInfo.getNumber());
		List<Member> childMembers = rootMember.getChildren();
		boolean showDisable = this.showDisable();

		SimpleTreeNode rootMemberNode = SimpleTreeNodeUtil.buildSimpleTreeNode(rootMember, showDisable);
		rootMemberNode.setId(dimInfo.getNumber());
		if((existMembers != null) && !existMembers.contains(rootMember.getId())){
			rootMemberNode.setCheckAble(false);
		}

		//递归创建树结构
		this.buildMemberTree(showDisable, rootMemberNode, existMembers, childMembers, bizModelId, dimInfo.getNumber());

		//模拟外层包装 树结构
		SimpleTreeNode root = SimpleTreeNodeUtil.getRootSimpleNode();
		root.addChild(rootMemberNode);
		return root;
	}

	/**
	 * 构建成员树 需要考虑数据集
	 * @param showDisable 是否显示停用成员
	 * @param rootMemberNode 上级节点
	 * @param existMembers 维度过滤成员
	 * @param childMembers 当前节点的孩子成员集合
	 * @param bizModelId 业务模型id
	 * @param dimNum 维度编码
	 */
	private void buildMemberTree(boolean showDisable, SimpleTreeNode rootMemberNode, Set<Long> existMembers, List<Member> childMembers, Long bizModelId, String dimNum){
		if (childMembers != null) {
			List<Dataset> datasetObjs = null;
			if(SysDimensionEnum.Account.getNumber().equals(dimNum) && notEmpty(bizModelId) && !ModelUtil.isEbOrBgModel(getModelId())){
				datasetObjs = DatasetServiceHelper.getInstance().getDataSetObjByBizModelId(bizModelId);
				//需要过滤的维度
				Set<Long> allDimIds = this.getOrCacheDimInfo(null).values().stream().filter(dim->!dim.getNumber().equals(dimNum)).map(BasedataPojo::getId).collect(Collectors.toSet());
				// Only datasets that also match the other selected dimensions (by id, excluding
				// this one) are kept.
				Set<Long> filterDataSetIds = new HashSet<>(DatasetServiceHelper.getDatasetByDimFilter(bizModelId, allDimIds));
				datasetObjs.removeIf(obj -> !filterDataSetIds.contains(obj.getId()));
			}
			if(datasetObjs == null){
				SimpleTreeNodeUtil.buildVrTree(showDisable, rootMemberNode, existMembers,childMembers);
			}else {
				Map<Long, LinkedList<Member>> datasetChildMap = new HashMap<>(16);
				Map<Long, Dataset> datasetMap = datasetObjs.stream().collect(Collectors.toMap(Dataset::getId, obj2 -> obj2));
				Map<Long, Integer> datasetSeq = new HashMap<>(datasetObjs.size());
				for(int i = 0;i < datasetObjs.size(); i++){
					datasetSeq.put(datasetObjs.get(i).getId(), i);
				}
				// Children whose dataset is not in the filtered list are dropped from the tree.
				for(Member child : childMembers){
					if(datasetMap.containsKey(child.getDatasetId())){
						datasetChildMap.computeIfAbsent(child.getDatasetId(), (key) -> new LinkedList<>()).add(child);
					}
				}
				datasetChildMap.forEach((datasetId, refMembers)->{
					Dataset dataset = datasetMap.get(datasetId);
					// Dataset nodes take their position in the filtered list as seq, so sorting
					// keeps the list order; they cannot be checked themselves.
					SimpleTreeNode datasetNode = SimpleTreeNodeUtil.buildSimpleTreeNode(dataset.getId(), dataset.getNumber(),dataset.getName(), datasetSeq.get(datasetId), true);
					datasetNode.setCheckAble(false);
					SimpleTreeNodeUtil.buildVrTree(showDisable, datasetNode, existMembers,refMembers);
					// A dataset node is attached only if at least one child survived buildVrTree.
					if(datasetNode.getChildren() != null){
						rootMemberNode.addChild(datasetNode);
					}
				});
				// When no dataset node survives, the root is marked as opened.
				if(CollectionUtils.isEmpty(rootMemberNode.getChildren())){
					rootMemberNode.setOpened(true);
				}
			}
		}
	}

	private void buildVrTree(boolean showDisable, TreeNode parentNode, Set<Long> existMembers, List<Member> childMembers, ShowTypeEnum showType) {
	}

	private void buildTree(boolean showDisable, Member member, TreeNode parentNode, Set<Long> existMembers, LinkedList<Member> secondLevelMembers, ShowTypeEnum showType){
	}

	private TreeNode buildTreeNode(Member member, ShowTypeEnum showType){
		return this.buildTreeNode(member.getId(), member.getShowNumber(), member.getName(),
				member.getSeq(), false, showType);
	}

	/**
	 * The display text follows the show type; the node id is the numeric id when useId is set,
	 * otherwise the number, and seq is stored as node data.
	 */
	private TreeNode buildTreeNode(Long id, String number, String name, int seq, boolean useId, ShowTypeEnum showType){
		TreeNode treeNode = new TreeNode();
		treeNode.setText(CommonServiceHelper.buildShowText(number, name, showType));
		if(useId){
			treeNode.setId(String.valueOf(id));
		}else{
			treeNode.setId(number);
		}
		treeNode.setData(seq);
		return treeNode;
	}

	/**
	 * Takes the slot from the key's last character, e.g. "searchleftnext4" gives 4. Keys without a
	 * trailing digit fall back to slot 0, and only single-digit slots can be expressed.
	 */
	private int getDimIndexByItemKey(String itemKey) {
		int index = 0;
		if(itemKey != null && itemKey.length() > 0){
			char c = itemKey.charAt(itemKey.length() -1);
			if(c <= '9' && c >= '0'){
				index = c -'0';
			}
		}
		return index;
	}

	private String getDimByIndex(int itemIndex) {
		BasedataPojo dimObj = this.getOrCacheDimInfo(null).get(itemIndex);
		return dimObj == null ? null : dimObj.getNumber();
	}

	/**
	 * A missing business model id becomes 0 rather than null, so callers always receive a value.
	 */
	public Long getBizModelId() {
		Long bizModelId = (Long)this.getFormCustomParam("KEY_BUSMODEL_ID");
		if(bizModelId == null) {
			return Long.valueOf(0);
		} else {
			return bizModelId;
		}
	}

	@Override
	public Long getModelId() {
		return (Long) this.getFormCustomParam("KEY_MODEL_ID");
	}

	/**
	 * Requires map keys to run from 0 to size-1, which initDimInfo guarantees; any other key would
	 * fall outside the array.
	 */
	public BasedataPojo[] getDimInfoArray() {
		Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
		BasedataPojo[] dimInfoArray = new BasedataPojo[dimInfo.size()];
		dimInfo.forEach((index, dimObj)->{
			dimInfoArray[index] = dimObj;
		});
		return dimInfoArray;
	}

	/**
	 * Read mode (null argument) returns the field, loading it from the page cache entry
	 * "dimIndexMap" or starting an empty map. Write mode replaces the field and stores the map
	 * Base64-serialized, so later requests see the same slots.
	 */
	public Map<Integer, BasedataPojo> getOrCacheDimInfo(Map<Integer, BasedataPojo> dimIndexMap) {
		if(dimIndexMap == null){
			if(this.dimIndexMap == null){
				String cacheStr =this.getPageCache().get("dimIndexMap");
				if(isEmpty(cacheStr)){
					this.dimIndexMap = new HashMap<>(16);
				}else{
					this.dimIndexMap = (Map<Integer, BasedataPojo>)SerializationUtils.deSerializeFromBase64(cacheStr);
				}
			}
		}else{
			this.dimIndexMap = dimIndexMap;
			this.getPageCache().put("dimIndexMap", SerializationUtils.serializeToBase64(dimIndexMap));
		}
		return this.dimIndexMap;
	}

	private boolean showVrMember(){
		// The cast unboxes the parameter, so the parameter must be present.
		return (boolean)this.getFormCustomParam("mutildimf7_showVr");
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// The source key decides the target: "searchapleft" plus a slot searches that tree,
		// "searchapright" searches the selection entry.
		Control control = (Control) searchEnterEvent.getSource();
		String treeKey = control.getKey();
		String text = searchEnterEvent.getText();
		if(isEmpty(text)){
			this.getView().showTipNotification(ResManager.loadKDString("请先输入要搜索的内容", "MultiDimMemberF7Plugin_9",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		if(treeKey.startsWith(T_searchKey)){//成员树搜索
			this.searchMemberTree(text, this.getDimIndexByItemKey(treeKey));
		}else if(treeKey.startsWith(M_searchKey)){//已选成员搜索
			this.searchEntry(text);
		}
	}

	/**
	 * A new search replaces the slot's cached search state. It collects the ids of matching nodes
	 * in tree order, then focuses the first hit through handleSearch.
	 */
	private void searchMemberTree(String text, int dimSeq) {
		SimpleTreeNode treeInfo = this.getOrCacheTreeInfo(null, dimSeq);
		TreeSearchInfo searchInfo = new TreeSearchInfo();
		if(treeInfo != null){
			ShowTypeEnum showType = this.getShowType(false);
			Long modelId = getModelId();
			String dimNum = getDimByIndex(dimSeq);

			if(isMemberTree(dimSeq)){
				IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
				Long viewId = this.getCDimViewId(dimSeq);
				// Nodes that exist in the cached tree match on their own member. Unopened nodes
				// also have their model descendants searched, so members not loaded yet can be
				// found; those hits are added by number and loaded later by
				// selTreeNodeAllAncestry.
				treeInfo.iterateAll(memberNode -> {
					Member member = modelCacheHelper.getMember(dimNum, viewId, memberNode.getId());
					if(member != null && match(member.getNumber(), member.getName(), showType, text)){
						searchInfo.getNodeIds().add(memberNode.getId());
					}
					//搜索按照节点展开搜索，需要还原已展开的节点
					if(!memberNode.isOpened() && member != null){
						member.iterateNoRoot(child ->{
							//non-inv match
							if(!child.getNumber().endsWith("._inv") && match(child.getNumber(), child.getName(), showType, text)){
								searchInfo.getNodeIds().add(child.getNumber());
							}
						});
					}
				});
			}else{
				// Property trees are fully built, so only the cached nodes are matched, looked up
				// by numeric id in the property cache.
				MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
				treeInfo.iterateAll(prop ->{
					CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNum, Long.valueOf(prop.getId()));
					if(propertyValue != null && match(propertyValue.getNumber(), propertyValue.getName(), showType, text)){
						searchInfo.getNodeIds().add(prop.getId());
					}
				});
			}
		}
		this.handleSearch(searchInfo, treeInfo, SearchType.ENT, dimSeq, true);
	}

	/**
	 * Shared by new searches and prev/next buttons: null arguments are read from the page cache.
	 * On an empty result, a new search (alwaysCache) still stores its empty state so prev/next
	 * stop showing stale hits.
	 */
	private void handleSearch(TreeSearchInfo searchInfo, SimpleTreeNode treeInfo, SearchType searchType, int dimSeq, boolean alwaysCache){
		if(searchInfo == null){
			searchInfo = this.getOrCacheTreeSearchInfo(null, dimSeq);
		}
		if(treeInfo == null){
			treeInfo = this.getOrCacheTreeInfo(null, dimSeq);
		}
		if(searchInfo == null || searchInfo.getNodeIds().isEmpty()){
			this.getView().showTipNotification(searchType.getEmptyTip());
			if(alwaysCache){
				this.getOrCacheTreeSearchInfo(searchInfo, dimSeq);
			}
			return ;
		}
		String targetNodeId = null;
		// ENT focuses the current hit of a new search; PRE and NEXT move the cached position and
		// return null when no further hit exists, which triggers the error tip.
		if(searchType == SearchType.ENT){
			targetNodeId = searchInfo.getCurrentId();
		}else if(searchType == SearchType.PRE){
			targetNodeId = searchInfo.getNodeId(true);
		}else if(searchType == SearchType.NEXT){
			targetNodeId = searchInfo.getNodeId(false);
		}
		if(targetNodeId == null){
			this.getView().showTipNotification(searchType.getErrorTip());
		}else if(treeInfo != null){
			TreeView treeView = (TreeView) this.getControl(T_memberTreeKey + dimSeq);
			//目标节点的所有上级节点完全展开
			List<SimpleTreeNode> allParentNode = this.selTreeNodeAllAncestry(treeView, treeInfo, targetNodeId,dimSeq);

			for(SimpleTreeNode pNode : allParentNode){
				treeView.expand(pNode.getId());
			}

			TreeNode treeNode = new TreeNode();
			treeNode.setId(targetNodeId);
			//聚焦到目标节点
			treeView.focusNode(treeNode);
			//缓存当前搜索序号
			this.getOrCacheTreeSearchInfo(searchInfo, dimSeq);
		}
	}

	/**
	 * @param treeView 成员树
	 * @param rootNode 成员树节点
	 * @param targetNodeId 目标节点id
	 * @param dimSeq 成员树序号
	 * @return 目标节点的所有上级节点
	 */
	private List<SimpleTreeNode> selTreeNodeAllAncestry(TreeView treeView, SimpleTreeNode rootNode, String targetNodeId, int dimSeq) {
		List<SimpleTreeNode> nodeList = new ArrayList<>(16);
		if(isMemberTree(dimSeq)){
			String dimNum = this.getDimByIndex(dimSeq);
			IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
			Long viewId = this.getCDimViewId(dimSeq);
			Member targetMember = modelCacheHelper.getMember(dimNum, viewId, targetNodeId);
			if(targetMember != null){
				Set<String> allParentNumbers = Sets.newHashSet(targetMember.getLongNumber().split("!"));
				allParentNumbers.remove(targetNodeId);

				nodeList = SimpleTreeNodeUtil.expandMemberNode2Cache(rootNode, modelCacheHelper, dimNum, viewId, showDisable(), false, allParentNumbers);
				// Only the first changed ancestor is pushed to the control, since its converted
				// node carries all newly loaded descendants; the cache is saved at that point.
				for(SimpleTreeNode pNode: nodeList){
					//如果有改变就重新更新前端树
					if(pNode.changed()){
						TreeNode treeNode = SimpleTreeNodeUtil.switchTreeNode(pNode, getShowType(false), modelCacheHelper, dimNum, viewId);
						//后端的新节点下的所有节点也要刷新上去，跟着找个节点，把所有新增节点带上
						treeView.addNode(treeNode);
						//更新这个节点
						treeView.updateNode(treeNode);
						//更新本地缓存
						this.getOrCacheTreeInfo(rootNode,dimSeq);
						break;
					}
				}
			}
		}else{
			List<SimpleTreeNode> propNodes = rootNode.getChildren();
			if(!isNotEmptyColl(propNodes)){
				return nodeList;
			}
			for(SimpleTreeNode propNode: propNodes){
				List<SimpleTreeNode> propValNodes = propNode.getChildren();
				boolean isMatch = false;
				if(isNotEmptyColl(propValNodes)){
					for(SimpleTreeNode propValNode: propValNodes){
						if(targetNodeId.equals(propValNode.getId())){
							isMatch = true;
							break;
						}
					}
					if(isMatch){
						nodeList.add(propNode);
						break;
					}
				}
			}
		}
		return nodeList;
	}

	/**
	 * Same flow as handleSearch but over cached selection row indexes; the hit row is selected in
	 * the grid.
	 */
	private void handleEntrySearch(EntrySearchInfo entrySearchInfo, SearchType searchType, boolean alwaysCache){
		if(entrySearchInfo == null){
			entrySearchInfo = this.getOrCacheEntrySearchInfo(null, false);
		}
		if(entrySearchInfo == null || entrySearchInfo.getRowsIndex().isEmpty()){
			this.getView().showTipNotification(searchType.getEmptyTip());
			if(alwaysCache){
				this.getOrCacheEntrySearchInfo(entrySearchInfo, false);
			}
			return ;
		}
		Integer targetRow = null;
		if(searchType == SearchType.ENT){
			targetRow = entrySearchInfo.getCurrentRow();
		}else if(searchType == SearchType.PRE){
			//上一条
			targetRow = entrySearchInfo.upCurrentRowIndex(true);
		}else if(searchType == SearchType.NEXT){
			//下一条
			targetRow = entrySearchInfo.upCurrentRowIndex(false);
		}
		if(targetRow == null){
			this.getView().showTipNotification(searchType.getErrorTip());
		}else{
			EntryGrid entryGrid = (EntryGrid) this.getControl(M_entityKey);
			entryGrid.selectRows(targetRow);
			//缓存当前搜索序号
			this.getOrCacheEntrySearchInfo(entrySearchInfo, false);
		}
	}

	/**
	 * Plain case-sensitive substring test on the field the display shows, e.g. with NUMBER, number
	 * "A100" and text "10" match. Other show types test name or number.
	 */
	private boolean match(String number, String name, ShowTypeEnum showType, String text) {
		if(showType == ShowTypeEnum.NUMBER){
			return number != null && number.contains(text);
		}else if(showType == ShowTypeEnum.NAME){
			return name != null && name.contains(text);
		}else{
			return (name != null && name.contains(text)) || (number != null && number.contains(text));
		}
	}

	/**
	 * Acts only on checked nodes; with nothing checked the button does nothing.
	 */
	private void handleTreeAction(int dimSeq, TreeActionType actionType) {
		TreeView treeView = (TreeView) this.getControl(T_memberTreeKey + dimSeq);
		if(treeView != null){
			List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
			if(checkedNodeIds.isEmpty()){
				return;
			}
			switch (actionType){
				case EXPALL:
				case CLOSEALL:{
					Set<String> nodeIds = new HashSet<>(checkedNodeIds);
					boolean close = actionType == TreeActionType.CLOSEALL;
					SimpleTreeNode treeInfo = this.getOrCacheTreeInfo(null, dimSeq);
					if(treeInfo != null){
						//如果是展开所有节点的话，且当前是成员树
						if(isMemberTree(dimSeq) && !close){
							IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
							String dimNumber = this.getDimByIndex(dimSeq);
							Long viewId = this.getCDimViewId(dimSeq);
							List<SimpleTreeNode> matchNode = SimpleTreeNodeUtil.expandMemberNode2Cache(treeInfo, modelCacheHelper, dimNumber, viewId,
									showDisable(), true, nodeIds);
							ShowTypeEnum showType = this.getShowType(false);
							boolean treeChanged = false;
							for(SimpleTreeNode node : matchNode){
								if(node.changed()){
									TreeNode treeNode = SimpleTreeNodeUtil.switchTreeNode(node, showType, modelCacheHelper, dimNumber, viewId);

                                    treeView.addNode(treeNode);
									treeView.updateNode(treeNode);

									treeChanged = true;
								}
								if(nodeIds.contains(node.getId())){
									expandAllNode(node, close, treeView);
								}
							}
							if(treeChanged){
								this.getOrCacheTreeInfo(treeInfo, dimSeq);
							}
						}else{
							// Collapsing, or expanding a property tree, only walks the cached
							// tree. Returning CHILDLOOP after a checked node skips its children,
							// which expandAllNode has already handled.
							treeInfo.iterateAllChild(node ->{
								if(nodeIds.contains(node.getId())){
									expandAllNode(node, close, treeView);
									return IterateBreakType.CHILDLOOP;
								}
								return null;
							});
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * 遍历展开或收起所有子节点
	 * @param treeNode 树节点
	 * @param close 是否关闭
	 * @param treeView 树控件
	 */
	private void expandAllNode(SimpleTreeNode treeNode, boolean close, TreeView treeView){
		// Leaf nodes are skipped; only nodes with children are sent to expand or collapse.
		treeNode.iterateAll(_node->{
			if(_node.getChildren() != null){
				if(close){
					treeView.collapse(_node.getId());
				}else{
					treeView.expand(_node.getId());
				}
			}
		});
	}

	/**
	 * A row is recorded once if any dimension's display text contains the search text; indexes
	 * follow the entry order, starting at 0.
	 */
	private void searchEntry(String text) {
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(M_entityKey);
		Map<Integer, BasedataPojo> dimInfo = this.getOrCacheDimInfo(null);
		int dimCount = dimInfo.size();

		//缓存结果,清空行索引信息
		EntrySearchInfo entrySearchInfo = new EntrySearchInfo();
		int rowIndex = 0;
		for(DynamicObject row : entryRows){
			for(int dimSeq = 0; dimSeq < dimCount; dimSeq++){
				String memberShowStr = row.getString(M_membTextKey + dimSeq);
				if(memberShowStr != null && memberShowStr.contains(text)){
					entrySearchInfo.getRowsIndex().add(rowIndex);
					break;
				}
			}
			rowIndex++;
		}
		//搜索处理
		this.handleEntrySearch(entrySearchInfo, SearchType.ENT, true);
	}

	private void searchMemberTreeUp(int dimSeq) {
		// Prev/next reuse the cached hits: null arguments make handleSearch read them, and
		// alwaysCache false leaves the cache unchanged when it is empty.
		this.handleSearch(null, null, SearchType.PRE, dimSeq, false);
	}

	private void searchMemberTreeDown(int dimSeq) {
		this.handleSearch(null, null, SearchType.NEXT, dimSeq, false);
	}

	private void searchEntryUp() {
		this.handleEntrySearch(null, SearchType.PRE, false);
	}

	private void searchEntryDown() {
		this.handleEntrySearch(null, SearchType.NEXT, false);
	}

	/**
	 * 成员树搜索信息缓存或读取
	 */
	private TreeSearchInfo getOrCacheTreeSearchInfo(TreeSearchInfo treeSearchInfo, int dimSeq) {
		if(treeSearchInfo != null){
			this.getPageCache().putBigObject("TreeSearchInfo" + dimSeq, SerializationUtils.toJsonString(treeSearchInfo));
		}else{
			String cacheStr = this.getPageCache().getBigObject("TreeSearchInfo" + dimSeq);
			if(notEmpty(cacheStr)){
				treeSearchInfo = SerializationUtils.fromJsonString(cacheStr, TreeSearchInfo.class);
			}
		}
		return treeSearchInfo;
	}

	private void clearAllEntrySearchInfo() {
		this.getOrCacheEntrySearchInfo(null, true);
	}

	/**
	 * 已选行搜索信息缓存、清除或读取
	 */
	private EntrySearchInfo getOrCacheEntrySearchInfo(EntrySearchInfo entrySearchInfo, boolean clearAll) {
		String cacheKey = "EntrySearchInfo";
		if(entrySearchInfo != null){
			this.getPageCache().putBigObject(cacheKey, SerializationUtils.toJsonString(entrySearchInfo));
		}else { 
			if (clearAll)
				this.getPageCache().removeBigObject(cacheKey);	
			else{
				String cacheStr = this.getPageCache().getBigObject(cacheKey);
				if(notEmpty(cacheStr)){
					entrySearchInfo = SerializationUtils.fromJsonString(cacheStr, EntrySearchInfo.class);
				}
			}
		}
		return entrySearchInfo;
	}

	private boolean isMemberTree(int dimSeq) {
		//成员属性类型
		String type = (String)this.getValue(T_memberTypeKey + dimSeq, null);
		// A missing type value compares unequal, so such a slot counts as a property tree.
		return RangeF7PropertyCataEnum.Member.getIndex().equals(type);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		//视图过滤
		String f7Key = beforeF7SelectEvent.getProperty().getName();
		// Only the per-slot view pickers ("view" plus slot) get a filter.
		if(notEmpty(f7Key) && f7Key.startsWith(M_viewKey)){
			this.addViewFilter(f7Key, beforeF7SelectEvent.getCustomQFilters());
		}
	}

	public void addViewFilter(String f7Key, List<QFilter>  customQFilters){
		Long bizModelId = this.getBizModelId();
		// "view2".substring(4) gives "2", i.e. slot 2.
		int dimIndex = Integer.parseInt(f7Key.substring(4));
		//过滤维度视图
		BasedataPojo dimObj = this.getOrCacheDimInfo(null).get(dimIndex);
		if(dimObj != null){
			IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
			// Without a business model the views of the dimension are offered; with one, only its
			// view group's views. A null list becomes an empty "in" list.
			if(isEmpty(bizModelId)){
				customQFilters.add(new QFilter("dimension", "=", dimObj.getId()));
			}else{
				List<Long> viewIds = iModelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimObj.getNumber());
				if(viewIds == null){
					viewIds = new ArrayList<>(1);
				}
				customQFilters.add(new QFilter("id", "in", viewIds));
			}
		}
	}

	public Long getCDimViewId(int dimSeq){
		//获取当前维度选择的视图id
		return (Long)this.getValue(M_viewKey + dimSeq, "id");
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		// Lazily loads the children of an expanded member node into the cached tree and the
		// control. Property trees are fully built, and the dimension root's children exist from
		// the start, so both return at once.
		TreeView treeView = (TreeView) treeNodeEvent.getSource();
		// 获取当前树的序号
		int dimSeq = this.getDimIndexByItemKey(treeView.getKey());
		String nodeId = treeNodeEvent.getNodeId().toString();
		String dimNumber = this.getDimByIndex(dimSeq);
		if(	!isMemberTree(dimSeq) || StringUtils.equals(nodeId,dimNumber)){
			return;
		}
		// 获取当前树的当前选择的viewId
		Long cDimViewId = this.getCDimViewId(dimSeq);
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		// 获取树后端对象
		SimpleTreeNode treeInfo = this.getOrCacheTreeInfo(null, dimSeq);
		// Loads the expanded node's missing children into the cached tree; an empty result means
		// the node was not found.
		List<SimpleTreeNode> matchNodeList = SimpleTreeNodeUtil.expandMemberNode2Cache(treeInfo, modelCacheHelper, dimNumber, cDimViewId,
				showDisable(), false, Sets.newHashSet(nodeId));
		if(!matchNodeList.isEmpty()){
			SimpleTreeNode simpleTreeNode = matchNodeList.get(0);
			TreeNode treeNode = SimpleTreeNodeUtil.switchTreeNode(simpleTreeNode, this.getShowType(false), modelCacheHelper, dimNumber, cDimViewId);
			treeView.addNode(treeNode);
			treeView.updateNode(treeNode);
			treeView.expand(treeNode.getId());
			// The cache is written only when new nodes were actually loaded.
			if(simpleTreeNode.changed()) {
				this.getOrCacheTreeInfo(treeInfo,dimSeq);
			}
		}

	}

	private boolean showDisable(){
		// The cast unboxes the field value, so the "showdisable" field must hold a value.
		return (boolean)this.getValue("showdisable", null);
	}

}
