package kd.epm.eb.ebBusiness.model.excel;

import java.io.Serializable;

/**
 * The answer of the spreadsheet client's API: whether the call succeeded and what it gives back.
 */
public class ApiResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private Object backData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getBackData() {
        return backData;
    }

    public void setBackData(Object backData) {
        this.backData = backData;
    }
}
