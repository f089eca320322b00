package kd.epm.eb.spread.template.spread.style;

public class StyleInfo {

    private Object colWidths;
    private Object rowHeigths;

    public Object getColWidths() {
        return colWidths;
    }

    public Object getRowHeigths() {
        return rowHeigths;
    }

    public void putColWidth(String arg0, Integer arg1) {
        throw new UnsupportedOperationException("putColWidth");
    }

    public void putRowHeigth(String arg0, Integer arg1) {
        throw new UnsupportedOperationException("putRowHeigth");
    }
}
