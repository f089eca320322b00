package kd.epm.eb.spread.template.pagedim;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/** A page dimension of a template and the members offered on the page. */
public class DefaultPageDimensionEntry implements IPageDimensionEntry {

    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>();

    public void addOneMember(Object arg0) {
        if (arg0 != null) {
            members.add((IDimensionMember) arg0);
        }
    }

    public IDimension getDimension() {
        return dimension;
    }

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setDimension(Object arg0) {
        this.dimension = (IDimension) arg0;
    }

    public void setMembers(List<IDimensionMember> arg0) {
        this.members = arg0;
    }
}
