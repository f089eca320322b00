package kd.epm.eb.control.impl.model;

import java.io.Serializable;

import kd.epm.eb.common.enums.BgControlSettingTypeEnum;

/**
 * How a budget cell is controlled: the period type of the control, whether a bill may go beyond
 * the balance, and the control rule (group and number) it comes from.
 */
public class BgControlSetting implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private BgControlSettingTypeEnum settingType;
    private boolean beyond;
    private int groupNo;
    private String ruleNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BgControlSettingTypeEnum getSettingType() {
        return settingType;
    }

    public void setSettingType(BgControlSettingTypeEnum settingType) {
        this.settingType = settingType;
    }

    /** Whether a bill may use more than the balance. */
    public boolean isBeyond() {
        return beyond;
    }

    public void setBeyond(boolean beyond) {
        this.beyond = beyond;
    }

    /** The rule group of the control rule; 0 for a setting that is no rule. */
    public int getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(int groupNo) {
        this.groupNo = groupNo;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }
}
