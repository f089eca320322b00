/*
 * A numeric leaf, and the only node type shown whose checkRightHasNumber returns true on its own;
 * parent nodes learn that a formula holds a constant from this.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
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

/** A number constant of a rule formula. */
public class NumberExpr implements IExpress {

    /**
     * toMdx calls methods on this value, so a NumberExpr built with null throws
     * NullPointerException when it is rendered.
     */
    private final BigDecimal value;

    public NumberExpr(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>();
        // The same normalized text serves as the key, the show string and the value.
        panels.add(new ExprPanel(ExprPanelType.Number, toMdx(), toMdx(), toMdx(), false));
        return panels;
    }

    @Override
    public boolean checkRightHasNumber() {
        return true;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return new LinkedHashSet<>();
    }

    @Override
    public String toMdx() {
        // stripTrailingZeros followed by toPlainString gives 12.50 as "12.5" and 100 as "100", not
        // "1E+2".
        return value.stripTrailingZeros().toPlainString();
    }
}
