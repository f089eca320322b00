/*
 * Holds the report relations of one check range and exposes them through a single getter.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class CheckRange {
    private List<ReportRelation> relationList;

    public List<ReportRelation> getRelationList() {
        return relationList;
    }
}
