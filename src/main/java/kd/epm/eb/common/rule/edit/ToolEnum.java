package kd.epm.eb.common.rule.edit;

public enum ToolEnum {
    ;
}
