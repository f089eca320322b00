/*
 * A request that pairs a model id with a list of scheme or task process requests. Both fields are
 * filled through setters, and this class offers no getters.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class ReportCheckRangeRequest {
    private Long model;
    private List<SchemeOrTaskReqeust> reportList;

    public void setModel(Long model) {
        this.model = model;
    }

    public void setReportList(List<SchemeOrTaskReqeust> reportList) {
        this.reportList = reportList;
    }
}
