package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;

public interface IDiffAnalyzeSpreadManager extends IEbSpreadManager {

    Object getDatasetid();

    Object getDimemsionViews();

    Object getEbook();

    Object getModelid();

    List<DiffCellDimMember> getRowCellDimMembers();
}
