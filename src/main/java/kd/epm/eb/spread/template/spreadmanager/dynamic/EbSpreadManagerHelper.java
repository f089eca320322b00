package kd.epm.eb.spread.template.spreadmanager.dynamic;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/** Builds the spread manager of a dynamic template for a report process. */
public class EbSpreadManagerHelper {

    public static IEbSpreadManager getSpreadManager(ITemplateModel templateModel, Long processId, long reportProcessId) {
        EbSpreadManagerV2 manager = new EbSpreadManagerV2();
        manager.setProcessId(processId);
        manager.setReportProcessId(reportProcessId);
        manager.buildReportManager(templateModel);
        return manager;
    }
}
