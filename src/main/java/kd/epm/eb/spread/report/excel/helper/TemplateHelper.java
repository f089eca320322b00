package kd.epm.eb.spread.report.excel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.template.ITemplateModel;

public class TemplateHelper {

    public static ITemplateModel parseTemplateModel(DynamicObject arg0) {
        throw new UnsupportedOperationException("parseTemplateModel");
    }
}
