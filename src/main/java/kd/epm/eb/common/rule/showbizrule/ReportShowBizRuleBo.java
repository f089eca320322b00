package kd.epm.eb.common.rule.showbizrule;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class ReportShowBizRuleBo {
    private Long id;
    private String number;
    private ReportShowBizRuleBo beforeReportShowBizRuleBo;
    private List<ReportShowBizRuleMemberBo> rightMembers;
    private ReportShowBizRuleMemberBo leftMember;
    private String name;
    private String beforeRightMemberKey;
    private Long busModelByDataSet;
    private String formulaString;
    private List<RuleFunction> function;
    private Map<String, Set<String>> leftMemberCollect;
    private Long leftDataSetId;
    private Map<String, Long> viewMap;
    private Map<String, Object> funcValueMap;
    private Map<String, Object> showInPageFuncValueMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public ReportShowBizRuleBo getBeforeReportShowBizRuleBo() {
        return beforeReportShowBizRuleBo;
    }

    public void setBeforeReportShowBizRuleBo(ReportShowBizRuleBo beforeReportShowBizRuleBo) {
        this.beforeReportShowBizRuleBo = beforeReportShowBizRuleBo;
    }

    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return rightMembers;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return leftMember;
    }

    public String getName() {
        return name;
    }

    public String getBeforeRightMemberKey() {
        return beforeRightMemberKey;
    }

    public void setBeforeRightMemberKey(String beforeRightMemberKey) {
        this.beforeRightMemberKey = beforeRightMemberKey;
    }

    public Long getBusModelByDataSet() {
        return busModelByDataSet;
    }

    public void setBusModelByDataSet(Long busModelByDataSet) {
        this.busModelByDataSet = busModelByDataSet;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public List<RuleFunction> getFunction() {
        return function;
    }

    public Map<String, Set<String>> getLeftMemberCollect() {
        return leftMemberCollect;
    }

    public Long getLeftDataSetId() {
        return leftDataSetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public Map<String, Object> getFuncValueMap() {
        return funcValueMap;
    }

    public Map<String, Object> getShowInPageFuncValueMap() {
        return showInPageFuncValueMap;
    }
}
