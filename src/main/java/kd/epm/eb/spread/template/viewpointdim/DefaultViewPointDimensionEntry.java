package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry {

    private IDimension dimension;
    private IDimensionMember member;

    public IDimension getDimension() {
        return dimension;
    }

    public IDimensionMember getMember() {
        return member;
    }

    public void setDimension(Object arg0) {
        this.dimension = (IDimension) arg0;
    }

    public void setMember(Object arg0) {
        this.member = (IDimensionMember) arg0;
    }
}
