package kd.epm.eb.spread.template.dimension;

import java.util.List;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

public interface IDimension {

    int getDSeq();

    long getId();

    String getMemberModel();

    String getName();

    String getNumber();

    List<PropertyEntry> getPropertyEntries();

    String getShortNumber();

    void setDSeq(int arg0);

    void setId(long arg0);

    void setName(String arg0);

    void setNumber(String arg0);

    void setShortNumber(String arg0);

    void setMemberModel(String memberModel);

    void setFieldMapped(String fieldMapped);
}
