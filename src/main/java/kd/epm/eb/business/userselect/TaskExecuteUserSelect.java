/*
 * A plain bean holding a task-execution selection: a period id, an ordered set of version ids and
 * a show type.
 */
package kd.epm.eb.business.userselect;

import java.util.LinkedHashSet;

public class TaskExecuteUserSelect {
    private long periodId;
    /**
     * A LinkedHashSet keeps versions in insertion order without duplicates; it stays null until
     * set.
     */
    private LinkedHashSet<Long> versionIds;
    private String showType;

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public LinkedHashSet<Long> getVersionIds() {
        return versionIds;
    }

    public void setVersionIds(LinkedHashSet<Long> versionIds) {
        this.versionIds = versionIds;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }
}
