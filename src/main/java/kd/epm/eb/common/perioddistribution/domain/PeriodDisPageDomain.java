package kd.epm.eb.common.perioddistribution.domain;

public class PeriodDisPageDomain {
    private Long dataSetId;
    private String type;

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
