package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * The sections of analysis reports that show a budget template (eb_rptsection: model, template,
 * tempchanged, tempmodifydate): a section is marked when its template changes, and a template's
 * sections are set up on the section form (eb_rptsection4bgtemp).
 */
public class AnalyseReportUtil {

    private static final AnalyseReportUtil INSTANCE = new AnalyseReportUtil();

    static final String SECTION = "eb_rptsection";
    static final String SECTION_FORM = "eb_rptsection4bgtemp";

    public static AnalyseReportUtil getInstance() {
        return INSTANCE;
    }

    /** Marks the sections that show the template as changed, so that they are built again. */
    public void upRptSection4TempChange(ITemplateModel templateModel) {
        Long templateId = templateModel == null ? null : templateModel.getTemplateIdLong();
        if (templateId == null || templateId == 0L) {
            return;
        }
        DynamicObject[] sections = BusinessDataServiceHelper.load(SECTION, "id,template,tempchanged,tempmodifydate",
                new QFilter("template", "=", templateId).toArray());
        if (sections.length == 0) {
            return;
        }
        for (DynamicObject section : sections) {
            section.set("tempchanged", true);
            section.set("tempmodifydate", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(sections);
    }

    /**
     * After dimensions were added to the data set: the sections that show a template of the data
     * set are marked changed, so that they are built again with the dimensions the data set now has.
     */
    public void updateDimGroups(Long modelId, Long datasetId) {
        List<Long> templateIds = new ArrayList<>();
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id",
                new QFilter("model", "=", modelId).and("dataset", "=", datasetId).toArray())) {
            templateIds.add(template.getLong("id"));
        }
        if (templateIds.isEmpty()) {
            return;
        }
        DynamicObject[] sections = BusinessDataServiceHelper.load(SECTION, "id,template,tempchanged,tempmodifydate",
                new QFilter("template", "in", templateIds).toArray());
        for (DynamicObject section : sections) {
            section.set("tempchanged", true);
            section.set("tempmodifydate", TimeServiceHelper.now());
        }
        if (sections.length > 0) {
            SaveServiceHelper.save(sections);
        }
    }

    /** Opens the section form of the template, modal, on the view. */
    public void openRptSectionForm4BgTemp(ITemplateModel templateModel, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SECTION_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("model", templateModel.getModelId());
        parameter.setCustomParam("templateId", templateModel.getTemplateIdLong());
        view.showForm(parameter);
    }
}
