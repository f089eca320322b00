// Stand-in for the host platform: one approval record of a bill's workflow.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordItem implements IApprovalRecordItem {
    private final String activityId;
    private final String activityName;
    private final String businessKey;
    private final Long userId;
    private final String userNameFormat;
    private final String message;
    private final String decisionType;
    private final String groupDecisionType;
    private final Date time;

    public ApprovalRecordItem(String activityId, String activityName, String businessKey, Long userId, String userNameFormat,
                              String message, String decisionType, String groupDecisionType, Date time) {
        this.activityId = activityId;
        this.activityName = activityName;
        this.businessKey = businessKey;
        this.userId = userId;
        this.userNameFormat = userNameFormat;
        this.message = message;
        this.decisionType = decisionType;
        this.groupDecisionType = groupDecisionType;
        this.time = time;
    }

    @Override
    public String getActivityId() {
        return activityId;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    public String getUserNameFormat() {
        return userNameFormat;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getDecisionType() {
        return decisionType;
    }

    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    /** The time of the record as "yyyy-MM-dd HH:mm:ss". */
    @Override
    public String getTime() {
        return time == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }

    /** The time of the record in milliseconds. */
    @Override
    public Long getFormatTime() {
        return time == null ? null : time.getTime();
    }
}
