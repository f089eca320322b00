/*
 * Holds check ranges, a cartesian flag and report process ids; the class exposes only the range
 * getter and the flag setter.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class ReportCheckRange {
    private List<CheckRange> checkRangeList;
    private boolean cartesian;
    private List<Long> reportProcessIds;

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public void setCartesian(boolean cartesian) {
        this.cartesian = cartesian;
    }
}
