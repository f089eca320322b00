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

    public void setMutexRuleIdLongSet(Set<Long> mutexRuleIdLongSet) {
        this.mutexRuleIdLongSet = mutexRuleIdLongSet;
    }

    public Set<String> getControlRuleNumberStringSet() {
        return controlRuleNumberStringSet;
    }
}
