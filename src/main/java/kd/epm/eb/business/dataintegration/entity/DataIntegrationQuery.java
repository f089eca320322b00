/*
 * A serializable filter on one dimension: its number, a view id and its member conditions.
 * DataIntegrationService parses lists of these from saved JSON, and ExecuteCondition carries them
 * as a run's filters.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The filter of one dimension in a data integration: its view and member conditions.
 */
public class DataIntegrationQuery implements Serializable {

    private static final long serialVersionUID = 1L;


    private String dimNumber;
    private Long viewId;
    /**
     * Null unless set or present in the parsed JSON.
     */
    private List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        return dataIntegrationMemberPojoList;
    }

    public void setDataIntegrationMemberPojoList(List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList) {
        this.dataIntegrationMemberPojoList = dataIntegrationMemberPojoList;
    }
}
