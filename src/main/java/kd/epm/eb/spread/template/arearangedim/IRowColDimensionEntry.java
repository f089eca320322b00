/*
 * Declares a row or column dimension of a partition: its dimension, its members and its per-entry
 * settings. EbSpreadManager reads getDimension, getMembers and isFloat when it lays out
 * partitions.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IRowColDimensionEntry {

    /**
     * DefaultRowColDimensionEntry ignores a null member here.
     */
    void addOneMember(IDimensionMember member);

    Object getCellStyleInfo();

    String getDefaultParentNum();

    IDimension getDimension();

    Object getExProp();

    List<IDimensionMember> getMembers();

    String getPropSettingString();

    boolean isFloat();

    boolean isQuickAddNew();

    void setDefaultParentNum(String defaultParentNum);

    void setDimension(IDimension dimension);

    void setExProp(Object exProp);

    void setFloat(boolean floating);

    void setMembers(List<IDimensionMember> members);

    void setPropSettingString(String propSettingString);

    void setQuickAddNew(boolean quickAddNew);

    void setStyle(Object style);
}
