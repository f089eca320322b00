package kd.epm.eb.common.execanalyse;

public class SplitMemberRange {
    private int end;

    public int getEnd() {
        return end;
    }
}
