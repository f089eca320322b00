package kd.epm.eb.spread.template.pagedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultPageDimensionEntry implements IPageDimensionEntry {

    private Object dimension;
    private Object members;

    public void addOneMember(Object arg0) {
        throw new UnsupportedOperationException("addOneMember");
    }

    public Object getDimension() {
        return dimension;
    }

    public Object getMembers() {
        return members;
    }

    public void setDimension(Object arg0) {
        this.dimension = arg0;
    }

    public void setMembers(List<IDimensionMember> arg0) {
        this.members = arg0;
    }
}
