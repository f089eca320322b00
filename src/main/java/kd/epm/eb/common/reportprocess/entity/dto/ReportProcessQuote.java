package kd.epm.eb.common.reportprocess.entity.dto;

public class ReportProcessQuote {
    private Long sourceId2;
    private Long sourceId;
    private Long sourceId3;
    private Long reportOrTaskIdLong;
    private Long reportProcessId;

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
