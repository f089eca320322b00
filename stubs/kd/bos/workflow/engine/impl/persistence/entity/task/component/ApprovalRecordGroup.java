// Stand-in for the host platform: a group of approval records, with the kind of node it records
// ("huiqian" for a countersign node).
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordGroup implements IApprovalRecordGroup {
    private String group;
    private String groupType;
    private String groupDecisionType;
    private final List<IApprovalRecordItem> children = new ArrayList<>();

    public ApprovalRecordGroup(String group, String groupType, String groupDecisionType) {
        this.group = group;
        this.groupType = groupType;
        this.groupDecisionType = groupDecisionType;
    }

    @Override
    public String getGroup() {
        return group;
    }

    public String getGroupType() {
        return groupType;
    }

    @Override
    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }
}
