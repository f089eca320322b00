package kd.epm.eb.formplugin.utils;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Opens a report instance in a new tab (form eb_reportprocess_view), positioned on the members
 * that led to it.
 */
public class ReportOpenUtil {

    public static final String REPORT_FORM = "eb_reportprocess_view";

    /** Opens the report on the view; the members (dimension number to member number) may be null. */
    public static void openReoprt(IFormView view, ReportProcessPojo reportProcess, Map<String, String> dimToMemMap) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(REPORT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPageId(REPORT_FORM + "_" + reportProcess.getId() + "_" + view.getPageId());
        parameter.setCaption(reportProcess.getTemplateName());
        parameter.setCustomParam("model", reportProcess.getModelId());
        parameter.setCustomParam("reportProcessId", reportProcess.getId());
        parameter.setCustomParam("templateId", reportProcess.getTemplateId());
        parameter.setCustomParam("entityId", reportProcess.getEntityId());
        parameter.setCustomParam("periodId", reportProcess.getPeriodId());
        parameter.setCustomParam("versionId", reportProcess.getVersionId());
        parameter.setCustomParam("dataTypeId", reportProcess.getDataTypeId());
        if (dimToMemMap != null) {
            parameter.setCustomParam("dimMemberMap", JsonUtils.getJsonString(dimToMemMap));
        }
        view.showForm(parameter);
    }
}
