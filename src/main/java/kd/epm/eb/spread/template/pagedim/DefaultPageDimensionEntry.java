/*
 * Holds one page dimension of a template and the members offered for it. PageViewPanelDraw lists
 * these members in the panel, and EbSpreadManager takes the first of them as the sheet's page
 * member.
 */
package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/** A page dimension of a template and the members offered on the page. */
public class DefaultPageDimensionEntry implements IPageDimensionEntry, Serializable {

    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>();

    public void addOneMember(IDimensionMember member) {
        // Null members are skipped.
        if (member != null) {
            members.add(member);
        }
    }

    public IDimension getDimension() {
        return dimension;
    }

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }
}
