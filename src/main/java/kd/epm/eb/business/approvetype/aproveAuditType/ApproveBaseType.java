package kd.epm.eb.business.approvetype.aproveAuditType;

public class ApproveBaseType {
}
