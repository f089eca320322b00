package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;
import kd.epm.eb.common.enums.ProcessTypeEnum;

/**
 * Where a report process comes from: a task (source: task package, source 2: task process) or a
 * report scheme (source: scheme, source 2: scheme assignment); source 3 is the org view.
 */
public class ReportProcessQuote implements Serializable {
    private static final long serialVersionUID = 1L;

    private ProcessTypeEnum processTypeEnum;
    private Long sourceId2;
    private Long sourceId;
    private Long sourceId3;
    private Long reportOrTaskIdLong;
    private Long reportProcessId;

    public ReportProcessQuote() {
    }

    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportProcessId, Long sourceId, Long sourceId2,
            Long sourceId3) {
        this.processTypeEnum = processTypeEnum;
        this.reportProcessId = reportProcessId;
        this.sourceId = sourceId;
        this.sourceId2 = sourceId2;
        this.sourceId3 = sourceId3;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getSourceId3() {
        return sourceId3;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }
}
