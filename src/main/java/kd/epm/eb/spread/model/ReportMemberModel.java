/*
 * Holds the cell members of each area and the row and column member relations of a report. There
 * are no setters. The constructor puts an empty collection in place of any null argument, so no
 * getter returns null. The getters hand out the stored collections themselves, so changes made
 * through them are shared with every holder.
 */
package kd.epm.eb.spread.model;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/** The members of a report's cells (per area) and the relations of row and column members. */
public class ReportMemberModel {

    public ReportMemberModel(List<Map<String, Set<CellDimMember>>> memberList, List<Map<String, List<String[]>>> rowMemberRelList,
            Map<String, List<String[]>> colMemberRelMap) {
        this.memberList = memberList == null ? new ArrayList<>() : memberList;
        this.rowMemberRelList = rowMemberRelList == null ? new ArrayList<>() : rowMemberRelList;
        this.colMemberRelMap = colMemberRelMap == null ? new LinkedHashMap<>() : colMemberRelMap;
    }

    /**
     * Java runs these initializers before the constructor body even though they come later in the
     * text, so the constructor's assignments always win.
     */
    private Map<String,List<String[]>> colMemberRelMap = new LinkedHashMap<>();
    private List<Map<String,Set<CellDimMember>>> memberList = new ArrayList<>();
    private List<Map<String,List<String[]>>> rowMemberRelList = new ArrayList<>();

    public Map<String,List<String[]>> getColMemberRelMap() {
        return colMemberRelMap;
    }

    public List<Map<String,Set<CellDimMember>>> getMemberList() {
        return memberList;
    }

    public List<Map<String,List<String[]>>> getRowMemberRelList() {
        return rowMemberRelList;
    }
}
