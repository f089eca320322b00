/*
 * A dimension member that also takes a metric's decimal count, display number and sign through
 * setters.
 */
package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IMetricDimMmeber extends IDimensionMember {

    void setDecimalnum(String decimalnum);

    void setShowNumber(String showNumber);

    void setSign(Object sign);

    /** The number of the metric's dimension. */
    String getDimnumber();
}
