package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

/**
 * A saved query condition of integration schemes: whether old data is deleted first, and the dimension filters.
 */
public class DataIntegrationQCondition {

    private Long id;
    private boolean delOldData;
    private List<DataIntegrationQuery> queryList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isDelOldData() {
        return delOldData;
    }

    public void setDelOldData(boolean delOldData) {
        this.delOldData = delOldData;
    }

    public List<DataIntegrationQuery> getQueryList() {
        return queryList;
    }

    public void setQueryList(List<DataIntegrationQuery> queryList) {
        this.queryList = queryList;
    }
}
