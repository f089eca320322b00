package kd.epm.eb.spread.template.spreadmanager.sheet;

public class StyleCell extends ECell {

    private Object textIndent;

    public Object getTextIndent() {
        return textIndent;
    }
}
