package kd.epm.eb.common.utils;

import java.util.Map;

/** The result of a budget control operation as the log page shows it: a message and details by key. */
public class ControlLog {
    private String showMessage;
    private Map<String, CommonShowDetail> detailMap;

    public String getShowMessage() {
        return showMessage;
    }

    public void setShowMessage(String showMessage) {
        this.showMessage = showMessage;
    }

    public Map<String, CommonShowDetail> getDetailMap() {
        return detailMap;
    }

    public void setDetailMap(Map<String, CommonShowDetail> detailMap) {
        this.detailMap = detailMap;
    }
}
