/*
 * Result of one examine rule on a report: its ExamineCheckResultEnum, examine number, annotation
 * remark and id. Every field is read through a getter, and none has a setter here.
 */
package kd.epm.eb.common.examine.domain.report;

import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

public class ExamineCheckReportV1 {
    private ExamineCheckResultEnum examineCheckResultEnum;
    private String examineNumber;
    private String annotationRemark;
    private Long id;

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public String getAnnotationRemark() {
        return annotationRemark;
    }

    public Long getId() {
        return id;
    }
}
