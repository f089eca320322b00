package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to export several models at once (a main model and its sub models), handed to the
 * export task serialized: the export parameters of each model, the model chosen first (it names
 * the file) and the transport log to write to.
 */
public class DataModelExportRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<DataModelExportParam> dataModelExportParamList;
    private final String selectModelNumber;
    private final Long transportLogId;

    public DataModelExportRequest(List<DataModelExportParam> dataModelExportParamList, String selectModelNumber,
            Long transportLogId) {
        this.dataModelExportParamList = dataModelExportParamList == null ? new ArrayList<>() : dataModelExportParamList;
        this.selectModelNumber = selectModelNumber;
        this.transportLogId = transportLogId;
    }

    public List<DataModelExportParam> getDataModelExportParamList() {
        return dataModelExportParamList;
    }

    public String getSelectModelNumber() {
        return selectModelNumber;
    }

    public Long getTransportLogId() {
        return transportLogId;
    }
}
