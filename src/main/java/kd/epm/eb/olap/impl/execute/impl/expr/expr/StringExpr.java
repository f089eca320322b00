/*
 * A quoted-text leaf that adds nothing to checks or open dimensions and never counts as a number
 * constant.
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

/** A text constant (in quotes) of a rule formula. */
public class StringExpr implements IExpress {

    private final String name;

    public StringExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>();
        // The key and value hold the raw text and the show string the quoted form; for abc the key
        // is abc and the show string is "abc" in quotes.
        panels.add(new ExprPanel(ExprPanelType.Text, name, toMdx(), name, false));
        return panels;
    }

    @Override
    public boolean checkRightHasNumber() {
        return false;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return new LinkedHashSet<>();
    }

    @Override
    public String toMdx() {
        // The name is placed between double quotes as is, with no escaping; abc becomes "abc".
        return "\"" + name + "\"";
    }
}
