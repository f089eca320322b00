package kd.epm.eb.common.utils.task;

import java.util.Set;

import kd.epm.eb.common.enums.TaskProcessStateEnum;

/** Task process helpers. */
public class BgTaskProcessServiceHelper {

    /** Report process status of a completed report. */
    private static final String REPORT_DONE = "5";

    /**
     * The state of a task process from the statuses of its report processes: done when there is
     * at least one and every one is completed ("5"), otherwise to do.
     */
    public static TaskProcessStateEnum getTaskStateEnum(Set<String> reportStatuses) {
        if (reportStatuses == null || reportStatuses.isEmpty()) {
            return TaskProcessStateEnum.UNDO;
        }
        for (String status : reportStatuses) {
            if (!REPORT_DONE.equals(status)) {
                return TaskProcessStateEnum.UNDO;
            }
        }
        return TaskProcessStateEnum.DONE;
    }
}
