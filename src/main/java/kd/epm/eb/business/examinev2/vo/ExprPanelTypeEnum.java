package kd.epm.eb.business.examinev2.vo;

/**
 * Kinds of the pieces of a shown examine formula.
 */
public enum ExprPanelTypeEnum {
    Member, Operator, Number, Function, Bracket, Text
}
