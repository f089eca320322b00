package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * Reads the approval records of bills from the workflow's record store (entity
 * wf_approvalrecord: entitynumber, businesskey, groupid, grouptype, groupdecisiontype, activityid,
 * activityname, userid, username, message, decisiontype, time), grouped by workflow node in time order.
 */
public class WorkFlowUtil {

    private static final String RECORD_ENTITY = "wf_approvalrecord";
    private static final String FIELDS = "entitynumber,businesskey,groupid,grouptype,groupdecisiontype,activityid,activityname,userid,username,message,decisiontype,time";

    private WorkFlowUtil() {
    }

    /** All approval records of a bill, whatever its form. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return groups(new QFilter("businesskey", "=", businessKey), true);
    }

    /** The approval records of a bill of a form; without the current node unless asked for. */
    public static List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean withCurrentNode) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and("businesskey", "=", businessKey);
        return groups(filter, withCurrentNode);
    }

    private static List<IApprovalRecordGroup> groups(QFilter filter, boolean withCurrentNode) {
        Map<String, ApprovalRecordGroup> groups = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(RECORD_ENTITY, FIELDS, new QFilter[]{filter}, "time")) {
            if (!withCurrentNode && (row.getString("decisiontype") == null || row.getString("decisiontype").isEmpty())) {
                continue;
            }
            String groupId = row.getString("groupid");
            ApprovalRecordGroup group = groups.computeIfAbsent(groupId, g -> new ApprovalRecordGroup(g, row.getString("grouptype"), row.getString("groupdecisiontype")));
            group.getChildren().add(new ApprovalRecordItem(row.getString("activityid"), row.getString("activityname"), row.getString("businesskey"),
                    row.getLong("userid"), row.getString("username"), row.getString("message"), row.getString("decisiontype"),
                    row.getString("groupdecisiontype"), row.getDate("time")));
        }
        return new ArrayList<>(groups.values());
    }
}
