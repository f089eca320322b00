package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;

/** A page of a split query: the range of members of each dimension, in the order of the dimensions. */
public class SplitDimRange {
    private final List<SplitMemberRange> memberRanges = new ArrayList<>();

    public void addMemberRange(SplitMemberRange memberRange) {
        memberRanges.add(memberRange);
    }
}
