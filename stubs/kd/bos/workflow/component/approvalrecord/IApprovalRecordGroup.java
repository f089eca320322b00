// Stand-in for the host platform: a group of approval records: one node of a bill's workflow.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    String getGroup();

    String getGroupDecisionType();

    List<IApprovalRecordItem> getChildren();
}
