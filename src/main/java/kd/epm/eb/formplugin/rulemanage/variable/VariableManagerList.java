/*
 * Manages period variables for one model: a tree of variable dimensions and groups on the left and
 * a read-only grid of the focused node's variables on the right. The page cache holds the shared
 * state: the serialized tree root, the last clicked node id, the known dimension ids, the next
 * dimension sequence and the last search result. Rebuilding the tree restores or picks a focused
 * node, then calls treeNodeClick, which reloads the grid through refreshBillList. Deletes check
 * preset members, quote references and ERP control, then ask for confirmation. The actual delete
 * runs only in confirmCallBack, after a Yes.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.dao.variable.VariableCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Also serves as the listener for tree node clicks and search-box enter events, both registered in
 * registerListener.
 */
public class VariableManagerList extends MainSubAbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {
    /**
     * Keys of form controls; the BAR_ keys are handled in click and the BTN_ keys are toolbar
     * items handled in itemClick.
     */
    private static final String MODELSELECT = "modelselect";
    private static final String BAR_EDIT = "bar_edit";
    private static final String BAR_DEL = "bar_del";
    private static final String BAR_ADD = "bar_add";
    private static final String BAR_UP = "bar_up";
    private static final String BAR_DOWN = "bar_down";
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_MODIFY = "btn_modify";
    private static final String BTN_DEL = "btn_del";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String TREEVIEW = "treeviewap";
    private static final String SEARCH = "searchap";
    /**
     * Action id of the model lookup dialog's close callback, matched in closedCallBack.
     */
    private static final String MODELCLICK = "modelclick";
    /**
     * Page-cache key for the serialized tree root written by initDimensionTree and read back by
     * getCurrentNode and search.
     */
    private static final String ROOT = "rootNode";
    /**
     * Used both as the form field key for the selected model and as the field name in
     * eb_periodvariable query filters.
     */
    private static final String MODEL = "model";

    /**
     * Written to only when the variable upgrade fails for a reason other than "hasUpdated".
     */
    private static final Log log = LogFactory.getLog(VariableManagerList.class);

