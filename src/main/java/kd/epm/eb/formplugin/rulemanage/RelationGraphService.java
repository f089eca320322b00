package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

/**
 * Opens the relation graph of business rules (eb_relation_graph): of a rule, of a rule instance or
 * one of its details (the rules that ran), or of the rule a report cell traced to. The graph reads
 * what to draw from its custom parameters.
 */
public class RelationGraphService {
    public static final String FORM_ID = "eb_relation_graph";
    public static final String RULE_ID = "ruleIdLong";
    public static final String RULE_INSTANCE_ID = "ruleInstanceIdLong";
    public static final String RULE_INSTANCE_DETAIL_ID = "ruleInstanceDetailIdLong";
    public static final String REPORT_SHOW_BIZ_RULE = "reportShowBizRuleBo";

    private RelationGraphService() {
    }

    public static void openRelationGraphByRuleIdLong(IFormView view, Long ruleIdLong) {
        show(view, RULE_ID, ruleIdLong, null);
    }

    public static void openRelationGraphByRuleInstanceIdLong(IFormView view, Long ruleInstanceIdLong) {
        show(view, RULE_INSTANCE_ID, ruleInstanceIdLong, null);
    }

    public static void openRelationGraphByRuleInstanceDetailIdLong(IFormView view, Long ruleInstanceDetailIdLong) {
        show(view, RULE_INSTANCE_DETAIL_ID, ruleInstanceDetailIdLong, null);
    }

    /** The graph from the rule a report cell traced to (the page's analysis context is in its page cache). */
    public static void openRelationGraphByReportShowBizRuleBo(IFormView view, ReportShowBizRuleBo bo, Long modelId) {
        show(view, REPORT_SHOW_BIZ_RULE, JSON.toJSONString(bo), modelId);
    }

    private static void show(IFormView view, String key, Object value, Long modelId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCustomParam(key, value);
        if (modelId != null) {
            parameter.setCustomParam("model", modelId);
        }
        parameter.setParentPageId(view.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
