package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class DateExpr implements IExpress {

    private Object oADate;

    public boolean checkRightHasNumber() {
        throw new UnsupportedOperationException("checkRightHasNumber");
    }

    public boolean checkRuleEnlarge(RuleEnlargeEvaluator arg0) {
        throw new UnsupportedOperationException("checkRuleEnlarge");
    }

    public void doCheck(CheckEnvironment arg0) {
        throw new UnsupportedOperationException("doCheck");
    }

    public Object getOADate() {
        return oADate;
    }

    public List<ExprPanel> toPanel(PanelEnvironment arg0) {
        throw new UnsupportedOperationException("toPanel");
    }
}
