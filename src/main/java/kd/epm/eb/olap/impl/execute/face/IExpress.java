package kd.epm.eb.olap.impl.execute.face;

import java.util.List;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/** A node of a parsed rule formula. */
public interface IExpress {

    /** Checks the node (and what it holds) and records what the rule refers to. */
    void doCheck(CheckEnvironment env);

    /** The pieces that show the node on the rule panel, in order. */
    List<ExprPanel> toPanel(PanelEnvironment env);

    /** Whether the node is or holds a number constant. */
    boolean checkRightHasNumber();

    /** The dimensions the member references of the node leave open (see RuleEnlargeEvaluator); empty without references. */
    Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator);

    /** The formula text of the node. */
    String toMdx();
}
