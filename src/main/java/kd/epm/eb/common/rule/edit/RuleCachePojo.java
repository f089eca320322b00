/*
 * Groups three sets about rules: ids saved in the database, mutex rule ids and control rule
 * numbers. Only the mutex set has a setter, so the other two read null on a new object; sets are
 * kept by reference.
 */
package kd.epm.eb.common.rule.edit;

import java.util.Set;

public class RuleCachePojo {
    private Set<Long> savedInDbRuleIdLongSet;
    private Set<Long> mutexRuleIdLongSet;
    private Set<String> controlRuleNumberStringSet;

    public Set<Long> getSavedInDbRuleIdLongSet() {
        return savedInDbRuleIdLongSet;
    }

    public Set<Long> getMutexRuleIdLongSet() {
        return mutexRuleIdLongSet;
    }

    public RuleCachePojo setMutexRuleIdLongSet(Set<Long> mutexRuleIdLongSet) {
        this.mutexRuleIdLongSet = mutexRuleIdLongSet;
        return this;
    }

    public Set<String> getControlRuleNumberStringSet() {
        return controlRuleNumberStringSet;
    }
}
