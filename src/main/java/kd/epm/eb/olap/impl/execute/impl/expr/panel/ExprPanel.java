package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/** A piece of a rule formula as shown on the rule panel: its kind, key, text, value and whether it can be clicked. */
public class ExprPanel {

    private final ExprPanelType type;
    private final String key;
    private final String showString;
    private final String value;
    private final boolean canClick;

    public ExprPanel(ExprPanelType type, String key, String showString, String value, boolean canClick) {
        this.type = type;
        this.key = key;
        this.showString = showString;
        this.value = value;
        this.canClick = canClick;
    }

    public ExprPanelType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getShowString() {
        return showString;
    }

    public String getValue() {
        return value;
    }

    public boolean isCanClick() {
        return canClick;
    }
}
