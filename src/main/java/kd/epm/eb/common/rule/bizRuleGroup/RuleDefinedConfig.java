/*
 * Holds three custom settings of a rule, a ShrekPageTypeConfig and two flags, read and written
 * through plain getters and setters.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

public class RuleDefinedConfig {
    private ShrekPageTypeConfig shrekPageTypeConfig;
    /**
     * Boxed, so it stays null until set, unlike algoExecOlapRule, which starts false; unboxing a
     * null here throws NullPointerException.
     */
    private Boolean shrekRealNumCalc;
    private boolean algoExecOlapRule;

    public ShrekPageTypeConfig getShrekPageTypeConfig() {
        return shrekPageTypeConfig;
    }

    public void setShrekPageTypeConfig(ShrekPageTypeConfig shrekPageTypeConfig) {
        this.shrekPageTypeConfig = shrekPageTypeConfig;
    }

    public Boolean getShrekRealNumCalc() {
        return shrekRealNumCalc;
    }

    public void setShrekRealNumCalc(Boolean shrekRealNumCalc) {
        this.shrekRealNumCalc = shrekRealNumCalc;
    }

    public boolean isAlgoExecOlapRule() {
        return algoExecOlapRule;
    }

    public void setAlgoExecOlapRule(boolean algoExecOlapRule) {
        this.algoExecOlapRule = algoExecOlapRule;
    }
}
