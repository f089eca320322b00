package kd.epm.eb.spread.template;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class TemplateRowColReadOnlyHelper {

    public static void addRelatedDynReadOnlySet(Map<String,List<DynamicObject>> arg0, DynamicObject arg1, DynamicObject arg2) {
        throw new UnsupportedOperationException("addRelatedDynReadOnlySet");
    }

    public static void saveRelatedReadOnlyConfig(Object[] arg0, Map<String,List<DynamicObject>> arg1) {
        throw new UnsupportedOperationException("saveRelatedReadOnlyConfig");
    }
}
