/*
 * A date leaf that keeps its source text and an optional numeric serial. It adds nothing to checks
 * or open dimensions and never counts as a number constant.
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

/** A date constant of a rule formula, kept as a spreadsheet (OLE automation) date: days since 1899-12-30. */
public class DateExpr implements IExpress {

    private final String text;
    /**
     * When this is null, toMdx emits the quoted text instead of a number.
     */
    private final Double oADate;

    public DateExpr(String text, Double oADate) {
        this.text = text;
        this.oADate = oADate;
    }

    /** The OLE automation date, or null when the text is not a date. */
    public Double getOADate() {
        return oADate;
    }

    public String getText() {
        return text;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>();
        // The key and value hold the raw text while the show string holds the MDX form, so a date
        // with a serial shows as a number, for example "45000.0".
        panels.add(new ExprPanel(ExprPanelType.Text, text, toMdx(), text, false));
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
        // String.valueOf on a Double keeps ".0" for whole numbers (45000.0 gives "45000.0"); the
        // text is placed between quotes without escaping.
        return oADate == null ? "\"" + text + "\"" : String.valueOf(oADate);
    }
}
