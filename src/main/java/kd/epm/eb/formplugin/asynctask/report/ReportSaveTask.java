/*
 * Performs a report save in the background by replaying a click on the btn_save item against the
 * launching plugin, so the plugin's own save handling runs unchanged.
 */
package kd.epm.eb.formplugin.asynctask.report;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;

/**
 * description: 保存任务
 */
public class ReportSaveTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        super.doExecute(requestContext, paramMap);
        getPlugin().itemClick(new ItemClickEvent(this, "btn_save", ""));
    }

}
