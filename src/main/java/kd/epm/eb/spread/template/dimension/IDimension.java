/*
 * Contract for a template dimension: id, number, name, short number, sequence, member model, a
 * mapped field and custom property entries. DefaultDimension implements it.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.List;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

public interface IDimension {

    Integer getDSeq();

    Long getId();

    String getMemberModel();

    String getName();

    String getNumber();

    List<PropertyEntry> getPropertyEntries();

    String getShortNumber();

    void setDSeq(int dSeq);

    void setId(long id);

    void setName(String name);

    void setNumber(String number);

    void setShortNumber(String shortNumber);

    void setMemberModel(String memberModel);

    void setFieldMapped(String fieldMapped);
}
