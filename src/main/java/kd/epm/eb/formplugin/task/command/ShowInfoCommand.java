/*
 * Handles a show-info command chosen by a string key. Only "drillthrough" is acted on. For a
 * dynamic report it calls the plugin's own drillthrough. For a fixed report it opens the
 * eb_reportanalysis form in a new main tab, passing the process ids from the page cache and the
 * cached ReportOrTaskPojo string as custom parameters.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.lang3.StringUtils;

public class ShowInfoCommand extends BgTaskExecuteCommand{
    private String key;

    public ShowInfoCommand(String key){
        this.key=key;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        // Any key other than "drillthrough" does nothing, and a null key throws
        // NullPointerException from the string switch.
        switch (this.key){
            case "drillthrough":
                // DynamicReportProcess is tested first; a plugin of neither type leaves the
                // command with no effect.
                if(formPlugin.getReportProcessPlugin() instanceof DynamicReportProcess){
                    ((DynamicReportProcess)formPlugin.getReportProcessPlugin()).drillthrough(null);
                }else if(formPlugin.getReportProcessPlugin() instanceof FixReportProcess){
                    openDrillThrough();
                }
                break;
        }
    }
    public void openDrillThrough()  {
        AbstractReportPlugin abstractReportPlugin = formPlugin.getReportProcessPlugin();
        // Without a report process plugin there is no template name for the caption, so no form
        // opens.
        if (null == abstractReportPlugin) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();

        XKMerge.setMainNewTabPage(formView, formShowParameter, formView.getFormShowParameter().getAppId());
        formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1", "ShowInfoCommand_0", "epm-eb-formplugin",
                abstractReportPlugin.getTemplateModel().getTemplateBaseInfo().getName()));
        formShowParameter.setFormId("eb_reportanalysis");
        formShowParameter.setCustomParam("current_processid", pageCache.get("current_processid"));
        formShowParameter.setCustomParam("processId", pageCache.get("processId"));
        formShowParameter.setCustomParam("processType",pageCache.get("processType"));
        // The pojo string is forwarded only when non-blank, so otherwise the analysis form gets no
        // such parameter.
        String reportOrTaskPojoString = CacheUtils.get(abstractReportPlugin.getPageCache(), ReportOrTaskPojo.class.getName());
        if (StringUtils.isNotBlank(reportOrTaskPojoString)) {
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(),reportOrTaskPojoString);
        }
        formView.showForm(formShowParameter);
    }
}
