package kd.epm.eb.olap.impl.execute;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Tells which dimensions a member reference of a rule's right side leaves open: the dimensions of
 * the dataset that neither the reference ("Dim.Member" pairs joined by ",") nor the rule's target
 * members fix. Each open dimension multiplies the cells the rule reads.
 */
public class RuleEnlargeEvaluator {

    private final RuleDto rule;
    private final Set<String> dimNumbers = new LinkedHashSet<>();
    private final IModelCacheHelper modelCache;

    public RuleEnlargeEvaluator(RuleDto rule, Collection<String> dimNumbers, IModelCacheHelper modelCache) {
        this.rule = rule;
        this.modelCache = modelCache;
        if (dimNumbers != null) {
            this.dimNumbers.addAll(dimNumbers);
        }
    }

    public RuleDto getRule() {
        return rule;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    /** The dimensions a member reference leaves open. */
    public Set<String> openDims(String memberReference) {
        Set<String> open = new LinkedHashSet<>(dimNumbers);
        if (rule != null && rule.getLeftMembers() != null) {
            open.removeAll(rule.getLeftMembers().keySet());
        }
        if (memberReference != null) {
            for (String part : memberReference.split(",")) {
                int dot = part.indexOf('.');
                if (dot > 0) {
                    open.remove(part.substring(0, dot).trim());
                }
            }
        }
        return open;
    }
}
