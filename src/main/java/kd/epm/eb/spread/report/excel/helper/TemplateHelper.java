package kd.epm.eb.spread.report.excel.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TemplateHelper {

    public static Object parseTemplateModel(DynamicObject arg0) {
        throw new UnsupportedOperationException("parseTemplateModel");
    }
}
