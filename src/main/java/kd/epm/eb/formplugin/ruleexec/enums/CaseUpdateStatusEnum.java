package kd.epm.eb.formplugin.ruleexec.enums;

public enum CaseUpdateStatusEnum {
    ;
}
