/*
 * Once data is bound, shows the report form eb_audit_olaplog_v2 inside the current form, with
 * rights granted and custom parameter type set to "1".
 */
package kd.epm.eb.formplugin.logmanage;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class EbOlapAuditLogPluginV2 extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setHasRight(true);
        showParameter.setFormId("eb_audit_olaplog_v2");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCustomParam("type","1");
        this.getView().showForm(showParameter);
    }
}
