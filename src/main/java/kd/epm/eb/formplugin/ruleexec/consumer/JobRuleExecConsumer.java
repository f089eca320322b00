package kd.epm.eb.formplugin.ruleexec.consumer;

public class JobRuleExecConsumer {
}
