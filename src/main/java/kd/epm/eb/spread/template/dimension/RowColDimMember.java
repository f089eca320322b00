/*
 * A DefaultDimMember that also carries a default parent member, a nested member list, and float
 * and quick-add flags; BatchMembEntity stores arrays of it as its member rows.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.ArrayList;
import java.util.List;

public class RowColDimMember extends DefaultDimMember {

    private DefaultDimMember defaultParent;
    private List<IDimensionMember> members = new ArrayList<>();
    private boolean floatValue;
    private boolean quickAddNew;

    public DefaultDimMember getDefaultParent() {
        return defaultParent;
    }

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public boolean isFloat() {
        return floatValue;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setDefaultParent(DefaultDimMember defaultParent) {
        this.defaultParent = defaultParent;
    }

    public void setFloat(boolean floatValue) {
        this.floatValue = floatValue;
    }

    /**
     * Takes Object but casts it to a list, so a non-list argument throws ClassCastException; the
     * list's elements are not checked.
     */
    public void setMembers(Object members) {
        this.members = (List<IDimensionMember>) members;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }
}
