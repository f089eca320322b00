package kd.epm.eb.spread.template.arearangedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IRowColDimensionEntry {

    void addOneMember(IDimensionMember arg0);

    Object getCellStyleInfo();

    String getDefaultParentNum();

    IDimension getDimension();

    Object getExProp();

    List<IDimensionMember> getMembers();

    String getPropSettingString();

    boolean isFloat();

    boolean isQuickAddNew();

    void setDefaultParentNum(String arg0);

    void setDimension(Object arg0);

    void setExProp(Object arg0);

    void setFloat(boolean arg0);

    void setMembers(List arg0);

    void setPropSettingString(String arg0);

    void setQuickAddNew(boolean arg0);

    void setStyle(Object arg0);
}
