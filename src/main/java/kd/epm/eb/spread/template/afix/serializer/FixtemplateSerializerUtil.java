package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

/** Writes a fixed template model to JSON and reads it back. */
public class FixtemplateSerializerUtil {

    public static String toJson(ITemplateModel model) {
        return TemplateModelJSONUtil.toJSONString(model);
    }

    /** The fixed template of a JSON text; a model written as another kind is copied into a fixed one. */
    public static ITemplateModel read(String json) {
        ITemplateModel model = TemplateModelJSONUtil.parseITemplateModel(json);
        if (model == null || model instanceof FixTemplateModel) {
            return model;
        }
        FixTemplateModel fix = new FixTemplateModel();
        fix.setTemplateBaseInfo(model.getTemplateBaseInfo());
        fix.setModelId(model.getModelId());
        fix.setPagemembentry(model.getPagemembentry());
        fix.setViewpointmembentry(model.getViewpointmembentry());
        fix.setAreaRanges(model.getAreaRanges());
        fix.setPartitionSetting(model.getPartitionSetting());
        fix.setDimemsionViews(model.getDimemsionViews());
        fix.setFilterDims(model.getFilterDims());
        fix.setFormulaMap(model.getFormulaMap());
        fix.setOutAreaHyperLink(model.getOutAreaHyperLink());
        return fix;
    }
}
