package kd.epm.eb.common.enums;

/** The state of the approval bill of a report: none, rejected, in approval or completed. */
public enum ApproveBillExistInfo {
    EMPTY, REJECT, APPROVING, COMPLETED
}
