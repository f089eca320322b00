package kd.epm.eb.olap.impl.execute;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells whether a rule reads members outside its own range: the member keys of the rule's range
 * are given; any other member key the formula reads enlarges the rule.
 */
public class RuleEnlargeEvaluator {

    private final Set<String> rangeKeys = new LinkedHashSet<>();

    public RuleEnlargeEvaluator() {
    }

    public RuleEnlargeEvaluator(Collection<String> rangeKeys) {
        if (rangeKeys != null) {
            this.rangeKeys.addAll(rangeKeys);
        }
    }

    /** Whether a member key of the formula lies outside the rule's range. */
    public boolean isOutside(String memberKey) {
        return !rangeKeys.isEmpty() && !rangeKeys.contains(memberKey);
    }
}
