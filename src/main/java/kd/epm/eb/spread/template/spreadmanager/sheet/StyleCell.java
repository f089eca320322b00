package kd.epm.eb.spread.template.spreadmanager.sheet;

public class StyleCell extends ECell {

    private Object formatter;
    private Object textIndent;

    public Object getFormatter() {
        return formatter;
    }

    public Object getTextIndent() {
        return textIndent;
    }
}
