/*
 * Pairs an approval bill id with a report process id. It has setters for both and no equals or
 * hashCode, so two instances with the same ids are still different keys in a HashMap or HashSet.
 */
package kd.epm.eb.common.examine.domain.report;

public class ExamineReportUnique {
    private Long approveBillId;
    private Long reportProcessId;

    public Long getApproveBillId() {
        return approveBillId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }
}
