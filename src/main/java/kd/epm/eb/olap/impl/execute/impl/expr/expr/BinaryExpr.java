/*
 * A two-sided node of the formula tree, and every operation recurses into both children. For "=",
 * the left side is treated as the target: doCheck records it as leftMemKey without checking it,
 * and checkRuleEnlarge counts only the right side. Other operators treat both sides alike. toMdx
 * adds parentheses around nested binary children where precedence needs them.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/** An operation of a rule formula on two sides: "=", "+", "-", "*" or "/". */
public class BinaryExpr implements IExpress {

    private final String operator;
    private final IExpress left;
    private final IExpress right;

    public BinaryExpr(String operator, IExpress left, IExpress right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public IExpress getLeft() {
        return left;
    }

    public IExpress getRight() {
        return right;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The target key is set before the right side is checked, so an MdxMemberExpr on the right
        // with the same name is not recorded as read; a key that is already set is kept.
        if ("=".equals(operator) && left instanceof MdxMemberExpr && env != null && env.getLeftMemKey() == null) {
            env.setLeftMemKey(((MdxMemberExpr) left).getName());
        }
        // The left side of "=" is skipped, so the target member never enters rightMemberKeys.
        if (!"=".equals(operator)) {
            left.doCheck(env);
        }
        right.doCheck(env);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>(left.toPanel(env));
        panels.add(new ExprPanel(ExprPanelType.Operator, operator, operator, operator, false));
        panels.addAll(right.toPanel(env));
        return panels;
    }

    @Override
    public boolean checkRightHasNumber() {
        // Both children are examined whatever the operator, so a number on either side of "="
        // makes the result true.
        return left.checkRightHasNumber() || right.checkRightHasNumber();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // The right side's dimensions go in first, so they lead the insertion order; for "=" they
        // are the only ones.
        Set<String> open = new LinkedHashSet<>(right.checkRuleEnlarge(evaluator));
        if (!"=".equals(operator)) {
            open.addAll(left.checkRuleEnlarge(evaluator));
        }
        return open;
    }

    @Override
    public String toMdx() {
        // Example: ([a]+[b])*[c] keeps its parentheses because the left child is binary. For "-",
        // only the right side is wrapped, so a-(b+c) renders as "[a]-([b]+[c])", while "+" wraps
        // neither side.
        boolean wrap = "*".equals(operator) || "/".equals(operator);
        return side(left, wrap) + operator + side(right, wrap || "-".equals(operator));
    }

    private static String side(IExpress e, boolean wrap) {
        // Only BinaryExpr children are ever parenthesized; leaves and calls render bare.
        return wrap && e instanceof BinaryExpr ? "(" + e.toMdx() + ")" : e.toMdx();
    }
}
