package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.olap.impl.bizrule.RuleService;

/** Brings the rules up to date after what they are built on changed. */
public class RuleUpdateServiceImpl {
    private static final RuleUpdateServiceImpl INSTANCE = new RuleUpdateServiceImpl();

    public static RuleUpdateServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * After the model's variables changed: the rules are read again, related again to the templates
     * of their business models, and the graphs of the model's rules are rebuilt.
     */
    public void afterSave(Long modelId, List<Object> ruleIds) {
        RuleService.getInstance().deleteRuleFromCacheByModel(modelId);
        Map<Long, Set<Long>> rulesByBizModel = new LinkedHashMap<>();
        if (ruleIds != null && !ruleIds.isEmpty()) {
            for (DynamicObject rule : QueryServiceHelper.query("eb_bizruleset", "id,bizctrlrangeid", new QFilter("id", "in", ruleIds).toArray())) {
                rulesByBizModel.computeIfAbsent(rule.getLong("bizctrlrangeid"), k -> new LinkedHashSet<>()).add(rule.getLong("id"));
            }
        }
        rulesByBizModel.forEach((bizModelId, ids) -> RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(bizModelId, ids, false));
        RuleGraphService.getInstance().updateGraphByModel(modelId);
    }

    /**
     * After members of a dimension were moved under another parent (pasted): the business rules that
     * name any of them (their references, eb_member_quote) are brought up to date as after a save.
     */
    public void updateAfterMemberPaste(Long modelId, Long dimensionId, Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        Set<Object> ruleIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).and("memberid", "in", memberIds)
                .and("resource", "=", Integer.valueOf(MemberQuoteResourceEnum.BizRule.getType()));
        for (DynamicObject quote : QueryServiceHelper.query("eb_member_quote", "resourceid", filter.toArray())) {
            ruleIds.add(quote.getLong("resourceid"));
        }
        if (!ruleIds.isEmpty()) {
            afterSave(modelId, new ArrayList<>(ruleIds));
        }
    }
}
