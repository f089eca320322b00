package kd.epm.eb.formplugin.bizRuleGroup2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * Base of the business rule list: the model and the business model the rules belong to (the one
 * chosen on the page, kept in the page cache, else the user's last choice), the lists opened from
 * it (the rule graph change log, the rule execute cases, the rule instance log, the period
 * variables), and the search trees of the rules (dependencies and data) beside the list.
 */
public abstract class BizRuleGroupList2 extends AbstractListPlugin {
    protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    /** The plug-in and its data model, set when the list initializes. */
    protected IFormPlugin formPlugin;
    protected IDataModel dataModel;

    /** The model of the list: the one chosen on the page (page cache), else the custom parameter "model". */
    public Long getModelId() {
        String cached = getPageCache().get(KEY_MODEL_ID);
        if (cached != null && !cached.isEmpty()) {
            return Long.valueOf(cached);
        }
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model == null) {
            return 0L;
        }
        return model instanceof Number ? ((Number) model).longValue() : Long.valueOf(model.toString());
    }

    /** Drops the search filters of the filter container and shows the list again. */
    protected void resetFilter() {
        getPageCache().remove(RuleGroupListPlugin2Constant.searchFilters);
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.clearSelection();
            billList.refresh();
        }
    }

    /** The log of the changes of the rule graph of the model. */
    protected void showGraphLog() {
        showModelList(RuleGroupListPlugin2Constant.eb_rule_graph_change_log, "model");
    }

    /** The rule execute cases of the model. */
    protected void executeCase() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("eb_ruleexeccaselist");
        parameter.setBillFormId("eb_ruleexeccase");
        parameter.setParentPageId(getView().getPageId());
        parameter.setCustomParam(ExecuteRuleCasePojo.class.getName(),
                JsonUtils.getJsonString(new ExecuteRuleCasePojo().setModelIdLong(getModelId())));
        parameter.setPageId(parameter.getFormId() + getView().getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(this, "executeCase"));
        getView().showForm(parameter);
    }

    /** The execute cases of the earlier kind (rule execute records by case). */
    protected void executeCaseOld() {
        showModelList("eb_executecaserecord", "model");
    }

    /** The log of the rule instances run in the model. */
    protected void showInstanLog() {
        showModelList("eb_rule_instance_log", "model");
    }

    /** The period variables of the model. */
    protected void showVariableSetFrom() {
        showModelList("eb_periodvariable", "model");
    }

    private void showModelList(String billFormId, String modelField) {
        IFormView view = getView();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId("bos_list");
        parameter.setCustomParam("model", getModelId());
        parameter.getListFilterParameter().getQFilters().add(new QFilter(modelField, "=", getModelId()));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** The business model of the list: the one chosen on the page, else the user's last choice for the model. */
    public Long getBizModelId() {
        String cached = getPageCache().get(RuleGroupListPlugin2Constant.bizModelIdLong);
        if (cached != null && !cached.isEmpty()) {
            return Long.valueOf(cached);
        }
        return UserSelectUtils.getUserSelectBusinessModelId(getView(), getModelId());
    }

    protected void setBizModelCache(String bizModelId) {
        getPageCache().put(RuleGroupListPlugin2Constant.bizModelIdLong, bizModelId);
    }

    /** Opens the business models of the model to choose one (answered to "bizmodelclick"). */
    protected void showBizModelForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(RuleGroupListPlugin2Constant.eb_businessmodel);
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.getListFilterParameter().getQFilters().add(new QFilter(RuleGroupListPlugin2Constant.model, "=", getModelId()));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, RuleGroupListPlugin2Constant.BIZMODEL_CALLBACK));
        getView().showForm(parameter);
    }

    /** Shows the name of the chosen business model in its label. */
    protected void updateBizModelLabels() {
        Long bizModelId = getBizModelId();
        DynamicObject bizModel = bizModelId == null ? null : QueryServiceHelper.queryOne(RuleGroupListPlugin2Constant.eb_businessmodel,
                "name", new QFilter("id", "=", bizModelId).toArray());
        Label label = getControl(RuleGroupListPlugin2Constant.bizmodellabel);
        if (label != null) {
            label.setText(bizModel == null ? "" : bizModel.getString("name"));
        }
    }

    /** The key of a control of a kind ("bizrulecatalog") for a tree ("depend", "data"). */
    protected String getControlNameString(String kindString, String treeString) {
        return kindString + treeString;
    }

    /** Forgets the searched trees of the rules (dependencies, data), so they are built again. */
    protected void clearTreeCache() {
        for (String suffix : new String[]{"", RuleGroupListPlugin2Constant.data}) {
            getPageCache().remove(TreeSearchUtil.RESULT_LIST + suffix);
            getPageCache().remove(TreeSearchUtil.FOCUS + suffix);
            getPageCache().remove(TreeSearchUtil.OLD_NODE_CACHE_NAME + suffix);
        }
        getPageCache().remove(TreeSearchUtil.TREE_CACHE_NAME);
        getPageCache().remove("treelistdata1");
    }

    /** Shows the rules of the list again. */
    protected void refreshBillList() {
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.refresh();
        }
    }

    /** Shows the rules again, the selection cleared. */
    protected void refreshAll() {
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.clearSelection();
        }
        refreshBillList();
    }
}
