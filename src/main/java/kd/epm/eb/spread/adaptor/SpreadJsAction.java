package kd.epm.eb.spread.adaptor;

import kd.bos.form.spread.event.SpreadEvent;

public class SpreadJsAction {

    public void updateCellValue(SpreadEvent arg0) {
        throw new UnsupportedOperationException("updateCellValue");
    }
}
