/*
 * Narrows a trace context's candidate rules to those whose left (written) members reach a scope of
 * leaf members. LeafRuleTraceContext carries the scope, the rules (deduplicated by id), the full
 * rule graph and the model cache. matchRules reads only the context's beMatchRules list and its
 * cache. That list starts empty, so nothing matches until it is set. meets compares each left
 * member, and the members the cache returns below it, with the scope.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.MutableGraph;

import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;

/** Which rules write the cells of a scope of leaf members (dimension number to member numbers). */
public class LeafRuleTraceHelper {

    /**
     * The rules (of the context's rules to match) whose left side meets the scope: in every
     * dimension that both name, one of the rule's members, or a leaf below it, is in the scope.
     */
    public static List<RuleNodeBo> matchRules(LeafRuleTraceContext context, Map<String, Set<String>> leafScope) {
        List<RuleNodeBo> matched = new ArrayList<>();
        for (RuleNodeBo rule : context.getBeMatchRules()) {
            // Rules are tested against the leafScope argument, not the scope stored in the
            // context.
            if (meets(rule.getRuleDto().getLeftMembers(), leafScope, context.getModelCache())) {
                matched.add(rule);
            }
        }
        return matched;
    }

    private static boolean meets(Map<String, Set<String>> left, Map<String, Set<String>> scope, IModelCacheHelper modelCache) {
        // A rule with no left members never matches.
        if (left == null || left.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, Set<String>> entry : left.entrySet()) {
            Set<String> inScope = scope == null ? null : scope.get(entry.getKey());
            // A dimension that is missing or empty on either side is skipped. For left
            // {Account:[A1], Entity:[E1]} and scope {Account:[A11]}, Entity is skipped, and the
            // rule matches if A11 is among the members returned for A1.
            if (inScope == null || inScope.isEmpty() || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            boolean any = false;
            for (String number : entry.getValue()) {
                // A direct hit avoids the cache lookup.
                if (inScope.contains(number)) {
                    any = true;
                    break;
                }
                // Otherwise the members the cache returns for this number in the VALUE_90 range
                // are checked. This path needs a non-null model cache.
                for (Member leaf : modelCache.getMember(entry.getKey(), 0L, number, RangeEnum.VALUE_90.getIndex())) {
                    if (inScope.contains(leaf.getNumber())) {
                        any = true;
                        break;
                    }
                }
                if (any) {
                    break;
                }
            }
            // One named dimension without a hit rejects the rule.
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** What a trace works with: the scope, the rules, the graph of all rules, the model's cache. */
    public static class LeafRuleTraceContext {
        private final Map<String, Set<String>> leafScope;
        private final List<RuleNodeBo> allRules = new ArrayList<>();
        private final MutableGraph<GraphNode> totalGraph;
        private final IModelCacheHelper modelCache;
        private Map<String, String> bpMemberYearMap = new LinkedHashMap<>();
        private List<RuleNodeBo> beMatchRules = new ArrayList<>();

        public LeafRuleTraceContext(Map<String, Set<String>> leafScope, List<RuleDto> rules, MutableGraph<GraphNode> totalGraph,
                IModelCacheHelper modelCache) {
            this.leafScope = leafScope;
            this.totalGraph = totalGraph;
            this.modelCache = modelCache;
            // Rules sharing an id are kept once, the first occurrence winning, and input order is
            // preserved.
            Set<Long> seen = new LinkedHashSet<>();
            for (RuleDto rule : rules) {
                if (seen.add(rule.getId())) {
                    allRules.add(new RuleNodeBo(rule));
                }
            }
        }

        public Map<String, Set<String>> getLeafScope() {
            return leafScope;
        }

        public MutableGraph<GraphNode> getTotalGraph() {
            return totalGraph;
        }

        public IModelCacheHelper getModelCache() {
            return modelCache;
        }

        public List<RuleNodeBo> getAllRules() {
            return allRules;
        }

        /** budget period member number to its year */
        public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
            // Stores the given map itself in place of the initial empty map.
            this.bpMemberYearMap = bpMemberYearMap;
        }

        public Map<String, String> getBpMemberYearMap() {
            return bpMemberYearMap;
        }

        public List<RuleNodeBo> getBeMatchRules() {
            return beMatchRules;
        }

        public void setBeMatchRules(List<RuleNodeBo> beMatchRules) {
            this.beMatchRules = beMatchRules;
        }
    }
}