    @Override
    public void registerListener(EventObject e) {
        // Toolbar items go to itemClick, the listed buttons go to click, Enter in the search box
        // goes to search, and tree clicks go to treeNodeClick.
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{MODELSELECT, BAR_EDIT, BAR_DEL, BAR_ADD, BAR_UP, BAR_DOWN});
        Search dimensionSearch = this.getControl(SEARCH);
        dimensionSearch.addEnterListener(this);
        TreeView treeView = this.getView().getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The offset column stays hidden until treeNodeClick focuses a budget-period node.
        this.getView().setVisible(false, new String[]{"offset"});
        // Without a model there is nothing to build, so the label and the tree are left untouched.
        if (!setDefaultModel()) {
            return;
        }
        this.updateModelLabel();
        refreshAll();
    }


    /**
     * Takes the model the user last worked with from UserSelectUtil; returns false and shows a tip
     * when IDUtils reports the id as null.
     */
    private boolean setDefaultModel() {
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "VariableManagerList_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        getModel().setValue(MODEL, modelId);
        return true;
    }

    private void updateModelLabel() {
        // Precondition: MODEL already holds a model object; it is set by setDefaultModel or by the
        // lookup dialog.
        DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL);
        Label modelLabel = this.getControl("modellabel");
        modelLabel.setText(modelObj.getString("name"));
    }

    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL);
        // Returns 0 rather than null when no model is chosen, so callers can pass the result
        // straight into query filters.
        if (modelObj == null) {
            return 0L;
        }
        return modelObj.getLong("id");
    }

    /**
     * Opens a modal single-select lookup list of epm_model records, 960 by 580 px. The selected
     * row comes back to closedCallBack under MODELCLICK.
     */
    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置弹窗尺寸
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, MODELCLICK));
        // Reuses the filters configured on the MODEL basedata field, so the lookup offers the same
        // models as the field itself; no filters gives an empty list.
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case MODELSELECT:
                showModelForm();
                break;
            case BAR_ADD:
                // A null node id makes the dimension dialog open for a new record; BAR_EDIT passes
                // the focused node id so it opens that record.
                showAddDimensionPage(null);
                break;
            case BAR_DEL:
                deleteDimension();
                break;
            case BAR_EDIT:
                TreeView treeView = this.getControl(TREEVIEW);
                String nodeId = treeView.getTreeState().getFocusNodeId();
                showAddDimensionPage(nodeId);
                break;
            case BAR_UP:
            // Up and down step through the cached search result, see searchResultMove.
            case BAR_DOWN:
                searchResultMove(key);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADD:
            // Add and modify share openAddNewPage, which branches on the key.
            case BTN_MODIFY:
                openAddNewPage(key);
                break;
            case BTN_DEL:
                // 删除变量
                delete();
                break;
            case BTN_REFRESH:
                refreshAll();
                break;
            case "updatevar":
                updateVar();
                break;
            default:
                break;
        }
    }

    private void updateVar() {
        // Calls the upgrade service with four null arguments. Any return value that is not an
        // UpgradeResult is ignored without a message.
        Object retData = DispatchServiceHelper.invokeBizService("epm",
                "eb", "VariableMemberUpgradeService", "beforeExecuteSqlWithResult",
                new Object[]{null, null, null, null});
        if (retData instanceof UpgradeResult) {
            UpgradeResult result = (UpgradeResult) retData;
            if (result.isSuccess()) {
                writeLog("update",
                        new MultiLangEnumBridge("变量升级", "AddVariableMemberPlugin_8", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("变量升级成功", "AddVariableMemberPlugin_9", "epm-eb-formplugin"));
                this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "VariableManagerList_16",
                        "epm-eb-formplugin", new Object[0]));
            } else {
                String errorInfo = result.getErrorInfo();
                // "hasUpdated" means the upgrade ran before, so it is reported as a success and
                // not logged.
                if ("hasUpdated".equals(errorInfo)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("升级已完成，无需再次升级。", "VariableManagerList_17",
                            "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("升级失败，请联系管理员。", "VariableManagerList_18",
                            "epm-eb-formplugin", new Object[0]));
                    log.info("VariableUpdateError: " + errorInfo);
                }
            }
        }
    }

    /**
     * Deletes the selected variables in two phases. Here every check runs and a confirm box with
     * callback id "VariableDelete" is shown; confirmCallBack then calls batchDeleteVariable. Any
     * failed check stops the whole delete, not just one row.
     */
    private void delete() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行。", "VariableManagerList_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<Long> varIds = Sets.newHashSetWithExpectedSize(rows.length);
        Long dimensionId = 0l;
        for (int row : rows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", row);
            // A detail-group row (grouptype "2") numbered @BaseY or @NextY01 is preset, and one
            // such row blocks the whole selection.
            if ("2".equals(entryRowEntity.getString("grouptype")) && ("@BaseY".equals(entryRowEntity.get("number")) || "@NextY01".equals(entryRowEntity.get("number")))) {
                getView().showTipNotification(ResManager.loadKDString("预置成员不可删除。", "VariableManagerList_35", "epm-eb-formplugin", new Object[0]));
                return;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entryRowEntity.getLong("id"), "eb_periodvariable");
            // 0 marks "not set yet", so the dimension of the first selected row is used for the
            // quote check of every row.
            if (dimensionId.longValue() == 0) {
                dimensionId = dynamicObject.getDynamicObject("dimension").getLong("id");
            }
            varIds.add(entryRowEntity.getLong("id"));
        }

        // Extends the selection with all descendant variables, so a parent cannot be deleted while
        // its children are referenced.
        addAllChild(varIds, varIds);
        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(getModelId(), dimensionId, varIds, MemberTypeEnum.VARIABLE));
        if (quote.isHasQuote()) {
            this.getView().showMessage(ResManager.loadKDString("变量已被引用，不允许删除。", "VariableManagerList_19", "epm-eb-formplugin", new Object[0]), quote.getMsg(), MessageTypes.Default);
            return;
        }

        // Any descendant under ERP control also blocks the delete.
        Set<Long> erpControlVarValueIds = getErpControlVarValueIds(varIds);
        if (!erpControlVarValueIds.isEmpty()) {
            this.getView().showTipNotification(FormPluginTipUtils.erpControlVariableValue_forBidDel());
            return;
        }

        String msg = ResManager.loadKDString("确定删除选中的变量？", "VariableManagerList_13", "epm-eb-formplugin", new Object[0]);
        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("VariableDelete"));

    }

    /**
     * Adds every descendant of parentIds to varIds, one tree level per call. It queries
     * eb_periodvariable for rows whose parentid is in the current level's ids, compared as
     * strings, then recurses on just those new rows. It stops when a level is empty. Example:
     * select {10}, where 11 has parent 10 and 12 has parent 11. The first call adds 11, the second
     * adds 12, and the third finds nothing.
     */
    private void addAllChild(Set<Long> varIds, Set<Long> parentIds) {
        // In the first call varIds and parentIds are the same set; the ids are copied to strings
        // here, before addAll changes the set.
        Set<String> varStringIds = parentIds.stream().map(x -> x.toString()).collect(Collectors.toSet());
        DynamicObjectCollection query = QueryServiceHelper.query(
                "eb_periodvariable",
                "id",
                new QFilter("parentid", "in", varStringIds).toArray());

        Set<Long> childIds = query.stream().map(var -> var.getLong("id")).collect(Collectors.toSet());
        if (childIds != null && !childIds.isEmpty()) {
            varIds.addAll(childIds);
            addAllChild(varIds, childIds);
        }
    }

    /**
     * Maps member number to the name of the quote source for each eb_member_quote row of this
     * model and dimension number. A null selectVarNums drops the member filter. When a member has
     * several quotes, the last row read wins.
     */
    private Map<String, String> getReferVariable(String modelNumber, String dimensionNum, List<String> selectVarNums) {
        Map<String, String> referVars = new HashMap<>(16);
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);
        qf.and("dimensionnumber", "=", dimensionNum);
        if (selectVarNums != null) {
            qf.and("membernumber", "in", selectVarNums);
        }
        DynamicObjectCollection results = QueryServiceHelper.query("eb_member_quote", "id,quotenumber,resource,membernumber", qf.toArray());
        if (!results.isEmpty()) {
            results.forEach(e -> {
                String referSource = MemberQuoteResourceEnum.getEnumByIndex(e.getInt("resource")).getName();
                String memberNum = e.getString("membernumber");
                referVars.put(memberNum, referSource);
            });
        }
        return referVars;
    }

    /**
     * Opens the variable form for a new variable or, for BTN_MODIFY, for the one selected row.
     * Which form and which group type it gets depends on the focused tree node.
     */
    private void openAddNewPage(String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        if (BTN_MODIFY.equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // Modify needs exactly one selected row; zero or several rows only show a tip.
            if (rows.length != 1) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请仅选择一行数据。", "VariableManagerList_5", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Object value = this.getModel().getValue("id", rows[0]);
            String id = value.toString();

            // An ERP-controlled value only shows a notice here; the method carries on and opens
            // the form.
            if (isErpControlVarValueId(id)) {
                getView().showTipNotification(FormPluginTipUtils.erpControlVariableValue_forBidModify());
            }

            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_periodvariable");
            openParameter.put("pkId", id);
            // Building the parameter from formId and pkId makes the form load the existing record;
            // isModify tells the form it is editing.
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setCustomParam("isModify", "1");
        }
        formShowParameter.setFormId("eb_periodvariable");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addAndModifyMember"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());

        TreeNode node = getCurrentNode();
        // The node check comes after the modify checks, so a missing node is reported only once a
        // row is valid.
        if (node == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择分组。", "VariableManagerList_34", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (node.getId().contains("multilevel:") && BTN_ADD.equals(key)) {
            formShowParameter.setFormId("eb_multivariable");
            formShowParameter.setCustomParam("grouptype", "2"); // 明细分组
        } else if (node.getId().contains("singlelevel:")) {
            formShowParameter.setCustomParam("grouptype", "1"); // 常规分组
        } // 修改

        Map<String, String> dataMap = (Map<String, String>) node.getData();
        // A budget-period dimension node is its own entry in its data map (node id equals data
        // "id"), and variables must go into one of its groups instead.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dataMap.get("dimensionNumber")) && node.getId().equals(dataMap.get("id"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择明细分组。", "VariableManagerList_33", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String dimensionId = dataMap.get("dimensionId");
        formShowParameter.setCustomParam("dimension", dimensionId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * True when ERP mapping controls this id as a variable value in the current model.
     */
    public boolean isErpControlVarValueId(Object id) {
        return ErpMappingRelationService.getInstance()
                .isErpControlId(getModelId(), BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(),
                        IDUtils.toLong(id));
    }

    /**
     * Same check as isErpControlVarValueId, but against the variable entity rather than the
     * variable value entity.
     */
    public boolean isErpControlVarId(Object id) {
        return ErpMappingRelationService.getInstance()
                .isErpControlId(getModelId(), BizEntityLoadProperty.VARIABLE.getEntityNumber(),
                        IDUtils.toLong(id));
    }

    /**
     * Returns the subset of the given ids that ERP mapping controls as variable values; delete and
     * refreshBillList use it to block or flag rows.
     */
    public Set<Long> getErpControlVarValueIds(Set<Long> varValueIds) {
        return ErpMappingRelationService.getInstance()
                .getControlledIds(getModelId(), BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(),
                        varValueIds);
    }

    /**
     * Checks that the focused dimension node may be deleted, then asks with Yes/No under callback
     * id "dimensionDelete". Nodes whose id holds "multilevel:" or "singlelevel:" are preset groups
     * and are refused. If getCurrentNode finds no node, the ERP and quote checks are skipped and
     * the confirm box still appears.
     */
    private void deleteDimension() {
        TreeView treeView = this.getControl(TREEVIEW);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择需要删除的维度。", "VariableManagerList_7", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if (nodeId.contains("multilevel:") || nodeId.contains("singlelevel:")) {
            getView().showTipNotification(ResManager
                    .loadKDString("预置分组不可删除。", "VariableManagerList_41", "epm-eb-formplugin", new Object[0]));
            return;
        }

        TreeNode node = getCurrentNode();
        if (node != null) {
            Map<String, String> dataMap = (Map<String, String>) node.getData();
            String dimensionId = dataMap.get("dimensionId");

            // Collects every variable of this model and dimension, because deleting the dimension
            // deletes them all.
            DynamicObjectCollection query = QueryServiceHelper.query(
                    "eb_periodvariable",
                    "id,number",
                    new QFilter(MODEL, "=", getModelId()).and("dimension", "=", Long.valueOf(dimensionId)).toArray());
            Set<Long> varIds = query.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

            // The focused node id itself is what is checked against the ERP-controlled variable
            // entity.
            if (isErpControlVarId(nodeId)) {
                this.getView().showTipNotification(FormPluginTipUtils.erpControlVariableValue_forBidDel());
                return;
            }

            QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(getModelId(), Long.valueOf(Long.parseLong(dimensionId)), varIds, MemberTypeEnum.VARIABLE));
            if (quote.isHasQuote()) {
                this.getView().showMessage(ResManager.loadKDString("变量已被引用，不允许删除。", "VariableManagerList_19", "epm-eb-formplugin", new Object[0]), quote.getMsg(), MessageTypes.Default);
                return;
            }

        }

        String msg = ResManager.loadKDString("删除维度同时将会删除该维度的所有变量，是否删除所选择的维度？", "VariableManagerList_8", "epm-eb-formplugin", new Object[0]);
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("dimensionDelete"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes != result) {
            return;
        }
        String callBackId = event.getCallBackId();
        Map<String, String> operationResult = new HashMap<>(16);
        if ("dimensionDelete".equals(callBackId)) {
            TreeNode node = getCurrentNode();
            if (node != null) {
                String nodeId = node.getId();
                Map<String, String> dataMap = (Map<String, String>) node.getData();
                String dimensionId = dataMap.get("dimensionId");
                // Variables are removed first; the eb_dimensionvariable record whose id is the
                // node id is deleted only if that succeeded.
                if (batchDeleteVariableByDim(operationResult, null, dimensionId)) {
                    DeleteServiceHelper.delete("eb_dimensionvariable", new QFilter[]{new QFilter("id", "=", Long.valueOf(nodeId))});
                    // Clearing currentNodeId makes the rebuild in refreshAll focus the first
                    // dimension, since the deleted node is gone.
                    this.getPageCache().put("currentNodeId", null);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "VariableManagerList_3", "epm-eb-formplugin", new Object[0]));
                    Set<Long> ids = new HashSet<>(16);
                    ids.add(Long.valueOf(nodeId));
                    // Removes the member-quote records of the VarDimension type kept for this
                    // dimension node.
                    DispatchServiceHelper.invokeBizService("epm",
                            "eb", "MemberQuoteService", "delete",
                            new Object[]{MemberQuoteResourceEnum.VarDimension.getType(), ids});
                    VariableCacheService.getInstance().clearCache(getModelId());
                    this.refreshAll();
                } else {
                    String message = StringUtils.join(new String[]{ResManager
                            .loadKDString("删除变量管理的维度失败：\n", "VariableManagerList_2", "epm-eb-formplugin",
                                    new Object[0]), operationResult.get("errMessage")});
                    String title = ResManager
                            .loadKDString("删除失败", "VariableManagerList_4", "epm-eb-formplugin", new Object[0]);
                    showOperationResult(title, message);
                }
                writeLog("delete",
                        new MultiLangEnumBridge("变量分组删除", "VariableManagerList_38", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("变量分组：%1$s，删除成功。", "ExamineListPlugin_56", "epm-eb-formplugin"),
                        node.getText());
            }
        } else if ("VariableDelete".equals(callBackId)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // The selection is read again at confirm time, and batchDeleteVariable expands it to
            // descendants and checks quotes once more.
            int[] rows = entryGrid.getSelectRows();
            if (batchDeleteVariable(operationResult, rows, rows.length)) {
                writeLog("delete",
                        new MultiLangEnumBridge("变量删除", "VariableManagerList_39", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("变量删除成功", "VariableManagerList_40", "epm-eb-formplugin"));
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "VariableManagerList_3", "epm-eb-formplugin", new Object[0]));
                VariableCacheService.getInstance().clearCache(getModelId());
                // Only the grid is reloaded here, since deleting variables leaves the tree
                // unchanged.
                refreshBillList();
            } else {
                showOperationResult(operationResult.get("title"), operationResult.get("errMessage"));
            }
        }
    }

    /**
     * Deletes every eb_periodvariable row of the current model in the given dimension. Returns
     * false and fills "title" and "errMessage" if any of them is quoted. The quote check is run
     * again at confirm time.
     */
    private boolean batchDeleteVariableByDim(Map<String, String> operationResult, Object o, String dimensionId) {
        DynamicObjectCollection query = QueryServiceHelper.query(
                "eb_periodvariable",
                "id,number",
                new QFilter(MODEL, "=", getModelId()).and("dimension", "=", Long.valueOf(dimensionId)).toArray());
        Set<Long> varIds = query.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(getModelId(), Long.valueOf(Long.parseLong(dimensionId)), varIds, MemberTypeEnum.VARIABLE));
        if (quote.isHasQuote()) {
            operationResult.put("title", ResManager.loadKDString("变量已被引用，不允许删除。", "VariableManagerList_19", "epm-eb-formplugin", new Object[0]));
            operationResult.put("errMessage", quote.getMsg());
            return false;
        }

        QFilter qFilter = new QFilter("id", "in", varIds);
        DeleteServiceHelper.delete("eb_periodvariable", new QFilter[]{qFilter});
        return true;
    }

    /**
     * Deletes the rows picked by getSelectVarIds together with all their descendants. Returns
     * false, filling "title" and "errMessage", if any of them is quoted.
     */
    private boolean batchDeleteVariable(Map<String, String> operationResult, int[] rows, int rowSum) {
        List<Long> selectIds = getSelectVarIds(rows, rowSum);

        Set<String> selectIdString = selectIds.stream().map(x -> x.toString()).collect(Collectors.toSet());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id,number,dimension.id", new QFilter("id", "in", selectIds).toArray());

        // Descendant rows are appended after the selected rows, so get(0) below, when present, is
        // a selected row that carries dimension.id.
        queryAllChild(query, selectIdString);

        Long dimensionid = 0l;
        if (CollectionUtils.isNotEmpty(query)) {
            dimensionid = query.get(0).getLong("dimension.id");
        }

        // A variable can arrive twice, for example when both a parent and its child are selected.
        // The merge keeps the first row, so each id appears once in varIds.
        Map<Long, String> numberMap = query.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("number"), (a, b) -> a));
        Set<Long> varIds = numberMap.keySet();

        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(getModelId(), dimensionid, varIds, MemberTypeEnum.VARIABLE));
        if (quote.isHasQuote()) {
            operationResult.put("title", ResManager.loadKDString("变量已被引用，不允许删除。", "VariableManagerList_19", "epm-eb-formplugin", new Object[0]));
            operationResult.put("errMessage", quote.getMsg());
            return false;
        }

        QFilter qFilter = new QFilter("id", "in", varIds);
        DeleteServiceHelper.delete("eb_periodvariable", new QFilter[]{qFilter});
        return true;
    }

    /**
     * Appends the rows of every descendant of the given string ids to baseQuery, one level per
     * call, and stops when a level returns nothing. This is the row-collecting counterpart of
     * addAllChild.
     */
    private void queryAllChild(DynamicObjectCollection baseQuery, Set<String> selectIdString) {
        DynamicObjectCollection childQuery = QueryServiceHelper.query(
                "eb_periodvariable",
                "id,number",
                new QFilter("parentid", "in", selectIdString).toArray());

        if (childQuery != null && !childQuery.isEmpty()) {
            baseQuery.addAll(childQuery);
            Set<String> childIds = childQuery.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
            queryAllChild(baseQuery, childIds);
        }
        return;
    }

    /**
     * Reads the id column of the given grid rows. A null rows array means the first rowSum rows in
     * order. Rows with a null id are skipped.
     */
    private List<Long> getSelectVarIds(int[] rows, int rowSum) {
        List<Long> ids = new ArrayList<>(16);
        for (int i = 0; i < rowSum; ++i) {
            Object id = this.getModel().getValue("id", rows == null ? i : rows[i]);
            if (id != null) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return ids;
    }

    /**
     * Returns the ids of the chosen rows whose number is in numberList; row selection works as in
     * getSelectVarIds.
     */
    private Set<Long> getVariableIdByNumber(List<String> numberList, int[] rows, int rowSum) {
        Set<Long> varIdList = new HashSet<>(16);
        for (int i = 0; i < rowSum; ++i) {
            int row = rows == null ? i : rows[i];
            String number = this.getModel().getValue("number", row).toString();
            if (numberList.contains(number)) {
                varIdList.add(Long.valueOf(this.getModel().getValue("id", row).toString()));
            }
        }
        return varIdList;
    }

    /**
     * Builds one line per entry from the "%1引用了成员%2" format. The map value fills %1 and the key
     * fills %2, matching the member-number to source map from getReferVariable.
     */
    private String getErrMessage(Map<String, String> numberMap) {
        StringBuilder str = new StringBuilder();
        for (Map.Entry<String, String> info : numberMap.entrySet()) {
            str.append(ResManager
                    .loadResFormat("%1引用了成员%2\n", "VariableManagerList_15", "epm-eb-formplugin",
                            new Object[]{info.getValue(), info.getKey()}));
        }
        return str.toString();
    }

    private void showOperationResult(String title, String errMessage) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        // The "OperationResult" action id has no branch of its own in closedCallBack, so closing
        // this dialog ends in the else branch, which reloads the grid.
        showParameter.setCloseCallBack(new CloseCallBack(this, "OperationResult"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", title);
        showParameter.setCustomParam("errorMsg", errMessage);
        showParameter.setShowTitle(Boolean.FALSE);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the dimension form, loading the record with id nodeId when one is given. It passes the
     * next sequence and the known dimension ids that initDimensionTree cached, so the tree must
     * have been built first.
     */
    private void showAddDimensionPage(String nodeId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        if (StringUtils.isNotEmpty(nodeId)) {
            Map<String, Object> openParameter = new HashMap<>();
            openParameter.put("formId", "eb_dimensionvariable");
            openParameter.put("pkId", nodeId);
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        }
        formShowParameter.setFormId("eb_dimensionvariable");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addAndModifyDimension"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());
        String seq = this.getPageCache().get("newSeq");
        // newSeq is cached as plain digits, so reading it as JSON yields an Integer.
        formShowParameter.setCustomParam("dseq", SerializationUtils.fromJsonString(seq, Integer.class));
        formShowParameter.setCustomParam("dimensionIds", this.getPageCache().get("dimensionIds"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (MODELCLICK.equals(key)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Anything but exactly one selected row leaves the model unchanged.
            if (returnData == null || returnData.size() != 1) {
                return;
            }
            // Setting MODEL is the change propertyChanged reacts to by updating the label and
            // rebuilding the tree.
            this.getModel().setValue(MODEL, returnData.get(0).getPrimaryKeyValue());
        } else if ("addAndModifyDimension".equals(key)) {
            refreshAll();
        } else {
            refreshBillList();
            EntryGrid entryGrid = getView().getControl("entryentity");
            // 重置脏标记
            this.getModel().setDataChanged(false);
            // 滚动到第一行
            entryGrid.setPageIndex(1);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a model change matters here; the focused node is forgotten so the rebuild starts at
        // the first dimension of the new model.
        if (MODEL.equals(key)) {
            updateModelLabel();
            this.getPageCache().put("currentNodeId", null);
            refreshAll();
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), this.getModelId());
            TreeView treeView = this.getView().getControl(TREEVIEW);
            List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
            // With no selected tree node, the previous model's rows are cleared from the grid.
            if (selectedNodes.isEmpty()) {
                this.getModel().deleteEntryData("entryentity");
            }
        }
    }

    private void refreshAll() {
        // 刷新左面维度树，重置缓存
        refreshTree();
    }

    private void refreshTree() {
        initDimensionTree();
    }

    /**
     * Rebuilds the tree for the current model and refreshes the cached root, dimensionIds and
     * newSeq. It then restores the focus and loads the grid through treeNodeClick, which also
     * stores currentNodeId again.
     */
    private void initDimensionTree() {
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.deleteAllNodes();
        TreeNode root = VariableUtils.getVariableTreeNode(this.getModelId());
        treeView.addNode(root);
        treeView.expand(root.getId());
        this.getPageCache().put(ROOT, ObjectSerialUtil.toByteSerialized(root));
        DynamicObjectCollection variables = VariableUtils.getVariables(this.getModelId(), "dimension,dseq");
        this.getPageCache().put("dimensionIds", SerializationUtils.toJsonString(variables.stream()
                .map(e -> e.getString("dimension")).collect(Collectors.toSet())));
        // The next dimension sequence is the last returned variable's dseq plus one, or 1 if there
        // are none. Example: dseq values 1, 2, 5 in that order give 6. This uses the last element,
        // not the largest.
        this.getPageCache().put("newSeq", String.valueOf(CollectionUtils.isNotEmpty(variables) ? variables.get(variables.size() - 1).getInt("dseq") + 1 : 1));

        String beforeNodeId = this.getPageCache().get("currentNodeId");
        if (StringUtils.isNotEmpty(beforeNodeId)) {
            // The node clicked before the rebuild is looked up in the new tree, searching two
            // levels deep.
            TreeNode treeNode = root.getTreeNode(beforeNodeId, 2);
            treeView.focusNode(treeNode);
            treeNodeClick(new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId()));
        } else if (root.getChildren() != null && root.getChildren().size() > 0) {
            TreeNode node = root.getChildren().get(0);
            treeView.focusNode(node);
            treeNodeClick(new TreeNodeEvent(this, node.getParentid(), node.getId()));
        } else {
            getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * Replaces the grid rows with the variables of the node getCurrentNode returns. A null result
     * from getVariableInfo leaves the grid empty.
     */
    private void refreshBillList() {
        getModel().deleteEntryData("entryentity");
        TreeNode node = getCurrentNode();
        DynamicObjectCollection variableInfos = VariableUtils.getVariableInfo(this.getModelId(), node);
        if (variableInfos == null) {
            return;
        }
        Set<Long> varValueIds = variableInfos.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Set<Long> erpControlVarValueIds = getErpControlVarValueIds(varValueIds);
        // Rows are created in one batch and filled by position, in the order getVariableInfo
        // returned them.
        this.getModel().batchCreateNewEntryRow("entryentity", variableInfos.size());
        int row = 0;
        for (DynamicObject variableInfo : variableInfos) {
            this.getModel().setValue("id", variableInfo.getString("id"), row);
            this.getModel().setValue("name", variableInfo.getString("name"), row);
            this.getModel().setValue("number", variableInfo.getString("number"), row);
            this.getModel().setValue("offset", variableInfo.getString("offset"), row);
            this.getModel().setValue("description", variableInfo.getString("description"), row);
            // Group type is normalised: "2" stays detail, and any other value, including null,
            // becomes "1".
            this.getModel().setValue("grouptype", "2".equals(variableInfo.getString("grouptype")) ? "2" : "1", row);
            this.getModel().setValue("iserpcontrol", erpControlVarValueIds.contains(variableInfo.getLong("id")) ? "1" : "0", row);
            row++;
        }
        this.getView().updateView("entryentity");
        // The grid is made read-only; changes go through the variable form opened by
        // openAddNewPage.
        this.getView().setEnable(false, new String[]{"entryentity"});
        // The ERP flag column is shown only when the model has any ERP control at all.
        this.getView().setVisible(ErpMappingRelationService.getInstance().isExistErpControl(getModelId()), new String[]{"iserpcontrol"});
    }

    private TreeNode getCurrentNode() {
        TreeView treeView = this.getControl(TREEVIEW);
        // The cached root is deserialized on each call, so the result reflects the tree as of the
        // last initDimensionTree. Returns null before any tree is cached.
        TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROOT));
        return root == null ? null : root.getTreeNode(treeView.getTreeState().getFocusNodeId(), 2);
    }

    @Override
    public void search(SearchEnterEvent event) {
        Search search = (Search) event.getSource();
        String key = search.getKey();
        // textUpper is the trimmed input as typed and text is its lower-case form. A node matches
        // if its text holds either one. Example: "Period" finds "Period" and "period", but not
        // "PERIOD".
        String textUpper = event.getText().trim();
        String text = textUpper.toLowerCase();
        List<TreeNode> searchResult = new ArrayList<>(16);

        if (SEARCH.equals(key)) {
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROOT));
            // Only the top-level nodes, the dimensions, are searched.
            List<TreeNode> child = root.getChildren();
            if (child != null) {
                for (TreeNode node : child) {
                    String message = node.getText();
                    if (message.contains(text) || message.contains(textUpper)) {
                        searchResult.add(node);
                    }
                }
            }
        }

        if (searchResult.size() == 0) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("无相关的维度。", "VariableManagerList_10", "epm-eb-formplugin",
                            new Object[0]));
        } else {
            TreeView treeView = (TreeView) getControl(TREEVIEW);
            treeView.focusNode(searchResult.get(0));
            // The full match list is cached so BAR_UP and BAR_DOWN can step through it; the first
            // match is focused and its grid is loaded.
            this.getPageCache().put("searchResult", ObjectSerialUtil.toByteSerialized(searchResult));
            refreshBillList();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // Stored so that initDimensionTree can focus the same node again after a rebuild.
        this.getPageCache().put("currentNodeId", nodeId);
        // The offset and grouptype columns apply only to budget-period variables, so both are
        // shown for those nodes and hidden otherwise.
        if (VariableUtils.isBudgetPeriod(getModelId(), getCurrentNode())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"offset"});

            this.getView().setVisible(Boolean.TRUE, new String[]{"grouptype"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"grouptype"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"offset"});
        }
        refreshBillList();
        EntryGrid entryGrid = getView().getControl("entryentity");
        // 重置脏标记
        this.getModel().setDataChanged(false);
        // 滚动到第一行
        entryGrid.setPageIndex(1);
    }

    /**
     * Moves the focus one step through the cached search result. If the focused node is not in the
     * list, the focus jumps to the first match. Example: with matches [A, B, C] and B focused, up
     * goes to A and down to C; down from C only shows a tip.
     */
    private void searchResultMove(String key) {
        int index = -1;
        String result = this.getPageCache().get("searchResult");
        // Nothing happens until a search has produced a result.
        if (StringUtils.isEmpty(result)) {
            return;
        }
        TreeView treeView = (TreeView) getControl(TREEVIEW);
        String currentNodeId = treeView.getTreeState().getFocusNodeId();
        List<TreeNode> resultNodes = (List<TreeNode>) ObjectSerialUtil.deSerializedBytes(result);
        for (int i = 0; i < resultNodes.size(); i++) {
            if (resultNodes.get(i).getId().equals(currentNodeId)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            treeView.focusNode(resultNodes.get(0));
            refreshBillList();
            return;
        }
        if (BAR_UP.equals(key)) {
            if (index == 0) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("已是第一个维度。", "VariableManagerList_11", "epm-eb-formplugin",
                                new Object[0]));
                return;
            }
            treeView.focusNode(resultNodes.get(index - 1));
            refreshBillList();
        } else {
            if (index == resultNodes.size() - 1) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("已是最后一个维度。", "VariableManagerList_12", "epm-eb-formplugin",
                                new Object[0]));
                return;
            }
            treeView.focusNode(resultNodes.get(index + 1));
            refreshBillList();
        }

    }

}
