package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The members a rule refers to, by dimension number. */
public class RuleRefMember {
    private final Long ruleId;
    private final Map<String, RuleViewRefMember> refMemberMap = new HashMap<>(16);

    public RuleRefMember(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Map<String, RuleViewRefMember> getRefMemberMap() {
        return refMemberMap;
    }

    /** The member numbers a rule refers to in one dimension, under the view they are read in. */
    public static class RuleViewRefMember {
        private final String dimensionNumber;
        private final Long viewId;
        private final Set<String> members = new LinkedHashSet<>(16);

        public RuleViewRefMember(String dimensionNumber, Long viewId) {
            this.dimensionNumber = dimensionNumber;
            this.viewId = viewId;
        }

        public String getDimensionNumber() {
            return dimensionNumber;
        }

        public Long getViewId() {
            return viewId;
        }

        public Set<String> getMembers() {
            return members;
        }
    }
}
