// Stand-in for the host platform: a plan that runs a job at times.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.Calendar;

public class PlanInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String jobId;
    private String number;
    private String name;
    private Calendar startTime;
    private Calendar endTime;

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }
}
