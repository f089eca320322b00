package kd.epm.eb.spread.template;

import kd.bos.dataentity.entity.DynamicObject;
import org.apache.commons.lang3.tuple.Pair;

public class TemplateModelHelper {

    public static BgTemplate getTemplateBaseInfo(long arg0, DynamicObject arg1) {
        throw new UnsupportedOperationException("getTemplateBaseInfo");
    }

    public static Pair<ITemplateModel,String> getTemplateModel(String arg0) {
        throw new UnsupportedOperationException("getTemplateModel");
    }

    public static Pair<ITemplateModel,String> getTemplateModel(String arg0, boolean arg1) {
        throw new UnsupportedOperationException("getTemplateModel");
    }

    public static boolean hasFloat(ITemplateModel arg0) {
        throw new UnsupportedOperationException("hasFloat");
    }
}
