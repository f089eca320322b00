/*
 * Holds one metric's unit and decimal-place settings, which PeriodDisScaleAndUnitUtils reads
 * through the three getters.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import java.io.Serializable;

public class MetricScaleUnitPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String metricMemberNumberString;
    private String fmString;

    /**
     * Only an explicit FALSE lets the metric's own unit win; null is treated like TRUE, and the
     * report's unit is used.
     */
    private Boolean useRptUnitBoolean;
    /**
     * Ignored when null even if useRptUnitBoolean is FALSE; for example, FALSE with a null unit
     * still falls back to the report's unit.
     */
    private Integer unitInteger;
    /**
     * Null means DEFAULT_SCALE, which is 2 decimal places.
     */
    private Integer scaleInteger;
    public void setMetricMemberNumberString(String metricMemberNumberString) {
        this.metricMemberNumberString = metricMemberNumberString;
    }

    public void setFmString(String fmString) {
        this.fmString = fmString;
    }

    public void setUseRptUnitBoolean(Boolean useRptUnitBoolean) {
        this.useRptUnitBoolean = useRptUnitBoolean;
    }

    public void setUnitInteger(Integer unitInteger) {
        this.unitInteger = unitInteger;
    }

    public void setScaleInteger(Integer scaleInteger) {
        this.scaleInteger = scaleInteger;
    }

    public Boolean getUseRptUnitBoolean() {
        return useRptUnitBoolean;
    }

    public Integer getUnitInteger() {
        return unitInteger;
    }

    public Integer getScaleInteger() {
        return scaleInteger;
    }
}
