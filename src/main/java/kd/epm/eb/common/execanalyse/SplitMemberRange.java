package kd.epm.eb.common.execanalyse;

/** The members of a dimension that a page of a split query takes: indexes start to end of its member list. */
public class SplitMemberRange {
    private int start;
    private int end;
    /** Whether the range takes every member of the list. */
    private boolean whole;

    public SplitMemberRange(int start, int end, boolean whole) {
        this.start = start;
        this.end = end;
        this.whole = whole;
    }

    public int getEnd() {
        return end;
    }
}
