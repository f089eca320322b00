/*
 * Holds the details of one approval opinion: bill number, entity and entity-view ids, operation
 * code and audit type. The fields are filled only through setters.
 */
package kd.epm.eb.common.approveBill;

public class ApproveOpinionNew {
    private String auditType;
    private String approveBillNo;
    private Long entityId;
    private Long entityViewId;
    private String opCode;

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }
}
