// Stand-in for the host platform: the workflow service. No workflow runs in the stand-in.
package kd.bos.servicehelper.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {
    public static boolean inProcess(String businessKey) {
        return false;
    }

    /** Shows a flow chart; there is none to show. */
    public static void viewFlowchart(String pageId, Object businessKey) {
    }

    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
        return new HashMap<>();
    }

    /** Where each bill is in its workflow: nowhere, as no workflow runs. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        return new HashMap<>();
    }

    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        return null;
    }
}
