package kd.epm.eb.olap.impl.execute.face;

import java.util.List;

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

    /** Whether the node makes the rule's range larger than its target (it refers to members the evaluator finds outside it). */
    boolean checkRuleEnlarge(RuleEnlargeEvaluator evaluator);

    /** The formula text of the node. */
    String toMdx();
}
