package kd.epm.eb.olap.service.view.context;

public class SaveMemberContext {

    private Long datasetId;
    private Object operationType;

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long arg0) {
        this.datasetId = arg0;
    }

    public void setOperationType(Object arg0) {
        this.operationType = arg0;
    }
}
