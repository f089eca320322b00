package kd.epm.eb.formplugin.reportscheme.dto;

import java.util.HashSet;
import java.util.Set;

/**
 * The small part of what the report preparation list keeps between requests: the orgs chosen in
 * the left tree and the row count of the right list.
 */
public class ReportPreparationListLocalSmall {

    private Set<Long> currentLeftEntityIds = new HashSet<>(16);
    private int totalRowCount;

    public Set<Long> getCurrentLeftEntityIds() {
        return currentLeftEntityIds;
    }

    public void setCurrentLeftEntityIds(Set<Long> currentLeftEntityIds) {
        this.currentLeftEntityIds = currentLeftEntityIds;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
