package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/** A member reference of a rule formula ("[key]" or a dotted name); the name is the key of the member in the rule. */
public class MdxMemberExpr implements IExpress {

    private final String name;

    public MdxMemberExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The key of a member's panel on the rule panel, as its plug-in reads it: "formult`" and the reference in hex (no "-" in it). */
    public static String panelKey(String name) {
        return "formult`" + HexFormat.of().formatHex(name.getBytes(StandardCharsets.UTF_8));
    }

    /** Records the member as one the rule reads, unless it is the rule's target. */
    @Override
    public void doCheck(CheckEnvironment env) {
        if (env != null && !name.equals(env.getLeftMemKey())) {
            env.getRightMemberKeys().add(name);
        }
    }

    /** The member as a panel: its reference, and its figure on the cell shown (the environment's member of that key), else the reference. */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>();
        ReportShowBizRuleMemberBo member = env == null ? null : env.getRuleMemberMap().get(panelKey(name));
        String value = member == null ? name : member.getValue() == null ? "" : String.valueOf(member.getValue());
        panels.add(new ExprPanel(ExprPanelType.Member, panelKey(name), name, value, true));
        return panels;
    }

    @Override
    public boolean checkRightHasNumber() {
        return false;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return evaluator == null ? new LinkedHashSet<>() : evaluator.openDims(name);
    }

    @Override
    public String toMdx() {
        return "[" + name + "]";
    }
}
