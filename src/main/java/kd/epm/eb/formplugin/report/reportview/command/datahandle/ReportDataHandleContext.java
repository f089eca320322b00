/*
 * Mutable holder that carries a report's spread manager, template model, form view, save requests
 * and free-form params into IReportDataHandle hooks. Callers fill it through the constructors and
 * setters before passing it on.
 */
package kd.epm.eb.formplugin.report.reportview.command.datahandle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class ReportDataHandleContext {
    private IEbSpreadManager ebSpreadManager;
    private ITemplateModel templateModel;
    private Long processId;
    private String processType;
    private List<SaveRequest> saveRequestList;
    private IFormView formView;
    private String reportStatus;


    /**
     * Starts as an empty map, so getParams is non-null unless setParams is given null.
     * handleDataFix reads "isImportdata" and "offsetChildren" from it and calls containsKey
     * directly, so a null map would throw there.
     */
    private Map<String,Object> params = new HashMap<>(16);


    /**
     * Leaves the save requests and form view null, and handleDataFix does nothing until both are
     * set.
     */
    public ReportDataHandleContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
    }
    /**
     * Every field except params starts null.
     */
    public ReportDataHandleContext(){

    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public List<SaveRequest> getSaveRequestList() {
        return saveRequestList;
    }

    /**
     * handleDataFix iterates this list directly and reuses its requests as sources for copies.
     */
    public void setSaveRequestList(List<SaveRequest> saveRequestList) {
        this.saveRequestList = saveRequestList;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Replaces the map reference itself, so entries put into the previous map are no longer seen.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
