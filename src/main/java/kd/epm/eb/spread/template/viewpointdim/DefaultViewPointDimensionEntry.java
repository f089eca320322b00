package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;

public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry {

    private IDimension dimension;
    private DefaultDimMember member;

    public IDimension getDimension() {
        return dimension;
    }

    public DefaultDimMember getMember() {
        return member;
    }

    public void setDimension(IDimension arg0) {
        this.dimension = arg0;
    }

    public void setMember(DefaultDimMember arg0) {
        this.member = arg0;
    }
}
