package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;

public class MetricCellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fm;
    private String metricNumber;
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

    public void setDatatype(int arg0) {
        this.datatype = arg0;
    }

    public void setFm(String arg0) {
        this.fm = arg0;
    }

    public void setMetricNumber(String arg0) {
        this.metricNumber = arg0;
    }

    public void setMustInput(boolean arg0) {
        this.mustInput = arg0;
    }

    public void setUnit(String arg0) {
        this.unit = arg0;
    }

    public void setUseRptunit(boolean arg0) {
        this.useRptunit = arg0;
    }
}
