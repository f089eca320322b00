package kd.epm.eb.spread.template.pagedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IPageDimensionEntry {

    void addOneMember(Object arg0);

    IDimension getDimension();

    List<IDimensionMember> getMembers();

    void setDimension(Object arg0);

    void setMembers(List<IDimensionMember> arg0);
}
