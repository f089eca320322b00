/*
 * Bundles the inputs of a rule audit, a list of rule functions and a model, with a condition map
 * that is created once and filled in place. Setters return this for chaining.
 */
package kd.epm.eb.common.rule.edit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.f7.FormulaCondition;

import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public class RuleAuditPojo {
    private List<IRuleFunction> functionList;
    private ModelPojo modelPojo;
    /** rule id to the conditions of its scope, of the enabled rules checked */
    private final Map<Long, List<FormulaCondition>> allFormulaConditionMap = new LinkedHashMap<>();

    /**
     * Returns the live map, so callers add to it directly; LinkedHashMap keeps rule ids in
     * insertion order, and putting an id again replaces its list.
     */
    public Map<Long, List<FormulaCondition>> getAllFormulaConditionMap() {
        return allFormulaConditionMap;
    }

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
