package kd.epm.eb.common.utils;

import kd.bos.entity.datamodel.IDataModel;

/** Changes of a form's data that fire no property-changed events. */
public class EntityUtils {

    /** Sets the field's value without firing the property-changed events. */
    public static void setDataWithOutPropertychanged(IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
    }
}
