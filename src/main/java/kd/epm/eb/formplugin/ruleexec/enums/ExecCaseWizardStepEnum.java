package kd.epm.eb.formplugin.ruleexec.enums;

/** The steps of the wizard that sets up a rule execute case (field "currstep"). */
public enum ExecCaseWizardStepEnum {
    Range("range"),
    Rule("rule");

    private final String number;

    ExecCaseWizardStepEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
