package kd.epm.eb.formplugin.ruleexec.enums;

/** The kind of a rule execute case (field "type"): chosen rules, or the rules of a member range. */
public enum RuleExecCaseTypeEnum {
    RULE("1"),
    RANGE("2");

    private final String code;

    RuleExecCaseTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
