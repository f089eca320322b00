package kd.epm.eb.spread.template.spreadmanager.serializer;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class EbSpreadManagerSerializerUtil {

    public static Object toJson(IEbSpreadManager arg0) {
        throw new UnsupportedOperationException("toJson");
    }
}
