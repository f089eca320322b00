/*
 * Pairs one CellStyleInfo with the list of CellArea rectangles it applies to; the style
 * controllers add these pairs to the shared style context.
 */
package kd.epm.eb.spread.command.style;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.command.rangedefined.CellArea;

/** A style given to areas of cells. */
public class AreasStyle {

    public AreasStyle() {
    }

    public AreasStyle(List<CellArea> range, CellStyleInfo style) {
        // A null range becomes an empty list here, but setRange stores whatever it is given,
        // including null.
        this.range = range == null ? new ArrayList<>() : range;
        this.style = style;
    }

    public CellStyleInfo getStyle() {
        return style;
    }


    private List<CellArea> range = new ArrayList<>();
    private CellStyleInfo style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}
