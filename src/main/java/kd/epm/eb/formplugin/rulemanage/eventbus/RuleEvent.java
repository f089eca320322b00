package kd.epm.eb.formplugin.rulemanage.eventbus;

/** An event posted on the event bus for the rules of a model. */
public class RuleEvent {
    private RuleEventTypeEnum ruleEventTypeEnum;
    private Long modelIdLong;

    public RuleEventTypeEnum getRuleEventTypeEnum() {
        return ruleEventTypeEnum;
    }

    public void setRuleEventTypeEnum(RuleEventTypeEnum ruleEventTypeEnum) {
        this.ruleEventTypeEnum = ruleEventTypeEnum;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }
}
