/*
 * Builds the data of the release form and opens it. getRuleReleasePojo loads all requested rules
 * in one query and then walks the ids in the given order. It skips ids without a rule. For each
 * number ending in ".edit", it looks up the same model's rule with the suffix removed as its
 * origin. openRuleReleasePlugin marks the pojo with type "RULE", serializes it and opens the form
 * modally with the caller's close call back.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.RuleReleaseRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;

/**
 * Releasing rules: the release form (eb_rule_release) lists the rules to release, each with the
 * released rule it replaces (a rule "A.edit" is the edited copy of the released rule "A").
 */
public class RuleReleaseUtils {
    public static final String FORM_ID = "eb_rule_release";
    static final String EDIT_SUFFIX = ".edit";

    /** The rows of the rules to release, in the order of the ids. */
    public static RuleReleasePojo getRuleReleasePojo(List<Long> ruleIdLongList) {
        RuleReleasePojo ruleReleasePojo = new RuleReleasePojo();
        List<RuleReleaseRowPojo> rows = new ArrayList<>(ruleIdLongList.size());
        ruleReleasePojo.setRuleReleaseRowPojoList(rows);
        // A single query keyed by fid avoids one query per id. The map's order does not matter,
        // because the loop follows the id list.
        Map<Long, EbBizruleset> rules = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fformulashow", "fmodel", "fbizctrlrangeid")
                .whereIn("fid", ruleIdLongList).toLongRowMap("fid");
        for (Long ruleIdLong : ruleIdLongList) {
            EbBizruleset rule = rules.get(ruleIdLong);
            // Ids with no stored rule are dropped, so there can be fewer rows than ids. A repeated
            // id yields a repeated row.
            if (rule == null) {
                continue;
            }
            // These are overwritten for every found rule, so with rules from several models the
            // pojo keeps the last found rule's ids. With no rule found they stay unset.
            ruleReleasePojo.setModelIdLong(rule.getModelLong()).setBusinessModelIdLong(rule.getBizctrlrangeidLong());
            RuleReleaseRowPojo row = new RuleReleaseRowPojo().setIdLong(rule.getIdLong()).setRuleNumberString(rule.getNumberString())
                    .setRuleNameString(rule.getNameString()).setRuleFormulashowString(rule.getFormulashowString());
            if (rule.getNumberString() != null && rule.getNumberString().endsWith(EDIT_SUFFIX)) {
                // Example: "A.edit" has length 6 and the suffix length 5, so substring(0, 1) gives
                // "A".
                String originNumber = rule.getNumberString().substring(0, rule.getNumberString().length() - EDIT_SUFFIX.length());
                List<EbBizruleset> origins = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber", "fformulashow")
                        .whereEqual("fmodel", rule.getModelLong()).whereEqual("fnumber", originNumber).toRowList();
                // A rule with no released origin keeps its origin fields unset.
                if (!origins.isEmpty()) {
                    row.setOriginRuleIdLong(origins.get(0).getIdLong()).setOriginRuleFormulashowString(origins.get(0).getFormulashowString());
                }
            }
            rows.add(row);
        }
        return ruleReleasePojo;
    }

    /** Opens the release form on the rules; the close call back hears how it ended. */
    public static void openRuleReleasePlugin(IFormView view, List<Long> ruleIdLongList, CloseCallBack closeCallBack) {
        RuleReleasePojo ruleReleasePojo = getRuleReleasePojo(ruleIdLongList).setTypeString("RULE");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCustomParam(RuleReleasePojo.class.getName(), JsonUtils.getJsonString(ruleReleasePojo));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
