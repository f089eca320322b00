/*
 * Backs the edit form of an approval type: it loads a saved record or defaults the business model,
 * shows the budget-template panel, the main-dimension panel or both according to the usetemp and
 * usedim switches, and turns nodes checked in the template, member and custom-property trees into
 * rows of the allocation entry. Scope-specific work such as panel visibility, tree loading and
 * building, binding and filling allocation records is handed to an ApproveBaseType picked by the
 * audittype value. Saving validates the form, checks the allocations against other enabled
 * approval types of the same model and business model, writes the record and an operation log,
 * then rebuilds member quotes on a thread pool. State that must survive between requests is kept
 * in the page cache: pkId, the hasChanged flag, tree label counts, search positions and the
 * triggerPropertyChanged guard.
 */
package kd.epm.eb.formplugin.approveType;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.approvetype.ApproveTypeServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.approvetype.ApproveTypeScope;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ApprovalTypeScopeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.SaveCheck;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;

/**
 * Acts as the listener for F7 opening, tree node checks and search boxes, and as a SaveCheck whose
 * hasSelect check is added by getAllCheckTypes and answered by validate.
 */
public class ApprovalTypeEditPluginNew extends AbstractFormPlugin implements BeforeF7SelectListener,
        TreeNodeCheckListener, SearchEnterListener, SaveCheck {


    /**
     * Field keys of the form model; the same strings are reused as property names in
     * propertyChanged and as column names on the stored approval type.
     */
    private final static String useTemp_key = "usetemp";
    private final static String useDim_key = "usedim";
    private final static String dimList_key = "dimlist";
    private final static String dimView_key = "dimview";
    private final static String batSubmitRpt_key = "batsubmitrpt";
    private final static String bizModel_key = "bizmodel";
    private final static String memberTreePanel_key = "membtree_panel";
    private final static String dimLabel_key = "dimnamelabel";
    /**
     * While false, updateAuditRangePanelShow returns at once; onMainDimChange clears it while it
     * sets the dimension view and sets it again before its own tree reload, so the tree is rebuilt
     * once for the new dimension.
     */
    private boolean needLoadMemberTree = true;

    /**
     * Page-cache key: while it holds "false", propertyChanged ignores changes to usedim and
     * usetemp, so putting a switch back in code is not checked again as if the user had changed
     * it.
     */
    private static final String TRIGGER_PROPERTY_CHANGED = "triggerPropertyChanged";



    /**
     * Button keys registered here are turned into tree or entry keys by getEntryOrTreeKey through
     * their prefixes and suffixes, so a new button has to follow the same naming pattern, such as
     * pre_x or select_all_x.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        addF7SelectListener(this, bizModel_key);
        TreeView tempTree = this.getControl("temp_tree");
        tempTree.addTreeNodeCheckListener(this);
        TreeView memberTree = this.getControl("member_tree");
        memberTree.addTreeNodeCheckListener(this);
        TreeView customTree = this.getControl("custom_tree");
        customTree.addTreeNodeCheckListener(this);
        Search searchTemp = this.getControl("temp_search");
        searchTemp.addEnterListener(this);
        Search searchMember = this.getControl("member_search");
        searchMember.addEnterListener(this);
        Search searchCustom = this.getControl("custom_search");
        searchCustom.addEnterListener(this);
        Search searchCentral = this.getControl("search_central");
        searchCentral.addEnterListener(this);
        this.addClickListeners("select_all_temp", "select_all_member", "clear_all_temp", "clear_all_member",
                "expand_all_temp", "expand_all_member", "shrink_all_temp", "shrink_all_member", "select_entity",
                "delete_entity", "pre_temp", "next_temp", "pre_member", "next_member", "pre_custom", "next_custom",
                "btn_add", "btn_remove", "pre_central", "next_central");
        // Together with the bizmodel listener above, these are the three properties that
        // beforeF7Select filters.
        this.addF7SelectListener(this, new String[]{dimView_key, dimList_key});
    }

    /**
     * Runs when the form opens: without a model parameter it only shows a tip and leaves the form
     * uninitialised; otherwise it either binds the stored record or, for a new record under the
     * new budget app, fills the default business model before setting panels and trees.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object model = formShowParameter.getCustomParam("model");
        if (model == null) {
            getView().showTipNotification(ResManager.loadKDString("体系为空，请联系管理员。", "ApprovalTypeEditPluginNew_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long modelId = ConvertUtils.toLong(model);
        getModel().setValue("model", modelId);
        // The new-app check passes if either the form or the model belongs to the new budget app;
        // in that case the business model is never chosen by the user.
        boolean isNewEB = NewEbAppUtil.isNewEbForm(getView()) || NewEbAppUtil.isNewEbModel(modelId);
        //新体系下隐藏业务模型
        getView().setVisible(!isNewEB, bizModel_key);
        Long pkId = getPkId();
        // A non-zero id means an existing approval type is being edited and its stored values
        // replace the defaults.
        if (pkId != 0L) {
            bindData(pkId);
        } else {
            if (isNewEB) {
                DynamicObject bizObj = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
                // Without a default business model nothing else can be loaded, so the method stops
                // before the panels and trees are set.
                if (bizObj == null) {
                    getView().showTipNotification(ResManager.loadKDString("业务模型为空，请联系管理员。", "ApprovalTypeEditPluginNew_20", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                getModel().setValue("bizmodel", bizObj);
            }
        }
        //初始化树和分类维的隐藏显示
        String auditType = this.getAuditType();
        // Read only after binding or defaulting, so the trees are loaded for the business model
        // that is now in the form.
        Long bizModelId = (Long) getValue(bizModel_key, "id");
        setPanelVisible(auditType, bizModelId);
        updateAuditRangePanelShow(auditType, bizModelId);
        //同时使用模板和维度时才显示排序面板
        getView().setVisible((this.isUseMainDim() && this.isUseTemp()), "showwaypanel");
    }

    private String getAuditType() {
        return this.getValue("audittype", null);
    }

    /**
     * The cached value wins over the open parameter because handleSave caches the id of a record
     * it has just created, so a second save of a new form updates that record instead of inserting
     * another one.
     */
    public Long getPkId() {
        Object pkId = getCache("pkId", String.class);
        if (pkId == null) {//前台第一次打开获取参数中的pkId
            pkId = getView().getFormShowParameter().getCustomParam("pkId");
        }
        return ConvertUtils.toLong(pkId);
    }

    public String getEntityId() {
        return "eb_approvaltypeentity";
    }

    /**
     * Callers pass null and 0L to mean "use the current form values". Hidden keys are first
     * gathered from the two switches, then the scope object may add to either list; visible keys
     * are applied before hidden ones, so a key found in both lists ends up hidden.
     */
    private void setPanelVisible(String auditType, Long bizModelId) {
        if (StringUtils.isEmpty(auditType)) {
            auditType = getAuditType();
        }
        if (bizModelId == null || bizModelId == 0L) {
            bizModelId = (Long) getValue(bizModel_key, "id");
        }
        List<String> unVisiblePanels = new ArrayList<>(16);
        //先隐藏预算模板和维度
        if (!this.isUseTemp()) {
            unVisiblePanels.add("temp_panel");
            unVisiblePanels.add("tempnumber");
            unVisiblePanels.add("tempname");
            unVisiblePanels.add("temptype");
        }
        if (!this.isUseMainDim()) {
            unVisiblePanels.add(memberTreePanel_key);
            unVisiblePanels.add("entity_number");
            unVisiblePanels.add("entity_name");
            unVisiblePanels.add("entityrange");
            unVisiblePanels.add("type");
        }
        //使用编制维度时，显示维度和维度视图
        if (this.isUseMainDim()) {
            // The dimension and view fields are made visible directly here rather than through the
            // lists, so the scope object cannot hide them.
            this.getView().setVisible(true, dimList_key, dimView_key);
        }
        // The audit range panel always starts in the visible list; only the scope object can move
        // it.
        List<String> visiblePanels = new ArrayList<>(Collections.singletonList("auditrange"));
        ApproveBaseType approveType = getApproveType(auditType);
        approveType.setPanelVisible(unVisiblePanels, visiblePanels, bizModelId);
        getView().setVisible(true, visiblePanels.toArray(new String[0]));
        getView().setVisible(false, unVisiblePanels.toArray(new String[0]));
    }

    /**
     * Rebuilds the range trees for the given scope; it does nothing while needLoadMemberTree is
     * false, and it returns without loading when neither the argument nor the form gives a
     * business model, because trees are loaded per business model.
     */
    private void updateAuditRangePanelShow(String auditType, Long bizModelId) {
        if (!needLoadMemberTree) {
            return;
        }
        if (StringUtils.isEmpty(auditType)) {
            auditType = getAuditType();
        }
        if (bizModelId == null || bizModelId == 0L) {
            bizModelId = (Long) getValue(bizModel_key, "id");
            if (bizModelId == null || bizModelId == 0L){
                return;
            }
        }
        ApproveBaseType approveType = getApproveType(auditType);
        approveType.loadTree(bizModelId);
    }

    /**
     * Shows a count on a label and caches it under the same key; an empty key, which
     * getToUpdateLabelInfo returns for trees other than the three range trees, is skipped.
     */
    private void updateLabelValue(String labelKey, int count){
        if (StringUtils.isEmpty(labelKey)) {
            return;
        }
        Label label = (Label) this.getControl(labelKey);
        label.setText(String.valueOf(count));
        this.putCache(labelKey, count);
    }

    /**
     * Loads the stored approval type by id and binds it in two steps: header fields first, so
     * audittype and the view are set before the allocation rows are bound by the scope object they
     * select; a missing record leaves the form as it is.
     */
    private void bindData(Long typeId) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(typeId, getEntityId());
        if (type == null) {
            return;
        }
        this.bindBaseData(type);
        // Only entry rows matching the stored curdataversion and audit type are bound; others stay
        // in the database but never appear in the grid.
        this.bindAllocateData(this.filterCurVersionData(type.getDynamicObjectCollection("entryentity"), type.getLong("curdataversion"), type.getString("audit_type")));
    }

    /**
     * Copies the stored header into the form; the number is locked because it identifies the
     * record, and for the record numbered "default" the business model, split, switches, status
     * and the tab are hidden, matching handleSave, which only saves name and description for that
     * record.
     */
    private void bindBaseData(DynamicObject type) {
        this.getModel().setValue("model", type.getLong("model.id"));
        this.getModel().setValue(bizModel_key, type.getLong("bizmodel.id"));
        this.getModel().setValue("name", type.getLocaleString("name"));
        this.getModel().setValue("number", type.getString("number"));
        this.getModel().setValue("desc", type.getLocaleString("desc"));
        this.getModel().setValue("audittype", type.getString("audit_type"));
        this.getModel().setValue("status", type.getBoolean("status"));
        this.getModel().setValue(dimList_key, type.getLong("maindim.id"));
        this.getModel().setValue(dimView_key, type.getLong("dimview.id"));
        this.getModel().setValue(useDim_key, type.getBoolean(useDim_key));
        this.getModel().setValue(useTemp_key, type.getBoolean(useTemp_key));
        this.getModel().setValue(batSubmitRpt_key, type.getBoolean(batSubmitRpt_key));
        this.getView().setEnable(false, "number");
        //判断下是不是预置数据
        String number = type.getString("number");
        if ("default".equals(number)) {
            getView().setVisible(false, "bizmodel", "cb_centralsplit", useTemp_key, useDim_key, "status", "tabap1");
        }
    }

    /**
     * A record with no current-version rows leaves the allocation grid empty.
     */
    private void bindAllocateData(List<DynamicObject> entryEntity) {
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        ApproveBaseType auditType = getApproveType(getAuditType());
        auditType.bindAllocateRecord(entryEntity, getModelId());
    }

    /**
     * The close button asks for confirmation only when hasChanged is set; otherwise the form
     * closes at once.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_save".equals(itemKey)) {
            this.handleSave();
        } else if ("btn_close".equals(itemKey)) {
            if (hasChanged()) {
                this.getView().showConfirm(ResManager.loadKDString("存在未保存的数据，是否退出？", "ApprovalTypeEditPluginNew_1", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close", this));
            } else {
                getView().close();
            }
        }
    }

    /**
     * Only the OK answer to the "close" confirmation closes the form; Cancel or any other callback
     * id leaves it open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        String callBackId = event.getCallBackId();
        if ("close".equals(callBackId)) {
            getView().close();
        }
    }

    /**
     * Saves in one of two ways: the record numbered "default" only gets its name and description
     * written, with no validation or conflict check; any other record goes through validation,
     * central-schema check and conflict check, is rebuilt from the form, saved, logged and then
     * gets its member quotes refreshed.
     */
    private void handleSave() {
        String number = (String) this.getValue("number", null);
        if ("default".equals(number)) {
            Long pkId = getPkId();
            // A new, unsaved record may not take the number "default"; the number is passed into
            // the message.
            if (IDUtils.isNull(pkId)) {
                getView().showErrorNotification(ResManager.loadKDString("保存失败，编码不能为%s。", "ApprovalTypeEditPluginNew_28", "epm-eb-formplugin", new Object[]{number}));
                return;
            }
            DynamicObject approveType = BusinessDataServiceHelper.loadSingle(pkId, getEntityId());
            approveType.set("name", getValue("name", null));
            approveType.set("desc", getValue("desc", null));
            SaveServiceHelper.save(new DynamicObject[]{approveType});
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ApprovalTypeEditPluginNew_4", "epm-eb-formplugin", new Object[0]));
            // After saving the default record the dirty flag is cleared so closing does not ask
            // again.
            setChanged(false);
            return;
        }

        //保存校验
        String checkMessage = this.saveValidate();
        if (StringUtils.isNotEmpty(checkMessage)) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败，%s。", "ApprovalTypeEditPluginNew_2", "epm-eb-formplugin", new Object[]{checkMessage}));
            return;
        }
        //归口关系方案校验
        String checkSchema = this.checkCentralSchema();
        if (StringUtils.isNotEmpty(checkSchema)) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败，%s。", "ApprovalTypeEditPluginNew_2", "epm-eb-formplugin", new Object[]{checkSchema}));
            return;
        }
        //校验启用相同业务模型下，审批类型的冲突
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(bizModel_key, "=", getValue(bizModel_key, "id"));
        qFilter.and("status", "=", "1");
        qFilter.and("versionstatus", "=", "0");
        Long pkId = this.getPkId();
        if (pkId != 0L) {
            qFilter.and("id", "!=", pkId);
        }
        boolean isOn = (Boolean) getValue("status", null);
        String type = this.getAuditType();
        ApproveBaseType auditType = getApproveType(type);
        //校验审批类型内的冲突
        if (isOn) {
            ApproveTypeScope hasAllocateScope = auditType.buildHasAllocateRecords();
            // The first conflicting type number returned, if any, is shown in the error and the
            // save stops before anything is written.
            List<ApproveTypeScope> hisApproveTypeScopeList = ApproveTypeServiceHelper.getHistoryApproveTypeScope(qFilter);
            if (CollectionUtils.isNotEmpty(hisApproveTypeScopeList)) {
                String conflictNumber = ApproveTypeServiceHelper.checkApproveTypeConflict(
                        hasAllocateScope, hisApproveTypeScopeList, getModelId());
                if (StringUtils.isNotEmpty(conflictNumber)) {
                    getView().showErrorNotification(ResManager.loadResFormat("保存失败，已分配的记录与审批类型“%s”中的已分配记录冲突，请检查。",
                            "ApprovalTypeEditPluginNew_3", "epm-eb-formplugin", new Object[]{conflictNumber}));
                    return;
                }
            }
        }

        //保存处理
        Long userId = this.getUserId();
        Date time = TimeServiceHelper.now();
        boolean isNew = false;
        DynamicObject approveType;
        DynamicObjectCollection records;
        long curDataVersion;
        // For an existing record the stored entry is cleared and then refilled from the grid, so
        // rows deleted in the form are deleted from the record; both branches write data version
        // 0.
        if (IDUtils.isNotNull(pkId)) {
            approveType = BusinessDataServiceHelper.loadSingle(pkId, this.getEntityId());
            records = approveType.getDynamicObjectCollection("entryentity");
            curDataVersion = 0L;
            records.clear();
        } else {
            approveType = BusinessDataServiceHelper.newDynamicObject(this.getEntityId());
            records = approveType.getDynamicObjectCollection("entryentity");
            approveType.set("creater", userId);
            approveType.set("createdate", time);
            // The id is made before saving so it can be cached, used in the log and passed to the
            // quote update.
            pkId = DB.genGlobalLongId();
            approveType.set("id", pkId);
            curDataVersion = 0L;
            isNew = true;
        }
        //填充基础信息
        approveType.set("name", getValue("name", null));
        approveType.set("number", getValue("number", null));
        approveType.set(bizModel_key, getValue(bizModel_key, "id"));
        Long modelId = (Long) getValue("model", "id");
        approveType.set("model", modelId);
        approveType.set("audit_type", type);
        approveType.set("status", isOn);
        approveType.set("desc", getValue("desc", null));
        approveType.set("modifier", userId);
        approveType.set("modifydate", time);
        approveType.set("curdataversion", curDataVersion);
        // A template-only scope stores no main dimension and no view, even if the form still holds
        // values for them.
        if (ApprovalTypeScopeEnum.TEMP.getCode().equals(type)) {
            approveType.set("maindim", null);
            approveType.set("dimview", null);
        } else {
            approveType.set("maindim", getValue(dimList_key, "id"));
            approveType.set("dimview", getValue(dimView_key, "id"));
        }
        approveType.set(useTemp_key, getValue(useTemp_key, null));
        approveType.set(useDim_key, getValue(useDim_key, null));
        approveType.set(batSubmitRpt_key, getValue(batSubmitRpt_key, null));
        approveType.set("versionstatus", "0");
        //分配记录保存
        AllocateRecord allocateRecord = auditType.buildHasAllocateRecords(qFilter);
        boolean isRecordEmpty = auditType.isRecordEmpty(allocateRecord);
        if (!isRecordEmpty) {
            auditType.fillAllocateEntry(allocateRecord, records, curDataVersion, type);
        }
        //归口关系方案保存
        saveCentralRelationEntry(approveType);
        //进行保存
        SaveServiceHelper.save(new DynamicObject[]{approveType});
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ApprovalTypeEditPluginNew_4", "epm-eb-formplugin", new Object[0]));
        //处理引用关系 记录操作日志 修改状态
        putCache("pkId", String.valueOf(pkId));
        String opKey = "addnew";
        MultiLangEnumBridge opName = new MultiLangEnumBridge("新增", "ApprovalTypeEditPluginNew_21", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编码%1$s，新增成功。", "ApprovalTypeEditPluginNew_22", "epm-eb-formplugin");
        // The log entry is "addnew" for a record created in this call and "save" for an update,
        // each with its own name and description text.
        if (!isNew) {
            opKey = "save";
            opName = new MultiLangEnumBridge("修改", "ApprovalTypeEditPluginNew_23", "epm-eb-formplugin");
            opDesc = new MultiLangEnumBridge("编码“%1”，修改成功。", "ApprovalTypeEditPluginNew_24", "epm-eb-formplugin");
        }
        this.writeLog(number, opKey, opName, opDesc, number);
        // Clears the dirty flag and locks the number, since the number now belongs to a stored
        // record.
        afterSave();
        // Copied into an effectively final local because the lambda below needs one.
        Long finalPkId = pkId;
        // Member quotes are rebuilt on a pool thread after the save and the success message, so a
        // failure there does not undo the save and is not shown on the form.
        EpmThreadPools.CommPools.execute(() -> {
            this.updateQuote(auditType, records, finalPkId, modelId);
        });
    }

    private void afterSave() {
        setChanged(false);
        getView().setEnable(false, "number");
    }

    /**
     * Replaces, rather than merges, the quotes of this approval type: every quote for its id is
     * deleted first, then the quotes derived from the saved entry rows are saved; with no rows
     * only the delete runs.
     */
    private void updateQuote(ApproveBaseType auditType, DynamicObjectCollection records, Long pkId, Long modelId) {
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.APPROVE_TYPE.getType(), Sets.newHashSet(pkId)});
        List<MemberQuoteDao> quotes = auditType.getMemberQuotes(records, pkId, modelId);
        if (quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * Delegates to the shared utility, which picks the rows of the given data version and audit
     * type.
     */
    private List<DynamicObject> filterCurVersionData(DynamicObjectCollection records, long curDataVersion, String type) {
        return ApproveTypeUtils.getInstance().filterCurVersionData(records, curDataVersion, type);
    }

    /**
     * Limits lookups to current-version approval types, the same versionstatus 0 rule used by the
     * conflict filters.
     */
    public QFilter getExtraFilter() {
        return new QFilter("versionstatus", "=", "0");
    }

    /**
     * Narrows the F7 list for three fields: business models of the current model, dimensions used
     * by the chosen business model, and views of that business model for the chosen main
     * dimension's number; for any other field an empty filter list is set.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        List<QFilter> qFilterList = new ArrayList<>();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("bizmodel".equals(name)) {
            qFilterList.add(new QFilter("model", "=", getModelId()));
        } else if (dimList_key.equals(name)) {
            Long bizModelId = this.getBizModelId();
            List<Long> dimIds = getIModelCacheHelper().getDimensionListByBusModel(bizModelId)
                    .stream().map(BaseCache::getId).collect(Collectors.toList());
            qFilterList.add(new QFilter("id", "in", dimIds));
        } else if (dimView_key.equals(name)) {
            Long bizModelId = this.getBizModelId();
            // A view cannot be picked before a business model is chosen, so the F7 is cancelled
            // with a tip.
            if (IDUtils.isNull(bizModelId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。", "ApprovalTypeEditPluginNew_26", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Passing true asks for the main dimension's number, which is what the view lookup
            // takes.
            String dimNumber = this.getCurrMainDimIdOrNum(true);
            List<Long> viewIds = getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimNumber);
            qFilterList.add(new QFilter("id", "in", viewIds));
        }
        showParameter.setListFilterParameter(new ListFilterParameter( qFilterList, null));
    }

    /**
     * Handles field changes; only the first entry of the change set is read, which is the new
     * value of the single field being changed.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (bizModel_key.equals(name)) {
            Long bizModelId = this.getBizModelId();
            // Clearing the business model only clears the view; panels, trees and allocation rows
            // are left as they are.
            if (IDUtils.isNull(bizModelId)) {
                this.getModel().setValue(dimView_key, null);
                return;
            }
            // A new business model defaults the view to that model's view for the Entity
            // dimension.
            Long dimViewId = getIModelCacheHelper().getViewByBusModelAndDimNumber(this.getBizModelId(), SysDimensionEnum.Entity.getNumber());
            this.getModel().setValue(dimView_key, dimViewId);
            // null and 0L make both helpers read audittype and the business model from the form.
            setPanelVisible(null, 0L);
            updateAuditRangePanelShow(null,0L);
            // Allocation rows are cleared because they were built for the previous business model.
            clearAllocate();
            //切换业务模型，自己就标记修改了
            setChanged(true);
        } else if ("showtype".equals(name)) {
            String showType =newValue.toString();
            ApproveBaseType approveType = getApproveType(this.getAuditType());
            approveType.updateTreeShowType(showType);
        } else if ("showway".equals(name)) {
            String showWay = newValue.toString();
            this.updateAllocateShowCols(showWay);
        } else if ("number".equals(name) || "name".equals(name) || "status".equals(name) || "desc".equals(name)) {
            setChanged(true);
        } else if (useDim_key.equals(name)) {
            // While the guard holds "false" this change came from the revert below and is ignored.
            String triggerCache = getPageCache().get(TRIGGER_PROPERTY_CHANGED);
            if ("false".equals(triggerCache)){
                return;
            }
            boolean isUseDim = (boolean) newValue;
            // Turning on the main dimension needs a business model; turning it off is refused
            // while templates are off too, so at least one switch stays on. Example: usetemp off,
            // user clears usedim, the tip is shown and usedim is set back to true without calling
            // onUseMainDim.
            if (IDUtils.isNull(getBizModelId()) && isUseDim) {
                getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。", "ApprovalTypeEditPluginNew_26", "epm-eb-formplugin", new Object[0]));
                // The guard is set to "false" around the revert and then cleared, so the reverting
                // setValue does not run these checks again.
                getPageCache().put(TRIGGER_PROPERTY_CHANGED,"false");
                getModel().setValue(useDim_key, false);
                getPageCache().put(TRIGGER_PROPERTY_CHANGED,null);
            } else if (!isUseDim && !this.isUseTemp()) {
                getView().showTipNotification(ResManager.loadKDString("预算模板和编制主维度参数不能同时关闭。", "ApprovalTypeEditPluginNew_27", "epm-eb-formplugin", new Object[0]));
                getPageCache().put(TRIGGER_PROPERTY_CHANGED,"false");
                getModel().setValue(useDim_key, true);
                getPageCache().put(TRIGGER_PROPERTY_CHANGED,null);
            } else {
                onUseMainDim(isUseDim);
            }
        } else if (useTemp_key.equals(name)) {
            String triggerCache = getPageCache().get(TRIGGER_PROPERTY_CHANGED);
            if ("false".equals(triggerCache)){
                return;
            }
            // Same guard and same rule as for usedim: templates cannot be turned off while the
            // main dimension is off.
            boolean isUseTemp = (boolean) newValue;
            if (!isUseTemp && !this.isUseMainDim()) {
                getView().showTipNotification(ResManager.loadKDString("预算模板和编制主维度参数不能同时关闭。", "ApprovalTypeEditPluginNew_27", "epm-eb-formplugin", new Object[0]));
                getPageCache().put(TRIGGER_PROPERTY_CHANGED,"false");
                getModel().setValue(useTemp_key, true);
                getPageCache().put(TRIGGER_PROPERTY_CHANGED,null);
            } else {
                onUseTemp(isUseTemp);
            }
        } else if (dimList_key.equals(name)) {
            // The new dimension or view object is passed on; a cleared field gives null.
            onMainDimChange((DynamicObject) newValue);
        } else if (dimView_key.equals(name)) {
            onDimViewChange((DynamicObject) newValue);
        }
    }

    /**
     * updateShowWayStatus runs first so that audittype already reflects the new switch when the
     * scope object is picked below.
     */
    private void onUseTemp(boolean use) {
        //清空树和分配记录
        this.updateShowWayStatus();
        this.getView().setVisible(use, "temp_panel", "tempnumber", "tempname", "temptype");
        // Turning templates off clears the allocation rows and the template tree; turning them on
        // reloads the trees for the new scope and also clears the rows, since rows built for the
        // old scope would conflict with new ones.
        if (!use) {
            this.clearAllocate();
            this.clearLeftTree(true);
        } else {
            ApproveBaseType approveType = getApproveType(this.getAuditType());
            approveType.loadTree(this.getBizModelId());
            //清空分配记录，要不然会一直产生冲突
            this.clearAllocate();
        }
    }


    /**
     * Turning the dimension off clears the dimension and view through onMainDimChange(null),
     * clears the rows and the member tree; turning it on selects the model's Entity dimension, its
     * view for the business model, and loads the trees for the template-and-dimension scope.
     */
    private void onUseMainDim(boolean use) {
        this.updateShowWayStatus();
        this.getView().setVisible(use, "dimlist", memberTreePanel_key, "entity_number", "entity_name", "entityrange");
        if (!use) {
            this.onMainDimChange(null);
            this.clearAllocate();
            // The member tree is emptied after onMainDimChange has reloaded it, so it ends up
            // empty while the dimension is off.
            this.clearLeftTree(false);
        } else {
            // The Entity dimension id is read straight from epm_dimension by model id and
            // dimension number.
            Long orgDimId = (Long) CommonServiceHelper.getValueFromDB("epm_dimension", "id","model,number", new Object[]{getModelId(),SysDimensionEnum.Entity.getNumber()});
            getModel().setValue(dimList_key, orgDimId);
            getView().setVisible(true, dimView_key);
            Long dimViewId = getIModelCacheHelper().getViewByBusModelAndDimNumber(this.getBizModelId(),SysDimensionEnum.Entity.getNumber());
            getModel().setValue(dimView_key,dimViewId);
            this.updateAuditRangePanelShow(ApprovalTypeScopeEnum.TEMP_ORG.getCode(), this.getBizModelId());
            this.clearAllocate();
        }
    }

    /**
     * Derives audittype from the two switches: both on gives TEMP_ORG, only the dimension gives
     * ORG, otherwise TEMP. Example: usetemp on and usedim off give TEMP and hide the ordering
     * panel.
     */
    private void updateShowWayStatus(){
        final boolean onUseTemp = this.isUseTemp();
        final boolean onUseDim = this.isUseMainDim();
        String auditType;
        if (onUseTemp && onUseDim) {
            auditType = ApprovalTypeScopeEnum.TEMP_ORG.getCode();
        }else if (onUseDim) {
            auditType = ApprovalTypeScopeEnum.ORG.getCode();
        }else {
            auditType = ApprovalTypeScopeEnum.TEMP.getCode();
        }
        this.getView().setVisible(onUseDim && onUseTemp,"showwaypanel");
        this.getModel().setValue("audittype", auditType);
    }


    /**
     * Sets the view that belongs to the new main dimension, hides the view field when there is
     * none, then reloads the dimension trees once with the ORG scope and clears the allocation
     * rows.
     */
    private void onMainDimChange(DynamicObject newDimObj) {
        //设置可见然后给默认值
        needLoadMemberTree = false;
        Long newViewId = null;
        // A null dimension, as passed by onUseMainDim when the dimension is turned off, gives no
        // view.
        if (newDimObj != null) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            newViewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(),newDimObj.getString("number"));
        }
        //如果不存在视图，隐藏视图
        this.getView().setVisible((newViewId != null), dimView_key);
        this.getModel().setValue(dimView_key, newViewId);
        //清空然后修改完整维度树
        needLoadMemberTree = true;
        updateAuditRangePanelShow(ApprovalTypeScopeEnum.ORG.getCode(), 0L);
        clearAllocate();
    }

    /**
     * A new view changes which members are shown, so the trees are rebuilt with the ORG scope and
     * rows built on the old view are cleared.
     */
    private void onDimViewChange(DynamicObject newDimView) {
        //清空然后修改完整维度树
        updateAuditRangePanelShow(ApprovalTypeScopeEnum.ORG.getCode(), 0L);
        clearAllocate();
    }

    /**
     * The dirty flag lives in the page cache so it survives between requests; it is read by the
     * close button.
     */
    private void setChanged(Boolean changed) {
        this.putCache("hasChanged", changed);
    }

    private boolean hasChanged() {
        // Defaults to false when nothing has been cached yet, as on a freshly opened form.
        return this.getCache("hasChanged", Boolean.class, () -> false);
    }

    /**
     * true clears the template tree, false the member tree; the custom-property tree is not
     * covered here.
     */
    private void clearLeftTree(boolean isTemp) {
        String key = isTemp ? "temp_tree" : "member_tree";
        TreeView treeView = this.getControl(key);
        if (treeView != null) {
            treeView.deleteAllNodes();
        }
    }

    /**
     * Empties the allocation grid in the form model only; stored rows change on the next save.
     */
    private void clearAllocate() {
        getModel().deleteEntryData("entryentity_allocate");
    }

    /**
     * Builds column metadata for the allocation grid in the order chosen by showWay and applies it
     * to the grid on the view; no column is stored in the database.
     */
    public void updateAllocateShowCols(String showWay) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity_allocate");
        ApplyTemplateUtils.addFieldAps(entryAp, null, this.getToShowCols(showWay), false, null);
        ExecuteAnalyseUtil.getInstance().updateGridColumns(entryAp, this.getView(), "entryentity_allocate");
    }

    //0模板结构，其他是维度结构(templatetype 这个字段用来判断模板类型）
    private List<BaseColumn> getToShowCols(String showWay) {
        // Keys and titles come from two lists that must keep the same order, because they are
        // paired by index.
        List<BaseColumn> cols = new ArrayList<>(16);
        List<String> colKeys = this.getColKeys(showWay);
        List<String> colNames = this.getColNames(showWay);
        Map<String, List<ComboItem>> enumMap = this.getEnumMap();
        for (int i = 0; i < colKeys.size(); ++i) {
            String colKey = colKeys.get(i);
            String colName = colNames.get(i);
            List<ComboItem> comboItems = enumMap.get(colKey);
            // A key that has combo items becomes an enum column; of these only entityrange is
            // mandatory and editable, the rest, like every text column, is read-only.
            if (comboItems != null) {
                MeasureColumn column = new MeasureColumn();
                column.setKey(colKey);
                column.setTitle(colName);
                column.setFieldtype(FieldTypeEnum.EnumField);
                column.setIgnoreDB(true);
                column.setEnumdata(comboItems);
                if ("entityrange".equals(colKey)) {
                    column.setIsmustinput(true);
                } else {
                    column.setIsmustinput(false);
                    column.setEnable(false);
                }
                cols.add(column);
            } else {
                TextColumn column = new TextColumn();
                column.setKey(colKey);
                column.setTitle(colName);
                column.setFieldtype(FieldTypeEnum.TextField);
                column.setIsmustinput(false);
                column.setIgnoreDB(true);
                column.setEnable(false);
                cols.add(column);
            }
        }
        return cols;
    }

    /**
     * "0" puts template columns before dimension columns, any other value the reverse;
     * allocatesign is always first. The order must match getColNames.
     */
    private List<String> getColKeys(String showWay) {
        if ("0".equals(showWay)) {
            return Arrays.asList("allocatesign", "tempnumber", "tempname", "temptype", "entity_number", "entity_name", "entityrange");
        } else {
            return Arrays.asList("allocatesign", "entity_number", "entity_name", "entityrange", "tempnumber", "tempname", "temptype");
        }
    }

    /**
     * Titles in the same order as getColKeys for the same showWay.
     */
    private List<String> getColNames(String showWay) {
        if ("0".equals(showWay)) {
            return Arrays.asList(ResManager.loadKDString("分配记录sign", "ApprovalTypeEditPluginNew_13", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("模板编码", "ApprovalTypeEditPluginNew_14", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("模板名称", "ApprovalTypeEditPluginNew_15", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("模板类型", "TempUserPermConstant_2", "epm-eb-common", new Object[0]), ResManager.loadKDString("维度编码", "ApprovalTypeEditPluginNew_16", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("维度名称", "ApprovalTypeEditPluginNew_17", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("维度范围", "ApprovalTypeEditPluginNew_18", "epm-eb-formplugin", new Object[0]));
        } else {
            return Arrays.asList(ResManager.loadKDString("分配记录sign", "ApprovalTypeEditPluginNew_13", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("维度编码", "ApprovalTypeEditPluginNew_16", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("维度名称", "ApprovalTypeEditPluginNew_17", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("维度范围", "ApprovalTypeEditPluginNew_18", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("模板编码", "ApprovalTypeEditPluginNew_14", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("模板名称", "ApprovalTypeEditPluginNew_15", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("模板类型", "TempUserPermConstant_2", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * Gives the combo items for the two enum columns: entityrange from every RangeEnum, with its
     * index as the value, and temptype with "0" for budget template and "1" for apply template,
     * the same "1" that isContainApplyTemp looks for.
     */
    private Map<String, List<ComboItem>> getEnumMap() {
        Map<String, List<ComboItem>> map = new HashMap<>(16);
        List<ComboItem> items = new ArrayList<>(16);
        for (RangeEnum range : RangeEnum.values()) {
            items.add(new ComboItem(new LocaleString(range.getName()), String.valueOf(range.getIndex())));
        }
        map.put("entityrange", items);

        items = new ArrayList<>(2);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("预算模板", "TemplateUserPermPlugin_18", "epm-eb-formplugin",
                new Object[0])), "0"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("申报模板", "TemplateUserPermPlugin_19", "epm-eb-formplugin",
                new Object[0])), "1"));
        map.put("temptype", items);

        return map;
    }

    /**
     * Each check or uncheck recomputes the count for the tree that fired it and writes it to that
     * tree's label.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView treeView = (TreeView) treeNodeCheckEvent.getSource();
        Pair<String, Integer> toUpdateLabelInfo = this.getToUpdateLabelInfo(treeView, false, false);
        updateLabelValue(toUpdateLabelInfo.p1, toUpdateLabelInfo.p2);
    }

    /**
     * Works out which label to update and its count. For the template tree only checked nodes that
     * have a parent and are not parents themselves are counted, so group nodes are left out. The
     * member and custom trees share one label holding the sum of both trees' checks. For
     * select-all and clear-all the count is taken from cached totals instead of the checked nodes.
     */
    private Pair<String, Integer> getToUpdateLabelInfo(TreeView treeView, boolean isSelectAllOrClearAll, boolean selectAll) {
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        int count = 0;
        String labelKey = "";
        String key = treeView.getKey();
        if ("temp_tree".equals(key)) {
            labelKey = "label_temp_focus";
            if (!isSelectAllOrClearAll) {
                for (Map<String, Object> checkedNode : checkedNodes) {
                    String parentId = checkedNode.get("parentid").toString();
                    Object isParent = checkedNode.get("isParent");
                    if (!StringUtils.isEmpty(parentId) && !Convert.toBool(isParent)) {
                        count++;
                    }
                }
            } else if (selectAll) {
                // Select-all on the template tree uses the cached total; clear-all leaves the
                // count at 0.
                count = getAllSumLabelCache(key);
            }
        } else if ("member_tree".equals(key) || "custom_tree".equals(key)) {
            TreeView otherView;
            if ("member_tree".equals(key)) {
                otherView = (TreeView) this.getControl("custom_tree");
            } else {
                otherView = (TreeView) this.getControl("member_tree");
            }
            labelKey = "label_member_focus";
            if (!isSelectAllOrClearAll) {
                if (checkedNodes.size() != 0) {
                    Map<String, Object> firstNode = checkedNodes.get(0);
                    //如果选择的<成员资源库>，则删除掉非选择型成员
                    if ("0".equals(firstNode.get("id"))) {
                        checkedNodes.remove(0);
                        treeView.unCheckNodeWithoutChild("0");
                    }
                }

                List<Map<String, Object>> otherCheckedNodes = otherView.getTreeState().getCheckedNodes();
                count = checkedNodes.size() + otherCheckedNodes.size();
            } else {
                // For select-all or clear-all only the other tree's checks are counted; select-all
                // adds the cached total of this tree.
                count = otherView.getTreeState().getCheckedNodes().size();
                if (selectAll) {
                    //不删除子节点，成员树所有节点数
                    count = count + getAllSumLabelCache(key);
                }
            }
        }
        return new Pair<>(labelKey, count);
    }

    /**
     * Reads the cached total for a tree; 0 when nothing is cached or the tree has no cache key.
     */
    private Integer getAllSumLabelCache(String treeViewKey) {
        return this.getCache(getAllSumLabelCacheKey(treeViewKey), Integer.class, () -> 0);
    }

    /**
     * An unknown tree key gives "", so its total falls back to 0.
     */
    private String getAllSumLabelCacheKey(String treeViewKey) {
        String cacheKey = "";
        switch (treeViewKey) {
            case "temp_tree":
                cacheKey = "label_temp_all";
                break;
            case "member_tree":
                cacheKey = "label_entity_all_member";
                break;
            case "custom_tree":
                cacheKey = "label_entity_all_custom";
                break;
            default:
                break;
        }
        return cacheKey;
    }


    /**
     * Finds matching nodes in the cached tree of the searched control, drops nodes listed as
     * disabled, focuses the first hit and caches the result so the pre and next buttons can walk
     * through it. A tree with no cached root, or a search with no hits, returns without touching
     * the previously cached result.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Control control = (Control) searchEnterEvent.getSource();
        String controlKey = control.getKey();
        String entryOrTreeKey = this.getEntryOrTreeKey(controlKey);
        TreeNode root = getTreeNodeCache(entryOrTreeKey);
        if (root == null) {
            return;
        }
        String searchText = searchEnterEvent.getText();
        List<TreeNode> result = new ArrayList<>(16);
        root.getTreeNodeListByText(result, searchText, 15);
        this.removeEnableNodes(result, entryOrTreeKey);
        if (result.size() == 0) {
            return;
        }
        SearchResult searchResult = new SearchResult(result);
        TreeNode next = searchResult.next(1);
        TreeView treeView = (TreeView) this.getControl(entryOrTreeKey);
        treeView.focusNode(next);
        this.putBase64Cache(entryOrTreeKey + "_search", searchResult);
    }

    /**
     * Removes from the hits every node whose id is in the per-tree list under the "disableNodes"
     * cache key; with no list for that tree all hits are kept.
     */
    private void removeEnableNodes(List<TreeNode> nodes, String treeKey) {
        Map<String, List<String>> disableNodes = this.getCache("disableNodes", HashMap.class, () -> new HashMap<>(16));
        List<String> nodeIds = disableNodes.get(treeKey);
        if (nodeIds == null || nodeIds.size() == 0) {
            return;
        }
        // Iterates over a copy so that removing from the original list does not break the loop.
        List<TreeNode> tmp = new ArrayList<>(nodes);
        for (TreeNode treeNode : tmp) {
            if (nodeIds.contains(treeNode.getId())) {
                nodes.remove(treeNode);
            }
        }
    }

    /**
     * Dispatches a button by its key; the start-with tests for select_all, clear_all, expand_all
     * and shrink_all come before the generic "pre" and "next" tests, and btn_add and btn_remove
     * are matched exactly. Example: pre_temp maps to temp_tree and moves the search one hit back.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        String entryOrTreeKey = this.getEntryOrTreeKey(controlKey);
        if (controlKey.startsWith("select_all")) {
            this.selectOrClearAllNodes(entryOrTreeKey, true);
        } else if (controlKey.startsWith("clear_all")) {
            this.selectOrClearAllNodes(entryOrTreeKey, false);
        } else if (controlKey.startsWith("expand_all")) {
            this.expandOrShrinkAllNodes(entryOrTreeKey, true);
        } else if (controlKey.startsWith("shrink_all")) {
            this.expandOrShrinkAllNodes(entryOrTreeKey, false);
        } else if ("select_entity".equals(controlKey)) {
            this.openEntitySelectPage(entryOrTreeKey);
        } else if ("delete_entity".equals(controlKey)) {
            deleteSelectRows(entryOrTreeKey);
        } else if ("btn_add".equals(controlKey)) {
            this.buildAllocateRecord();
        } else if ("btn_remove".equals(controlKey)) {
            this.removeAllocateRecord();
        } else if (controlKey.startsWith("pre")) {
            this.moveSearchResult(entryOrTreeKey, -1);
        } else if (controlKey.startsWith("next")) {
            this.moveSearchResult(entryOrTreeKey, 1);
        }
    }

    /**
     * Moves the cached search by one hit in the given direction; past either end next returns null
     * and a tip names the end that was reached.
     */
    private void moveSearchResult(String entryOrTreeKey, int moveStep) {
        SearchResult result = (SearchResult) this.getBase64Cache(entryOrTreeKey + "_search");
        if (result == null) {
            return;
        }
        TreeNode node = result.next(moveStep);
        if (node == null) {
            if (moveStep == 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("当前选中的是最后一条内容。", "ApprovalTypeEditPluginNew_7", "epm-eb-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("当前选中的是第一条内容。", "ApprovalTypeEditPluginNew_8", "epm-eb-formplugin", new Object[0]));
            }
            return;
        }
        TreeView treeView = (TreeView) this.getControl(entryOrTreeKey);
        treeView.focusNode(node);
        // The result is cached again so the position reached by next is kept for the next click.
        this.putBase64Cache(entryOrTreeKey + "_search", result);
    }

    /**
     * Adds the checked tree nodes to the allocation grid. The steps run in order: a selection
     * check, a refusal of apply templates in the combined scope, a template check, a conflict
     * check against this type's rows and then against other enabled types, and finally building,
     * de-duplicating and appending the new rows before the checks are cleared.
     */
    private void buildAllocateRecord() {

        if (!checkAddClickEvent()){
            return;
        }

        Map<Long,TemplateEntryPojo> templateBaseInfo = new HashMap<>(16);
        String auditType = getAuditType();
        // With both switches on, checked apply templates (templatetype "1") stop the whole add.
        if (ApprovalTypeScopeEnum.TEMP_ORG.getCode().equals(auditType) && this.isContainApplyTemp()) {
            getView().showErrorNotification(ResManager.loadKDString("预算模板和编制主维度参数同时开启时，不支持申报模板。", "ApprovalTypeEditPluginNew_29", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ApproveBaseType approveType = getApproveType(auditType);
        //校验选中的模板
        if (ApprovalTypeScopeEnum.TEMP.getCode().equals(auditType) || ApprovalTypeScopeEnum.TEMP_ORG.getCode().equals(auditType)){
            // Also fills templateBaseInfo, which is later used for the template columns of the new
            // rows; an empty selection stops here.
            List<TemplateEntryPojo> templateEntryPojos = approveType.getSelectedTemplates(templateBaseInfo);
            if (CollectionUtils.isEmpty(templateEntryPojos)){
                return;
            }
        }

        Long modelId = this.getModelId();
        //校验和已分配的数据冲突
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(bizModel_key, "=", this.getValue("bizmodel", "id"));
        qFilter.and("status", "=", "1");
        qFilter.and("versionstatus", "=", "0");
        Long pkId = this.getPkId();
        if (pkId != 0L) {
            qFilter.and("id", "!=", pkId);
        }
        //构造待分配的记录
        ApproveTypeScope toAllocateScope = approveType.buildApproveTypeScope();
        //校验本审批类型已经分配的记录冲突
        ApproveTypeScope hasAllocateScope = approveType.buildHasAllocateRecords();
        // When the scope object reports no existing rows the self-conflict check is skipped.
        if (hasAllocateScope != null) {
            String number = ApproveTypeServiceHelper.checkApproveTypeConflict(toAllocateScope,
                    Collections.singletonList(hasAllocateScope), modelId);
            if (StringUtils.isNotEmpty(number)) {
                getView().showErrorNotification(ResManager.loadKDString("分配失败，与当前类型已分配记录存在冲突，请检查。",
                        "ApprovalTypeEditPluginNew_10", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        //校验其审批类型已经分配的记录冲突
        List<ApproveTypeScope> hisApproveTypeScopeList = ApproveTypeServiceHelper.getHistoryApproveTypeScope(qFilter);
        if (CollectionUtils.isNotEmpty(hisApproveTypeScopeList)) {
            String number = ApproveTypeServiceHelper.checkApproveTypeConflict(toAllocateScope,
                    hisApproveTypeScopeList, modelId);
            if (StringUtils.isNotEmpty(number)) {
                getView().showErrorNotification(ResManager.loadResFormat("分配失败，待分配的记录与审批类型【%1】中的已分配记录冲突，请检查。",
                        "ApprovalTypeEditPluginNew_11", "epm-eb-formplugin", new Object[]{number}));
                return;
            }
        }
        //获取选择的维度视图
        Long viewId = getViewId();
        //构造要分配的数据
        AllocateRecord toAllocateRecord = approveType.buildToAllocateRecordAndFilter(qFilter);
        //减去已分配的数据
        approveType.removeHasAllocateRecords(toAllocateRecord);
        //添加到分配结果
        approveType.addToHasAllocateRecordEntry(toAllocateRecord, templateBaseInfo,viewId);
        //设置为修改标记
        if (!approveType.isRecordEmpty(toAllocateRecord)) {
            this.setChanged(true);
        }
        //清空选择
        this.clearCheckedNodes();
        return;
    }

    /**
     * Reads the id of the chosen dimension view; null when no view is set.
     */
    private Long getViewId() {
        return (Long) getValue(dimView_key, "id");
    }

    /**
     * Deletes the rows selected in the allocation grid; with none selected nothing is deleted and
     * the dirty flag is left alone.
     */
    private void removeAllocateRecord() {
        EntryGrid entryGrid = this.getControl("entryentity_allocate");
        int[] rows = entryGrid.getSelectRows();
        this.getModel().deleteEntryRows("entryentity_allocate", rows);
        if (rows.length != 0) {
            this.setChanged(true);
        }
    }


    /**
     * Select-all checks the cached root and, for the member and custom trees, unchecks node "0"
     * alone to match how labels are counted; the custom tree also needs its grandchildren checked
     * one by one. Clear-all unchecks every checked id in the custom tree and node "0" elsewhere.
     * The label is updated from cached totals at the end.
     */
    private void selectOrClearAllNodes(String entryOrTreeKey, boolean isSelectAll) {
        TreeView treeView = this.getControl(entryOrTreeKey);
        if (isSelectAll) {
            TreeNode root = getTreeNodeCache(entryOrTreeKey);
            // No cached tree means there is nothing to select, so the label is not updated either.
            if (root == null) {
                return;
            }
            treeView.checkNode(root);
            if ("member_tree".equals(entryOrTreeKey) || "custom_tree".equals(entryOrTreeKey)) {
                treeView.unCheckNodeWithoutChild("0");
                //如果是自定义树，需要勾选所有子节点
                if ("custom_tree".equals(entryOrTreeKey)) {
                    List<TreeNode> children = root.getChildren();
                    List<TreeNode> nodes = new ArrayList<>(16);
                    // Only two levels below the root are walked: the children of each top-level
                    // child are collected and checked in one call.
                    if (children != null && children.size() != 0) {
                        //需要两层循环
                        for (TreeNode child : children) {
                            List<TreeNode> childValues = child.getChildren();
                            if (childValues == null) {
                                continue;
                            }
                            nodes.addAll(childValues);
                        }
                        treeView.checkNodes(nodes);
                    }
                }
            }
        } else {
            if ("custom_tree".equals(entryOrTreeKey)) {
                List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
                treeView.uncheckNodes(checkedNodeIds);
            } else {
                treeView.uncheckNode("0");
            }
        }
        Pair<String, Integer> toUpdateLabelInfo = this.getToUpdateLabelInfo(treeView, true, isSelectAll);
        updateLabelValue(toUpdateLabelInfo.p1, toUpdateLabelInfo.p2);
    }

    /**
     * Expands or collapses every node that has children; for the custom tree it starts at the
     * root's children, so the root keeps its state.
     */
    private void expandOrShrinkAllNodes(String entryOrTreeKey, boolean isExpand) {
        TreeView treeView = this.getControl(entryOrTreeKey);
        TreeNode root = getTreeNodeCache(entryOrTreeKey);
        if (root == null) {
            return;
        }
        //如果是自定义树则从第二层开始
        if ("custom_tree".equals(entryOrTreeKey)) {
            List<TreeNode> children = root.getChildren();
            if (children != null) {
                children.forEach(e -> expandOrShrinkNodes(treeView, e, isExpand));
            }
        } else {
            expandOrShrinkNodes(treeView, root, isExpand);
        }
    }

    /**
     * Recursive walk over the subtree: leaves are skipped, a parent is expanded before its
     * children but collapsed after them. Example: for root, A and leaf a1, expand opens root then
     * A; collapse closes A then root.
     */
    private void expandOrShrinkNodes(TreeView treeView, TreeNode node, boolean isExpand) {
        List<TreeNode> children = node.getChildren();
        if (children == null || children.size() == 0) {
            return;
        }
        if (isExpand) {
            treeView.expand(node.getId());
        }
        for (TreeNode child : children) {
            this.expandOrShrinkNodes(treeView, child, isExpand);
        }
        if (!isExpand) {
            treeView.collapse(node.getId());
        }
    }

    /**
     * Opens a multi-select member picker on the model's Entity dimension with data permission
     * checks and custom properties shown, preselecting the members already in the given entry with
     * their ranges; the result comes back to closedCallBack under "selectEntity".
     */
    private void openEntitySelectPage(String entryOrTreeKey) {
        Long modelId = this.getModelId();
        //gen f7
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId,
                NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), DynamicObject.class.getName());
        //集成数据权限
        f8Param.setVerifyPermission(true);
        f8Param.setShowCustomProperty(true);
        f8Param.setShowCustomPropertyColumn(true);
        f8Param.setReturnAllData(true);
        //初始化选择的值和范围
        DynamicObjectCollection entity = this.getModel().getEntryEntity(entryOrTreeKey);
        // The map is keyed by entity id with the row's range as an int; Collectors.toMap throws on
        // two rows with the same entity, and parseInt throws on a range that is not a number.
        Map<Long, Integer> selectEntityIds = entity.stream().collect(Collectors.toMap(
                e -> e.getDynamicObject("entity").getLong("id"),
                e -> Integer.parseInt(e.getString("entity_range"))
        ));
        f8Param.setSelectIds(selectEntityIds);
        //开始打开弹窗
        NewF7Utils.openF8(getView(), f8Param,
                new CloseCallBack(this, "selectEntity"));
    }

    /**
     * Removes the rows selected in the given entry grid from the form model.
     */
    private void deleteSelectRows(String entryOrTreeKey) {
        EntryGrid entryGrid = this.getControl(entryOrTreeKey);
        int[] rows = entryGrid.getSelectRows();
        this.getModel().deleteEntryRows(entryOrTreeKey, rows);
    }

    /**
     * Maps a control key to the tree or entry it acts on; the tests run in order and the first
     * match wins. Examples: select_all_temp gives temp_tree, member_search gives member_tree,
     * select_entity gives entryentity, select_all_member follows the current tab, pre_custom gives
     * custom_tree, search_central gives treeview_centralorg; keys such as btn_add match nothing
     * and give null.
     */
    private String getEntryOrTreeKey(String signKey) {
        String relateKey = null;
        //预算模板
        if (signKey.endsWith("temp") || signKey.startsWith("temp")) {
            relateKey = "temp_tree";
        } else if (signKey.startsWith("member")) {
            relateKey = "member_tree";
        } else if (signKey.endsWith("entity")) {
            relateKey = "entryentity";
        } else if (signKey.endsWith("member")) {
            Tab tab = this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            if ("member".equals(currentTab)) {
                relateKey = "member_tree";
            } else {
                relateKey = "custom_tree";
            }
        } else if (signKey.startsWith("custom") || signKey.endsWith("custom")) {
            relateKey = "custom_tree";
        } else if (signKey.endsWith("central")) {
            relateKey = "treeview_centralorg";
        }

        return relateKey;
    }

    /**
     * Falls back to 0 when no model is set, so callers can compare with 0L without a null check.
     */
    public Long getModelId() {
        Long modelId = (Long) this.getValue("model", "id");
        if (modelId == null) {
            modelId = 0L;
        }
        return modelId;
    }

    /**
     * Only the member picker's "selectEntity" return is handled; other callbacks are left to the
     * base class.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        if ("selectEntity".equals(actionId)) {
            this.handleEntityClosedCallBack(backData);
        }
    }

    /**
     * 处理选择成员F7弹窗返回结果
     */
    private void handleEntityClosedCallBack(Object backData) {
        // A null return leaves the existing rows as they were.
        if (backData == null) {
            return;
        }
        DynamicObjectCollection selectedRows = (DynamicObjectCollection) backData;
        List<Object> selectIds = new ArrayList<>(16);
        selectedRows.forEach(row -> {
            selectIds.add(row.getLong("mid"));
        });
        IDataModel dataModel = getModel();
        // The picker returns the full selection, so the entry is rebuilt: all rows are deleted and
        // one new row is made for each returned row, filled by the same index.
        dataModel.deleteEntryData("entryentity");
        dataModel.batchCreateNewEntryRow("entryentity", selectIds.size());
        for (int i = 0; i < selectIds.size(); i++) {
            DynamicObject selectedRow = selectedRows.get(i);
            // The type class, the member id taken from "mid" and the range taken from "scope" are
            // set on row i.
            getModel().setValue("entitytypeclass", getType(selectedRow), i);
            getModel().setValue("entity", selectIds.get(i), i);
            getModel().setValue("entity_range", selectedRow.getString("scope"), i);
        }
    }

    /**
     * Rows of the property category point to custom property values; every other row points to the
     * entity member tree.
     */
    private String getType(DynamicObject selectedRow) {
        String type = selectedRow.getString("type");
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            return "eb_custompropertyvalue";
        } else {
            return "epm_entitymembertree";
        }
    }

    /**
     * A scope object is taken for the given audit type, view and model on every call and given the
     * current view id, so it always sees the view chosen at that moment.
     */
    private ApproveBaseType getApproveType(String auditType) {
        Long viewId = this.getViewId();
        ApproveBaseType approveType = ApproveTypeUtils.getInstance().getApproveType(auditType, this.getView(), this.getModel());
        approveType.setViewId(viewId);
        return approveType;
    }

    /**
     * Extends the base checks with hasSelect; the list from getBaseCheckTypes is added to in
     * place.
     */
    public List<String> getAllCheckTypes() {
        List<String> baseCheckTypes = getBaseCheckTypes();
        baseCheckTypes.add("hasSelect");
        return baseCheckTypes;
    }

    /**
     * Answers only the hasSelect check: a disabled type passes, an enabled one must hold at least
     * one allocation row in the form, otherwise a message is returned; null means the check
     * passed.
     */
    public String validate(String checkType) {
        if (!"hasSelect".equals(checkType)) {
            return null;
        }
        Boolean enable = (Boolean) getValue("status", null);
        if (!enable) {
            return null;
        }
        String type = this.getAuditType();
        ApproveBaseType auditType = getApproveType(type);
        // No filter is passed here, unlike in handleSave, since only the rows in the form are
        // being counted.
        AllocateRecord allocateRecord = auditType.buildHasAllocateRecords(null);
        boolean isRecordEmpty = auditType.isRecordEmpty(allocateRecord);
        if (isRecordEmpty) {
            return ResManager.loadKDString("启用的审批类型中，审批范围不允许为空。",
                    "ApprovalTypeEditPluginNew_12", "epm-eb-formplugin", new Object[0]);
        }
        return null;
    }

    //保存归口关系分录
    private void saveCentralRelationEntry(DynamicObject approveType){
        // The split flag and the relation entry are copied from the form; the stored relation rows
        // are cleared and rebuilt, so the form's rows replace them.
        approveType.set("centralsplit", getValue("cb_centralsplit", null));
        //归口逻辑
        DynamicObjectCollection relationColl = this.getModel().getEntryEntity("entryentity_relation");
        DynamicObjectCollection centralRelationList = approveType.getDynamicObjectCollection("entryentity_relation");
        centralRelationList.clear();
        for (DynamicObject relation : relationColl){
            DynamicObject centralRelation = centralRelationList.addNew();
            centralRelation.set("budgetorg",relation.getLong("budgetorg.id"));
            centralRelation.set("centralschema",relation.getLong("centralschema.id"));
            // The form stores validstatus as text, and only "1" becomes true on the record.
            centralRelation.set("validstatus","1".equals(relation.getString("validstatus")));
            centralRelation.set("budgetorgview",relation.getLong("budgetorgview.id"));
        }
    }

    /**
     * Returns a message at the first relation row that has no central schema; an empty entry, or
     * one where every row has a schema, gives "".
     */
    private String checkCentralSchema(){
        String result = "";
        DynamicObjectCollection relationColl = this.getModel().getEntryEntity("entryentity_relation");
        for (DynamicObject relation : relationColl){
            Long schemaId = relation.getLong("centralschema.id");
            if (IDUtils.isNull(schemaId)){
                result = ResManager.loadKDString("归口关系方案不存在。","ApprovalTypeEditPluginNew_25", "epm-eb-formplugin", new Object[0]);
                break;
            }
        }
        return result;
    }

    /**
     * The caller picks T by the flag: the number as a String or the id as a Long; a mismatched T
     * fails at the caller's assignment with a ClassCastException.
     */
    private <T> T getCurrMainDimIdOrNum(boolean needNumber){
        return (T) this.getValue(dimList_key, needNumber ? "number" : "id");
    }

    /**
     * The switch values are unboxed straight from the form, so they are expected to hold a
     * Boolean.
     */
    private boolean isUseTemp(){
        return (boolean) this.getValue(useTemp_key,null);
    }
    private boolean isUseMainDim(){
        return (boolean) this.getValue(useDim_key,null);
    }
    private Long getBizModelId(){
        return (Long) this.getValue(bizModel_key,"id");
    }


    /**
     * Checks that the trees needed by the current scope have checked nodes before an add: TEMP_ORG
     * needs both, TEMP needs templates, ORG needs members; each failed check shows its own tip,
     * and any other audit type passes.
     */
    private boolean checkAddClickEvent() {

        String auditType = this.getAuditType();

        if (ApprovalTypeScopeEnum.TEMP_ORG.getCode().equals(auditType)){
            if (!checkTemp()){
                return false;
            }
            if (!checkDim()){
                return false;
            }
        }else if (ApprovalTypeScopeEnum.TEMP.getCode().equals(auditType)){

            if (!checkTemp()){
               return false;
            }

        }else if (ApprovalTypeScopeEnum.ORG.getCode().equals(auditType)){
            if (!checkDim()){
                return false;
            }
        }

        return true;
    }


    /**
     * Any checked node, group nodes included, is enough here, although the label counts only leaf
     * templates.
     */
    private boolean checkTemp() {
        TreeView tempTreeView = getView().getControl("temp_tree");
        List<Map<String, Object>> tempCheckedNodes = tempTreeView.getTreeState().getCheckedNodes();
        if (CollectionUtils.isEmpty(tempCheckedNodes)) {
            getView().showTipNotification(ResManager.loadKDString("请选择模板。","BgTemplateListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * The tree checked depends on the current tab: the member tab means the member tree, any other
     * tab the custom-property tree.
     */
    private boolean checkDim() {
        TreeView dimTreeView;
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if ("member".equals(currentTab)) {
            dimTreeView = getView().getControl("member_tree");
        }else{
            dimTreeView = getView().getControl("custom_tree");
        }

        List<Map<String, Object>> dimCheckedNodes = dimTreeView.getTreeState().getCheckedNodes();
        if (CollectionUtils.isEmpty(dimCheckedNodes)) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度成员。","MemberRangeF7_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * Called after a successful add so the same nodes are not added again; all three trees are
     * cleared whichever scope is in use.
     */
    private void clearCheckedNodes() {
        TreeView tempTree = (TreeView) this.getControl("temp_tree");
        List<String> checkedTempIds = tempTree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isNotEmpty(checkedTempIds)) {
            tempTree.uncheckNodes(checkedTempIds);
        }
        TreeView memberTree = (TreeView) this.getControl("member_tree");
        List<String> checkedMemIds = memberTree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isNotEmpty(checkedMemIds)) {
            memberTree.uncheckNodes(checkedMemIds);
        }
        TreeView propTree = (TreeView) this.getControl("custom_tree");
        List<String> checkedPropIds = propTree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isNotEmpty(checkedPropIds)) {
            propTree.uncheckNodes(checkedPropIds);
        }
    }

    /**
     * Returns true at the first checked template node whose data holds templatetype "1", the
     * apply-template value from getEnumMap; nodes without data are skipped and a missing
     * templatetype counts as "0". Without a cached tree it returns false.
     */
    private boolean isContainApplyTemp(){

        TreeNode tempRoot = getTreeNodeCache("temp_tree");

        if (tempRoot == null) {
            return false;
        }

        TreeView tempTreeView = getView().getControl("temp_tree");
        List<Map<String, Object>> tempCheckedNodes = tempTreeView.getTreeState().getCheckedNodes();

        for (Map<String, Object> checkedNode : tempCheckedNodes) {
            String nodeId = checkedNode.get("id").toString();
            // Each checked id is looked up again in the cached tree because the check state
            // carries no template data.
            TreeNode treeNode = tempRoot.getTreeNode(nodeId, 10);
            Object data = treeNode.getData();
            if (data == null){
                continue;
            }
            Map<String, String> baseInfo = (Map<String, String>) data;
            String templateType = baseInfo.getOrDefault("templatetype", "0");
            if ("1".equals(templateType)) {
                return true;
            }
        }

        return false;

    }
}
