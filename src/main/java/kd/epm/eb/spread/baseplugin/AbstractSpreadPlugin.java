package kd.epm.eb.spread.baseplugin;

import kd.epm.eb.spread.command.event.CellValueEvent;

public abstract class AbstractSpreadPlugin {

    public void cellValueUpdate(CellValueEvent arg0) {
        throw new UnsupportedOperationException("cellValueUpdate");
    }
}
