package kd.epm.eb.olap.service;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** Which business rules apply to a cell of a report. */
public class ShowBizRuleUtils {

    /**
     * Whether a rule whose targets are leftMembers (dimension to members) writes the cell: every
     * target dimension holds the cell's member, and the cell is a leaf (or not) as the rule asks.
     */
    public static boolean hasRelationBoolean(Map<String, String> cellMembers, Map<String, Set<String>> leftMembers, boolean cellIsLeaf,
            LeafFeature leafFeature) {
        if (leafFeature == LeafFeature.LEAF && !cellIsLeaf || leafFeature == LeafFeature.NOTLEAF && cellIsLeaf) {
            return false;
        }
        if (leftMembers == null || cellMembers == null) {
            return false;
        }
        for (Map.Entry<String, Set<String>> e : leftMembers.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            String member = cellMembers.get(e.getKey());
            if (member == null || !e.getValue().contains(member)) {
                return false;
            }
        }
        return true;
    }

    /** The same with the engine's leaf feature (the one a rule holds). */
    public static boolean hasRelationBoolean(Map<String, String> cellMembers, Map<String, Set<String>> leftMembers, boolean cellIsLeaf,
            kd.epm.eb.algo.olap.LeafFeature leafFeature) {
        return hasRelationBoolean(cellMembers, leftMembers, cellIsLeaf, leafFeature == null ? null : LeafFeature.of(leafFeature.getNumber()));
    }

    /** Whether a member of the cell is virtual (its "virtual" property set): no rule writes such cells. */
    public static boolean containVirtualMemberBoolean(Map<String, String> cellMembers, IModelCacheHelper cache) {
        for (Map.Entry<String, String> e : cellMembers.entrySet()) {
            Member m = cache.getMember(e.getKey(), null, e.getValue());
            if (m != null && ("1".equals(String.valueOf(m.getPropertyValue("virtual"))) || Boolean.TRUE.equals(m.getPropertyValue("virtual")))) {
                return true;
            }
        }
        return false;
    }

    /** Whether every member of the cell is a leaf. */
    public static boolean leafBoolean(Map<String, String> cellMembers, IModelCacheHelper cache, Long viewId) {
        for (Map.Entry<String, String> e : cellMembers.entrySet()) {
            Member m = cache.getMember(e.getKey(), viewId, e.getValue());
            if (m != null && !m.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first enabled business rule of the model (of the business model's range, when one is given)
     * that writes the cell (its targets hold the cell's members, as leaf or not as it asks); null
     * when none does, or when the cell has a virtual member and the rule asks for leaves.
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> cellMembers, Long modelId, Long bizModelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Object range = bizModelId != null ? bizModelId : new QFilter("model", "=", modelId);
        boolean cellIsLeaf = leafBoolean(cellMembers, cache, null);
        for (RuleDto rule : RuleService.getInstance().listRule(range, true, null)) {
            if (hasRelationBoolean(cellMembers, rule.getLeftMembers(), cellIsLeaf, rule.getLeafFeature())) {
                if (containVirtualMemberBoolean(cellMembers, cache) && rule.getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF) {
                    return null;
                }
                ReportShowBizRuleBo bo = new ReportShowBizRuleBo();
                bo.setId(rule.getId());
                bo.setNumber(rule.getNumber());
                bo.setName(rule.getName());
                return bo;
            }
        }
        return null;
    }
}
