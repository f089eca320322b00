package kd.epm.eb.spread.adaptor;

import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/** The spread events of a fixed report. */
public class FixSpreadJsAction extends SpreadJsAction {

    public FixSpreadJsAction(AbstractReportPlugin plugin, String spreadKey) {
        super(plugin, spreadKey);
    }
}
