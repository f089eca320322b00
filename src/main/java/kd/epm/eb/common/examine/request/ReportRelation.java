/*
 * Pairs an array of dimension numbers with a list of string arrays. Both fields can be read
 * through getters, but this class has no setters.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class ReportRelation {
    private String[] dimNumbers;
    private List<String[]> memberRelationList;

    public String[] getDimNumbers() {
        return dimNumbers;
    }

    public List<String[]> getMemberRelationList() {
        return memberRelationList;
    }
}
