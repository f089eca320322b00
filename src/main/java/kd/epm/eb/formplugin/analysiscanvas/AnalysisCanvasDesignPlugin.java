/*
 * Design page plugin whose single method toggles the rule panel.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/** 分析画布的设计页面：业务规则面板随报表中的规则查看显示或隐藏 */
public class AnalysisCanvasDesignPlugin extends AbstractFormPlugin {

    /**
     * A true hidden makes the panel invisible; false shows it.
     */
    public void showRulePanel(boolean hidden) {
        this.getView().setVisible(!hidden, "showbizrulepanel");
    }
}
