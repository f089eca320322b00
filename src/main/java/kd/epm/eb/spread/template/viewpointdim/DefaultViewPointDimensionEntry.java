/*
 * Holds one view-point pair, a dimension and its chosen member, and is Serializable.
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

    /**
     * The Object argument is cast, so anything but an IDimension throws ClassCastException; null
     * is stored as null.
     */
    public void setDimension(Object dimension) {
        this.dimension = (IDimension) dimension;
    }

    public void setMember(Object member) {
        this.member = (IDimensionMember) member;
    }
}
