package kd.epm.eb.olap.service.view.context;

public class SaveMemberContext {

    private boolean datasetId;
    private Object operationType;

    public boolean getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long arg0) {
        this.datasetId = (boolean) arg0;
    }

    public void setOperationType(Object arg0) {
        this.operationType = arg0;
    }
}
