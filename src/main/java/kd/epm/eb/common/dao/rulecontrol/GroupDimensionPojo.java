package kd.epm.eb.common.dao.rulecontrol;

public class GroupDimensionPojo {
    private boolean memberRange;
    private long dimIndex;
    private Object oboDim;
    private Object groupDim;

    private long dimId;
    private boolean obo;

    public GroupDimensionPojo(long dimId, boolean obo) {
        this.dimId = dimId;
        this.obo = obo;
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

    public Object getOboDim() {
        return oboDim;
    }

    public Object getGroupDim() {
        return groupDim;
    }
}
