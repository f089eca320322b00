// Stand-in for the host platform: the kinds of background job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME,
    BIZ
}
