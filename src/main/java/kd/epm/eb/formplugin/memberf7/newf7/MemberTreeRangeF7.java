/*
 * A member picker form plugin that adds range scopes, a custom-property tree and a variable tree
 * on top of the member tree picker. Setup configures the three trees and then builds them. Tree
 * checks and clicks turn a node into a member, variable, property value or the system "current
 * member" entry, which becomes a row in "entryentity" and an entry in the selection map kept in
 * the page cache. The page cache also holds the F7 parameter, members waiting on a confirm box,
 * and the last property search hit. "Current member" (type E) excludes all other picks, so a
 * conflicting pick is serialized to the cache, a confirm box is shown, and confirmCallBack either
 * completes or reverts it.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.CusPropertyTreeBuilder;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.business.tree.VarTreeBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.TemplateRemoveHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Declares no fields. Each event reads the selection map and the F7 parameter from the page cache
 * and writes them back, so nothing is carried between requests on the instance.
 */
public class MemberTreeRangeF7 extends MemberTreeF7 {
	@Override
	public void initialize() {
		super.initialize();
		// The search controls may be missing from the layout, so an enter listener is only
		// attached when the control exists.
		Search _propertysearch = this.getControl("propertysearch");
		if(_propertysearch != null){
			_propertysearch.addEnterListener(this);
		}
		Search _varsearch = this.getControl("varsearch");
		if(_varsearch != null){
			_varsearch.addEnterListener(this);
		}


		this.addClickListeners("propertyup", "propretydown", "vartreedown", "vartreeup");

		MemberF7Parameter _f7Param = this.getF7Parameter();

		TreeView _lefttree = this.getControl("lefttree");
		if (_lefttree != null){
			Map<String, Object> _properties = _lefttree.getCustomProperties();
			_properties.put("cpn", Boolean.FALSE);//自定义属性节点不显示勾选框

			// Changing the custom property map alone does not reach the client;
			// updateControlMetadata pushes the "cpn" flag to the rendered tree.
			this.getView().updateControlMetadata("lefttree", _properties);

			// setMulti is only called to switch the tree to single select; in multi-select mode
			// the control keeps its default.
			if(!_f7Param.isMultiSelect()){
				_lefttree.setMulti(_f7Param.isMultiSelect());
			}
		}

		if (_f7Param.isShowCustomProperty() && _f7Param.canShowCustomProperty()) {
			TreeView _treeproperty = this.getControl("treeproperty");
			if (_treeproperty != null) {
				Map<String, Object> _properties = _treeproperty.getCustomProperties();
				_properties.put("cpn", Boolean.FALSE);//自定义属性节点不显示勾选框
				this.getView().updateControlMetadata("treeproperty", _properties);

				if(!_f7Param.isMultiSelect()){
					_treeproperty.setMulti(_f7Param.isMultiSelect());
					// The node click listener is only registered in single-select mode, because
					// treeNodeClick only acts then. Check and query listeners are registered in
					// both modes.
					MemberTreeBuilder.registerNodeListener(_treeproperty, this);
				}
				MemberTreeBuilder.registerNodeCheckListener(_treeproperty, this);
				MemberTreeBuilder.registerQueryListener(_treeproperty, this);
			}
		}

		if (_f7Param.isShowVariable()) {
			TreeView _vartree = this.getControl("vartree");
			if (_vartree != null) {
				Map<String, Object> _properties = _vartree.getCustomProperties();
				_properties.put("cpn", Boolean.FALSE);//自定义属性节点不显示勾选框
				this.getView().updateControlMetadata("vartree", _properties);
				if(!_f7Param.isMultiSelect()){
					_vartree.setMulti(_f7Param.isMultiSelect());
					MemberTreeBuilder.registerNodeListener(_vartree, this);
				}
				MemberTreeBuilder.registerNodeCheckListener(_vartree, this);
				MemberTreeBuilder.registerQueryListener(_vartree, this);
			}
		}
	}

