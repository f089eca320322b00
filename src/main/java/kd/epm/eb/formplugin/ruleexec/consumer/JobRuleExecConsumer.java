package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;

/** Runs a rule case's command on the rule execution pool (continuing the run of its log, when it names one). */
public class JobRuleExecConsumer implements Runnable {

    private final RuleExecCommand ruleExecCommand;

    public JobRuleExecConsumer(RuleExecCommand ruleExecCommand) {
        this.ruleExecCommand = ruleExecCommand;
    }

    @Override
    public void run() {
        ruleExecCommand.doExecute();
    }
}
