package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public class RuleAuditPojo {
    private List<IRuleFunction> functionList;
    private ModelPojo modelPojo;

    public ModelPojo getModelPojo() {
        return modelPojo;
    }

    public RuleAuditPojo setFunctionList(List<IRuleFunction> functionList) {
        this.functionList = functionList;
        return this;
    }

    public List<IRuleFunction> getFunctionList() {
        return functionList;
    }

    public RuleAuditPojo setModelPojo(ModelPojo modelPojo) {
        this.modelPojo = modelPojo;
        return this;
    }
}
