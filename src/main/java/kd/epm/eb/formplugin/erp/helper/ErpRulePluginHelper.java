/*
 * Static helpers for rules in the ERP forms. openRule packs a model id and a list of rule ids into
 * an OpenRulePojo and passes it, with the given view, to RuleUtils.openRule.
 * getRelationRuleIdLongSet fetches the rules linked to the one selected template, then asks
 * RuleCaseService which of those are graph relations in the business model. It keeps only the ids
 * that are also in graphRelationRuleSet, and duplicate ids from the service list collapse into the
 * returned set.
 */
package kd.epm.eb.formplugin.erp.helper;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

public class ErpRulePluginHelper {

    public static void openRule(IFormView formView, Long modelIdLong, List<Long> ruleIdLongList) {
        OpenRulePojo openRulePojo = new OpenRulePojo();
        openRulePojo.setModelIdLong(modelIdLong);
        openRulePojo.setRuleIdLongList(ruleIdLongList);
        // The read-only flag is always set here, and the method has no parameter that lets a
        // caller open the rules for editing.
        openRulePojo.setReadonlyBoolean(true);
        RuleUtils.openRule(formView, openRulePojo);
    }

    /**
     * <Description>  根据选择的图的相关规则和模板idLong集合，获得取本图关联的规则集合<br>
     *
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getRelationRuleIdLongSet(Set<Long> graphRelationRuleSet, Long selectNodeIdLong, Long bizModelIdLong) {

        // 根据选择的模板id，获得关联的规则
        Set<Long> templateRuleIdLongSet = RuleRelationService.getInstance().listRuleByTemplateIdSet(Sets.newHashSet(selectNodeIdLong));
        // 查询本业务模型下已关联的规则列表
        List<Long> graphRelationRuleList = RuleCaseService.getInstance().getGraphRelationRuleList(bizModelIdLong, templateRuleIdLongSet);

        // 过滤出与选择模板相关的规则
        return graphRelationRuleList.stream().filter(graphRelationRuleSet::contains).collect(Collectors.toSet());
    }

}
