package kd.epm.eb.spread.command.style;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.command.rangedefined.CellArea;

public class AreasStyle {

    private List<CellArea> range = new ArrayList<>();
    private CellStyleInfo style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> arg0) {
        this.range = arg0;
    }

    public void setStyle(CellStyleInfo arg0) {
        this.style = arg0;
    }
}
