package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/** Kind of a piece of a rule expression shown on the rule panel. */
public enum ExprPanelType {

    Member, Function, Operator, Number, Text
}
