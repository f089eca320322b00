package kd.epm.eb.olap.impl.execute.face;

import java.util.List;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public interface IExpress {

    boolean checkRightHasNumber();

    boolean checkRuleEnlarge(RuleEnlargeEvaluator arg0);

    void doCheck(CheckEnvironment arg0);

    List<ExprPanel> toPanel(PanelEnvironment arg0);
}
