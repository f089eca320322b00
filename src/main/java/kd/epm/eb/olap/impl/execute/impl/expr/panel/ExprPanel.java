package kd.epm.eb.olap.impl.execute.impl.expr.panel;

public class ExprPanel {

    private String key;
    private String showString;
    private String type;
    private String value;
    private boolean canClick;

    public String getKey() {
        return key;
    }

    public String getShowString() {
        return showString;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isCanClick() {
        return canClick;
    }
}
