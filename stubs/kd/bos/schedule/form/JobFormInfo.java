// Stand-in for the host platform: how a job is shown while it runs.
package kd.bos.schedule.form;

import java.io.Serializable;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/**
 * Only the job and close callback are read; caption, page ids, click class, background flag and
 * timeout are stored but unused, unlike the platform's job form.
 */
public class JobFormInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private JobInfo jobInfo;
    private String caption;
    private String parentPageId;
    private String rootPageId;
    private String clickClassName;
    private boolean canBackground;
    private int timeout;
    private CloseCallBack closeCallBack;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public Map<String, Object> getParams() {
        return jobInfo.getParams();
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Who hears that the job's form closed. */
    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }
}
