package kd.epm.eb.common.rule.edit;

public class RuleAuditPojo {
    private ModelPojo modelPojo;

    public ModelPojo getModelPojo() {
        return modelPojo;
    }
}
