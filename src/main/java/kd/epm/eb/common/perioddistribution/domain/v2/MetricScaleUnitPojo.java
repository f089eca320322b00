package kd.epm.eb.common.perioddistribution.domain.v2;

public class MetricScaleUnitPojo {
    private String metricMemberNumberString;
    private String fmString;

    public void setMetricMemberNumberString(String metricMemberNumberString) {
        this.metricMemberNumberString = metricMemberNumberString;
    }

    public void setFmString(String fmString) {
        this.fmString = fmString;
    }
}
