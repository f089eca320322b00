package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IMetricDimMmeber extends IDimensionMember {

    void setDecimalnum(String arg0);

    void setShowNumber(String arg0);

    void setSign(Object arg0);

    /** The number of the metric's dimension. */
    String getDimnumber();
}
