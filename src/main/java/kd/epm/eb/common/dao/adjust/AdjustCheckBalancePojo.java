package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
public class AdjustCheckBalancePojo {
    private boolean ebByModel;
    private String icNumber;
    private String entityName;
    private String accountName;
    private String customDimsName;
    private String metricName;
    private String icName;
    private String controlType;
    private String groupName;
    private String beyondFlag;
    private String period;
    private BigDecimal adjustCheckBudget;
    private BigDecimal adjustCheckOccupation;
    private BigDecimal execute;
    private BigDecimal adjustCheckBalance;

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

    public String getBeyondFlag() {
        return beyondFlag;
    }

    public String getPeriod() {
        return period;
    }

    public BigDecimal getAdjustCheckBudget() {
        return adjustCheckBudget;
    }

    public BigDecimal getAdjustCheckOccupation() {
        return adjustCheckOccupation;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public BigDecimal getAdjustCheckBalance() {
        return adjustCheckBalance;
    }

    public boolean getEbByModel() {
        return ebByModel;
    }

    public void setEbByModel(boolean ebByModel) {
        this.ebByModel = ebByModel;
    }

    public void setBeyondFlag(String beyondFlag) {
        this.beyondFlag = beyondFlag;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
        this.adjustCheckBudget = adjustCheckBudget;
    }

    public void setAdjustCheckOccupation(BigDecimal adjustCheckOccupation) {
        this.adjustCheckOccupation = adjustCheckOccupation;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
        this.adjustCheckBalance = adjustCheckBalance;
    }
}
