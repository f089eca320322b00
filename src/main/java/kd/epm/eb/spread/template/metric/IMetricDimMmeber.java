package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IMetricDimMmeber extends IDimensionMember {

    Long getId();

    String getName();

    String getNumber();

    Object getScope();

    void setDecimalnum(String arg0);

    void setId(Long arg0);

    void setName(String arg0);

    void setNumber(String arg0);

    void setScope(int arg0);

    void setShowNumber(String arg0);
}
