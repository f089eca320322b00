/*
 * Holds one rule as displayed on a report: its left member, its right members, the formula text,
 * its functions and the lookup maps filled while the rule is resolved. Every field starts null and
 * is set through plain setters that store the given references, so the lists and maps are shared
 * with whoever set them. beforeReportShowBizRuleBo links to another rule of the same type, and a
 * walk along getBeforeReportShowBizRuleBo ends where that link is null.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class ReportShowBizRuleBo {
    private Long id;
    private String number;
    /**
     * The link is a plain reference, and nothing in this class limits how long a chain of them
     * grows.
     */
    private ReportShowBizRuleBo beforeReportShowBizRuleBo;
    private List<ReportShowBizRuleMemberBo> rightMembers;
    private ReportShowBizRuleMemberBo leftMember;
    private String name;
    /**
     * A member key held as text, the same type as ReportShowBizRuleMemberBo.memberKey.
     */
    private String beforeRightMemberKey;
    private Long busModelByDataSet;
    private String formulaString;
    /**
     * Null until setFunction is called. A caller walking it must allow for that.
     */
    private List<RuleFunction> function;
    /**
     * A key mapped to a set of strings, the same shape as the scope that
     * RuleFunctionUtils.removeNotCalcMembers trims.
     */
    private Map<String, Set<String>> leftMemberCollect;
    private Long leftDataSetId;
    /**
     * Text keys mapped to ids, the same shape as the viewNumberMap taken by
     * RuleFunctionUtils.getDimensionViewId.
     */
    private Map<String, Long> viewMap;
    private Map<String, Object> funcValueMap;
    /**
     * Kept apart from funcValueMap, and each is set on its own, so one may be filled while the
     * other is still null.
     */
    private Map<String, Object> showInPageFuncValueMap;
    private AnalysisContext analysisContext;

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

    /** The analysis canvas box whose cubes the rule's figures are read from, or null (the data sets' cubes). */
    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
        this.leftMember = leftMember;
    }

    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public void setFunction(List<RuleFunction> function) {
        this.function = function;
    }

    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public void setFuncValueMap(Map<String, Object> funcValueMap) {
        this.funcValueMap = funcValueMap;
    }

    public void setShowInPageFuncValueMap(Map<String, Object> showInPageFuncValueMap) {
        this.showInPageFuncValueMap = showInPageFuncValueMap;
    }
}
