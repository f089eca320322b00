/*
 * Drives a dialog for the member float setting. When a new form opens, the checkboxes start from a
 * MemberF7Parameter, and each checkbox change shows, hides, enables or disables the scope,
 * exclude, add-new and parent controls. The confirm button is vetoed when the chosen members break
 * the float rules. The parent field opens a filtered single-select F7 limited to the members
 * already chosen. The selected members come from the page cache as maps keyed "ty", "ex", "nu" and
 * "sc". The parameter is rebuilt whenever the cached version changes, and the model and property
 * caches are released when the form is destroyed.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * 成员浮动设置 F7
 *
 */
public class MemberFloatF7 extends AbstractFormPlugin implements BeforeF7SelectListener, IMemberF7Parameter, ISelectedF7Cache {

    /**
     * Set in initialize and then read through getF7Parameter, which drops it and reloads it when
     * the page cache holds a different version.
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * 获取 F7 参数，缓存版本变化时重新加载
     *
     * @return
     */
    public MemberF7Parameter getF7Parameter() {
        // If the page cache now holds version "5" but this instance holds 4, the field is cleared
        // so that the block below reloads it. A non-numeric version string would make Long.valueOf
        // throw.
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                f7Parameter = null; // 缓存被刷新
            }
        }
        // check() and loadData() run on every reload, including when a fresh empty parameter is
        // built because nothing is cached.
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter(); //缓存不存在，新建
            }
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }

    /**
     * Cached for the life of the plugin, so a later call with a different modelId returns the
     * helper already held unless reBuilder is true.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * 获取模型缓存
     *
     * @return
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if (modelCacheHelper == null || reBuilder)
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        return modelCacheHelper;
    }

    /**
     * Built from the first modelId passed; later calls return it unchanged whatever modelId they
     * pass, since this method has no way to rebuild it.
     */
    private MemberPropCache propCache = null;

    /**
     * 获取属性缓存
     *
     * @return
     */
    protected MemberPropCache getPropCache(@NotNull Long modelId) {
        if (propCache == null) {
            propCache = MemberPropCacheService.getOrCreate(modelId);
        }
        return propCache;
    }

    /**
     * Registers listeners for this dialog and takes the F7 parameter from the view and page cache.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 参数赋值
        this.f7Parameter = loadF7Parameter(this.getView(), this.getPageCache());

        // btn_sure and btn_remove are handled in beforeClick so they can be vetoed, and
        // btn_clearselected is handled in click.
        this.addClickListeners("btn_sure");
        this.addClickListeners("btn_remove", "btn_clearselected");

        // Lets beforeF7Select restrict the parent picker to the selected members.
        BasedataEdit parent = this.getControl("parent");
        if (parent != null) {
            parent.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Copies the float and add-new flags into the checkboxes and sets the starting visibility.
        // The add-new controls appear only when floating is on, the base entity is the
        // user-defined member tree and the custom range is not empty. For example, with floating
        // on and an empty custom range, they stay hidden.
        MemberF7Parameter f7Param = getF7Parameter();
        if (f7Param != null) {
            boolean isCusDim = "epm_userdefinedmembertree".equals(f7Param.baseEntityNumber());
            this.getModel().getDataEntity().set("chkfloat", f7Param.isFloat());
            this.getModel().getDataEntity().set("chkaddnew", f7Param.isFloatAddNew());

            // The stored float parent is restored only for a custom dimension that already had
            // add-new checked.
            if (f7Param.isFloatAddNew() && isCusDim) {
                this.getModel().setValue("parent", f7Param.getFloatParentId());
            }

            // 范围
            visibleScope(f7Param.isFloat());

            // 显示排除
            visibleExclude(f7Param.isShowExclude() && f7Param.isFloat());

            // 新增成员
            List<String> cusRange = f7Param.getCusRange();
            boolean detailRow = CollectionUtils.isNotEmpty(cusRange);
            visibleAddNew(f7Param.isFloat() && isCusDim && detailRow, f7Param.isFloatAddNew());
        }
    }

    /**
     * Routes checkbox changes by field key; other fields are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "chkfloat":
                propertyChanged_chk_float(e);
                break;
            case "chkaddnew":
                propertyChanged_chk_addNew(e);
                break;
            case "exclude": //排除
                propertyChanged_chk_exclude(e);
                break;
            default:
                break;
        }
    }

    /**
     * 排除 属性变化
     *
     * @param e
     */
    protected void propertyChanged_chk_exclude(PropertyChangedArgs e) {
        // Applies only when the parent form is the float setting and exclude has just been
        // switched on. If the chosen parent number matches a selected member of type "A" marked
        // "ex" = "1", the parent is cleared, and the loop stops at the first match.
        boolean floatSetting = isFloatSetting();
        final boolean selected = (boolean) (e.getChangeSet()[0].getNewValue());
        //如果在分区浮动成员设置界面，选择了排除父节点，新增明细父节点清空
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (floatSetting && selected && parent != null) {
            String parentNumber = parent.getString("number");
            Map<String, Map<String, String>> selectedMember = getSelectedIdsFromCache(this.getPageCache());
            for (Map<String, String> select : selectedMember.values()) {
                if ("A".equals(select.get("ty")) && "1".equals(select.get("ex")) && parentNumber.equals(select.get("nu"))) {
                    this.getModel().setValue("parent", null);
                    return;
                }
            }
        }
    }

    /**
     * 成员浮动，选项状态改变
     *
     * @param e
     */
    protected void propertyChanged_chk_float(PropertyChangedArgs e) {
        // Toggling float discards everything chosen so far. It clears the range, empties the
        // selected ids and writes the parameter back to the page cache, so the next getF7Parameter
        // reload does not bring the old selection back.
        F7CommonUtils.get().clearMemberRange(this.getView(), this.getModel(), this.getPageCache()); // 清空已选

        MemberF7Parameter f7Param = getF7Parameter();
        f7Param.setSelectIds(new ArrayList());
        cacheF7Parameter(this.getPageCache(), f7Param);

        final boolean selected = (boolean) (e.getChangeSet()[0].getNewValue());

        if (selected) {
            enableFloat();
        } else {
            disabledFloat();
        }
    }

    /**
     * 成员浮动，激活相关
     */
    protected void enableFloat() {
        // Shows the scope controls. The add-new checkbox is shown only for a custom dimension with
        // a custom range, and the parent field stays disabled until chkaddnew is ticked.
        MemberF7Parameter f7Param = getF7Parameter();
        boolean isCusDim = "epm_userdefinedmembertree".equals(f7Param.baseEntityNumber());

        // 启用范围
        visibleScope(true);
        // 新增成员
        boolean detailRow = CollectionUtils.isNotEmpty(f7Param.getCusRange()); //限制范围
        visibleAddNew(isCusDim && detailRow, false);
        // 显示排除
        visibleExclude(f7Parameter.isShowExclude());
    }

    /**
     * 成员浮动，未激活相关
     */
    protected void disabledFloat() {
        // Resets the add-new flag, sets the scope to the ONLY range index and clears the parent
        // before the controls are hidden, so no hidden value carries over.
        this.getModel().setValue("chkaddnew", false);
        this.getModel().setValue("showscope", String.valueOf(RangeEnum.ONLY.getIndex()));
        this.getModel().setValue("parent", null);

        // 设置范围
        visibleScope(false);
        // 自定义维度
        visibleAddNew(false, false);
        // 显示排除
        visibleExclude(false);
    }

    /**
     * 新增成员 选择状态改变
     *
     * @param e
     */
    protected void propertyChanged_chk_addNew(PropertyChangedArgs e) {
        // Unticking add-new also clears the parent, so a hidden or disabled parent value cannot
        // reach the confirm check.
        final boolean selected = (boolean) (e.getChangeSet()[0].getNewValue());
        enabledAddNew(selected);
        if (!selected)
            this.getModel().setValue("parent", null);
    }

    /**
     * 新增成员的上级，可用
     *
     * @param isEnable
     */
    protected void enabledAddNew(boolean isEnable) {
        this.getView().setEnable(isEnable, "parent");
    }

    /**
     * 成员浮动，新增成员
     *
     * @param isShow
     * @param isFloatAddNew
     */
    protected void visibleAddNew(boolean isShow, boolean isFloatAddNew) {
        // The checkbox's visibility and enablement follow isShow, but the parent field is enabled
        // only when add-new is already on.
        this.getView().setVisible(isShow, "chkaddnew", "parent");
        this.getView().setEnable(isShow, "chkaddnew");
        this.getView().setEnable(isFloatAddNew, "parent");
    }

    /**
     * 选择范围
     *
     * @param isShow
     */
    protected void visibleScope(boolean isShow) {
        // Scope fields are shown and enabled together.
        this.getView().setVisible(isShow, "showscope", "scope");
        this.getView().setEnable(isShow, "showscope", "scope");
    }

    /**
     * F7 显示排除
     *
     * @param isShow
     */
    protected void visibleExclude(Boolean isShow) {
        this.getView().setVisible(isShow, "exclude");
    }

    /**
     * Only the parent field's F7 is intercepted.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        switch (evt.getProperty().getName()) {
            case "parent":
                beforeF7Select_parent(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 按钮点击
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // On btn_sure the checks run in order, and the first failure shows a tip and cancels the
        // click. First, add-new needs a parent. Second, the parent must not be a selected member
        // marked as removed. Third, a float-setting parent form with floating off allows only one
        // member. Fourth, a float setting needs at least one member that is not removed. Fifth,
        // the scope rule applies to non-leaf members.
        super.beforeClick(evt);

        final String clickKey = ((Control) evt.getSource()).getKey();

        if ("btn_sure".equals(clickKey)) {
            Boolean isFloatAddNew = (Boolean) this.getModel().getValue("chkaddnew");
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            if (isFloatAddNew && parent == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择新增成员的上级成员。", "MemberFloatF7_0", "epm-eb-formplugin", new Object[0]), 1500);
                evt.setCancel(true);
                return;
            }
            Map<String, Map<String, String>> selected = getSelectedIdsFromCache(this.getPageCache());
            // Compares by number against selected members of type "A" whose "ex" is "1".
            if (isFloatAddNew && parent != null && CollectionUtils.isNotEmpty(selected)) {
                String parentNumber = parent.getString("number");
                for (Map<String, String> select : selected.values()) {
                    if ("A".equals(select.get("ty")) && "1".equals(select.get("ex")) && parentNumber.equals(select.get("nu"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("作为新增成员默认上级的成员不允许移除。", "MemberFloatF7_3", "epm-eb-formplugin", new Object[0]), 1500);
                        evt.setCancel(true);
                        return;
                    }
                }
            }
            //分区浮动设置中未勾选浮动时，不允许选择多个成员
            IDataModel dataModel = this.getModel();
            boolean isFloat = (boolean) (dataModel.getValue("chkfloat"));
            // For example, two members selected with chkfloat unticked under eb_floatsetting are
            // rejected, while a single member passes.
            if (isFloatSetting() && !isFloat) {
                if (selected != null && selected.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("分区已设置浮动成员，不允许选择多个固定成员。", "MultiMemberRangeF7Plugin_15", "epm-eb-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }

            // 验证浮动范围
            if (selected != null && !selected.isEmpty()) {
                final MemberF7Parameter f7Param = getF7Parameter();
                IModelCacheHelper modelCacheHelper = getModelCache(f7Param.getModelId());
                final Dimension dimension = modelCacheHelper.getDimension(f7Param.getDimensionId());
                // 不允许仅选择排除成员
                if (isFloatSetting()) {
                    // Passes when any selected entry has "ex" = "0"; if every entry is marked "1",
                    // confirm is refused.
                    boolean ex = selected.values().stream().filter(x -> "0".equals(x.get("ex"))).findFirst().isPresent();
                    if (!ex) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许仅有移除成员。", "MemberFloatF7_2", "epm-eb-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }

                for (Map.Entry<String, Map<String, String>> entry : selected.entrySet()) {
                    Map<String, String> memberVal = entry.getValue();

                    if ("A".equals(memberVal.get("ty"))) {
                        // Looked up by view id and number; if no member is found, the entry skips
                        // the leaf check.
                        Member member = dimension.getMember(f7Param.getViewId(), memberVal.get("nu"));
                        String scopeVal = memberVal.get("sc");
                        // A missing "sc" is treated as ONLY, so a non-leaf member without a scope
                        // fails the check below.
                        RangeEnum scope = scopeVal != null ? RangeEnum.getRangeByVal(Integer.parseInt(scopeVal)) : RangeEnum.ONLY;

                        if (isFloatSetting()) {
                            List<String> cusRange = getF7Parameter().getCusRange();
                            // Applies only when a custom range exists. For example, a non-leaf
                            // member with scope ONLY is rejected, while one with ALL_DETAIL
                            // passes.
                            if (CollectionUtils.isNotEmpty(cusRange) && member != null && !member.isLeaf() && RangeEnum.ALL_DETAIL != scope) {
                                this.getView().showTipNotification(ResManager.loadKDString("非明细成员的成员范围仅支持选择所有下级_仅明细。", "MultiMemberRangeF7Plugin_21", "epm-eb-formplugin", new Object[0]));
                                evt.setCancel(true);
                                return;
                            }
                        }
                    }
                }
            }
        } else if ("btn_remove".equals(clickKey)) {
            beforeClick_remove(evt);
        }
    }

    /**
     * 按钮事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Handles plain clicks; only the clear-selected button is acted on here.
        super.click(evt);
        final String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "btn_clearselected":
                click_clearSelected(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Does not veto the removal. If any grid row being removed holds the member used as parent,
     * compared by id against memberid, the parent is cleared so that it does not point at a
     * removed member.
     */
    protected void beforeClick_remove(BeforeClickEvent evt) {
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (parent != null) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length > 0) {
                for (int rowIndex : rows) {
                    DynamicObject member = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                    if (member != null && parent.getLong("id") == member.getLong("memberid")) {
                        this.getModel().setValue("parent", null);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 清空
     *
     * @param evt
     */
    protected void click_clearSelected(EventObject evt) {
        // Clearing the selection also clears the parent, which must be one of the selected
        // members.
        this.getModel().setValue("parent", null);
    }

    /**
     * 判断父界面是否为分区浮动设置，如果是则返回true
     *
     * @return
     */
    private boolean isFloatSetting() {
        // Identifies the float setting screen by its parent view's entity id, eb_floatsetting.
        IFormView view = this.getView().getParentView();
        return "eb_floatsetting".equals(view.getEntityId());
    }

    /**
     * 设置明细 F7
     */
    protected void beforeF7Select_parent(BeforeF7SelectEvent evt) {
        // The parent candidates are the numbers of selected members of type "A" with "ex" = "0".
        // The dimension's undifferentiated member is then removed: for short number "Entity" that
        // is "EntityNone". If nothing remains, the F7 is cancelled with a tip.
        MemberF7Parameter f7Param = getF7Parameter();
        DynamicObject dimension = NewF7Utils.getDimension(f7Param.getDimensionId());
        String noneMember = dimension.getString("shortnumber") + "None";
        Map<String, Map<String, String>> selected = getSelectedIdsFromCache(this.getPageCache());
        Set<String> memberNums = new HashSet<>(selected.size());
        for (Map<String, String> select : selected.values()) {
            if ("A".equals(select.get("ty")) && "0".equals(select.get("ex"))) {
                memberNums.add(select.get("nu"));
            }
        }
        memberNums.remove(noneMember);
        if (memberNums.isEmpty()) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个维度成员（不包含不区分成员）。", "MemberFloatF7_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The single-select F7 reuses this parameter's model, business model, view and, when
        // present, datasets, so the candidates come from the same context.
        MemberF7Parameter newF7 = NewF7Utils.singleF7(f7Param.getModelId(), dimension, ListSelectedRow.class.getName());
        newF7.setBusModelId(f7Param.getBusModelId());
        newF7.setViewId(f7Param.getViewId());
        if (CollectionUtils.isNotEmpty(f7Param.getDatasetIds())) {
            newF7.setDatasetIds(f7Param.getDatasetIds());
        }

        // The "in" filter keeps the picker within the chosen members, and the "!=" condition
        // excludes the None member again at query level.
        QFBuilder builder = new QFBuilder();
        builder.add("number", "in", memberNums);
        builder.add("number", "!=", noneMember); //不包含不区分成员
        newF7.addCustomCommFilter(builder.toFilter());

        NewF7Utils.openF7(evt, newF7);
    }

    /**
     * Releases the shared model and property caches when the form closes.
     */
    @Override
    public void destory() {
        super.destory();
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }
}
