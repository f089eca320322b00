/*
 * Declares a page dimension and its member list, as read by PageViewPanelDraw.build and
 * EbSpreadManager.buildReportManager.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IPageDimensionEntry {

    void addOneMember(IDimensionMember member);

    IDimension getDimension();

    List<IDimensionMember> getMembers();

    void setDimension(IDimension dimension);

    void setMembers(List<IDimensionMember> members);
}
