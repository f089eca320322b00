package kd.epm.eb.common.pojo;

public class DynamicAlertException {
    private DynamicAlertPojo dynamicAlertPojo;

    public DynamicAlertPojo getDynamicAlertPojo() {
        return dynamicAlertPojo;
    }
}
