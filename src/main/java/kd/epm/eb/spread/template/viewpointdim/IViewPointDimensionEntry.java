/*
 * Contract for a view-point entry: a dimension and the one member chosen for it, both readable and
 * replaceable.
 */
package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IViewPointDimensionEntry {

    IDimension getDimension();

    IDimensionMember getMember();

    void setDimension(IDimension dimension);

    void setMember(IDimensionMember member);
}
