package kd.epm.eb.common.dao.rulecontrol;

public class GroupDimensionPojo {
    private boolean memberRange;
    private long dimIndex;
    private boolean oboDim;
    private Long groupDim;


    /** The dimension grouped on, and whether it is controlled member by member. */
    public GroupDimensionPojo(Long groupDim, boolean oboDim) {
        this.groupDim = groupDim;
        this.oboDim = oboDim;
    }

    /** The dimension grouped on, whether member by member, its user-defined slot, and whether by a member range. */
    public GroupDimensionPojo(Long groupDim, boolean oboDim, Long dimIndex, boolean memberRange) {
        this(groupDim, oboDim);
        this.dimIndex = dimIndex == null ? 0L : dimIndex;
        this.memberRange = memberRange;
    }

    public boolean getMemberRange() {
        return memberRange;
    }

    public void setMemberRange(boolean memberRange) {
        this.memberRange = memberRange;
    }

    public long getDimIndex() {
        return dimIndex;
    }

    public void setDimIndex(long dimIndex) {
        this.dimIndex = dimIndex;
    }

    public boolean getOboDim() {
        return oboDim;
    }

    public Long getGroupDim() {
        return groupDim;
    }
}
