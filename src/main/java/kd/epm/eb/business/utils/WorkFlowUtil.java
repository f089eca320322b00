/*
 * Turns the stored approval records of a bill into the workflow's record groups and items. Both
 * public methods build a filter and pass it to groups(), which reads the matching rows in time
 * order. It opens one group per group id, in the order each id first appears, and adds a
 * row-backed item for every row it keeps. Items read their values from the query row each time a
 * getter is called, so nothing is copied out of it.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * Reads the approval records of bills from the workflow's record store (entity
 * wf_approvalrecord: entitynumber, businesskey, groupid, groupdecisiontype, activityid,
 * activityname, userid, message, decisiontype, time), grouped by workflow node in time order.
 */
public class WorkFlowUtil {

    /**
     * groups() reads groupid, groupdecisiontype and decisiontype, and each getter of Item reads
     * one of these columns, so they all have to stay in this field list.
     */
    private static final String RECORD_ENTITY = "wf_approvalrecord";
    private static final String FIELDS = "entitynumber,businesskey,groupid,groupdecisiontype,activityid,activityname,userid,message,decisiontype,time";

    private WorkFlowUtil() {
    }

    /** All approval records of a bill, whatever its form. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        // Passing true keeps the rows that have no decision type as well, so the current node's
        // records are returned too.
        return groups(new QFilter("businesskey", "=", businessKey), true);
    }

    /** The approval records of a bill of a form; without the current node unless asked for. */
    public static List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean withCurrentNode) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and("businesskey", "=", businessKey);
        return groups(filter, withCurrentNode);
    }

    private static List<IApprovalRecordGroup> groups(QFilter filter, boolean withCurrentNode) {
        // A LinkedHashMap keeps the groups in the order of their first row, and the rows come
        // sorted by "time", so the groups follow the order in which their nodes were first
        // reached.
        Map<String, Group> groups = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(RECORD_ENTITY, FIELDS, new QFilter[]{filter}, "time")) {
            // A null or empty decision type marks a row of the current node. Such a row is skipped
            // before it can open a group, so a group made only of such rows does not appear.
            if (!withCurrentNode && (row.getString("decisiontype") == null || row.getString("decisiontype").isEmpty())) {
                continue;
            }
            String groupId = row.getString("groupid");
            // The group's decision type comes from its first kept row only. Rows with the same
            // group id that come later add items but never change it.
            Group group = groups.computeIfAbsent(groupId, g -> new Group(g, row.getString("groupdecisiontype")));
            group.children.add(new Item(row));
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * groups() fills the children list after construction, and getChildren returns that same list
     * rather than a copy.
     */
    private static final class Group implements IApprovalRecordGroup {
        private final String group;
        private final String decisionType;
        private final List<IApprovalRecordItem> children = new ArrayList<>();

        private Group(String group, String decisionType) {
            this.group = group;
            this.decisionType = decisionType;
        }

        @Override
        public String getGroup() {
            return group;
        }

        @Override
        public String getGroupDecisionType() {
            return decisionType;
        }

        @Override
        public List<IApprovalRecordItem> getChildren() {
            return children;
        }
    }

    /**
     * Wraps the query row itself, so each getter reads the current value of the row's column.
     */
    private static final class Item implements IApprovalRecordItem {
        private final DynamicObject row;

        private Item(DynamicObject row) {
            this.row = row;
        }

        @Override
        public String getActivityId() {
            return row.getString("activityid");
        }

        @Override
        public String getActivityName() {
            return row.getString("activityname");
        }

        @Override
        public String getBusinessKey() {
            return row.getString("businesskey");
        }

        @Override
        public Long getUserId() {
            return row.getLong("userid");
        }

        @Override
        public String getMessage() {
            return row.getString("message");
        }

        @Override
        public String getDecisionType() {
            return row.getString("decisiontype");
        }

        @Override
        public String getTime() {
            return row.getString("time");
        }

        @Override
        public Long getFormatTime() {
            // Gives the time as epoch milliseconds, or null when the row has no date. getTime
            // gives the same column as a string.
            Date date = row.getDate("time");
            return date == null ? null : date.getTime();
        }
    }
}
