package kd.epm.eb.formplugin.bizRuleGroup2;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Base of the business rule list: the model the rules belong to, and the lists opened from it (the
 * rule graph change log, the rule execute cases, the rule instance log, the period variables).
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
}
