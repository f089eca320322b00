/*
 * Three mutable strings, submitType, passiveCommitMsg and opResult, each with a plain getter and
 * setter. Nothing here checks their values, and each starts null, so reading one before it is set
 * gives null.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class RptSubmitResult {
    private String submitType;
    private String passiveCommitMsg;
    private String opResult;

    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public String getPassiveCommitMsg() {
        return passiveCommitMsg;
    }

    public void setPassiveCommitMsg(String passiveCommitMsg) {
        this.passiveCommitMsg = passiveCommitMsg;
    }

    public String getOpResult() {
        return opResult;
    }

    public String getSubmitType() {
        return submitType;
    }

    public void setOpResult(String opResult) {
        this.opResult = opResult;
    }
}
