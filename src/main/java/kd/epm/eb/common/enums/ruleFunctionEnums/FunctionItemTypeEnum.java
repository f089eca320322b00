package kd.epm.eb.common.enums.ruleFunctionEnums;

/** The kinds of input items of the rule function editors. */
public enum FunctionItemTypeEnum {
    TEXT, NUMBER, DECIMAL, LIST, F7, F7TEXT, ENTITY
}