	@Override
	protected void initUI() {
		super.initUI();

		MemberF7Parameter f7Param = this.getF7Parameter();
		// Uses the same two flags that guard tree setup in initialize and init_leftTree, so a tab
		// is hidden exactly when its tree is never built.
		if (!f7Param.isShowCustomProperty() || !f7Param.canShowCustomProperty()) {
			this.getView().setEnable(false, "treeproperty","tabproperty");
			this.getView().setVisible(false, "treeproperty","tabproperty");
		}

		if(!f7Param.isShowMoveBtn()) {
			this.getView().setVisible(false, "btn_movedown", "btn_moveup");
		}

		// The variable tab is also hidden when the builder finds no variables, even if the
		// parameter allows showing them.
		if (!f7Param.isShowVariable() || !VarTreeBuilder.get(f7Param).hasVar()) {
			this.getView().setVisible(false, "tabvar");
		}
		ComboEdit combo_select_rangen=this.getControl("showscope");
		// The range items come from the parameter. The default chosen by setDefaultValue must be
		// one of these items to show correctly.
		combo_select_rangen.setComboItems(f7Param.getRangeItems());

		this.setDefaultValue(f7Param,"showscope");
		if(f7Param.isLockRangeSelect()){
			this.getView().setEnable(false,"showscope");
		}
	}

    /**
     * Stores the range index as a string, because getShowRange reads "showscope" back as a String
     * and parses it. With no default range on the parameter, the value falls back to ONLY.
     */
    protected void setDefaultValue(MemberF7Parameter f7Param, String ctrl_range) {
		if (f7Param.getDefRangeValue() !=null) {
			getModel().setValue(ctrl_range, String.valueOf(f7Param.getDefRangeValue().getIndex()));
		}else {
			getModel().setValue(ctrl_range, String.valueOf(RangeEnum.ONLY.getIndex()));
		}
	}

	@Override
	protected void initData() {
		super.initData();

	}

	@Override
	protected void init_base() {
		super.init_base();

		MemberF7Parameter _f7Param = this.getF7Parameter();
		this.getModel().setValue("cbshowdisable",_f7Param.isShowDisable());
	}

	@Override
	protected void init_leftTree(MemberF7Parameter f7Param) {
		if (f7Param == null) f7Param = this.getF7Parameter();
		IPageCache pageCache = this.getPageCache();
		// Removed before the trees are rebuilt with this same page cache.
		pageCache.remove("member_need_var");

		MemberTreeBuilder.get(f7Param).buildTree(this.getControl("lefttree"), pageCache);

		if(f7Param.isShowCustomProperty() && f7Param.canShowCustomProperty()){
			CusPropertyTreeBuilder.get(f7Param).buildTree(this.getControl("treeproperty"), pageCache);
		}

		if (f7Param.isShowVariable()) {
			VarTreeBuilder.get(f7Param).buildTree(this.getControl("vartree"), pageCache);
		}
	}

	@Override
	protected void propertyChanged_view(PropertyChangedArgs evt) {
		super.propertyChanged_view(evt);

		F7CommonUtils _utils = F7CommonUtils.get();
		// The parent handles the change first; then any member range held by the view is cleared
		// through the shared utility.
		_utils.clearMemberRange(this.getView(), this.getModel(), this.getPageCache());
	}

