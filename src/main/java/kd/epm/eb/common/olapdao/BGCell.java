/*
 * Holds one cube cell: its value, the members that locate it (dimension number to member number),
 * an update time and a flag. It also builds a text key from its members for a given dimension
 * order.
 */
package kd.epm.eb.common.olapdao;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

public class BGCell {
    private Object value;
    private Map<String,String> memberMap;
    private long updateTime;
    private boolean mi;

    public BGCell() {
    }

    /** A cell of the members (dimension number to member number). */
    public BGCell(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String,String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String,String> memberMap) {
        this.memberMap = memberMap;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isMi() {
        return mi;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Stores true only for Boolean.TRUE, so null and false both give false.
     */
    public void setMi(Boolean mi) {
        this.mi = Boolean.TRUE.equals(mi);
    }

    /** The key of the cell: its members of the dimensions, in the dimensions' order, joined by ",". */
    public String getKey2(List<Dimension> dimensions) {
        StringBuilder key = new StringBuilder();
        for (Dimension dimension : dimensions) {
            if (key.length() > 0) {
                key.append(',');
            }
            // A dimension missing from the map, or a null map, appends the text "null": members
            // {A=a1} with dimensions A then B give "a1,null".
            key.append(memberMap == null ? null : memberMap.get(dimension.getNumber()));
        }
        return key.toString();
    }
}
