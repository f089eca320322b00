package kd.epm.eb.common.examine.request;

import java.util.List;

public class SchemeOrTaskReqeust {
    private List<Long> reportProcessId;
    private Long taskProcessId;

    public void setReportProcessId(List<Long> reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }
}
