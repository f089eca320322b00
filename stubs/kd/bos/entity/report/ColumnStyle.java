// Stand-in for the host platform: the style of a report column.
package kd.bos.entity.report;

import java.io.Serializable;

public class ColumnStyle implements Serializable {
    private static final long serialVersionUID = 1L;

    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public String toString() {
        return "align " + textAlign;
    }
}
