package kd.epm.eb.common.dao.adjust;

public class AdjustCheckBalancePojo {
    private String icNumber;
    private String entityName;
    private String accountName;
    private String customDimsName;
    private String metricName;
    private String icName;
    private String controlType;
    private String groupName;
    private Object beyondFlag;
    private Object period;
    private Object adjustCheckBudget;
    private Object adjustCheckOccupation;
    private Object execute;
    private Object adjustCheckBalance;

    public String getIcNumber() {
        return icNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getCustomDimsName() {
        return customDimsName;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getIcName() {
        return icName;
    }

    public String getControlType() {
        return controlType;
    }

    public String getGroupName() {
        return groupName;
    }

    public Object getBeyondFlag() {
        return beyondFlag;
    }

    public Object getPeriod() {
        return period;
    }

    public Object getAdjustCheckBudget() {
        return adjustCheckBudget;
    }

    public Object getAdjustCheckOccupation() {
        return adjustCheckOccupation;
    }

    public Object getExecute() {
        return execute;
    }

    public Object getAdjustCheckBalance() {
        return adjustCheckBalance;
    }
}
