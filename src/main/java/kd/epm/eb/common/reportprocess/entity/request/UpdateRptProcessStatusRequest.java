package kd.epm.eb.common.reportprocess.entity.request;

import java.util.Date;

public class UpdateRptProcessStatusRequest {
    private Date modifyDate;

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