	@Override
	protected void clearSelected() {
		super.clearSelected();
		MemberF7Parameter f7Param = this.getF7Parameter();
		// The emptied selection is written back with cacheF7Parameter so that later reads of the
		// parameter see it.
		f7Param.setSelectIds(Collections.EMPTY_MAP);
		this.cacheF7Parameter(this.getPageCache(),f7Param);
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		super.treeNodeCheck(evt);

		boolean _checked = evt.getChecked();
		Object _nodeId = evt.getNodeId();
		if (_nodeId == null){
			return;
		}

		if (evt.getSource() instanceof TreeView) {
			// The data type comes from the tree that fired the event. Variable nodes override it
			// below.
			String _type = F7CommonUtils.getDataType((TreeView)evt.getSource());

			// Locks this plugin instance while the cached selection map is read, changed and
			// cached again.
			synchronized (this){
                LinkedHashMap<String,Map<String,String>> _selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

				if (_checked) {
					MemberF7Parameter f7Param = this.getF7Parameter();

					//单选 且 已存在选中节点，则不能再选
					if(!f7Param.isMultiSelect() && _selectedMembers.size() >= 1) {
						this.getView().showTipNotification(ResManager.loadKDString("不允许多选，请确认。", "MemberTreeRangeF7_0", "epm-eb-formplugin"), 500);
						return;
					}

					// Ids already in the selection map are ignored, so checking a node twice adds
					// no second row.
					if (!_selectedMembers.containsKey(_nodeId)) {
						TreeView _treeview = (TreeView)evt.getSource();

						// The event carries only the node id, so the full node (id, parentid and
						// so on) is taken from the tree's list of checked nodes. If it is not
						// found there, nothing is selected.
						List<Map<String,Object>> _checkedNodes = _treeview.getTreeState().getCheckedNodes();

						Map<String,Object> _node = null;
						for (Map<String,Object> map : _checkedNodes) {
							if (_nodeId.equals(map.get("id"))) {
								_node = map;
								break;
							}
						}
						if ( _node != null ) {
							// Variable nodes are handled as type B. The single system-variable id
							// is handled as type E, the "current member" entry.
							if(F7CommonUtils.isVar(_node)){
								_type = "B";

								Long _nodeIdLong = IDUtils.toLong(_node.get("id"));//系统变量按当前成员处理
								if(F7Constant.ENTITY_SYSTEM_VAR_ID.compareTo(_nodeIdLong) == 0) {
									_type = "E";
								}
							}

							this.selectedNode(_node, _selectedMembers, _type);
						}
						return;
					}
				}
				else {
					// Unchecking removes both the grid rows and the map entry for that id.
					this.unSelectedNode(_nodeId, _selectedMembers);
				}
			}
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		super.treeNodeClick(evt);

		MemberF7Parameter f7Param = this.getF7Parameter();
		// In multi-select mode clicks do nothing here; selection goes through treeNodeCheck.
		if(!f7Param.isMultiSelect()) {//单选
			String _nodeId = (String) evt.getNodeId();
			if(StringUtils.isNotEmpty(_nodeId)) {//有nodeId才处理
				String _type = F7CommonUtils.getDataType((TreeView)evt.getSource());

				synchronized (this){
					LinkedHashMap<String,Map<String,String>> _selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

					//单选，则在单击时，即单节点选择；故需要清除之前选择的
					_selectedMembers.clear();

					// A node map with only id and parentid is enough, because isVar and the by-id
					// lookups in selectedNode use nothing else from it.
					Map<String,Object> _node = new HashMap<>();
					_node.put("id", _nodeId);
					_node.put("parentid", evt.getParentNodeId());

					if(F7CommonUtils.isVar(_node)){
						_type = "B";

						Long _nodeIdLong = IDUtils.toLong(_node.get("id"));//系统变量按当前成员处理
						if(F7Constant.ENTITY_SYSTEM_VAR_ID.compareTo(_nodeIdLong) == 0) {
							_type = "E";
						}
					}

					this.selectedNode(_node, _selectedMembers, _type);
				}
			}
		}
	}

	/**
	 * Dispatches by type. A members and B variables take the scope chosen in "showscope". C
	 * property values always take ONLY: with "showscope" at LEVEL, a property value row still gets
	 * ONLY's index. E builds the current-member entry. Any other type, or a lookup that returns
	 * null, selects nothing.
	 */
	private void selectedNode(@NotNull Map<String,Object> node, @NotNull LinkedHashMap<String,Map<String,String>> selectedMembers, @NotNull String type){
		switch (type){
			case "A": {
				Member member = getMember(node);
				if ( member != null ){
					SelectedMember _selectedMember = SelectedMember.of(member);
					_selectedMember.setScope(getShowRange().getIndex());
					selectedMember(_selectedMember,selectedMembers);
				}
				break;
			}
			case "B": {
				DynamicObject var = getVar(node);
				if ( var != null ){
					SelectedMember _selectedMember = SelectedMember.of(var,"B");
					_selectedMember.setScope(getShowRange().getIndex());
					selectedMember(_selectedMember,selectedMembers);
				}
				break;
			}
			case "C": {
				DynamicObject propertyValue = getPropertyValue(node);
				if ( propertyValue != null ){
					SelectedMember _selectedMember = SelectedMember.of(propertyValue,"C");
					_selectedMember.setScope(RangeEnum.ONLY.getIndex());
					selectedMember(_selectedMember,selectedMembers);
				}
				break;
			}
			case "E":
				this.selectCurVar(node, selectedMembers);
				break;
			default: break;
		}
	}

	private void selectCurVar(@NotNull Map<String,Object> node, @NotNull LinkedHashMap<String,Map<String,String>> selectedMembers){
		SelectedMember selectedMember = new SelectedMember();
		selectedMember.setScope(this.getShowRange().getIndex());
		selectedMember.setType("E");
		selectedMember.setId(IDUtils.toLong(node.get("id")));
		selectedMember.setName(ResManager.loadKDString("当前成员","DynamicTreeBuilder_1","epm-eb-business"));
		selectedMember.setShowNumber("@SYS_CUR");
        selectedMember.setNumber("@SYS_CUR");
		if(CollectionUtils.isNotEmpty(selectedMembers)) {
			this.getPageCache().put("selectvarmember", SerializationUtils.serializeToBase64(selectedMember));
			this.getView().showConfirm(ResManager.loadKDString("选择当前成员将清空其它成员，是否继续？", "MemberTreeRangeF7_2", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("selectSysConFirm", this));
			return;
		}
		this.selectSysCurVar(selectedMembers, selectedMember);
	}


	/**
	 * 处理选择当前成员、或已选当前成员时选择其他成员的确认结果
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
		// Handles two confirm flows. "selectSysConFirm" answers the prompt about picking the
		// current member. "selectmemberConFirm" answers the prompt about picking a normal member
		// while the current member is selected. In both, the parked cache entry is removed
		// afterwards.
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if("selectSysConFirm".equals(callBackId)){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				String selectMember = this.getPageCache().get("selectvarmember");
				if(StringUtils.isNotEmpty(selectMember)) {
					this.selectSysCurVar(this.getSelectedIdsFromCache(this.getPageCache()), (SelectedMember)SerializationUtils.deSerializeFromBase64(selectMember));
				}
			}else {
				// On cancel, the system variable node is unticked again, and the map of what
				// remains selected is passed along.
				F7CommonUtils.get().unClearTreeNode(this.getView(), Collections.singletonList(F7Constant.ENTITY_SYSTEM_VAR_ID+""), this.getSelectedIdsFromCache(this.getPageCache()));
			}
			this.getPageCache().remove("selectvarmember");
		}else if("selectmemberConFirm".equals(callBackId)){
			String selectMember = this.getPageCache().get("selectnormalmember");
			SelectedMember selectedMember = (SelectedMember)SerializationUtils.deSerializeFromBase64(selectMember);
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				if(StringUtils.isNotEmpty(selectMember)){
					LinkedHashMap<String,Map<String,String>> _selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
					this.clearSelectBySelectSystemVar(_selectedMembers, this.getF7Parameter());
					this.selectNormMember(selectedMember,_selectedMembers,this.getF7Parameter());
				}
			}else{
				// On cancel, the normal member's node is unticked so the tree matches the
				// unchanged selection.
				F7CommonUtils.get().unClearTreeNode(this.getView(), Collections.singletonList(selectedMember.getId()+""),this.getSelectedIdsFromCache(this.getPageCache()));
			}
			this.getPageCache().remove("selectnormalmember");
		}
	}

	/**
	 * Clears the member range and every grid row, empties the parameter's selectIds and the map,
	 * then adds the entry. With getEndIndex() = 3 the rows array is [0, 1, 2]. Because the entry
	 * has type E, selectedMember passes it straight to selectNormMember.
	 */
	private void selectSysCurVar(@NotNull LinkedHashMap<String, Map<String, String>> selectedMembers, SelectedMember selectedMember) {
		F7CommonUtils _utils = F7CommonUtils.get();
		_utils.clearMemberRange(this.getView(), this.getModel(), this.getPageCache());
		EntryGrid entryGrid = this.getControl("entryentity");
		MemberF7Parameter f7Param = this.getF7Parameter();
		if (entryGrid != null) {
			int[] rows = new int[entryGrid.getEntryData().getEndIndex()];
			for (int i=0;i<entryGrid.getEntryData().getEndIndex();i++){
				rows[i] = i;
			}
			this.getModel().deleteEntryRows("entryentity",rows);
			List<String> selectIds = f7Param.getSelectIds();
			if (selectIds != null){
				selectIds.clear();
				this.cacheF7Parameter(this.getPageCache(),f7Param);
			}
		}
		selectedMembers.clear();
		this.selectedMember(selectedMember,selectedMembers);
	}

	private RangeEnum getShowRange(){
		// "showscope" holds the range index as a string written by setDefaultValue or the combo.
		// For example, "2" is parsed and looked up with getRangeByVal(2). A null value falls back
		// to ONLY.
		String showRangeVal = (String) this.getModel().getValue("showscope");
		if ( showRangeVal != null ) {
			return RangeEnum.getRangeByVal(Integer.parseInt(showRangeVal));
		}
		return RangeEnum.ONLY;
	}

	/**
	 * 根据 node 中的id 值，返回对应的 Member 对象
	 * @param node
	 * @return
	 */
	private Member getMember(@NotNull Map<String,Object> node){
		// The dimension comes from the model and dimension ids cached for this page.
		IModelCacheHelper modelCacheHelper = getModelCache(getModelIdByCache(this.getPageCache()));
		Dimension dimension = modelCacheHelper.getDimension(this.getDimensionIdByCache(this.getPageCache()));

		// Looks up the member in the parameter's view first; if the view has no such member, it
		// falls back to a dimension-wide lookup by id.
		Member member = dimension.getMember(this.getF7Parameter().getViewId(), IDUtils.toLong(node.get("id")));
		if (member==null){
			member = dimension.getMember(IDUtils.toLong(node.get("id")));
		}
		return member;
	}

	/**
	 * 根据 node 中的id 值，返回对应的 Var 对象
	 * @param node
	 * @return
	 */
	private DynamicObject getVar(@NotNull Map<String,Object> node){
		Long varId = IDUtils.toLong(node.get("id"));
		// Loads only id, name and number of the period variable, which is what SelectedMember.of
		// builds the row from.
		DynamicObject var = BusinessDataServiceHelper.loadSingleFromCache(varId, "eb_periodvariable","id,name,number");
		return var;
	}

	private DynamicObject getPropertyValue(@NotNull Map<String,Object> node){
		Long _valueId = IDUtils.toLong(node.get("id"));
		// Also loads property.id and property.number, so the value can be tied to its owning
		// custom property.
		DynamicObject _val = BusinessDataServiceHelper.loadSingleFromCache(_valueId, "eb_custompropertyvalue","id,name,number,property.id,property.number");
		return _val;
	}

	private void selectedMember(@NotNull SelectedMember selectedMember, @NotNull LinkedHashMap<String,Map<String,String>> selectedMembers){
		MemberF7Parameter f7Param = this.getF7Parameter();

		//单选，则在选择此节点前，先删除当前 表格中的值
		if(!f7Param.isMultiSelect()) {
			this.getModel().deleteEntryData("entryentity");
		}

		// Type E entries skip the conflict check, because selectSysCurVar has already cleared
		// everything.
		if(!selectedMember.getType().equals("E")) {
			if(selectedMembers == null || selectedMembers.isEmpty()) {
				this.selectNormMember(selectedMember, selectedMembers, f7Param);
				return;
			}
			// Each map value stores its type under "ty". If any entry is "E", the new pick is
			// parked in "selectnormalmember" and the user is asked whether to drop the current
			// member. Nothing is added until confirmCallBack runs.
			for (Map.Entry<String, Map<String, String>> stringMapEntry : selectedMembers.entrySet()) {
				Map<String, String> value = stringMapEntry.getValue();
				String type = value.get("ty");
				if("E".equals(type)) {
					this.getPageCache().put("selectnormalmember", SerializationUtils.serializeToBase64(selectedMember));
					this.getView().showConfirm(ResManager.loadKDString("已选当前成员，若选择其他成员将把当前成员移除，是否继续？", "MemberTreeRangeF7_1", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("selectmemberConFirm", this));
					return;
				}
			}
		}
		this.selectNormMember(selectedMember, selectedMembers, f7Param);
	}

	private void selectNormMember(@NotNull SelectedMember selectedMember, @NotNull LinkedHashMap<String,Map<String,String>> selectedMembers,
			MemberF7Parameter f7Param) {
		// Fills a new grid row. EB parameters show the member's number; others show the display
		// number and keep the number in "interior".
		int _curRow = this.getModel().createNewEntryRow("entryentity");
		this.getModel().setValue("memberid", selectedMember.getId(), _curRow);
		this.getModel().setValue("name", selectedMember.getName(), _curRow);
		if(f7Param.isEb()){
			this.getModel().setValue("number", selectedMember.getNumber(), _curRow);
		}else{
			this.getModel().setValue("number", selectedMember.getShowNumber(), _curRow);
		}
		String scope = String.valueOf(selectedMember.getScope());
		this.getModel().setValue("scope",scope, _curRow);

		// The type cell is only set when the type letter maps to a RangeF7PropertyCataEnum value;
		// otherwise it stays empty.
		RangeF7PropertyCataEnum _typeEnum = RangeF7PropertyCataEnum.of(selectedMember.getType());

		if(_typeEnum != null) {
			this.getModel().setValue("type", _typeEnum.getIndex(), _curRow);
		}

		MemberF7Parameter f7Parameter = this.getF7Parameter();
		// Scope is locked for property values, which are always ONLY, and for every row when the
		// parameter locks range selection.
		if("C".equals(selectedMember.getType())
				|| f7Parameter.isLockRangeSelect()){
			this.getView().setEnable(false, _curRow, new String[]{"scope"});
		}

		if(TemplateRemoveHelper.getInstance().needSetNotEnableBoolan(f7Param,selectedMember.getType())) {
			this.getView().setEnable(false, _curRow, new String[]{"exclude"});
		}
		//仅按层级的范围可编辑等级
		RangeEnum _range = RangeEnum.getRangeByVal(selectedMember.getScope());
		this.getView().setEnable(_range==RangeEnum.LEVEL||_range==RangeEnum.LEVEL_EXCLUDE, _curRow, new String[]{"level"});

		if (!f7Param.isEb()){
			this.getModel().setValue("interior",selectedMember.getNumber(),_curRow);
		}

		// The map and the cache are updated after the grid row is written, so the row and the
		// cached selection stay in step.
		this.putSelectedMember(selectedMembers, selectedMember);
		
		this.cacheSelectMember(this.getPageCache(), selectedMembers);
	}

	/**
	 * Does the same clearing as selectSysCurVar but adds nothing, so the caller can then add a
	 * normal member to an empty selection.
	 */
	private void clearSelectBySelectSystemVar(@NotNull LinkedHashMap<String, Map<String, String>> selectedMembers, MemberF7Parameter f7Param) {
		F7CommonUtils _utils = F7CommonUtils.get();
		_utils.clearMemberRange(this.getView(), this.getModel(), this.getPageCache());
		EntryGrid entryGrid = this.getControl("entryentity");
		if (entryGrid!= null){
			int[] rows = new int[entryGrid.getEntryData().getEndIndex()];
			for (int i=0;i<entryGrid.getEntryData().getEndIndex();i++){
				rows[i] = i;
			}
			this.getModel().deleteEntryRows("entryentity",rows);
			List<String> selectIds = f7Param.getSelectIds();
			if (selectIds != null){
				selectIds.clear();
				this.cacheF7Parameter(this.getPageCache(),f7Param);
			}
		}
		selectedMembers.clear();
	}

	/**
	 * 根据 nodeId 值，对已选中的成员队列，进行批量删除
	 * @param _nodeId		要取消选择的节点ID
	 * @param _selectedMembers		已选成员队列( 需要在此 队列里删除 对应的项)
	 */
	private void unSelectedNode(@NotNull Object _nodeId, @NotNull LinkedHashMap<String,Map<String,String>> _selectedMembers){
		// Every grid row whose memberId equals the node id is collected, and all of them are
		// deleted in one deleteEntryRows call after the loop, so row indexes do not shift while
		// scanning.
		Long _tempMemberid = IDUtils.toLong(_nodeId);

		Set<Integer> rowIndex = Sets.newHashSetWithExpectedSize(_selectedMembers.size());

		DynamicObjectCollection _selMembers = this.getModel().getEntryEntity("entryentity");

		int in = _selMembers.size();
		DynamicObject _selMember;
		for (int i = 0; i < in; i++) {
			_selMember = _selMembers.get(i);
			if (_selMember.getLong("memberId") == _tempMemberid.longValue()){
				rowIndex.add(i);
				_selectedMembers.remove(IDUtils.toString(_nodeId));
			}
		}

		// 修改单据中已选中的 成员数据
		if(!rowIndex.isEmpty()) {
			int[] _rowIndex = rowIndex.stream().mapToInt(x -> x).toArray();
			this.getModel().deleteEntryRows("entryentity", _rowIndex);
		}

		// 清空“参照已选”中,已选的成员数据
		IDataEntityProperty _pty_parent = this.getModel().getProperty("parent");
		// Only forms that have a "parent" property are touched. If the cleared node is the current
		// "parent" reference, that reference is cleared too.
		if ( _pty_parent != null ){
			DynamicObject _parent = (DynamicObject)this.getModel().getValue("parent");
			if (_parent != null && _parent.getLong("id") == IDUtils.toLong(_nodeId).longValue()){
				this.getModel().setValue("parent", null);
			}
		}

		// The map is cached again even when no grid row matched, so the cache still loses the
		// entry.
		this.cacheSelectMember(this.getPageCache(), _selectedMembers);
	}

	@Override
	protected void treeStepLoad(@NotNull TreeView treeView, @NotNull String nodeId) throws Exception {
		super.treeStepLoad(treeView, nodeId);

		// Only the property tree is lazy-loaded here. The currently selected ids are passed so
		// loaded children can reflect the selection.
		if("treeproperty".equals(treeView.getKey())){
			Map<String,Map<String,String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
			CusPropertyTreeBuilder.get(this.getF7Parameter()).stepLoadTree(treeView, Collections.singletonList(nodeId), "CACHE_TREE_PROPERTY_NODE_DATA", null ,IDUtils.toLongs(selectedMembers.keySet()), this.getPageCache());
		}
	}

	@Override
	protected void showTree(@NotNull MemberF7Parameter f7Param){
		// Rebuilds the member and property trees with the ids that are currently selected. The
		// variable tree is not rebuilt here.
		Map<String,Map<String,String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

		Set<Long> selectedMemberIds = IDUtils.toLongs(selectedMembers.keySet());

		TreeView view = this.getControl("lefttree");
		MemberTreeBuilder.get(f7Param).buildTree(view, this.getPageCache(), selectedMemberIds);

		TreeView propTree = this.getControl("treeproperty");
		CusPropertyTreeBuilder.get(f7Param).buildTree(propTree, this.getPageCache(), selectedMemberIds);
	}

	@Override
	protected void searchProperty(Search search, String searchText) {
		// Pressing enter in the property search moves forward, like the down button.
		searchProperty(searchText, true);
	}

	@Override
	protected void click_PropertySearchDown(EventObject evt) {
		Search _srh_property = this.getControl("propertysearch");
		if (_srh_property != null && StringUtils.isNotEmpty(_srh_property.getSearchKey())) {
			searchProperty(_srh_property.getSearchKey(), true);
		}
	}

	@Override
	protected void click_PropertySearchUp(EventObject evt) {
		Search _srh_property = this.getControl("propertysearch");
		if (_srh_property != null && StringUtils.isNotEmpty(_srh_property.getSearchKey())) {
			searchProperty(_srh_property.getSearchKey(), false);
		}
	}

	/**
	 * Searches property values in two passes. The first pass looks after (or before) the last hit
	 * kept in the cache. If that finds nothing and there was a last hit, the search restarts with
	 * no anchor, so repeated searches wrap around the list. A hit is cached and its property and
	 * value nodes are step-loaded, with the value as the focus. A miss shows a tip and clears the
	 * cached hit.
	 */
	private void searchProperty(String searchText, boolean hasDown) {
		LogStats _logStatus = new LogStats("budget-log : ");
		_logStatus.addInfo("begin-searchProperty.");
		MemberF7Parameter _f7Param = this.getF7Parameter();

		//获取当前值
		Map<String,Object> _currPropertyValue = this.getSearchPropertyByCache(this.getPageCache());
		//查询当前模型、维度下的自定义属性
		List<Object> _searchIds = this.queryProperty(_f7Param);

		DynamicObject _propValue = this.queryPropertyValue(_searchIds, _currPropertyValue, searchText, hasDown);
		if (_propValue == null && _currPropertyValue != null) { //没找到，且当前值不为空
			_propValue = this.queryPropertyValue(_searchIds, null, searchText, hasDown);
		}

		if(_propValue != null) {
			String _propId = _propValue.getString("property.id");
			String _propValueId = _propValue.getString("id");
			this.cacheSearchPropertyTree(this.getPageCache(), _propValue);
			TreeView _propView = this.getControl("treeproperty");
			if (_propView != null) {
				Map<String,Map<String,String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
				try {
					CusPropertyTreeBuilder.get(this.getF7Parameter())
							.stepLoadTree(_propView, CollectionUtils.asList(_propId, _propValueId), "CACHE_TREE_PROPERTY_NODE_DATA", _propValueId, IDUtils.toLongs(selectedMembers.keySet()), this.getPageCache());
				} catch (Exception e) {
					log.error("stepLoadTree-error", e);
				}
			}
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"), 1000);
			this.clearSearchPropertyCache(this.getPageCache());
		}
		_logStatus.addInfo("end-searchProperty.");
		log.info(_logStatus.toString());
	}

	/**
	 * Returns the primary keys of custom properties for the parameter's model and dimension,
	 * ordered by number, with at most 100 returned.
	 */
	private List<Object> queryProperty(MemberF7Parameter f7Param) {
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", f7Param.getModelId());
		builder.add("dimension", "=", f7Param.getDimensionId());
		return QueryServiceHelper.queryPrimaryKeys("eb_customproperty", builder.toArray(), "number", 100);
	}

	private DynamicObject queryPropertyValue(List<Object> propertyIds, Map<String, Object> currPropertyValue, String searchText, boolean hasDown) {
		// With no properties to search in, there is no result and no query is run.
		if (propertyIds == null || propertyIds.isEmpty()) return null;
		QFBuilder builder = new QFBuilder();
		builder.add("property", "in", propertyIds);

		// Values are ordered by (property.dseq, number). Going down matches values strictly after
		// the anchor: with dseq 2 and number "B02", that is dseq 2 with a number above "B02", or
		// any dseq above 2. Going up mirrors this.
		if (currPropertyValue != null) {
			// The cached hit must contain "property.dseq", which the query below selects; the cast
			// expects an Integer.
			int _refSeq = (Integer)currPropertyValue.get("property.dseq");
			String _refNumber = (String) currPropertyValue.get("number");
			if (hasDown) {
				QFilter _equalsQF = new QFilter("property.dseq", "=", _refSeq).and("number", ">", _refNumber);
				QFilter _largeQF = new QFilter("property.dseq", ">", _refSeq);
				_equalsQF.or(_largeQF);
				builder.add(_equalsQF);
			} else {
				QFilter _equalsQF = new QFilter("property.dseq", "=", _refSeq).and("number", "<", _refNumber);
				QFilter _lessQF = new QFilter("property.dseq", "<", _refSeq);
				_equalsQF.or(_lessQF);
				builder.add(_equalsQF);
			}
		}

		// The text is matched as a substring of either the number or the name.
		builder.add(new QFilter("number", "like", "%" + searchText + "%")
				.or("name", "like", "%" + searchText + "%"));

		// The order follows the search direction and only one row is fetched, so the first row is
		// the nearest match in that direction.
		String _ruleOrder = hasDown ? "property.dseq,number" : "property.dseq desc,number desc";
		DynamicObjectCollection _values = QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name,property.id,property.number,property.dseq", builder.toArray(), _ruleOrder,1);
		return _values != null && !_values.isEmpty() ? _values.get(0) : null;
	}
}
