/*
 * Drives a member range picker page: the left tree supplies members, the "entryentity" grid lists
 * the chosen ones, and each chosen member carries a scope, a level and an exclude flag. A
 * MemberF7Parameter, loaded in initialize and reloaded whenever the page cache holds a different
 * version, decides which controls are shown and which members are preselected. Grid edits are
 * mirrored into a page-cache map keyed by member id, whose inner maps hold "sc" (scope), "le"
 * (level) and "ex" (exclude). On submit, or on an "f8return" message, the grid order is combined
 * with that cached map and handed back to the caller. Searching walks the grid up or down from the
 * row index kept in the page cache under "CACHE_LIST_ROW_INDEX".
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractRangeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MemberRangeF7 extends AbstractRangeF7 implements IMemberF7Parameter, ITreeCache, IF7Base, ISelectedF7Cache, SubPage {


    /**
     * Lazily built model cache helper, reused by getModelCache until a rebuild is requested.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Builds the helper on the first call or when reBuilder is true, and otherwise returns the
     * stored one; a later call with a different modelId and reBuilder false still gets the helper
     * built for the earlier model.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }


    /**
     * Loads the F7 parameter before the caption is set, so the caption can include the dimension
     * name; without a caption control or a parameter the caption text is left as it is.
     */
    @Override
    public void initialize() {
        // 基类初始化
        super.initialize();
        f7Parameter = loadF7Parameter(getView(), getPageCache());// 加载F7参数

        Label caption = this.getControl("caption");
        if (caption != null && f7Parameter != null) {
            caption.setText(ResManager.loadResFormat("%1维度成员", "MemberListF7_3", "epm-eb-formplugin", new Object[]{f7Parameter.getDimensionName()}));
        }
    }


    /**
     * Parameter held for this plugin instance; getF7Parameter checks it against the cached version
     * and may replace it, so code should go through that method rather than read the field.
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * 获取参数
     */
    protected MemberF7Parameter getF7Parameter() {
        // The page cache keeps a version string; when it differs from the in-memory parameter's
        // version, the field is dropped so the parameter is rebuilt from the page cache below.
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            if (version != null && (Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0)) {
                f7Parameter = null;// 版本号和缓存不一样，重置缓存
            }
        }
        // With nothing usable in memory, the page-cache copy is taken, or a default parameter is
        // used if the cache holds none; in both cases check and loadData run before the parameter
        // is returned, so callers always get a loaded instance.
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
            f7Parameter.check();// 检查
            f7Parameter.loadData();// 加载
        }

        return f7Parameter;
    }


    /**
     * 界面初始化
     */
    @Override
    protected void initUI(EventObject e) {
        // Sets up the page controls from the parameter: the scope choices, whether the level
        // column is shown, whether the exclude column is shown, the interior box, and the
        // property-setting panel.
        MemberF7Parameter f7Param = getF7Parameter();

        // 范围选择项
        ComboEdit rangeEdit = (ComboEdit) this.getControl("scope");
        rangeEdit.setComboItems(f7Param.getRangeItems());

        // 层级显示
        this.getView().setVisible(f7Param.isShowLevel(), "level");

        // 排除选择框
        F7PatternEnum pattern = f7Param.getPattern();
        // 浮动模式下，仅在浮动时显示排除
        if (pattern == F7PatternEnum.FLOAT) {
            this.getView().setVisible((f7Param.isShowExclude() && f7Param.isFloat()), "exclude");
        } else {
            this.getView().setVisible((f7Param.isShowExclude()), "exclude");
        }

        // 内部成员选择框
        if (f7Param.isEb()) {
            this.getView().setVisible(Boolean.FALSE, "interior");// 内置
        }

        // 属性设置
        if (f7Param.isSupportPropSetting() && f7Param.getInContainerF7Param() != null && f7Param.isShowCustomProperty() && f7Param.canShowCustomProperty()) {
            String propSettingString = f7Param.getPropSettingString();
            if (StringUtils.isBlank(propSettingString)) {
                propSettingString = "union";
            }
            this.getModel().setValue("propsetting", propSettingString);
        } else {
            this.getView().setVisible(Boolean.FALSE, "propsetting_panel");
        }

    }

    @Override
    protected void showUI() {
    }


    // 已选成员数据初始化
    @Override
    protected void initData() {
        // Preselected members are added to the grid only when the parameter carries select ids, so
        // an empty or missing list leaves the grid empty.
        MemberF7Parameter f7Param = getF7Parameter();

        if (f7Param != null && CollectionUtils.isNotEmpty(f7Param.getSelectIds())) {
            // 添加选中成员
            F7CommonUtils.get().addMember(this.getView(), this.getModel(), this.getPageCache(),
                    f7Param.getSelectedData(), f7Param.getModelId(), f7Param.getDimensionId(),
                    f7Param.getViewId(), "entryentity", f7Param);
        }
    }


    /**
     * Disables scope and level cells row by row while the grid binds. Scope is locked for every
     * row when range selection is locked, and for property-type rows in any case. Level is locked
     * unless the row's scope is LEVEL or LEVEL_EXCLUDE. For example, with no range lock, a
     * property row whose scope is LEVEL has its scope locked and its level left editable.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        super.entryGridBindData(e);
        MemberF7Parameter f7Param = getF7Parameter();
        boolean isLockRange = f7Param.isLockRangeSelect();// 是否固定范围选择
        boolean isShowLevel = f7Param.isShowLevel();// 是否显示层级
        if ((isLockRange || isShowLevel) && e.getRows() != null) {
            for (RowDataEntity entity : e.getRows()) {
                int rowIndex = entity.getRowIndex();
                DynamicObject selected = entity.getDataEntity();
                if (selected == null) {
                    continue;
                }
                boolean lockScope = false;// 固定范围
                boolean lockLevel = false;// 固定层级
                if (isLockRange || RangeF7PropertyCataEnum.Property.getIndex().equals(selected.get("type"))) {
                    lockScope = true;// 固定范围
                }
                if (isShowLevel) {
                    String scope = (String) selected.get("scope");
                    // A row with a null scope never has its level locked here.
                    if (scope != null) {
                        RangeEnum range = RangeEnum.getRangeByVal(scope);
                        if (RangeEnum.LEVEL == range || RangeEnum.LEVEL_EXCLUDE == range) {
                            // 范围是层级或层级排除时不固定层级，其他情况固定层级
                        } else {
                            lockLevel = true;// 固定层级
                        }
                    }
                }
                // Both cells are disabled in one call when both locks apply; otherwise only the
                // locked one is disabled, and nothing changes when neither applies.
                if (lockScope && lockLevel) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "scope", "level");
                } else if (lockScope) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "scope");
                } else if (lockLevel) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "level");
                }
            }
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The "donothing" operation key is the one routed to the tree-uncheck handling below;
        // other operation keys only get the base class behaviour.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            switch (operate.getOperateKey()) {
                case "donothing":
                    beforeDoOperation_delete(args);
                    break;
            }
        }
    }

    /**
     * 删除操作前，把树节点的选中取消
     */
    private void beforeDoOperation_delete(BeforeDoOperationEventArgs args) {
        // Uses the grid's focused row, not the selected rows, to find the member whose tree node
        // is unchecked. The node is unchecked on the tree and then reported through treeNodeCheck
        // with the node id and false.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int rowIndex = entryGrid.getEntryState().getFocusRow();
            DynamicObject selMember = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (selMember != null) {
                TreeView treeView = this.getControl("lefttree");
                if (treeView != null) {
                    String nodeId = selMember.getString("memberid");
                    treeView.uncheckNode(nodeId);
                    treeView.treeNodeCheck("", nodeId, false);
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches scope, level and exclude edits to the handlers that mirror them into the
        // cached selection; other properties get only the base handling.
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            case "scope":
                propertyChanged_scope(e);
                break;
            case "level":
                propertyChanged_level(e);
                break;
            case "exclude":
                propertyChanged_exclude(e);
                break;
        }
    }

    /**
     * 范围改变
     *
     * @param e
     */
    protected void propertyChanged_scope(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas != null && changeDatas.length != 0) {
            // Each handler reads the cached map, changes it and writes it back; the lock on this
            // instance serializes that read-modify-write within the plugin.
            synchronized (this) {
                // 获取缓存选中的数据
                Map<String, Map<String, String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

                // 循环改变的行
                for (ChangeData changeData : changeDatas) {
                    DynamicObject member = changeData.getDataEntity();
                    // Rows whose member id has no cached entry are skipped, so their edits stay in
                    // the grid only.
                    Map<String, String> memberData = selectedMembers.get(member.getString("memberid"));
                    if (memberData != null) {
                        String scopeIndex = (String) changeData.getNewValue();

                        // 缓存范围值
                        memberData.put("sc", scopeIndex);

                        // 联动层级
                        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(scopeIndex)) {

                            Integer _rangeLevel = null;// 当前维度层级值

                            RangeEnum _range = RangeEnum.getRangeByVal(scopeIndex);// 获取枚举

                            // LEVEL and LEVEL_EXCLUDE enable the level cell and default it to 1;
                            // any other scope disables the cell and clears the level to null,
                            // which is cached as "0". For example, switching a row to LEVEL caches
                            // le = "1".
                            if (RangeEnum.LEVEL == _range || RangeEnum.LEVEL_EXCLUDE == _range) {
                                this.getView().setEnable(Boolean.TRUE, changeData.getRowIndex(), "level");
                                _rangeLevel = 1;// 默认设一层
                            } else {
                                this.getView().setEnable(Boolean.FALSE, changeData.getRowIndex(), "level");
                            }

                            // 设置层级
                            this.getModel().setValue("level", _rangeLevel, changeData.getRowIndex());

                            // 缓存值也跟着改变
                            memberData.put("le", _rangeLevel != null ? String.valueOf(_rangeLevel.intValue()) : "0");
                        }
                    }
                }

                // 重新缓存
                this.cacheSelectMember(this.getPageCache(), selectedMembers);
            }
        }
    }

    /**
     * 层级改变
     *
     * @param e
     */
    protected void propertyChanged_level(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas != null && changeDatas.length != 0) {
            synchronized (this) {
                // 获取缓存选中的数据
                Map<String, Map<String, String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

                // 循环改变的行
                for (ChangeData changeData : changeDatas) {
                    DynamicObject member = changeData.getDataEntity();
                    Map<String, String> memberData = selectedMembers.get(member.getString("memberid"));
                    if (memberData != null) {
                        // The new level value is cached as the string it arrives as.
                        String scopeIndex = (String) changeData.getNewValue();

                        // 缓存层级值
                        memberData.put("le", scopeIndex);
                    }
                }

                // 重新缓存
                this.cacheSelectMember(this.getPageCache(), selectedMembers);
            }
        }
    }

    /**
     * 排除改变
     *
     * @param e
     */
    protected void propertyChanged_exclude(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas != null && changeDatas.length != 0) {
            synchronized (this) {
                // 获取缓存选中的数据
                Map<String, Map<String, String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());

                // 循环改变的行
                for (ChangeData changeData : changeDatas) {
                    DynamicObject member = changeData.getDataEntity();
                    Map<String, String> memberData = selectedMembers.get(member.getString("memberid"));
                    if (memberData != null) {
                        // The flag is stored as "1" for true and "0" for false.
                        Boolean exclude = (Boolean) changeData.getNewValue();

                        // 缓存是否排除
                        memberData.put("ex", exclude ? "1" : "0");
                    }
                }

                // 重新缓存
                this.cacheSelectMember(this.getPageCache(), selectedMembers);
            }
        }
    }


    /**
     * 上移
     */
    @Override
    protected void click_moveUp(EventObject evt) {
        // Each selected row is checked for index 0 to show a tip; the return only leaves the
        // lambda, and the rows are then handed to moveEntryRowsUp.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {
                Arrays.stream(rows).forEach(rowIndex -> {
                    if (rowIndex == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移。",
                                "MultipleMemberF7BasePlugin_7", "epm-eb-formplugin"));
                        return;
                    }
                });
                this.getModel().moveEntryRowsUp("entryentity", rows);
            } else {
                // With nothing selected, only a tip is shown.
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 下移
     */
    @Override
    protected void click_moveDown(EventObject evt) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {
                // The row count is read once so each selected row can be compared with the last
                // index, count - 1.
                int count = this.getModel().getEntryRowCount("entryentity");
                Arrays.stream(rows).forEach(rowIndex -> {
                    if (rowIndex == count - 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移。",
                                "MultipleMemberF7BasePlugin_8", "epm-eb-formplugin"));
                        return;
                    }
                });
                // The selected rows are passed to moveEntryRowsDown after the per-row check.
                this.getModel().moveEntryRowsDown("entryentity", rows);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
            }
        }
    }


    /**
     * 删除
     */
    @Override
    protected void click_remove(EventObject evt) {
        // Removing members touches three places: the left tree's checks, the grid rows with the
        // cached selection map, and the parameter's select ids.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {

                // 选中记录ids
                Set<String> unCheckedIds = new HashSet<>(rows.length);
                // 获取删除成员
                for (int row : rows) {
                    DynamicObject member = this.getModel().getEntryRowEntity("entryentity", row);
                    if (member != null) {
                        unCheckedIds.add(member.getString("memberid"));
                    }
                }

                // 取消树选中
                synchronized (this) {
                    Map<String, Map<String, String>> selectData = this.getSelectedIdsFromCache(this.getPageCache());
                    F7CommonUtils.get().unClearTreeNode(this.getView(),
                            new ArrayList<>(unCheckedIds), selectData);

                    // 删除
                    this.getModel().deleteEntryRows("entryentity", rows);

                    // 缓存删除
                    unCheckedIds.forEach(selectData::remove);
                    this.cacheSelectMember(this.getPageCache(), selectData);
                }

                // 维度缓存里删除对应选择ids
                MemberF7Parameter f7Param = getF7Parameter();
                // Select ids have the form memberId@...; the '@' in the prefix test keeps member
                // "100" from also removing ids of member "1001".
                List<String> selectIds = f7Param.getSelectIds();
                if (selectIds != null) {
                    Set<String> removes = new HashSet<>(selectIds.size());
                    for (String selectId : selectIds) {
                        for (String unCheckedId : unCheckedIds) {
                            if (selectId.startsWith(unCheckedId + '@')) {
                                removes.add(selectId);
                                break;// 找到则跳出，避免重复处理
                            }
                        }
                    }
                    if (!removes.isEmpty()) {
                        // Removal happens after the loop so the list is not changed while it is
                        // being walked; the parameter is cached again only when something was
                        // actually removed.
                        selectIds.removeAll(removes);// 不能在循环中删除
                        this.cacheF7Parameter(this.getPageCache(), f7Param);
                    }
                }

            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
            }
        }
    }


    /**
     * 清空
     */
    @Override
    protected void click_clearSelected(EventObject evt) {
        // 清空维度参数对应数据
        MemberF7Parameter f7Param = getF7Parameter();
        // The select ids are emptied and cached first, so a later reload of the parameter does not
        // preselect the cleared members.
        f7Param.setSelectIds(new ArrayList<>());
        this.cacheF7Parameter(this.getPageCache(), f7Param);

        // 清空控件数据
        F7CommonUtils utils = F7CommonUtils.get();
        utils.clearMemberRange(this.getView(), this.getModel(), this.getPageCache());

    }


    /**
     * 确定
     */
    @Override
    protected void click_submit(EventObject evt) {
        // Returns the members in grid order with their cached scope, level and exclude values,
        // plus the extra page values from getDataParams.
        MemberF7Parameter f7Param = getF7Parameter();

        Map<String, Map<String, String>> selectData = getSelectedData();

        // 返回选中数据
        this.returnSelectedData(this.getView(), f7Param, selectData, getDataParams());
    }


    //----------------------------消息界面--------------------------------------------

    /**
     * 处理消息
     */
    public void dealMsg(CommandParam com) {
        // Only the "f8return" operation is handled: the current property setting is read from the
        // model and sent with the selection to the "eb_memberf8" template; other operations are
        // ignored.
        if ("f8return".equals(com.getOperation())) {//返回 f8
            String propSettingString = F7CommonUtils.get().getPropSettingString(getF7Parameter(), this.getModel());
            sendMsg(this.getView(), returnSelectedData2Template(this.getF7Parameter(), getSelectedData(), getDataParams(), "f8return", "eb_memberf8", propSettingString));
        }
    }


    // =======================返回数据==========================================


    /**
     * 获取当前选中数据，用于返回数据
     */
    protected Map<String, Map<String, String>> getSelectedData() {
        // 获取缓存选中的数据
        Map<String, Map<String, String>> cacheSelected = this.getSelectedIdsFromCache(this.getPageCache());
        // The insertion-ordered map keeps the grid's row order, which is the order the caller
        // receives.
        Map<String, Map<String, String>> selectDatas = Maps.newLinkedHashMapWithExpectedSize(cacheSelected.size());

        // 过滤当前已选中的数据
        DynamicObjectCollection selectedObj = this.getModel().getEntryEntity("entryentity");
        // Only members that are both in the grid and in the cache are returned, so a row without a
        // cache entry is left out of the result.
        for (DynamicObject selected : selectedObj) {
            String memberId = selected.getString("memberid");
            Map<String, String> selectData = cacheSelected.get(memberId);
            if (selectData != null) {
                // 获取选中并缓存的数据
                selectDatas.put(memberId, selectData);
            }
        }
        return selectDatas;
    }


    /**
     * 获取需要返回数据
     */
    protected Map<String, Object> getDataParams() {
        // Each key is added only when the model has that property and its value has the expected
        // type (Boolean for the two checkboxes, DynamicObject for parent), so the map may be
        // empty.
        Map<String, Object> dataParams = Maps.newHashMap();
        IDataEntityProperty property = this.getModel().getProperty("chkfloat");
        if (property != null) {
            Object isFloat = this.getModel().getValue("chkfloat");
            if (isFloat instanceof Boolean) {
                dataParams.put("chkfloat", isFloat);
            }
        }
        property = this.getModel().getProperty("chkaddnew");
        if (property != null) {
            Object isAddNew = this.getModel().getValue("chkaddnew");
            if (isAddNew instanceof Boolean) {
                dataParams.put("chkaddnew", isAddNew);
            }
        }
        property = this.getModel().getProperty("parent");
        if (property != null) {
            Object parent = this.getModel().getValue("parent");
            if (parent instanceof DynamicObject) {
                dataParams.put("parent", parent);
            }
        }
        return dataParams;
    }


    /**
     * 取消
     */
    @Override
    protected void click_cancel(EventObject evt) {
        // Null is returned to the parent before the page is closed, so the parent can tell a
        // cancel apart from a submit.
        this.getView().returnDataToParent(null);
        this.getView().close();
    }


    // =======================查询框中的点击事件==========================================


    /**
     * 点击搜索触发
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // 基类实现
        super.search(evt);

        // 搜索关键字
        String searchTxt = evt.getText();
        // An empty search text triggers only the base search and no grid search.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(searchTxt)) {
            this.searchList(searchTxt, true);
        }
    }

    /**
     * 查询列表
     *
     * @param searchTxt 查询内容
     * @param isDown    true 是 下移 false 否 上移
     */
    protected void searchList(@NotNull String searchTxt, boolean isDown) {
        // Finds one matching grid row, starting next to the row index cached under
        // "CACHE_LIST_ROW_INDEX", and selects it. The found index is cached again, so repeated
        // searches step through matches one at a time.
        DynamicObjectCollection selMembers = this.getModel().getEntryEntity("entryentity");// 已选成员
        // 查询匹配值
        List<Integer> selectRows = new ArrayList<>();
        if (selMembers != null && !selMembers.isEmpty()) {
            int selRowIndex = -1;
            // A missing or non-numeric cached index leaves selRowIndex at -1, which means "start
            // from the end the search direction begins at".
            String _selRowIndex = this.getPageCache().get("CACHE_LIST_ROW_INDEX");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(_selRowIndex)) {
                try {
                    selRowIndex = Integer.parseInt(_selRowIndex);// 当前选中行号
                } catch (Exception e) {
                    // 值不对，这里就不处理了
                }
            }
            if (isDown) {
                // Downward search starts after the cached row, or at row 0 without one. For
                // example, with cached row 2 of 5 it checks rows 3 and 4 only and does not wrap.
                int rowIndex = selRowIndex != -1 ? (selRowIndex + 1) : 0;
                for (int i = rowIndex, in = selMembers.size(); i < in; i++) {
                    DynamicObject selMember = selMembers.get(i);
                    if (selMember != null && equalsSearchText(selMember, searchTxt)) {
                        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            } else {


                // Upward search starts before the cached row, capped at the last row, or at the
                // last row without a cached index; with cached row 2 of 5 it checks rows 1 and 0.
                int rowIndex = selRowIndex != -1 ? Math.min(selRowIndex - 1, selMembers.size() - 1) : (selMembers.size() - 1);
                for (int i = rowIndex; i >= 0; i--) {
                    DynamicObject selMember = selMembers.get(i);
                    if (selMember != null && equalsSearchText(selMember, searchTxt)) {
                        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            }
        }
        // No match leaves the cached index unchanged and shows a tip for 1000 milliseconds.
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2",
                    "epm-eb-formplugin"), 1000);
        } else {
            EntryGrid entry = (EntryGrid) this.getControl("entryentity");
            if (entry != null) {
                int[] rows = selectRows.stream().mapToInt(x -> x).toArray();
                // Selects the single matched row; the cached index was already updated in the
                // loop.
                entry.selectRows(rows, 0);
            }
        }
    }

    /**
     * Matches when the name contains the text as typed, or when the number contains it without
     * regard to case; empty names or numbers never match.
     */
    private boolean equalsSearchText(@NotNull DynamicObject member, @NotNull String searchTxt) {
        String name = member.getString("name");
        String number = member.getString("number");
        String _searchTxt = searchTxt.toLowerCase();
        return (kd.epm.eb.common.utils.StringUtils.isNotEmpty(name) && name.contains(searchTxt)) ||
                (kd.epm.eb.common.utils.StringUtils.isNotEmpty(number) && number.toLowerCase().contains(_searchTxt));
    }

    /**
     * 图标点击上移
     */
    @Override
    protected void click_searchUp(EventObject evt) {
        // The arrow icons reuse the text in the "searchlist" box; with an empty box nothing
        // happens.
        Search search = this.getControl("searchlist");
        if (search != null && kd.epm.eb.common.utils.StringUtils.isNotEmpty(search.getSearchKey())) {
            this.searchList(search.getSearchKey(), false);
        }
    }

    /**
     * 图标点击下移
     */
    @Override
    protected void click_searchDown(EventObject evt) {
        Search search = this.getControl("searchlist");
        if (search != null && kd.epm.eb.common.utils.StringUtils.isNotEmpty(search.getSearchKey())) {
            this.searchList(search.getSearchKey(), true);
        }
    }


    /**
     * 目的：搜索上下箭头移动时，需要缓存当前行
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 缓存当前选中行号
        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(evt.getRow()));
    }


    /**
     * Opens a modal detail form only for property rows, passing model, dimension, view, dataset
     * and permission settings along with the row's member id as the property value id; any other
     * row type gets a tip instead.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 基类处理
        super.hyperLinkClick(event);

        DynamicObject object = this.getModel().getEntryRowEntity("entryentity", event.getRowIndex());
        if (object != null) {
            RangeF7PropertyCataEnum cataEnum = RangeF7PropertyCataEnum.ofIndex(object.getString("type"));
            if (RangeF7PropertyCataEnum.Property == cataEnum) {// 仅属性支持查看详情
                // Property rows keep the property value id in the memberid column, so it is read
                // as a Long here.
                Long propValueId = object.getLong("memberid");
                MemberF7Parameter f7Param = getF7Parameter();
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_customproperty_member");

                Map<String, Object> customMap = new HashMap<>(4);
                customMap.put("model", f7Param.getModelId());// 模型id
                customMap.put("propertyValueId", propValueId);// 属性值id（单个）
                customMap.put("dimId", f7Param.getDimensionId());// 维度id
                customMap.put("dimNumber", f7Param.getDimensionNumber());// 维度编码
                customMap.put("needCheckPerm", f7Param.isVerifyPermission());// 是否需要校验数据权限
                customMap.put("bizModel", String.valueOf(f7Param.getBusModelId()));// 业务模型id
                customMap.put("datasetIds", f7Param.getDatasetIds());// 数据集
                customMap.put("viewId", String.valueOf(f7Param.getViewId()));
                formShowParameter.setCustomParams(customMap);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("仅属性支持查看详情。", "MultiMemberRangeF7Plugin_22",
                        "epm-eb-formplugin"));
            }
        }
    }
}
