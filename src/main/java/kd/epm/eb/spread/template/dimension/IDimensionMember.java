package kd.epm.eb.spread.template.dimension;

import kd.epm.eb.spread.template.IBaseEntry;

public interface IDimensionMember extends IBaseEntry {

    Long getId();

    boolean getIsExclude();

    String getLongNumber();

    String getName();

    String getNumber();

    Object getPropertyValueEntries();

    int getScope();

    String getType();

    void setId(Long arg0);

    void setLongNumber(String arg0);

    void setName(String arg0);

    void setNumber(String arg0);

    void setScope(int arg0);
}
