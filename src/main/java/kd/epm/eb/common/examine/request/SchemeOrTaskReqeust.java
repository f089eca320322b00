/*
 * Carries which report processes (by type and ids) or which task process a request is about; the
 * setters are its only members, and the class annotation makes Jackson read the private fields
 * directly, so it serializes without getters.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/** Written as JSON by its fields (the workbench's check logs it). */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class SchemeOrTaskReqeust {
    private Integer reportProcessType;
    /**
     * A list, so one request can name several report processes at once.
     */
    private List<Long> reportProcessId;
    private Long taskProcessId;

    public void setReportProcessId(List<Long> reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public void setReportProcessType(Integer reportProcessType) {
        this.reportProcessType = reportProcessType;
    }
}
