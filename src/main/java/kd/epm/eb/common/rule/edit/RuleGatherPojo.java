package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleGatherPojo {
    private List<DynamicObject> functionDojList;
    private List<DynamicObject> formulaMemberDojList;
    private List<DynamicObject> ruleDojList;

    public List<DynamicObject> getRuleDojList() {
        return ruleDojList;
    }

    public void setRuleDojList(List<DynamicObject> ruleDojList) {
        this.ruleDojList = ruleDojList;
    }

    public void setFormulaMemberDojList(List<DynamicObject> formulaMemberDojList) {
        this.formulaMemberDojList = formulaMemberDojList;
    }

    public List<DynamicObject> getFormulaMemberDojList() {
        return formulaMemberDojList;
    }

    public void setFunctionDojList(List<DynamicObject> functionDojList) {
        this.functionDojList = functionDojList;
    }

    public List<DynamicObject> getFunctionDojList() {
        return functionDojList;
    }
}
