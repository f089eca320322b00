package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;

public interface IDiffAnalyzeSpreadManager extends IEbSpreadManager {

    Long getModelid();

    List<DiffCellDimMember> getRowCellDimMembers();

    /** How the members are shown (MemberDisplayTypeEnum's index). */
    int getMemberDisplayType();
}
