/*
 * Carries one checked cell for display and sorting. It holds the display names of its members with
 * their numbers (entity, account, custom dimensions, metric, internal company), a control type and
 * group name, a beyond flag, the period text and number, and four amounts: budget, occupation,
 * execute and balance. Each field is filled by its setter and read back unchanged. The only value
 * worked out here is the internal company number in getICNumberByDefault. Unset fields stay null,
 * and ebByModel stays false.
 */
package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
/**
 * A budget cell whose balance an adjustment would take below zero: its members (numbers to sort by,
 * names to show), its control and the amounts.
 */
public class AdjustCheckBalancePojo {
    /**
     * A primitive boolean, so it reads false until setEbByModel is called; its getter is named
     * getEbByModel.
     */
    private boolean ebByModel;
    /**
     * May be null: getIcNumber returns it as it is, while getICNumberByDefault puts "ICNone" in
     * its place.
     */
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
    /**
     * The four amounts are BigDecimal and stay null until set, so code that adds, subtracts or
     * compares them must check for null first.
     */
    private BigDecimal adjustCheckBudget;
    private BigDecimal adjustCheckOccupation;
    private BigDecimal execute;
    private BigDecimal adjustCheckBalance;
    /**
     * A boxed Integer that is null when no sequence was set; a comparator that unboxes it would
     * throw NullPointerException on such a row.
     */
    private Integer entitySeq;
    private String entityNumber;
    private String accountNumber;
    private String customDimsLongNumber;
    private String metricNumber;
    private String periodNumber;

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

    public void setIcNumber(String icNumber) {
        this.icNumber = icNumber;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setCustomDimsName(String customDimsName) {
        this.customDimsName = customDimsName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public void setIcName(String icName) {
        this.icName = icName;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getEntitySeq() {
        return entitySeq;
    }

    public void setEntitySeq(Integer entitySeq) {
        this.entitySeq = entitySeq;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getCustomDimsLongNumber() {
        return customDimsLongNumber;
    }

    public void setCustomDimsLongNumber(String customDimsLongNumber) {
        this.customDimsLongNumber = customDimsLongNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    /** The internal company's number; "ICNone" when the cell has none. */
    public String getICNumberByDefault() {
        // Example: a null icNumber gives "ICNone" and "IC01" gives "IC01"; an empty string comes
        // back empty, because only null is replaced.
        return icNumber == null ? "ICNone" : icNumber;
    }
}
