/*
 * Collects the records gathered for rules: rule records, function records, formula member records,
 * formula members reached through functions, and member quote records. The first three setters
 * return this for chaining, while the last two return void and so end a chain.
 */
package kd.epm.eb.common.rule.edit;

import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleGatherPojo {
    private List<DynamicObject> functionDojList;
    private List<DynamicObject> formulaMemberDojList;
    private List<DynamicObject> ruleDojList;

    /**
     * Kept apart from formulaMemberDojList; setting one leaves the other unchanged.
     */
    private List<DynamicObject> formulaMemberDojByFunction;
    private List<MemberQuoteDao> memberQuoteDaoList;
    public List<DynamicObject> getRuleDojList() {
        return ruleDojList;
    }

    public RuleGatherPojo setRuleDojList(List<DynamicObject> ruleDojList) {
        this.ruleDojList = ruleDojList;
        return this;
    }

    public RuleGatherPojo setFormulaMemberDojList(List<DynamicObject> formulaMemberDojList) {
        this.formulaMemberDojList = formulaMemberDojList;
        return this;
    }

    public List<DynamicObject> getFormulaMemberDojList() {
        return formulaMemberDojList;
    }

    public RuleGatherPojo setFunctionDojList(List<DynamicObject> functionDojList) {
        this.functionDojList = functionDojList;
        return this;
    }

    public List<DynamicObject> getFunctionDojList() {
        return functionDojList;
    }

    public List<DynamicObject> getFormulaMemberDojByFunction() {
        return formulaMemberDojByFunction;
    }

    /**
     * Returns void, unlike the setters above, so it cannot be chained.
     */
    public void setFormulaMemberDojByFunction(List<DynamicObject> formulaMemberDojByFunction) {
        this.formulaMemberDojByFunction = formulaMemberDojByFunction;
    }

    public List<MemberQuoteDao> getMemberQuoteDaoList() {
        return memberQuoteDaoList;
    }

    public void setMemberQuoteDaoList(List<MemberQuoteDao> memberQuoteDaoList) {
        this.memberQuoteDaoList = memberQuoteDaoList;
    }
}
