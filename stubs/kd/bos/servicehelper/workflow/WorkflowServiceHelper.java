// Stand-in for the host platform: the workflow service. The bills in a workflow are the run's records of
// "wf_task": a task of a bill (businesskey) at a node (nodename) waiting for a user (approver, approvername).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.launcher.DataStore;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {
    private static final String TASK_ENTITY = "wf_task";

    /** Whether the bill has a task waiting in its workflow. */
    public static boolean inProcess(String businessKey) {
        return !tasks(businessKey).isEmpty();
    }

    /** Shows a flow chart; the stand-in draws none. */
    public static void viewFlowchart(String pageId, Object businessKey) {
    }

    /** The users whose tasks each bill waits for (bills without a task left out). */
    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
        Map<String, List<Long>> approvers = new LinkedHashMap<>();
        for (String businessKey : businessKeys) {
            for (Map<String, Object> task : tasks(businessKey)) {
                if (task.get("approver") != null) {
                    approvers.computeIfAbsent(businessKey, k -> new ArrayList<>()).add(Long.valueOf(task.get("approver").toString()));
                }
            }
        }
        return approvers;
    }

    /** Where each bill is in its workflow: the node of each of its tasks and the user it waits for. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> statuses = new LinkedHashMap<>();
        for (String businessKey : businessKeys) {
            for (Map<String, Object> task : tasks(businessKey)) {
                statuses.computeIfAbsent(businessKey, k -> new ArrayList<>()).add(new BizProcessStatus(text(task.get("nodename")), text(task.get("approvername"))));
            }
        }
        return statuses;
    }

    /** The id of the bill's task that waits for the user; null when none does. */
    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        for (Map<String, Object> task : tasks(businessKey)) {
            if (String.valueOf(userId).equals(String.valueOf(task.get("approver")))) {
                return Long.valueOf(task.get("id").toString());
            }
        }
        return null;
    }

    private static List<Map<String, Object>> tasks(String businessKey) {
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (Map<String, Object> task : DataStore.records(TASK_ENTITY)) {
            if (String.valueOf(businessKey).equals(String.valueOf(task.get("businesskey")))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
