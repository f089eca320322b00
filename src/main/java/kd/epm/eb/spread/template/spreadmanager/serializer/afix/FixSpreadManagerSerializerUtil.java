package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class FixSpreadManagerSerializerUtil {

    public static Object read(Long arg0, String arg1) {
        throw new UnsupportedOperationException("read");
    }

    public static Object toJson(Long arg0, IEbSpreadManager arg1) {
        throw new UnsupportedOperationException("toJson");
    }
}
