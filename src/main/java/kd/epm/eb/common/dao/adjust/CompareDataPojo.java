package kd.epm.eb.common.dao.adjust;

import java.util.LinkedHashMap;
import java.util.Map;

/** A budget cell a bill's row changes: the row, the period, and the cell's members by dimension number. */
public class CompareDataPojo {
    private final int row;
    private final String preiod;
    private final Map<String, String> members = new LinkedHashMap<>(16);

    public CompareDataPojo(int row, String preiod, Map<String, String> members) {
        this.row = row;
        this.preiod = preiod;
        this.members.putAll(members);
    }

    public int getRow() {
        return row;
    }

    public String getPreiod() {
        return preiod;
    }

    public Map<String, String> getMembers() {
        return members;
    }
}
