package kd.epm.eb.formplugin.report.query;

import java.util.EventObject;

import kd.bos.form.events.CustomEventArgs;

import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/** The list page of the report queries, which shows the reports it queries (its page is not part of this repository). */
public abstract class ReportQueryListPagePlugin extends AbstractFormPlugin implements IBgTaskExecutePlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public String getPluginName() {
        return super.getPluginName();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }
}
