/*
 * Serializable style data for a metric's cell: format, metric number, unit and data type, plus
 * whether input is required and whether the report unit is used.
 */
package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;

public class MetricCellStyleInfo implements Serializable {

    /**
     * Fixed, so serialized copies stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String fm;
    private String metricNumber;
    /**
     * Boxed, so it reads null until set. The setter takes a primitive boolean, so once set it can
     * no longer go back to null; useRptunit works the same way.
     */
    private Boolean mustInput;
    private String unit;
    private Boolean useRptunit;
    private int datatype;

    public String getFm() {
        return fm;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public String getUnit() {
        return unit;
    }

    public Boolean getUseRptunit() {
        return useRptunit;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUseRptunit(boolean useRptunit) {
        this.useRptunit = useRptunit;
    }
}
