/*
 * A function-call or bare-word node. The constructor argument decides which: null gives a bare
 * word (call false), rendered as just the name, while an empty list gives a call rendered as
 * name(). Both kinds end up with an empty args list, so doCheck sets ifHasNotParam for bare words
 * and zero-argument calls alike. Checks, number detection and open-dimension collection simply
 * combine the results of the arguments.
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

/** A function call of a rule formula: a name and its arguments; without arguments given (null), a bare word (e.g. null). */
public class WordExpr implements IExpress {

    private final String name;
    private final List<IExpress> args;
    private final boolean call;

    public WordExpr(String name, List<IExpress> args) {
        this.name = name;
        // Replacing null with an empty list lets every loop run without a null check, while the
        // call flag keeps the two kinds apart.
        this.args = args == null ? new ArrayList<>() : args;
        this.call = args != null;
    }

    public String getName() {
        return name;
    }

    public List<IExpress> getArgs() {
        return args;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Both "f" and "f()" set the flag; nothing here resets it.
        if (args.isEmpty() && env != null) {
            env.setIfHasNotParam(true);
        }
        for (IExpress arg : args) {
            arg.doCheck(env);
        }
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>();
        if (!call) {
            panels.add(new ExprPanel(ExprPanelType.Function, name, name, name, false));
            return panels;
        }
        // Only calls get a clickable function piece showing "name(", with commas and the closing
        // parenthesis as operator pieces; for example SUM([a],[b]) gives Function "SUM(", Member,
        // ",", Member, ")".
        panels.add(new ExprPanel(ExprPanelType.Function, name, name + "(", name, true));
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                panels.add(new ExprPanel(ExprPanelType.Operator, ",", ",", ",", false));
            }
            panels.addAll(args.get(i).toPanel(env));
        }
        panels.add(new ExprPanel(ExprPanelType.Operator, ")", ")", ")", false));
        return panels;
    }

    @Override
    public boolean checkRightHasNumber() {
        // True as soon as any argument holds a number, so IF([a],0) is true; a bare word has no
        // arguments and gives false.
        for (IExpress arg : args) {
            if (arg.checkRightHasNumber()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Returns the union of the arguments' open dimensions in argument order, with each
        // dimension listed once.
        Set<String> open = new LinkedHashSet<>();
        for (IExpress arg : args) {
            open.addAll(arg.checkRuleEnlarge(evaluator));
        }
        return open;
    }

    @Override
    public String toMdx() {
        // Example: f built with null renders "f", with an empty list "f()", and with [a] and 1
        // "f([a],1)".
        if (!call) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(args.get(i).toMdx());
        }
        return sb.append(')').toString();
    }
}
