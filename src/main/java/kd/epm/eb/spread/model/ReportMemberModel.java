package kd.epm.eb.spread.model;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

public class ReportMemberModel {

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
