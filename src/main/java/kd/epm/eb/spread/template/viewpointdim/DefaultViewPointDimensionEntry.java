/*
 * Holds a view-point dimension and its selected member as plain settable fields with no checks, so
 * either may be null until set.
 */
package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry, Serializable {

    private IDimension dimension;
    private IDimensionMember member;

    public IDimension getDimension() {
        return dimension;
    }

    public IDimensionMember getMember() {
        return member;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    public void setMember(IDimensionMember member) {
        this.member = member;
    }
}
