/*
 * Scope of one approval type: its number, audit type and dimension view id, plus the template
 * numbers and dimension member numbers it covers. Templates and members are held as numbers rather
 * than ids. The sets are stored as given, not copied, and read null until set.
 */
package kd.epm.eb.common.approvetype;

import java.util.Set;

public class ApproveTypeScope {
    private String number;
    private String auditType;
    private Long dimViewId;
    private Set<String> tempNumbers;
    private Set<String> dimMemNumbers;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public Long getDimViewId() {
        return dimViewId;
    }

    public void setDimViewId(Long dimViewId) {
        this.dimViewId = dimViewId;
    }

    public Set<String> getTempNumbers() {
        return tempNumbers;
    }

    public void setTempNumbers(Set<String> tempNumbers) {
        this.tempNumbers = tempNumbers;
    }

    public Set<String> getDimMemNumbers() {
        return dimMemNumbers;
    }

    public void setDimMemNumbers(Set<String> dimMemNumbers) {
        this.dimMemNumbers = dimMemNumbers;
    }
}
