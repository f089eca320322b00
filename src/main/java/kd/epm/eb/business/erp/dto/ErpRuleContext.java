package kd.epm.eb.business.erp.dto;

import java.util.Set;

/**
 * Page state of the rule step of a distribution scheme: the rules shown and their datasets.
 */
public class ErpRuleContext {

    private Set<Long> showRuleIdSet;
    private Set<Long> datasetIdLongSet;

    public Set<Long> getShowRuleIdSet() {
        return showRuleIdSet;
    }

    public void setShowRuleIdSet(Set<Long> showRuleIdSet) {
        this.showRuleIdSet = showRuleIdSet;
    }

    public Set<Long> getDatasetIdLongSet() {
        return datasetIdLongSet;
    }

    public void setDatasetIdLongSet(Set<Long> datasetIdLongSet) {
        this.datasetIdLongSet = datasetIdLongSet;
    }
}
