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

    public void setDefaultParent(DefaultDimMember arg0) {
        this.defaultParent = arg0;
    }

    public void setFloat(boolean arg0) {
        this.floatValue = arg0;
    }

    public void setMembers(Object arg0) {
        this.members = (List<IDimensionMember>) arg0;
    }

    public void setQuickAddNew(boolean arg0) {
        this.quickAddNew = arg0;
    }
}
