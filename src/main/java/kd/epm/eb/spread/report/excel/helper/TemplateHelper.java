package kd.epm.eb.spread.report.excel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/** Template helpers of the Excel import and export. */
public class TemplateHelper {

    /** The model of a template record (its JSON in "data"), with the base information of the record. */
    public static ITemplateModel parseTemplateModel(DynamicObject template) {
        if (template == null) {
            return null;
        }
        ITemplateModel model = TemplateModelJSONUtil.parseITemplateModel(template.getString("data"));
        if (model == null) {
            model = TemplateFactory.buildTemplateModel();
        }
        model.setTemplateBaseInfo(TemplateModelHelper.getTemplateBaseInfo(template.getLong("id"), template));
        if (model.getModelId() == null) {
            model.setModelId(model.getTemplateBaseInfo().getModelID());
        }
        return model;
    }
}
