/*
 * Carries a model id and a report list for a check range request.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/** Written as JSON by its fields (the workbench's check logs it). */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ReportCheckRangeRequest {
    /**
     * Because field visibility is ANY, Jackson writes these private fields directly, even though
     * the class has only setters.
     */
    private Long model;
    private List<SchemeOrTaskReqeust> reportList;

    public void setModel(Long model) {
        this.model = model;
    }

    public void setReportList(List<SchemeOrTaskReqeust> reportList) {
        this.reportList = reportList;
    }
}
