/*
 * Holds one dimension's condition for a version copy: the dimension by number and id, a view id, a
 * list of member conditions, a variation flag and a type string, all set through plain accessors.
 */
package kd.epm.eb.common.versioncopy;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class VersionCopyConditionDto {
    private String dimNumber;
    private Long viewId;
    private List<MemberCondition> conditions;
    private boolean variation;
    private String type;

    private Long dimId;
    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    /**
     * The list is stored as given, so later changes to the caller's list show through here.
     */
    public void setConditions(List<MemberCondition> conditions) {
        this.conditions = conditions;
    }

    public boolean isVariation() {
        return variation;
    }

    public void setVariation(boolean variation) {
        this.variation = variation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }
}
