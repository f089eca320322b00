/*
 * Holds the state of the page listing a report cell's rules. It has no logic, and the setter
 * stores the given list itself rather than a copy.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

/** What the page of the rules of a report cell keeps: the rules shown, where it was opened from, the cell's members. */
public class ReportShowBizRulePojo implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive boolean, so it reads false until set.
     */
    private boolean fromReportBoolean;
    /**
     * Java serialization of this pojo succeeds only if each ReportShowBizRuleBo in the list is
     * itself serializable.
     */
    private List<ReportShowBizRuleBo> reportShowBizRuleBoList;
    private String ruleMembKeyString;

    public boolean getFromReportBoolean() {
        return fromReportBoolean;
    }

    public void setFromReportBoolean(boolean fromReportBoolean) {
        this.fromReportBoolean = fromReportBoolean;
    }

    public List<ReportShowBizRuleBo> getReportShowBizRuleBoList() {
        return reportShowBizRuleBoList;
    }

    public void setReportShowBizRuleBoList(List<ReportShowBizRuleBo> reportShowBizRuleBoList) {
        this.reportShowBizRuleBoList = reportShowBizRuleBoList;
    }

    public String getRuleMembKeyString() {
        return ruleMembKeyString;
    }

    public void setRuleMembKeyString(String ruleMembKeyString) {
        this.ruleMembKeyString = ruleMembKeyString;
    }
}
