package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;

public interface IDiffAnalyzeSpreadManager extends IEbSpreadManager {

    Object getModelid();

    List<DiffCellDimMember> getRowCellDimMembers();

    /** How the members are shown (MemberDisplayTypeEnum's index). */
    int getMemberDisplayType();
}
