package kd.epm.eb.formplugin.rulemanage.eventbus;

/** The kinds of rule events: a dimension was added to a model's data set. */
public enum RuleEventTypeEnum {
    ADD_DIMENSION
}
