/*
 * Result of checking one report: an ExamineCheckResultEnum plus the approval bill id and report
 * process id. These two ids are the same pair that ExamineReportUnique holds.
 */
package kd.epm.eb.common.examine.domain.report;

import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

public class ExamineCheckReport {
    private ExamineCheckResultEnum examineCheckResultEnum;
    private Long approveBillId;
    private Long reportProcessId;

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }
}
